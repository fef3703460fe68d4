/*
 * Describes one module entry, with drawable and text resource ids, a tips flag, and extra display
 * data: sync status, name, description, a number and a ModuleIndex. Equality, hashing and
 * parcelling all use only drawable, text and isTips. Two modules that differ in any other field
 * therefore compare equal, and a parcelled copy loses those fields.
 */
package com.talvifen.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Module implements Parcelable {

	/**
	 * A Module stores one of these via setIndex; nothing in this class relies on the order of the
	 * constants.
	 */
	public enum ModuleIndex {
		VerifyTask, TodoLocation, DraftTask,
		SpecialTask, ProblemTask, CRMTask, MyOrder,
		
		XunjianTask,
		WeibaoTask, 
		XunluoTask, Message,
		
		MaintainOrderPool,
		XunjianOrderPool,
		WeibaoOrderPool,
		XunluoOrderPoll,
		
		Team_VerifyReview,
		Team_ProblemTrace,
		Team_OrderReview,
		Team_TeamOrder,
		
		Team_PersonalManagement,
		Team_ProjectManagement,
		Team_CompanyManagement,
		Team_CRM,
	};

	private int drawable;
	private int text;
	private boolean isTips;
	/**
	 * Defaults when unset: syncStatus and desc are null, name is empty, number is 0 and index is
	 * null.
	 */
	private String syncStatus = null;
	private String desc;
    private String name = "";
    private int number = 0;
    private ModuleIndex index;
    
	@Override
	public boolean equals(Object o) {
		boolean flag = false;
		if (o instanceof Module) {
			Module m = (Module) o;
			if (this.drawable == m.getDrawable() && this.text == m.getText()
					&& this.isTips == m.isTips()) {
				flag = true;
			}
		}
		return flag;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, combined with the usual 31 multiplier. Example:
		// drawable 5, text 3 and isTips true give (31*5+3)*31+1 = 4899.
		int result = drawable;
		result = 31 * result + text;
		result = 31 * result + (isTips ? 1 : 0);
		return result;
	}

	public int getDrawable() {
		return drawable;
	}

	public void setDrawable(int drawable) {
		this.drawable = drawable;
	}

	public int getText() {
		return text;
	}

	public void setText(int text) {
		this.text = text;
	}

	public boolean isTips() {
		return isTips;
	}

	public void setTips(boolean isTips) {
		this.isTips = isTips;
	}

	public String getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setNumber(int number) {
		this.number = number;
	}
	
	public int getNumber() {
		return number;
	}

	public ModuleIndex getIndex() {
		return index;
	}

	public void setIndex(ModuleIndex index) {
		this.index = index;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only drawable, text and isTips are written, and createModule reads them back in this
		// order.
		dest.writeInt(drawable);
		dest.writeInt(text);
		dest.writeInt(isTips ? 1 : 0);
	}

	public static final Parcelable.Creator<Module> CREATOR = new Parcelable.Creator() {
		@Override
		public Module[] newArray(int size) {
			return createModuleArray(size);
		}

		@Override
		public Module createFromParcel(Parcel parcel) {
			return createModule(parcel);
		}

		public Module createModule(Parcel parcel) {
			// The no-arg constructor leaves the unparcelled module's other fields at their
			// defaults.
			Module module = new Module();
			module.drawable = parcel.readInt();
			module.text = parcel.readInt();
			module.isTips = parcel.readInt() == 1;
			return module;
		}

		public Module[] createModuleArray(int size) {
			return null;
		}
	};
}
