package com.talvifen.util;

import android.os.Environment;

/**
 * Directories, preference keys and provider projections shared by the app.
 */
public class AppConstants {

    /** Root of the app's files on external storage. */
    public static final String ROOT_DIR = Environment.getExternalStorageDirectory().getPath() + "/qpi";

    /** Photos, videos and voice notes (locked with AppUtils' media lock). */
    public static final String FILE_DIR = ROOT_DIR + "/files";

    /** Files the user saves (visitor passes, QR codes). */
    public static final String FILE_SAVE_DIR = ROOT_DIR + "/save";

    /** Downloads such as the new APK. */
    public static final String FILE_DOWNLOAD_DIR = ROOT_DIR + "/download";

    /** Image cache, relative to the storage root (StorageUtils.getOwnCacheDirectory). */
    public static final String CACHE_DIR = "qpi/cache";

    // preference keys
    public static final String IS_UPDATED_TASK = "IS_UPDATED_TASK";
    public static final String ALREADY_SYN_BASE_DATA = "ALREADY_SYN_BASE_DATA";
    public static final String ALREADY_SYN_MAINTAIN_TASK = "ALREADY_SYN_MAINTAIN_TASK";
    public static final String MAINTAIN_TASK_NUM = "MAINTAIN_TASK_NUM";
    public static final String NEW_MAINTAN_TASK = "NEW_MAINTAN_TASK";
    public static final String IS_PULLREFRESH_EQUIP_TASK = "IS_PULLREFRESH_EQUIP_TASK";
    public static final String IS_PULLREFRESH_STORE_HOUSE = "IS_PULLREFRESH_STORE_HOUSE";

    /** Columns of qpi_attachments, in table order (callers read 0 _id, 4 localPath, 5 savePath). */
    public static final String[] ATTACH_PROJECTION = { "_id", "serverTaskDetailId", "attachmentType", "userAccount",
            "localPath", "savePath", "netPath", "status", "fileId", "size", "type", "unloadFlag", "doModified",
            "useType", "fileStatus" };

    /** Columns of qpi_list; callers read 2 qpiCode … 6 score, 11 qpiproperty, 12 contentDesc … 15 by position. */
    public static final String[] QPI_PROJECTION_DETAIL = { "_id", "qpiId", "qpiCode", "domain", "category",
            "categorySubdivesion", "score", "range", "satrap", "deptManager", "projectManager", "qpiproperty",
            "contentDesc", "checkMethod", "investigate", "masterInvestigate", "companyScore",
            "companyScoreStandard", "companyCheckMethod", "weight", "pointSystems", "localCollectStatus",
            "qpiRegionIds", "qpiRegionNames", "hasSubQpi" };

    /** The list screens read the same positions as the detail screens. */
    public static final String[] QPI_PROJECTION = QPI_PROJECTION_DETAIL;
}
