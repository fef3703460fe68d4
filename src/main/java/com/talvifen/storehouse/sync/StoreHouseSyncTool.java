/*
 * Keeps the local content provider's warehouse tables in step with HTTP sync endpoints, and pushes
 * locally created goods orders that are still pending. Each versioned download reads a stored
 * version from VersionStore under a fixed key. It then requests pages with the newest version seen
 * so far until a page comes back empty or unreadable, and turns every record into an insert,
 * update or delete ContentProviderOperation. The operations are applied in one applyBatch before
 * the new version is saved. onSyncComplete sets the volatile shouldStop flag, which most record
 * loops poll so they return without writing anything. User details are read once in the
 * constructor, and listener messages go out only when the context is an Activity.
 */
package com.talvifen.storehouse.sync;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.talvifen.application.QPIApplication;
import com.talvifen.data.net.SyncCallback;
import com.talvifen.data.VersionStore;
import com.talvifen.model.StoreGoodInfor;
import com.talvifen.net.HttpUtil;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.XmlParseTool;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 仓库同步工具类
 * 
 * @ClassName StoreHouseSyncTool
 */
public class StoreHouseSyncTool implements SyncCallback {

    /**
     * One parser instance is shared by every method to read all server responses.
     */
    private XmlParseTool xmlParseTool = null;
    private Context context = null;
    private Activity activity = null; // 只是用来发送message，告诉UI线程我们的同步状态
    /**
     * Volatile so a stop set on another thread is seen by a running loop. Nothing in this class
     * clears it, so after a stop each later call on the same instance returns at its first record
     * check.
     */
    private volatile boolean shouldStop = false;

    private int retryTimes = 0;
    private boolean doHaveMoreRequest = true;
    private MessageRunnable.MessageListener2 listener = null; // 通过message监听同步状态
    /**
     * Read once in the constructor, so later preference changes are not seen here.
     * downloadInventoryGoods reads userId from preferences again on each request instead.
     */
    private String userId = null;
    private String userAccount = null;
    private String userName = null;
    private ContentResolver contentResolver = null;

    private List<String> insertAttachmentIDs = new ArrayList<String>(); // 插入的id列表
    public Map<String, String> map = new HashMap<String, String>(); // 发送请求时的参数
    /**
     * Set to true by uploadStoreOrders when nothing is pending, when every pending order uploads,
     * or on the second call that leaves orders behind. No code here sets it back to false.
     */
    protected boolean boolSubGoodOrderDetail = false;

    /**
     * Never reset here, so failures counted across separate calls add up on the same instance.
     */
    private int tryStoreOrderTimes = 0; // 上传单据未全部成功的次数

