/*
 * Loads from the provider every user other than the one whose id is stored in the preferences,
 * most recent login first, off the main thread, then hands the list to the listener in
 * onPostExecute on the main thread.
 */
package com.talvifen.util;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.talvifen.application.QPIApplication;
import com.talvifen.model.UserInfo;
import com.talvifen.provider.QPIPhoneProvider;

import java.util.ArrayList;

public class UserListTask extends AsyncTask<Void, Void, String> {

    private Context context = null;
    private OnUsersLoadedListener listener = null;
    private ArrayList<UserInfo> usersList = null;

    public static interface OnUsersLoadedListener {
        public void onUsersLoaded(ArrayList<UserInfo> users);
    }

    public UserListTask(Context context, OnUsersLoadedListener l) {
        this.context = context;
        listener = l;
    }

    protected String doInBackground(Void... arg0) {
        String where = "userId !='" + QPIApplication.getPreference("userId", "") + "'";
        Cursor cursor = context.getContentResolver().query(QPIPhoneProvider.USERS_URI, null, where,
                null, "lastLoginTime DESC");
        // With no cursor or no rows the list stays null, so the listener receives null rather than
        // an empty list.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            usersList = new ArrayList<UserInfo>();
            while (!cursor.isAfterLast()) {
                UserInfo user = new UserInfo();
                user.setUserid(cursor.getString(cursor
                        .getColumnIndex("userId")));
                user.setUserAccount(cursor.getString(cursor
                        .getColumnIndex("userAccount")));
                user.setUserName(cursor.getString(cursor
                        .getColumnIndex("userName")));
                usersList.add(user);
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // The String result is always null; the data travels in usersList.
        return null;
    }

    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The listener is called without a null check, so it must be supplied.
        listener.onUsersLoaded(usersList);
    }
}
