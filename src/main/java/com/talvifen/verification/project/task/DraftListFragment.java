/*
 * Shows the locally saved drafts as a list, loads them off the main thread, and lets the user open
 * or delete each one. onCreateView builds the views and starts loadDraftList, whose background
 * step fills mDraftList, which DraftAdapter then renders. Tapping a row opens either the task
 * detail screen or the temporary recording screen, depending on whether the draft has a server
 * task id. The delete button asks for confirmation and then runs DeleteDraftTask, which removes
 * files and rows, may adjust a score and reloads the list. initViews must run before the first
 * load, because it creates the list and adapter that the load's final step writes to.
 */
package com.talvifen.verification.project.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.data.entity.AttachmentFile;
import com.talvifen.thread.BackgroundTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.QPIPendingTaskDetailActivity;
import com.talvifen.ui.QPITempRecordingActivity;
import com.talvifen.ui.customviews.ImageLoadTask;
import com.talvifen.util.AppUtils;
import com.talvifen.verification.data.TaskQueryHelper;
import com.talvifen.verification.data.model.QPIDraftListModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DraftListFragment extends Fragment {
    private Context mContext;
    private ListView mListView;
    /**
     * The single list instance the adapter reads. It is created once in initViews and afterwards
     * only cleared and refilled, so the adapter never has to be replaced.
     */
    private List<QPIDraftListModel> mDraftList;
    private DraftAdapter mDraftAdapter;
    /**
     * The deletion progress dialog. It is handed back to showProgressDialogById when shown and is
     * dismissed when DeleteDraftTask finishes.
     */
    private ProgressDialog progressDialog = null;
    private LayoutInflater layoutInflater = null;
    /**
     * Request code for both screens opened from a row. A RESULT_OK carrying it makes the list
     * reload.
     */
    private static final int REQUEST_TASK_DETAIL = 16;
    /**
     * Base preview size in pixels, set in onCreateView before any row is bound.
     */
    private int imageWidth = 0;
    /**
     * Compared with "2" in two places: the value "2" stops rows from opening and turns on the
     * score adjustment after a deletion.
     */
    private String QPI_TASK_GEN_FROM = "0";
    private TextView tvTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the background tasks, dialogs and the content resolver used later.
        mContext = getActivity();
        layoutInflater = LayoutInflater.from(mContext);
        int screenWidth = AppUtils.getScreenSize(getActivity()).width;
        // A quarter of the screen width. For example, a width of 1080 gives 1080 * 4 / 16 = 270.
        imageWidth = screenWidth * 4 / 16;

        View view = inflater.inflate(R.layout.fragment_project_task_list, container, false);
        // This must come before refreshDrafts: the load's post step clears mDraftList and notifies
        // mDraftAdapter, and both are created here.
        initViews(view);
        refreshDrafts();
        return view;
    }

    private void initViews(View view) {
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.draft);
        Button btnRight = (Button) view.findViewById(R.id.btnRight);
        // The right-hand button is only restyled here; no click handler is attached to it.
        btnRight.setBackgroundResource(R.drawable.btn_show_menu_bg);

        mDraftList = new ArrayList<>();
        mListView = (ListView) view.findViewById(R.id.listView);
        mDraftAdapter = new DraftAdapter();
        mListView.setAdapter(mDraftAdapter);
        mListView.setOnItemClickListener(onItemClickListener);
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // When QPI_TASK_GEN_FROM is "2", no screen opens, but the transition animation below
            // still runs.
            if (!"2".equals(QPI_TASK_GEN_FROM)) {
                // getView stores the row's model under this id key, separately from the ViewHolder
                // tag.
                QPIDraftListModel qpiTaskListModel = (QPIDraftListModel) view.getTag(R.id.tv_task_list_item_Title);
                // 有任务id时打开任务详情，否则打开临时记录页面
                if (!AppUtils.isEmpty(qpiTaskListModel.getServerTaskId())) {
                    Intent intent_task_detail = new Intent(mContext, QPIPendingTaskDetailActivity.class);
                    intent_task_detail.putExtra("QPI TASK ID EXTRA NAME", qpiTaskListModel.getServerTaskId());
                    startActivityForResult(intent_task_detail, REQUEST_TASK_DETAIL);
                } else {
                    Intent intent_task_detail = new Intent(mContext, QPITempRecordingActivity.class);
                    // The detail screen gets the server task id, while this screen gets the local
                    // row id, looked up from the server detail id (0 when nothing is found).
                    intent_task_detail.putExtra("qpi id extra name", getTaskDetailIdByServerId(qpiTaskListModel
                            .getServerTaskDetailId()));
                    startActivityForResult(intent_task_detail, REQUEST_TASK_DETAIL);
                }
            }
            getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    };

    private void refreshDrafts() {
        loadDraftList();
    }

    /**
     * Turns a server detail id into the local _id of the task detail row. It returns 0 for a null
     * id, a missing cursor or no matching row.
     */
    private long getTaskDetailIdByServerId(String serverId) {
        long taskDetailId = 0;
        String selection = "serverTaskDetailId=?";
        ContentResolver cr = mContext.getContentResolver();
        if (serverId == null) {
            return taskDetailId;
        }
        Cursor cursor = cr.query(QPIPhoneProvider.TASK_DETAIL_URI, new String[]{"_id"}, selection, new String[]{serverId},
                null);
        if (cursor != null) {
            // Only the first matching row is used. Its _id is read as a string and parsed into a
            // long.
            if (cursor.moveToFirst()) {
                taskDetailId = Long.parseLong(cursor.getString(cursor.getColumnIndex("_id")));
            }
            cursor.close();
        }
        return taskDetailId;
    }

    /**
     * Reloads every draft. The query and the loadOtherInfo calls run in the background, and the
     * list and adapter are only touched in onPostExecute2.
     */
    private void loadDraftList() {
        new BackgroundTask<Void, Void>() {
            List<QPIDraftListModel> taskDetailList;

            @Override
            protected void onPreExecute2() {
            }

            @Override
            protected Void doInBackground2(Void... params) {
                // A null argument is passed through to getDraftList. A null result leaves the list
                // empty after the post step.
                taskDetailList = new TaskQueryHelper(mContext).getDraftList(null);
                if (taskDetailList != null) {
                    for (QPIDraftListModel qpiDraftListModel : taskDetailList) {
                        // Each model loads its extra data here, so those lookups stay off the main
                        // thread.
                        qpiDraftListModel.loadOtherInfo(mContext);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute2(Void aVoid) {
                // The list is cleared and refilled in place, so the adapter keeps the same list
                // object.
                mDraftList.clear();
                if (taskDetailList != null) {
                    mDraftList.addAll(taskDetailList);
                }
                mDraftAdapter.notifyDataSetChanged();
            }
        }.execute2();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Both REQUEST_TASK_DETAIL (16) and request code 281 trigger a reload; any other
            // result code is ignored.
            if (requestCode == REQUEST_TASK_DETAIL || 281 == requestCode) {
                refreshDrafts();
            }
        }
    }

    /**
     * Deletes one draft, identified by its serverTaskDetailId, in the background. It removes the
     * attachment files, the attachment and detail rows, possibly adjusts the task's company score,
     * and removes the task if nothing is left under it. It returns true only when the detail row
     * was deleted.
     */
    private class DeleteDraftTask extends BackgroundTask<String, Boolean> {

        @Override
        protected Boolean doInBackground2(String... params) {
            boolean success = false;
            // With no id given, it returns false without touching the database.
            if (params != null && params.length > 0) {
                String taskDetailId = params[0];
                ContentResolver cr = mContext.getContentResolver();
                // 删除本地文件
                String selection = "serverTaskDetailId=?";
                String[] selectionArgs = new String[]{taskDetailId};
                Cursor cursor = cr.query(QPIPhoneProvider.TASK_ATTACHMENTS_URI, new String[]{"localPath"}, selection,
                        selectionArgs, null);
                // The files are deleted first, while their paths can still be read from the
                // attachment rows. The attachment rows are deleted only when the query returned a
                // cursor.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String localPath = cursor.getString(0);
                        if (!AppUtils.isEmpty(localPath)) {
                            File file = new File(localPath);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                        cursor.moveToNext();
                    }
                    cursor.close();
                    cr.delete(QPIPhoneProvider.TASK_ATTACHMENTS_URI, selection, selectionArgs);
                }

                // 删除记录相关的内容
                String serverTaskId = null;
                String qpiId = null;
                double taskCompanyScore = 0;
                double taskDetailScore = 0;

                String query = "serverTaskDetailId=?";
                // The task id, qpiId and both scores are read from the joined view before the
                // detail row is deleted, because that joined row disappears afterwards.
                cursor = cr.query(QPIPhoneProvider.DETAIL_AND_TASK_URI, null, query, new String[]{taskDetailId}, null);

                if (cursor != null && !cursor.isClosed()) {
                    cursor.moveToFirst();
                    if (!cursor.isAfterLast()) {
                        serverTaskId = cursor.getString(cursor.getColumnIndex("serverTaskId"));
                        qpiId = cursor.getString(cursor.getColumnIndex("qpiId"));
                        try {
                            // A missing or unparsable company score stays at 0.
                            taskCompanyScore = Double.parseDouble(cursor.getString(cursor.getColumnIndex("taskCompanyScore")));
                        } catch (Exception e) {
                        }

                        try {
                            taskDetailScore = Double.parseDouble(cursor.getString(cursor.getColumnIndex("taskDetailScore")));
                        } catch (Exception e) {
                            taskCompanyScore = 0;
                        }
                    }
                    cursor.close();
                }

                // The number of rows deleted here decides both the result and whether the score
                // and task cleanup steps run.
                int line = cr.delete(QPIPhoneProvider.TASK_DETAIL_URI, "serverTaskDetailId=?",
                        new String[]{taskDetailId});

                // 删除记录成功后，修改对应的综合得分
                if (line > 0) {
                    // The score adjustment runs only for QPI_TASK_GEN_FROM "2" and only when a
                    // task id was found for the draft.
                    if ("2".equals(QPI_TASK_GEN_FROM) && !AppUtils.isEmpty(serverTaskId)) {
                        double originCompanyScore = 0;
                        if (!AppUtils.isEmpty(qpiId)) {
                            cursor = cr.query(QPIPhoneProvider.QPI_LIST_URI, new String[]{"companyScore",
                                    "score"}, "qpiId=?", new String[]{qpiId},
                                    null);
                            if (cursor != null) {
                                cursor.moveToFirst();
                                if (!cursor.isAfterLast()) {
                                    String companyScore = cursor.getString(cursor.getColumnIndex("companyScore"));
                                    if (!AppUtils.isEmpty(companyScore)) {
                                        // The QPI list's companyScore is preferred; its score
                                        // column is the fallback when companyScore is empty. With
                                        // no qpiId or no row, the cap stays 0.
                                        originCompanyScore = Double.parseDouble(companyScore);
                                    } else {
                                        originCompanyScore = Double.parseDouble(cursor.getString(cursor
                                                .getColumnIndex("score")));
                                    }
                                }

                                cursor.close();
                            }
                        }

                        // The deleted detail's score is added back and capped at the QPI's value.
                        // For example, a task score of 80 plus a detail score of 5 gives 85, which
                        // is capped to 82 when the QPI value is 82.
                        taskCompanyScore += taskDetailScore;
                        if (taskCompanyScore > originCompanyScore) {
                            taskCompanyScore = originCompanyScore;
                        }

                        ContentValues values = new ContentValues();
                        values.put("taskCompanyScore", taskCompanyScore);
                        String whereClause = "serverTaskId = ?";
                        cr.update(QPIPhoneProvider.TASK_URI, values, whereClause, new String[]{serverTaskId});
                    }
                }

                // 删除记录成功后，如果没有记录了，则删除对应的任务
                if (line > 0 && !AppUtils.isEmpty(serverTaskId)) {
                    // The task is removed only if it is marked with sync "4" and no detail rows
                    // still refer to it.
                    cursor = cr.query(QPIPhoneProvider.TASK_URI, null,
                            "qpi_task.serverTaskId=? and qpi_task.sync=?", new String[]{
                                    serverTaskId, "4"}, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.close();
                        cursor = cr.query(QPIPhoneProvider.TASK_DETAIL_URI, null,
                                "serverTaskId=?", new String[]{serverTaskId}, null);
                        if (cursor == null || cursor.getCount() <= 0) {
                            cr.delete(QPIPhoneProvider.TASK_URI, "serverTaskId=?", new String[]{
                                    serverTaskId});
                        }
                    }

                    if (cursor != null) {
                        cursor.close();
                    }

                }

                // Success depends only on the detail row delete. File and attachment deletions do
                // not affect it.
                success = line > 0;
            }
            return success;
        }

        @Override
        protected void onPostExecute2(Boolean result) {
            // The user sees a toast either way. After that, a broadcast is sent and the list
            // reloads whatever the result.
            if (result) {
                Toast.makeText(mContext, R.string.deletion_success, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mContext, R.string.deletion_failed, Toast.LENGTH_LONG).show();
            }
            AppUtils.sendRefreshTaskBroadcast(mContext);
            refreshDrafts();
            AppUtils.dismissDialog(progressDialog);
        }

        @Override
        protected void onPreExecute2() {
            // The dialog appears before the background work starts and is dismissed in
            // onPostExecute2.
            progressDialog = AppUtils.showProgressDialogById(mContext, R.string.please_wait_for_a_sec,
                    R.string.deletion_in_progress, true, false, progressDialog);
        }
    }

    /**
     * Binds mDraftList to rows that show the time, the record text, the location, a delete button
     * and up to four attachment previews.
     */
    private class DraftAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mDraftList == null ? 0 : mDraftList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDraftList == null ? position : mDraftList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mDraftList == null ? 0 : position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.draft_list_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                // A recycled row may have hidden or shown previews for an earlier draft, so the
                // previews and the third and fourth slots are reset before binding.
                holder.img_preview1.setVisibility(View.INVISIBLE);
                holder.img_preview2.setVisibility(View.INVISIBLE);
                holder.img_preview3.setVisibility(View.INVISIBLE);
                holder.img_preview4.setVisibility(View.INVISIBLE);
                holder.rl_preview3.setVisibility(View.VISIBLE);
                holder.rl_preview4.setVisibility(View.VISIBLE);
            }
            // This second, keyed tag is what the item click listener reads to find the tapped
            // draft.
            convertView.setTag(R.id.tv_task_list_item_Title, mDraftList.get(position));

            String beginDate = mDraftList.get(position).getSubmitTime();
            // Strings longer than 10 characters are cut to the 11 characters at indexes 5 to 15.
            // Shorter strings are shown unchanged.
            if (beginDate != null && beginDate.length() > 10) {
                beginDate = beginDate.substring(5, 16);
            }
            holder.tv_task_list_item_right.setText(beginDate);
            String record = mDraftList.get(position).getRecord();
            if (AppUtils.isEmpty(record)) {
                record = getResources().getString(R.string.draft_no_record);
            }
            holder.tv_task_list_item_Title.setText(record);

            // The delete button carries the draft's serverTaskDetailId, which DeleteClickListener
            // hands to DeleteDraftTask. A new listener is attached on every bind.
            holder.btn_delete.setTag(mDraftList.get(position).getServerTaskDetailId());
            holder.btn_delete.setOnClickListener(new DeleteClickListener());

            // The location text is cleared first, so a recycled row never shows the previous
            // draft's address when this draft has none.
            holder.tv_task_list_item_location.setText("");
            if (mDraftList.get(position).getLocation() != null) {
                String addressName = mDraftList.get(position).getLocation().getAddressName();
                if (!AppUtils.isEmpty(addressName)) {
                    holder.tv_task_list_item_location.setText(addressName);
                }
            }

            if (mDraftList.get(position).getAttachmentList() != null) {
                int listSize = mDraftList.get(position).getAttachmentList().size();
                holder.ll_preview_images.setVisibility(View.VISIBLE);
                int RlayoutWidth = imageWidth;
                // With two or fewer attachments, slots three and four are hidden and the first two
                // slots get double width. With imageWidth 270, each is loaded at 540 by 270.
                if (listSize <= 2) {
                    holder.rl_preview3.setVisibility(View.GONE);
                    holder.rl_preview4.setVisibility(View.GONE);
                    RlayoutWidth = imageWidth * 2;
                }
                if (listSize >= 1) {
                    String imagePath = null;
                    AttachmentFile attachmentFile = mDraftList.get(position).getAttachmentList().get(0);
                    // The local path is preferred and the save path is the fallback. If both are
                    // empty, a null path is passed to ImageLoadTask.
                    if (!AppUtils.isEmpty(attachmentFile.getLocalPath())) {
                        imagePath = attachmentFile.getLocalPath();
                    } else if (!AppUtils.isEmpty(attachmentFile.getSavePath())) {
                        imagePath = attachmentFile.getSavePath();
                    }
                    new ImageLoadTask(imagePath, holder.img_preview1, RlayoutWidth, imageWidth).execute();
                    holder.img_preview1.setVisibility(View.VISIBLE);
                } else {
                    // An empty attachment list hides the whole preview strip.
                    holder.ll_preview_images.setVisibility(View.GONE);
                }

                if (listSize >= 2) {
                    String imagePath = null;
                    AttachmentFile attachmentFile = mDraftList.get(position).getAttachmentList().get(1);
                    if (!AppUtils.isEmpty(attachmentFile.getLocalPath())) {
                        imagePath = attachmentFile.getLocalPath();
                    } else if (!AppUtils.isEmpty(attachmentFile.getSavePath())) {
                        imagePath = attachmentFile.getSavePath();
                    }
                    new ImageLoadTask(imagePath, holder.img_preview2, RlayoutWidth, imageWidth).execute();
                    holder.img_preview2.setVisibility(View.VISIBLE);
                }

                if (listSize >= 3) {
                    String imagePath = null;
                    AttachmentFile attachmentFile = mDraftList.get(position).getAttachmentList().get(2);
                    if (!AppUtils.isEmpty(attachmentFile.getLocalPath())) {
                        imagePath = attachmentFile.getLocalPath();
                    } else if (!AppUtils.isEmpty(attachmentFile.getSavePath())) {
                        imagePath = attachmentFile.getSavePath();
                    }
                    // The third and fourth previews only occur when there are more than two
                    // attachments, so they are always loaded square at imageWidth.
                    new ImageLoadTask(imagePath, holder.img_preview3, imageWidth, imageWidth).execute();
                    holder.img_preview3.setVisibility(View.VISIBLE);
                }

                if (listSize >= 4) {
                    String imagePath = null;
                    AttachmentFile attachmentFile = mDraftList.get(position).getAttachmentList().get(3);
                    if (!AppUtils.isEmpty(attachmentFile.getLocalPath())) {
                        imagePath = attachmentFile.getLocalPath();
                    } else if (!AppUtils.isEmpty(attachmentFile.getSavePath())) {
                        imagePath = attachmentFile.getSavePath();
                    }
                    new ImageLoadTask(imagePath, holder.img_preview4, imageWidth, imageWidth).execute();
                    holder.img_preview4.setVisibility(View.VISIBLE);
                }
            }
            return convertView;
        }

        /**
         * Caches the row's child views, so that a recycled row is bound without calling
         * findViewById again.
         */
        class ViewHolder {
            TextView tv_task_list_item_location;
            TextView tv_task_list_item_right;
            TextView tv_task_list_item_Title;
            Button btn_delete;
            ImageView img_preview1;
            ImageView img_preview2;
            ImageView img_preview3;
            ImageView img_preview4;
            RelativeLayout rl_preview3;
            RelativeLayout rl_preview4;
            LinearLayout ll_preview_images;

            public ViewHolder(View view) {
                tv_task_list_item_location = (TextView) view.findViewById(R.id.tv_task_list_item_location);
                tv_task_list_item_right = (TextView) view.findViewById(R.id.tv_task_list_item_right);
                tv_task_list_item_Title = (TextView) view.findViewById(R.id.tv_task_list_item_Title);
                btn_delete = (Button) view.findViewById(R.id.btn_delete);
                img_preview1 = (ImageView) view.findViewById(R.id.img_preview1);
                img_preview2 = (ImageView) view.findViewById(R.id.img_preview2);
                img_preview3 = (ImageView) view.findViewById(R.id.img_preview3);
                img_preview4 = (ImageView) view.findViewById(R.id.img_preview4);
                rl_preview3 = (RelativeLayout) view.findViewById(R.id.rl_preview3);
                rl_preview4 = (RelativeLayout) view.findViewById(R.id.rl_preview4);
                ll_preview_images = (LinearLayout) view.findViewById(R.id.ll_preview_images);
            }
        }

        /**
         * Confirms with the user before deleting the draft whose id is stored as the clicked
         * button's tag.
         */
        class DeleteClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                final String taskDetailId = (String) v.getTag();
                // A button without an id does nothing, and no dialog is shown.
                if (!AppUtils.isEmpty(taskDetailId)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(R.string.ok_to_delete_draft);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // A new task is created on each confirmation, since each task instance
                            // is executed only once here.
                            new DeleteDraftTask().execute2(taskDetailId);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        }
    }

}