    public StoreHouseSyncTool(Context context, MessageRunnable.MessageListener2 listener) {
        this.context = context;
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        } else {
            this.activity = null;
        }
        userId = QPIApplication.sharedPreferences.getString("userId",
                "");
        xmlParseTool = new XmlParseTool();
        // The context must be non-null, because its content resolver is taken here and used by
        // every method.
        contentResolver = this.context.getContentResolver();
        userAccount = QPIApplication.sharedPreferences.getString(
                "userAccount", "");
        userName = QPIApplication.sharedPreferences.getString(
                "userName", "");
        this.listener = listener;
    }

    /**
     * Uploads each order row of this user with isSyncStatus '0' as a form post and parses the
     * reply with parseFlagAndShortIds. It reads "result" from that reply as JSON, and a value of 1
     * marks the row '1'. Returns null when the pull-refresh flag is set, "" when nothing is
     * pending, and otherwise the last reply string.
     */
    public String uploadStoreOrders(String taskType) {
        String taskIds = null;
        boolean boolIsPullRefresh = QPIApplication.getBoolean(
                AppConstants.IS_PULLREFRESH_STORE_HOUSE, false);
        // With pull refresh active, nothing is queried or uploaded and boolSubGoodOrderDetail is
        // left as it was.
        if (boolIsPullRefresh) {
            return null;
        }
        // A successful upload rewrites the row to '1', so later calls resend only the orders that
        // failed.
        String whereKeyString = "userId=? AND "
                + "isSyncStatus='0'";
        Cursor cursor = contentResolver.query(
                QPIPhoneProvider.STORE_GOOD_ORDER_URI, null, whereKeyString,
                new String[] { userId }, null);
        if (cursor == null || cursor.getCount() <= 0) {
            if (cursor != null) {
                cursor.close();
            }
            boolSubGoodOrderDetail = true;
            return "";
        }
        if (activity != null) {
            activity.runOnUiThread(new MessageRunnable(
                    81, null,
                    null, listener));
        }
        cursor.moveToFirst();
        int submitCount = 0;
        taskIds = "";
        while (!cursor.isAfterLast()) {
            // A stop returns the reply collected so far without updating the counters or
            // boolSubGoodOrderDetail.
            if (shouldStop) {
                cursor.close();
                return taskIds;
            }
            Map<String, String> params = new HashMap<String, String>();
            params.put("taskId",
                    cursor.getString(cursor.getColumnIndex("taskId")));
            String orderId = cursor.getString(cursor.getColumnIndex("orderId"));
            params.put("orderId",
                    orderId);
            params.put("userId",
                    cursor.getString(cursor.getColumnIndex("userId")));
            params.put("projectId",
                    cursor.getString(cursor.getColumnIndex("projectId")));
            params.put("submitTime",
                    cursor.getString(cursor.getColumnIndex("submitTime")));
            params.put("comments",
                    cursor.getString(cursor.getColumnIndex("comments")));
            params.put("otherGoods",
                    cursor.getString(cursor.getColumnIndex("otherGoods")));
            params.put("goodsInfo",
                    cursor.getString(cursor.getColumnIndex("goodsInfo")));
            // The local storeId column is sent as houseId, and orderType is sent as type with null
            // turned into "".
            params.put("houseId",
                    cursor.getString(cursor.getColumnIndex("storeId")));
            params.put("type", AppUtils.nullToEmpty(cursor
                    .getString(cursor.getColumnIndex("orderType"))));
            params.put("taskType", taskType);
            InputStream response = null;
            // Reset before each request, so after the loop it holds only the last order's reply,
            // or "" when that request threw.
            taskIds = "";
            try {
                response = HttpUtil
                        .postForm("http://203.0.113.10:5902/qpi/sync_SyncInventory_uploadGoodsOrderTI.do",
                                params);
                taskIds = xmlParseTool.parseFlagAndShortIds(response);
                response.close();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                AppUtils.closeQuietly(response);
            }
            int result = -1;
            try {
                // An empty or non-JSON reply throws JSONException here, so result stays -1 and the
                // row stays pending for the next call.
                result = new JSONObject(taskIds).getInt("result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (1 == result) { // 上传成功
                ContentValues updateValues = new ContentValues();
                updateValues.put("isSyncStatus", "1");
                String[] whereValues = { orderId };
                contentResolver.update(QPIPhoneProvider.STORE_GOOD_ORDER_URI,
                        updateValues, "orderId=?", whereValues);
                submitCount++;
            }
            cursor.moveToNext();
        }
        // Example: 5 pending rows with 3 successes gives 5 > 3, and tryStoreOrderTimes goes from 0
        // to 1. A second call that again leaves rows behind reaches 2 > 1, which sets
        // boolSubGoodOrderDetail.
        if (cursor.getCount() > submitCount) {
            tryStoreOrderTimes++;
        } else {
            boolSubGoodOrderDetail = true;
        }
        if (tryStoreOrderTimes > 1) {
            boolSubGoodOrderDetail = true;
        }
        cursor.close();
        return taskIds;
    }

    /**
     * 下载所有库存的物品
     */
    public void downloadInventoryGoods() {
        if (activity != null) {
            activity.runOnUiThread(new MessageRunnable(
                    103, "0%", null,
                    listener));
        }
        // Paging continues while each response yields at least one good. A request that throws or
        // returns no stream also ends paging, and the operations queued so far are still applied.
        boolean doHaveMoreRequests = true;
        InputStream xmlInputStream = null;
        ArrayList<StoreGoodInfor> goods;
        ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
        List<String> newCateId = new ArrayList<String>();
        // The version is read once and then advanced in memory from each record, so the next page
        // request asks for data after the last record seen.
        String inventoryGoodsversion = VersionStore.getVersion(
                "16", contentResolver);
        do {
            String url = "http://203.0.113.10:5902/qpi/sync_SyncInventory_downInventoryGoodsTI.do?version="
                    + inventoryGoodsversion + "&userId="
                    + QPIApplication.getPreference("userId", "");
            goods = null;
            try {
                xmlInputStream = HttpUtil.fetchStream(url);
                if (xmlInputStream != null) {
                    goods = xmlParseTool.getStockGoods(xmlInputStream);
                    xmlInputStream.close();
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                AppUtils.closeQuietly(xmlInputStream);
            }
            if (goods != null && goods.size() > 0) {
                for (StoreGoodInfor good : goods) {
                    if (shouldStop) {
                        // Returning here skips applyBatch and setVersion, so none of this call's
                        // records are written and the next run starts again from the stored
                        // version.
                        batchOperations.removeAll(batchOperations);
                        return;
                    }
                    String goodId = good.getGoodId();
                    String operateType = good.getBehavior();
                    ContentValues values = new ContentValues();
                    values.put("goodNo", good.getGoodNo());
                    values.put("goodName", good.getGoodName());
                    values.put("categoryId", good.getCategoryId());
                    values.put("categoryName", good.getCategoryName());
                    values.put("place", good.getPlace());
                    values.put("standard", good.getStandard());
                    values.put("comments", good.getComments());
                    values.put("unit", good.getUnit());
                    values.put("price", good.getPrice());
                    // Every record moves the version forward, including records whose behavior
                    // matches no branch below.
                    inventoryGoodsversion = good.getVersion();
                    // "d" queues a delete by goodId, "a" or "u" queue an insert or update, and any
                    // other behavior only advances the version.
                    if ("d".equals(operateType)) {
                        batchOperations
                                .add(ContentProviderOperation
                                        .newDelete(
                                                QPIPhoneProvider.STORE_INVENTORY_GOOD_URI)
                                        .withSelection(
                                                "goodId=?",
                                                new String[] { goodId })
                                        .build());
                    } else if ("a".equals(operateType)
                            || "u".equals(operateType)) {
                        Cursor cursor = contentResolver
                                .query(QPIPhoneProvider.STORE_INVENTORY_GOOD_URI,
                                        new String[] { "goodId" },
                                        "goodId = ?",
                                        new String[] { goodId }, null);
                        // newCateId holds goods queued for insert in this call. Example: good G is
                        // not stored locally, page 1 has G as "a" and queues an insert, and page 2
                        // has G as "u" and queues an update. Because the batch runs in order, the
                        // update applies to the inserted row.
                        if ((cursor == null || cursor.getCount() <= 0)
                                && !newCateId.contains(goodId)) {
                            values.put("goodId", goodId);
                            batchOperations
                                    .add(ContentProviderOperation
                                            .newInsert(
                                                    QPIPhoneProvider.STORE_INVENTORY_GOOD_URI)
                                            .withValues(values).build());
                            newCateId.add(goodId);
                        } else {
                            batchOperations
                                    .add(ContentProviderOperation
                                            .newUpdate(
                                                    QPIPhoneProvider.STORE_INVENTORY_GOOD_URI)
                                            .withValues(values)
                                            .withSelection(
                                                    "goodId=?",
                                                    new String[] { goodId })
                                            .build());
                        }
                        cursor.close();
                    }
                }
            } else {
                doHaveMoreRequests = false;
            }
        } while (doHaveMoreRequests);
        try {
            // All operations from every page are applied in one batch, and the version is saved in
            // the same try only after it succeeds. A failed batch therefore leaves the old version
            // in place for a retry.
            contentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone",
                    batchOperations);
            VersionStore.setVersion("16",
                    inventoryGoodsversion, contentResolver);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        if (activity != null) {
            // The 100% message is posted even when the batch failed, because both exceptions are
            // only printed.
            activity.runOnUiThread(new MessageRunnable(
                    103,
                    "100%", null, listener));
        }
    }

    /**
     * 同步订单时每一笔订单对应的物品信息
     */
    public void syncGoodsOrderDetails() {
        // listRepairOrderIds never returns null, so the order-detail download always runs and
        // posts its 0% and 100% messages even with no ids.
        List<String> taskIds = listRepairOrderIds();
        downloadGoodsOrderDetails(taskIds);
    }

    /**
     * 下载订单时每一笔订单对应的物品信息
     * 
     * @param taskIds 工单id列表，每50个一组请求
     */
    public void downloadGoodsOrderDetails(List<String> taskIds) {
        if (taskIds == null) {
            return;
        }
        List<String> goodOrderIds = new ArrayList<String>();
        ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
        if (activity != null) {
            activity.runOnUiThread(new MessageRunnable(
                    105, "0%", null,
                    listener));
        }
        // Example for the group count: 120 ids gives 120 % 50 = 20, so 120 / 50 + 1 = 3 groups.
        // These cover [0,50), [50,100) and [100,150), and the last is clamped to [100,120). With 0
        // ids there are 0 groups and an empty batch is applied.
        int groupLength = 50;
        int groupTotal = taskIds.size();
        int groupCount = groupTotal % groupLength == 0 ? groupTotal
                / groupLength : groupTotal / groupLength + 1;
        for (int groupIndex = 1; groupIndex <= groupCount; groupIndex++) {
            int fromIndex = (groupIndex - 1) * groupLength;
            int toIndex = groupIndex * groupLength;
            if (fromIndex < 0 || fromIndex > toIndex) {
                break;
            }
            if (toIndex > taskIds.size() || toIndex == taskIds.size()) {
                toIndex = taskIds.size();
            }
            // subList returns a view of taskIds, so the caller's list must not change in size
            // while groups are read.
            List<String> groupTaskIds = taskIds.subList(fromIndex, toIndex);
            if (groupTaskIds != null && groupTaskIds.size() > 0) {
                String url = "http://203.0.113.10:5902/qpi/sync_SyncInventory_downloadGoodsOrderTI.do?taskids="
                        + AppUtils.wrapEach(groupTaskIds, "");
                List<StoreGoodInfor> goods = null;
                InputStream stream = null;
                try {
                    stream = HttpUtil.fetchStream(url);
                    if (stream != null) {
                        goods = xmlParseTool.parseOrderDetails(stream);
                        stream.close();
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    AppUtils.closeQuietly(stream);
                }
                // A group whose request fails or yields nothing is skipped, and the remaining
                // groups are still requested.
                if (goods != null && goods.size() > 0) {
                    for (StoreGoodInfor good : goods) {
                        // A stop discards every group queued so far, because the batch is applied
                        // only once after all groups.
                        if (shouldStop) {
                            batchOperations.removeAll(batchOperations);
                            return;
                        }
                        String newGoodOrderId = good.getOrderId();
                        ContentValues values = new ContentValues();
                        // Existing rows are matched on both orderId and the record's userId, so
                        // the same orderId under another user is treated as new.
                        Cursor cursor = contentResolver
								.query(QPIPhoneProvider.STORE_GOOD_ORDER_URI,
										new String[] { "orderId" },
										"orderId= ? and userId=?",
										new String[] { newGoodOrderId,
												good.getUserId() }, null);
                        // Every row gets the current user's name and isSyncStatus "1", so
                        // uploadStoreOrders never sends these downloaded orders back.
                        values.put("userName", userName);
                        values.put("oddNumber", good.getOddNumber());
                        values.put("taskId", good.getTaskId());
                        values.put("projectId", good.getProjectId());
                        values.put("submitTime", good.getSubmitTime());
                        values.put("comments", good.getComments());
                        values.put("otherGoods", good.getOtherGoods());
                        values.put("goodsInfo", good.getGoodsInfor());
                        values.put("orderState", good.getOddStatus());
                        values.put("isSyncStatus", "1");
                        values.put("storeId", good.getStoreId());
                        // An existing local row gets an update. A new orderId gets one insert per
                        // call. A repeat of an orderId already queued for insert adds no operation
                        // at all, which differs from the goods download where a repeat becomes an
                        // update.
                        if (cursor != null && cursor.getCount() > 0) {
                            batchOperations
                                    .add(ContentProviderOperation
                                            .newUpdate(
                                                    QPIPhoneProvider.STORE_GOOD_ORDER_URI)
											.withSelection("orderId=? and userId=?", new String[] {
                                                    newGoodOrderId,
                                                    good.getUserId() })
                                            .withValues(values).build());
                        } else if (!goodOrderIds.contains(newGoodOrderId)) {
                            values.put("orderId", newGoodOrderId);
                            values.put("userId", good.getUserId());
                            batchOperations
                                    .add(ContentProviderOperation
                                            .newInsert(
                                                    QPIPhoneProvider.STORE_GOOD_ORDER_URI)
                                            .withValues(values).build());
                            goodOrderIds.add(newGoodOrderId);
                        }
                        cursor.close();
                    }
                }
            }
        }
        // No version is kept for order details, so every call requests details for all current ids
        // again.
        try {
            contentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone",
                    batchOperations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        if (activity != null) {
            activity.runOnUiThread(new MessageRunnable(
                    105,
                    "100%", null, listener));
        }
    }

    /**
     * 下载库存物品类别
     */
    public void downloadInventoryCategories() {
        if (activity != null) {
            activity.runOnUiThread(new MessageRunnable(
                    102,
                    "0%", null, listener));
        }
        // Same paging pattern as the goods download, but records carry no behavior value: every
        // category is inserted or updated, and none are deleted.
        boolean doHaveMoreRequests = true;
        InputStream xmlInputStream = null;
        ArrayList<StoreGoodInfor> maintainCates;
        ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
        List<String> newCateId = new ArrayList<String>();
        // The stored version under key "15" starts paging and is advanced to each category's
        // version as records are read.
        String version = VersionStore.getVersion(
                "15", contentResolver);
        do {
            String url = "http://203.0.113.10:5902/qpi/sync_SyncInventory_downInventoryCateTI.do?version="
                    + version;
            maintainCates = null;
            try {
                xmlInputStream = HttpUtil.fetchStream(url);
                if (xmlInputStream != null) {
                    maintainCates = xmlParseTool
                            .getGoodsCategories(xmlInputStream);
                    xmlInputStream.close();
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                AppUtils.closeQuietly(xmlInputStream);
            }
            if (maintainCates != null && maintainCates.size() > 0) {
                for (StoreGoodInfor cate : maintainCates) {
                    if (shouldStop) {
                        batchOperations.removeAll(batchOperations);
                        return;
                    }
                    String categoryId = cate.getCategoryId();
                    version = cate.getVersion();
                    Cursor cursor = contentResolver
                            .query(QPIPhoneProvider.STORE_INVENTORY_CATE_URI,
                                    new String[] { "categoryId" },
                                    "categoryId = ?",
                                    new String[] { categoryId }, null);
                    ContentValues values = new ContentValues();
                    values.put("categoryName", cate.getCategoryName());
                    values.put("parentId", cate.getParentId());
                    // The id is added to newCateId before the insert is queued, so a category
                    // repeated within this call is left out instead of inserted twice.
                    if (cursor != null && cursor.getCount() > 0) {
                        batchOperations
                                .add(ContentProviderOperation
                                        .newUpdate(
                                                QPIPhoneProvider.STORE_INVENTORY_CATE_URI)
                                        .withSelection(
                                                "categoryId=?",
                                                new String[] { categoryId })
                                        .withValues(values).build());
                    } else if (!newCateId.contains(categoryId)) {
                        newCateId.add(categoryId);
                        values.put("categoryId", categoryId);
                        batchOperations
                                .add(ContentProviderOperation
                                        .newInsert(
                                                QPIPhoneProvider.STORE_INVENTORY_CATE_URI)
                                        .withValues(values).build());
                    }
                    cursor.close();
                }
            } else {
                doHaveMoreRequests = false;
            }
        } while (doHaveMoreRequests);
        // The version is saved only after the batch succeeds, so a failed apply repeats the same
        // pages on the next call.
        try {
            contentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone",
                    batchOperations);
            VersionStore.setVersion("15",
                    version, contentResolver);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        if (activity != null) {
            activity.runOnUiThread(new MessageRunnable(
                    102,
                    "100%", null, listener));
        }
    }

    /**
     * 根据版本，下载所有的仓库
     */
    public void downloadStoreHouses() {
        // Unlike the other downloads, this loop never reads shouldStop, so a stop does not
        // interrupt it. It also posts only a start message (122) and no completion message.
        boolean doHaveMoreRequests = true;
        InputStream xmlInputStream = null;
        ArrayList<StoreGoodInfor> storeHouses;
        ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
        List<String> newCateId = new ArrayList<String>();
        String version = VersionStore
                .getVersion(
                        "23",
                        contentResolver);
        if (activity != null) {
            activity.runOnUiThread(new MessageRunnable(
                    122, null, null,
                    listener));
        }
        do {
            String url = "http://203.0.113.10:5902/qpi/sync_SyncInventory_downloadHouseTI.do?version="
                    + version;
            storeHouses = null;
            try {
                xmlInputStream = HttpUtil.fetchStream(url);
                if (xmlInputStream != null) {
                    storeHouses = xmlParseTool
                            .parseMaintainCates(xmlInputStream);
                    xmlInputStream.close();
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                AppUtils.closeQuietly(xmlInputStream);
            }
            if (storeHouses != null && storeHouses.size() > 0) {
                // The next page's version is taken from the first record of each page, not the
                // last as in the other downloads.
                version = storeHouses.get(0).getVersion();
                for (StoreGoodInfor storeHouse : storeHouses) {
                    String storeId = storeHouse.getStoreId();
                    Cursor cursor = contentResolver
                            .query(QPIPhoneProvider.STORE_HOUSE_TABLE_URI,
                                    new String[] { "storeId" },
                                    "storeId = ?",
                                    new String[] { storeId }, null);
                    ContentValues values = new ContentValues();
                    values.put("storeName", storeHouse.getStoreName());
                    values.put("projectId", storeHouse.getProjectId());
                    if (cursor != null && cursor.getCount() > 0) {
                        batchOperations
                                .add(ContentProviderOperation
                                        .newUpdate(
                                                QPIPhoneProvider.STORE_HOUSE_TABLE_URI)
                                        .withSelection(
                                                "storeId=?",
                                                new String[] { storeId })
                                        .withValues(values).build());
                    } else if (!newCateId.contains(storeId)) {
                        newCateId.add(storeId);
                        values.put("storeId", storeId);
                        batchOperations
                                .add(ContentProviderOperation
                                        .newInsert(
                                                QPIPhoneProvider.STORE_HOUSE_TABLE_URI)
                                        .withValues(values).build());
                    }
                    // The cursor is closed only when the query returned one.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                doHaveMoreRequests = false;
            }
        } while (doHaveMoreRequests);
        try {
            contentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone",
                    batchOperations);
            VersionStore
                    .setVersion("23",
                            version, contentResolver);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载项目库存
     */
    public void downloadProjectGoods() {
        if (activity != null) {
            activity.runOnUiThread(new MessageRunnable(
                    104, "0%", null,
                    listener));
        }
        // Rows are keyed by srgId together with this instance's userId, so project stock stored
        // for different users stays separate.
        boolean doHaveMoreRequests = true;
        InputStream xmlInputStream = null;
        ArrayList<StoreGoodInfor> maintainCates;
        ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();
        String projectGoodsVersion = VersionStore.getVersion(
                "17", contentResolver);
        do {
            String url = "http://203.0.113.10:5902/qpi/sync_SyncInventory_downProjectGoodsTI.do?version="
                    + projectGoodsVersion + "&userId=" + userId;
            maintainCates = null;
            try {
                xmlInputStream = HttpUtil.fetchStream(url);
                if (xmlInputStream != null) {
                    maintainCates = xmlParseTool
                            .parseProjectGoods(xmlInputStream);
                    xmlInputStream.close();
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                AppUtils.closeQuietly(xmlInputStream);
            }
            if (maintainCates != null && maintainCates.size() > 0) {
                for (StoreGoodInfor data : maintainCates) {
                    if (shouldStop) {
                        batchOperations.removeAll(batchOperations);
                        return;
                    }
                    String srgId = data.getSrgId();
                    String operateType = data.getBehavior();
                    ContentValues values = new ContentValues();
                    values.put("projectId", data.getProjectId());
                    values.put("goodId", data.getGoodId());
                    values.put("projectName", data.getProjectName());
                    values.put("number", data.getGoodNumber());
                    values.put("price", data.getPrice());
                    values.put("storeId", data.getStoreId());
                    values.put("storeName", data.getStoreName());
                    projectGoodsVersion = data.getVersion();
                    // "d" deletes this user's row for the srgId, "a" or "u" insert or update it,
                    // and any other behavior only advances projectGoodsVersion.
                    if ("d".equals(operateType)) {
                        batchOperations
                                .add(ContentProviderOperation
                                        .newDelete(QPIPhoneProvider.STORE_PROJECT_GOOD_URI)
                                        .withSelection("srgId=? and userId=?",
                                                new String[] { srgId, userId })
                                        .build());
                    } else if ("a".equals(operateType)
                            || "u".equals(operateType)) {
                        Cursor cursor = contentResolver
                                .query(QPIPhoneProvider.STORE_PROJECT_GOOD_URI,
                                        new String[] { "srgId" },
                                        "srgId=? and userId=?",
                                        new String[] { srgId, userId }, null);
                        // No per-call list of queued ids is kept here, so the insert-or-update
                        // choice rests only on the local query, which runs before any of this
                        // call's operations are applied.
                        if (cursor == null || cursor.getCount() <= 0) {
                            values.put("srgId", srgId);
                            values.put("userId", userId);
                            batchOperations
                                    .add(ContentProviderOperation
                                            .newInsert(QPIPhoneProvider.STORE_PROJECT_GOOD_URI)
                                            .withValues(values).build());
                        } else {
                            batchOperations
                                    .add(ContentProviderOperation
                                            .newUpdate(QPIPhoneProvider.STORE_PROJECT_GOOD_URI)
                                            .withValues(values)
                                            .withSelection(
                                                    "srgId=? and userId=?",
                                                    new String[] { srgId,
                                                            userId }).build());
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            } else {
                doHaveMoreRequests = false;
            }
        } while (doHaveMoreRequests);
        try {
            contentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone",
                    batchOperations);
            // Saved only after applyBatch succeeds, in the same try, so a failed apply leaves key
            // "17" at its old version.
            VersionStore.setVersion("17",
                    projectGoodsVersion, contentResolver);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        if (activity != null) {
            activity.runOnUiThread(new MessageRunnable(
                    104,
                    "100%", null, listener));
        }
    }

    /**
     * 列出订单的id，需要根据这个id同步订单中的信息
     * 
     * @return 当前用户的工单id列表
     */
    public ArrayList<String> listRepairOrderIds() {
        // Ids come from the repairOrderId column of repair orders whose currUserId is this user.
        // The result is an empty list, never null, when the query returns no rows or a null
        // cursor.
        ArrayList<String> taskIds = new ArrayList<String>();
        String where = "currUserId=?";
        Cursor cursor = contentResolver.query(QPIPhoneProvider.REPAIR_ORDER_URI,
                null, where, new String[] { userId }, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                taskIds.add(cursor.getString(cursor
                        .getColumnIndex("repairOrderId")));
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return taskIds;
    }
    /**
     * Sets this tool's own stop flag, which is separate from the task's shouldStop. It stays set
     * for the life of the instance.
     */
    @Override
    public void onSyncComplete() {
        shouldStop = true;
    }

}
