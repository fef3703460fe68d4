/*
 * Builds a readable path for a location or building id off the UI thread and reports it through
 * OnLocationNameLoadedListener. The path joins project, compound, street, block, unit, floor and
 * location names without separators. For type 282 the id is a location, and its row supplies the
 * name, project and building; for any other type the id itself is treated as the building-level
 * id. loadLocationName fills the fields and returns a building cursor, or null when there is no
 * building to walk. onLocationLoaded appends names down to the matching level and calls the
 * listener.
 */
package com.talvifen.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.talvifen.application.QPIApplication;
import com.talvifen.provider.QPIPhoneProvider;

public class LocationNameTask extends AsyncTask<Void, Void, Cursor> {
    /**
     * 282 means id is a location id; any other value means id is a compound, street, block, unit
     * or floor id.
     */
    int type = -1;
    String id = null;
    /**
     * Filled only on the 282 path, so other types append nothing for it.
     */
    String locationName = "";
    /**
     * Starts as the caller's prefix; replaced by the project name when one is found, or taken from
     * the building row when still empty.
     */
    String path = "";
    Context mContext = null;
    /**
     * Comes from the location row for type 282, otherwise equals id; it is bound into the
     * five-column building query.
     */
    String buildingId = "";

    public LocationNameTask(Context context, int type, String id, String path, OnLocationNameLoadedListener listener) {
        this.type = type;
        this.id = id;
        this.path = path;
        mContext = context;
        this.listener = listener;

    }

    @Override
    protected Cursor doInBackground(Void... params) {
        return loadLocationName(params);
    }

    @Override
    protected void onPostExecute(Cursor cursor) {
        onLocationLoaded(cursor);
    }

    protected Cursor loadLocationName(Void... arg0) {
        Cursor cursor = null;
        Uri uri = QPIPhoneProvider.LOCATION_URI;
        ContentResolver cr = mContext.getContentResolver();
        if (type == 282) {
            // Only the first matching location row is read.
            Cursor locationCursor = cr.query(uri, null, "locationId=?", new String[]{id}, null);
            locationCursor.moveToFirst();
            if (!locationCursor.isAfterLast()) {
                String relativeType = locationCursor.getString(locationCursor
                        .getColumnIndex("relativeType"));
                locationName = locationCursor.getString(locationCursor
                        .getColumnIndex("locationName"));
                String projectId = locationCursor.getString(locationCursor
                        .getColumnIndex("projectId"));
                buildingId = locationCursor.getString(locationCursor
                        .getColumnIndex("buildingId"));
                if (AppUtils.isEmpty(locationName)) {
                    locationName = "";
                }
                locationCursor.close();

                // A found project name replaces the caller's path rather than extending it.
                if (!AppUtils.isEmpty(projectId)) {
                    String userId = QPIApplication.getPreference(
                            "userId", "");
                    Cursor projectCursor = cr.query(
                            QPIPhoneProvider.PROJECT_TABLE_URI, null,
                            "projectId=? AND userId=?",
                            new String[]{projectId, userId}, null);
                    if (projectCursor != null) {
                        projectCursor.moveToFirst();
                        if (!projectCursor.isAfterLast()) {
                            String projectName = projectCursor
                                    .getString(projectCursor
                                            .getColumnIndex("projectName"));
                            path = projectName;
                        }
                        projectCursor.close();
                    }
                }

                // A relativeType other than "2" with no building ends here: project "P" and
                // location "L" give "PL", and the null return tells onLocationLoaded to report it
                // directly.
                if (!String.valueOf(2).equals(relativeType)
                        && AppUtils.isEmpty(buildingId)) {
                    path += locationName;
                    return null;
                }
            } else {
                locationCursor.close();
            }
        } else {
            buildingId = id;
        }

        // The same id is bound to all five level columns, so the query matches rows whatever level
        // the id belongs to.
        String[] args = new String[]{buildingId, buildingId, buildingId,
                buildingId, buildingId};
        cursor = cr.query(
                QPIPhoneProvider.BUILDING_URI,
                null,
                "compoundId=? OR streetId=? OR blockId=? OR unitId=? OR floorId=? ", args, null);
        return cursor;
    }

    protected void onLocationLoaded(Cursor cursor) {
        super.onPostExecute(cursor);

        // A null cursor means the path was finished in loadLocationName.
        if (cursor == null) {
            listener.onLocationNameLoaded(id, path);
            return;
        } else if (cursor.getCount() <= 0) {
            cursor.close();
            return;
        }

        cursor.moveToFirst();
        // For type 282 the levels are compared against the building id, not the location id.
        String id = this.id;
        if (282 == type) {
            id = buildingId;
        }
        String compoundId, compoundName;
        String streetId, streetName;
        String blockId, blockName;
        String unitId, unitName;
        String floorId, floorName;
        if (AppUtils.isEmpty(path)) {
            String projectName = cursor.getString(cursor
                    .getColumnIndex("projectName"));
            path = projectName;
        }
        compoundId = cursor.getString(cursor
                .getColumnIndex("compoundId"));
        compoundName = cursor.getString(cursor
                .getColumnIndex("compoundName"));
        if (!AppUtils.isEmpty(compoundName)) {
            path += compoundName;
        }

        // Each level's name is appended and the descent stops at the level whose id equals the
        // target. Example: project "P", compound "C", street "S", block "B" with id equal to
        // blockId gives "PCSB".
        if (!id.equals(compoundId)) {
            streetId = cursor.getString(cursor
                    .getColumnIndex("streetId"));
            streetName = cursor.getString(cursor
                    .getColumnIndex("streetName"));
            if (!AppUtils.isEmpty(streetName)) {
                path += streetName;
            }

            if (!id.equals(streetId)) {
                blockId = cursor.getString(cursor
                        .getColumnIndex("blockId"));
                blockName = cursor.getString(cursor
                        .getColumnIndex("blockName"));
                if (!AppUtils.isEmpty(blockName)) {
                    path += blockName;
                }

                if (!id.equals(blockId)) {
                    unitId = cursor.getString(cursor
                            .getColumnIndex("unitId"));
                    unitName = cursor.getString(cursor
                            .getColumnIndex("unitName"));
                    if (!AppUtils.isEmpty(unitName)) {
                        path += unitName;
                    }

                    if (!id.equals(unitId)) {
                        floorId = cursor.getString(cursor
                                .getColumnIndex("floorId"));
                        floorName = cursor.getString(cursor
                                .getColumnIndex("floorName"));
                        if (!AppUtils.isEmpty(floorName)) {
                            path += floorName;
                        }

                        if (!id.equals(floorId)) {
                            cursor.moveToNext();
                        }
                    }
                }
            }
        }
        cursor.close();
        // For types other than 282 locationName is "", so this adds nothing.
        path += locationName;

        if (listener != null) {
            // Reports the caller's original id even when the levels were compared against
            // buildingId.
            listener.onLocationNameLoaded(this.id, path);
        }
    }

    /**
     * Set only through the constructor; when null the final callback is skipped.
     */
    private OnLocationNameLoadedListener listener = null;

    public interface OnLocationNameLoadedListener {
        public void onLocationNameLoaded(String locationId, String path);
    }
}
