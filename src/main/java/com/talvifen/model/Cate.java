/*
 * Category model that travels between components as a Parcelable and can be filled from the
 * category content provider. Equality is keyed on cateId and narrowed by projectId when this side
 * has one, while hashCode uses cateId alone so it agrees with both branches. writeToParcel and the
 * Parcel constructor must handle the fields in the same order, and CREATOR routes unparcelling
 * through that constructor. fillFromCursor copies the columns of one positioned row into the
 * setters. reloadFromDatabase queries the provider by cateId and refills this instance from the
 * first match.
 */
package com.talvifen.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.talvifen.application.QPIApplication;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class Cate implements Parcelable {

    private static final long serialVersionUID = 1L;

    private String cateId;
    private String cateName;
    private String cateParentId;
    private String version;
    private String lastVersion;
    private String manHour;
    private boolean hasNextLevel;
    private String labourCost;
    private String supportCategory;
    private String materialCost;
    private String specialtyId;
    private String specialtyName;
    private String projectId;
    private String professional;//专业类型id

    /**
     * After unparcelling this is always a fresh list, never null, because the Parcel constructor
     * creates it before reading into it.
     */
    private List<String> cateParentIds;

    public Cate() {
    }

    /**
     * Only this side's projectId picks the rule: when it is empty, matching cateIds suffice;
     * otherwise the projectIds must match too. Example: cateId "7" with no projectId equals cateId
     * "7" with projectId "p1".
     */
    @Override
	public boolean equals(Object o) {
        if (o instanceof Cate) {
            Cate cate = (Cate) o;
            if (AppUtils.isEmpty(projectId)) {
                return this.cateId.equals(cate.getCateId());
            } else {
                return this.cateId.equals(cate.getCateId()) && this.projectId.equals(cate.getProjectId());
            }
        } else {
            return false;
        }
    }

    /**
     * Hashes cateId alone, the one field both equals branches require to match, so equal
     * categories land in the same bucket; a null cateId hashes to 0.
     */
    @Override
    public int hashCode() {
        return cateId == null ? 0 : cateId.hashCode();
    }

    public String getCateId() {
        return cateId;
    }

    public void setCateId(String cateId) {
        this.cateId = cateId;
    }

    public String getCateName() {
        return cateName;
    }

    public void setCateName(String cateName) {
        this.cateName = cateName;
    }

    public String getCateParentId() {
        return cateParentId;
    }

    public void setCateParentId(String cateParentId) {
        this.cateParentId = cateParentId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getLastVersion() {
        return lastVersion;
    }

    public void setLastVersion(String lastVersion) {
        this.lastVersion = lastVersion;
    }

    public String getManHour() {
        return manHour;
    }

    public void setManHour(String manHour) {
        this.manHour = manHour;
    }

    public boolean isHasNextLevel() {
        return hasNextLevel;
    }

    public void setHasNextLevel(boolean hasNextLevel) {
        this.hasNextLevel = hasNextLevel;
    }

    public String getLabourCost() {
        return labourCost;
    }

    public void setLabourCost(String labourCost) {
        this.labourCost = labourCost;
    }

    public String getSupportCategory() {
        return supportCategory;
    }

    public void setSupportCategory(String supportCategory) {
        this.supportCategory = supportCategory;
    }

    public String getSpecialtyId() {
        return specialtyId;
    }

    public void setSpecialtyId(String specialtyId) {
        this.specialtyId = specialtyId;
    }

    public String getSpecialtyName() {
        return specialtyName;
    }

    public void setSpecialtyName(String specialtyName) {
        this.specialtyName = specialtyName;
    }

    public List<String> getCateParentIds() {
        return cateParentIds;
    }

    public void setCateParentIds(List<String> cateParentIds) {
        this.cateParentIds = cateParentIds;
    }

    public String getMaterialCost() {
        return materialCost;
    }

    public void setMaterialCost(String materialCost) {
        this.materialCost = materialCost;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }
    public String getProfessional() {
        return professional;
    }

    public void setProfessional(String professional) {
        this.professional = professional;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the wire format. The Parcel constructor reads the same sequence, so
     * inserting or reordering a field on only one side shifts every later value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cateId);
        dest.writeString(cateName);
        dest.writeString(cateParentId);
        dest.writeString(version);
        dest.writeString(lastVersion);
        dest.writeString(manHour);
        // The boolean goes out as 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(hasNextLevel ? 1 : 0);
        dest.writeString(labourCost);
        dest.writeString(supportCategory);
        dest.writeString(materialCost);
        dest.writeString(specialtyId);
        dest.writeString(specialtyName);
        dest.writeString(projectId);
        dest.writeString(professional);
        // Written last, so it is also read last, after all the scalar fields.
        dest.writeStringList(cateParentIds);
    }

    /**
     * Rebuilds a Cate by reading the fields in writeToParcel's exact order; CREATOR calls it.
     */
    public Cate(Parcel parcel) {
        cateId = parcel.readString();
        cateName = parcel.readString();
        cateParentId = parcel.readString();
        version = parcel.readString();
        lastVersion = parcel.readString();
        manHour = parcel.readString();
        hasNextLevel = parcel.readInt() == 1;
        labourCost = parcel.readString();
        supportCategory = parcel.readString();
        materialCost = parcel.readString();
        specialtyId = parcel.readString();
        specialtyName = parcel.readString();
        projectId = parcel.readString();
        professional = parcel.readString();
        cateParentIds = new ArrayList<String>();
        parcel.readStringList(cateParentIds);
    }

    /**
     * Android finds this static field by name when unparcelling Cate. createFromParcel delegates
     * to the Parcel constructor, and newArray allocates an array of nulls.
     */
    public static final Parcelable.Creator<Cate> CREATOR = new Parcelable.Creator() {
        @Override
        public Cate[] newArray(int size) {
            return createCateArray(size);
        }

        @Override
        public Cate createFromParcel(Parcel parcel) {
            return createCate(parcel);
        }

        public Cate createCate(Parcel parcel) {
            return new Cate(parcel);
        }

        public Cate[] createCateArray(int size) {
            return new Cate[size];
        }
    };

    /**
     * Expects the cursor to be positioned on a row already and reads columns by name. version,
     * lastVersion, hasNextLevel, projectId and cateParentIds are not touched, so they keep their
     * current values.
     */
    public void fillFromCursor(Cursor cursor) {
        setCateId(cursor.getString(cursor.getColumnIndex("cateId")));
        setCateName(cursor.getString(cursor.getColumnIndex("cateName")));
        setCateParentId(cursor.getString(cursor.getColumnIndex("cateParentId")));
        setSupportCategory(cursor.getString(cursor.getColumnIndex("supportCategory")));
        setManHour(cursor.getString(cursor.getColumnIndex("manHour")));
        setLabourCost(cursor.getString(cursor.getColumnIndex("labourCost")));
        setMaterialCost(cursor.getString(cursor.getColumnIndex("materialCost")));
        // The professional column gates all three specialty fields; when it is absent,
        // specialtyId, specialtyName and professional keep whatever they held.
        if (cursor.getColumnIndex("professional") > -1) {
            setSpecialtyId(cursor.getString(cursor.getColumnIndex("specialtyId")));
            setSpecialtyName(cursor.getString(cursor.getColumnIndex("specialtyName")));
            setProfessional(cursor.getString(cursor.getColumnIndex("professional")));
        }
    }

    /**
     * Reads the row with this cateId from the provider through the application context and
     * overwrites fields via fillFromCursor; with no matching row, nothing changes.
     */
    public void reloadFromDatabase() {
        Context context = QPIApplication.context;
        String cateSelection = "cateId=?";
        // String.valueOf turns a null cateId into the text "null", which is then used as the
        // selection argument.
        String[] cateSelectionArgs = new String[] { String.valueOf(cateId) };
        Cursor cursor = context.getContentResolver().query(QPIPhoneProvider.CATE_URI, null, cateSelection, cateSelectionArgs, null);
        if (cursor != null) {
            // Only the first matching row is used.
            if (cursor.moveToFirst()) {
                fillFromCursor(cursor);
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }
    }
}
