/*
 * Holds the SQL text that builds a local SQLite database: one CREATE TABLE statement per table
 * plus two CREATE TRIGGER statements, each kept as a string constant for code in this package or
 * in subclasses to execute. Nothing here runs the statements, so whoever executes them must create
 * each trigger after the table it is attached to. Tables are tied together only by shared text id
 * columns such as serverTaskId, serverTaskDetailId, repairOrderId or storeId; no table declares a
 * foreign key or a unique constraint. The two triggers are the only cascade: deleting a qpi_task
 * row removes its qpi_detail rows, and each removed detail removes its qpi_attachments rows.
 */
package com.talvifen.provider;

/**
 * Has no methods and no instance state; every member is a protected static final String holding
 * one complete statement ending in a semicolon.
 */
public class DatabaseTableSchema {
	/**
	 * Apart from _id, active is the only INTEGER column. All other fields, including times and
	 * flags, are TEXT, so they compare as strings: '10' sorts before '9' unless a query casts the
	 * value. loginStatus reads back as the string '0' when an insert leaves it out.
	 */
	protected static final String USERS_TABLE_CREATE = "create table qpi_users (" +
			"_id integer primary key autoincrement, " +
			"userAccount TEXT," +
			"userName TEXT," +
			"userId TEXT," +
			"password TEXT," +
			"projectId TEXT," +
			"projectIds TEXT," +
			"userPermission TEXT," +
			"userArea TEXT," +
			"address TEXT," +
			"projectName TEXT," +
			"conPhone TEXT," +
			"departId TEXT," +
			"departName TEXT," +
			"userRoleCode TEXT," +
			"receiveTypes TEXT," +
			"loginStatus TEXT DEFAULT '0'," +
			"lastLoginTime TEXT," +
			"isMaintainMan TEXT," +
			"isManager TEXT," +
			"faceId TEXT," +
			"faceRegTime TEXT,"+
			"status TEXT,"+
			"active INTEGER"
			+ ");";
	/**
	 * Only _id is a key, so a second insert with an existing qpiId adds another row instead of
	 * replacing the first. Writers that refresh this list must delete or update the old rows
	 * themselves. Numeric-looking fields such as score, weight and qpiInterval are TEXT, and an
	 * omitted qpiInterval reads back as the string '0', not the number 0. localCollectStatus has
	 * no DEFAULT, so a row inserted without it holds NULL, which a test such as localCollectStatus
	 * = '0' does not match.
	 */
	protected static final String QPI_LIST_TABLE_CREATE = "create table qpi_list (" +
			"_id integer primary key autoincrement, " +
			"qpiId TEXT," +
			"qpiCode TEXT," +
			"domain TEXT," +
			"category TEXT," +
			"score TEXT," +
			"range TEXT," +
			"satrap TEXT," +
			"deptManager TEXT," +
			"projectManager TEXT," +
			"contentDesc TEXT," +
			"checkMethod TEXT," +
			"investigate TEXT," +
			"qpiproperty TEXT," +
			"categorySubdivesion TEXT," +
			"companyScore TEXT," +
			"companyScoreStandard TEXT," +
			"companyCheckMethod TEXT," +
			"weight TEXT," +
			"pointSystems TEXT," +
			"standardFlag TEXT," +
			"checkPoints TEXT," +
			"qpiRegionIds TEXT," +
			"qpiRegionNames TEXT," +
			"userId TEXT," +
			"delFlag TEXT," +
			"qpiStandardTemplateId TEXT," +
			"qpiCoverageRate TEXT DEFAULT '0',"+
			"isCheckPointMustRecord TEXT DEFAULT '0',"+//巡检点关联的质检项是否必须拍照,0 为默认或否,1为是
			"qpiInterval TEXT DEFAULT '0'," +
			"extemdsColumn TEXT DEFAULT ''," +//预留字段
			"masterInvestigate TEXT,"+
			"hasSubQpi TEXT,"+//是否折叠
			"localCollectStatus TEXT "+//质检项收藏状态(0:未收藏,1:已收藏)
			");";
	/**
	 * Carries two user columns, userId and myUserId, that must not be swapped. Filtering on
	 * myUserId separates rows stored under different logins. timestampVersion is TEXT, so versions
	 * compare as strings.
	 */
	protected static final String PATROL_PERSON_TABLE_CREATE = "create table qpi_patrol (" +
			"_id integer primary key autoincrement," +
			"userId TEXT," +
			"projectId TEXT," +
			"userAccount TEXT," +
			"timestampVersion TEXT," +//巡检人员记录的版本
			"myUserId TEXT,"+//数据库中的登录人员ID
			"userName TEXT"+//巡检人员的用户名
			");";
	/**
	 * A task is tied to its qpi_detail rows by serverTaskId together with userAccount, the same
	 * pair the qpi_task_deleted trigger matches on. Changing either value on an existing task
	 * detaches its details from that cascade. The counters taskTodoAddressNum and
	 * taskDoneAddressNum are TEXT defaulting to '0', so arithmetic on them needs a cast, e.g.
	 * CAST(taskDoneAddressNum AS INTEGER) + 1 turns '3' into 4. mergeTaskId, scanTimeAddress and
	 * taskPatrolDeadline default to an empty string, so an omitted value matches = '' and not IS
	 * NULL.
	 */
	protected static final String TASK_TABLE_CREATE = "create table qpi_task (" +
			"_id integer primary key autoincrement, " +
			"serverTaskId TEXT," +
			"inspector TEXT," +
			"userAccount TEXT," +
			"qpiId TEXT," +
			"domain TEXT," +
			"category TEXT," +
			"startTime TEXT," +
			"endTime TEXT," +
			"submitTime TEXT," +
			"uploadStatus TEXT," +
			"origin TEXT," +
			"project TEXT," +
			"status TEXT," +
			"score TEXT," +
			"frequece TEXT," +
			"originaluserAccount TEXT," +
			"checkerAccount TEXT,"+
			"taskFrom TEXT,"+
			"taskCompanyScore TEXT," +
			"taskCompanyTaskId TEXT," +
			"projectId TEXT,"+
			"taskPositionId TEXT," +
			"taskPositionName TEXT," +
			"taskFollowUpAccountList TEXT,"+
			"taskMaintainTaskId TEXT,"+
			"taskCloseStatus TEXT DEFAULT '0',"+
			"mergeTaskId TEXT DEFAULT '',"+
			"taskDevicePatrAddrIds TEXT DEFAULT '',"+
			"scanTimeAddress TEXT DEFAULT '',"+
			"taskTimeOutStatus TEXT DEFAULT '',"+
			"taskTodoAddressNum TEXT DEFAULT '0',"+
			"taskDoneAddressNum TEXT DEFAULT '0',"+
			"checkerName TEXT,"+
			"checkedFlag TEXT,"+
			"taskCoverageRate TEXT DEFAULT '0',"+//质检项覆盖率
			"isCheckPointMustRecord TEXT DEFAULT '0',"+//质检项是否拍照
			"taskInterval TEXT DEFAULT '0',"+//巡检点 巡检间隔
			"taskPatrolDeadline TEXT DEFAULT '',"+//巡检时间限制
			"isProblem TEXT,"+
			"problemSource TEXT,"+
			"sync TEXT ,"+
			"localCollectStatus TEXT, "+//任务收藏状态（0:未收藏,1:已收藏）
			"createDate TEXT, "+//任务创建时间
			"taskPlatform TEXT, "+//设备巡检平台
			"taskDetailStatus TEXT, "+//问题状态
			"taskDetailRecord TEXT, "+//执行情况
			"taskDetailConclusional TEXT, "+//检查结论（1:不合格,2:合格,3:湖不合格)
			"taskDetailreCheckerAccount TEXT, "+//任务重做人
			"taskDetailPunishAccount TEXT, "+//任务处罚人
			"taskDetialPunishScore TEXT ,"+//任务处罚额
			"taskDetailDeadLine TEXT ,"+//任务时限
			"warningPerson TEXT ,"+//预警人员
			"taskMaintainTaskStatus TEXT ,"+//工单状态
			"problemMoudle TEXT ,"+//模块
			"arriveTime TEXT ,"+//到场时间
			"readTime TEXT "+//问题阅读时间
			");";
	/**
	 * Runs before each row delete on qpi_task and deletes the qpi_detail rows whose serverTaskId
	 * and userAccount both equal the old row's values. SQL equality with NULL is never true, so a
	 * task with a NULL serverTaskId or userAccount removes no details. SQLite needs qpi_task to
	 * exist when this statement runs; qpi_detail is only looked up when the trigger fires. Every
	 * detail deleted here in turn fires qpi_task_detail_deleted, so the attachments of those
	 * details go as well.
	 */
	protected static final String TASK_TRIGGER_CREATE = "CREATE TRIGGER qpi_task_deleted " +
			"BEFORE DELETE ON qpi_task BEGIN " +
			"DELETE FROM qpi_detail WHERE serverTaskId = OLD.serverTaskId " +
			"AND userAccount= OLD.userAccount; " +
			"END;";
	/**
	 * Sits between qpi_task, which it joins through serverTaskId plus userAccount, and
	 * qpi_attachments, which it joins through serverTaskDetailId. The attachment trigger matches
	 * on serverTaskDetailId alone. Two details with the same serverTaskDetailId under different
	 * accounts therefore share attachments, and deleting either one deletes them all.
	 * scanTimeAddress, patrolDeadLine and extemdsColumn default to '' rather than NULL.
	 */
	protected static final String DETAIL_TABLE_CREATE = "create table qpi_detail (" +
			"_id integer primary key autoincrement, " +
			"serverTaskId TEXT," +
			"serverTaskDetailId TEXT," +
			"userAccount TEXT," +
			"submitTime TEXT," +
			"checkerAccount TEXT," +
			"checkerName TEXT," +
			"record TEXT," +
			"attachments TEXT," +
			"conclusion TEXT," +
			"opinion TEXT," +
			"toPunishScore TEXT," +
			"reCheckerAccount TEXT," +
			"reCheckerAccountName TEXT," +
			"checkType TEXT," +
			"status TEXT," +
			"punishAccount TEXT," +
			"taskDeadline TEXT," +
			"taskDetailScore TEXT," +
			"problemTypeId TEXT," +
			"problemTypeName TEXT," +
			"fileId TEXT," +
			"punishAccountName TEXT," +
			"sync TEXT," +
			"longitude TEXT,"+//经度
			"latitude TEXT,"+//纬度
			"detailCloseStatus TEXT,"+//问题单闭环状态
			"devicePatrAddrIds TEXT,"+//设备执行任务点
			"scanTimeAddress TEXT DEFAULT '',"+//扫描时间
			"patrolDeadLine TEXT DEFAULT '',"+
			"taskDetailSubTaskId TEXT,"+//复检时的任务ID
			"reviewedUserIds TEXT,"+//复查人
			"reviewedUserNames TEXT,"+//复查人姓名
			"taskDetailIsFirst TEXT,"+
			"extemdsColumn TEXT DEFAULT '',"+
			"taskDetailPlatform TEXT,"+//任务详情问题平台（EMP:行政巡检，OA：OA问题直达）
			"taskCloseType TEXT, "+//关闭类型（0:普通，1:紧急关闭，2:驳回关闭）
			"taskMaintainTaskNum TEXT "+//工单数
			");";
	/**
	 * Linked to its detail row only by serverTaskDetailId. unloadFlag defaults to the text '0' and
	 * fileStatus to the text '200'. doModified is an integer with no default, so an insert that
	 * omits it leaves NULL, which neither doModified = 0 nor doModified = 1 matches.
	 */
	protected static final String ATTACHMENTS_TABLE_CREATE = "create table qpi_attachments (" +
			"_id integer primary key autoincrement, " +
			"serverTaskDetailId TEXT," +
			"attachmentType TEXT," +
			"userAccount TEXT," +
			"netPath TEXT," +
			"localPath TEXT," +
			"savePath TEXT," +
			"status TEXT," +
			"fileId TEXT," +
			"size TEXT," +
			"type TEXT," +
			"unloadFlag TEXT DEFAULT '0',"+
			"doModified integer, " +
			"useType TEXT, " +
			"fileStatus TEXT DEFAULT '200'" +
			");";
	/**
	 * Fires before each qpi_detail delete, whether the delete is issued directly or comes from
	 * qpi_task_deleted. It removes every attachment whose serverTaskDetailId equals the old row's
	 * value; unlike the task trigger, userAccount plays no part. A NULL serverTaskDetailId matches
	 * nothing. The statement can only run after qpi_detail exists.
	 */
	protected static final String TASK_DETAIL_TRIGGER_CREATE = "CREATE TRIGGER qpi_task_detail_deleted " +
			"BEFORE DELETE ON qpi_detail BEGIN " +
			"DELETE FROM qpi_attachments WHERE serverTaskDetailId = OLD.serverTaskDetailId; " +
			"END;";
	/**
	 * Five column names come from ProviderKeys constants, so the SQL names follow those constant
	 * values. Code that reads the table through the same keys stays in step if a value changes,
	 * while a database already built keeps the names it was created with.
	 */
	protected static final String ENGINE_ROOME_TABLE_CREATE = "create table qpi_engine_room (" +
			"_id integer primary key autoincrement," +
			"userId TEXT," +
			ProviderKeys.CN_ENGINE_ROOM_ID + " TEXT," +
			ProviderKeys.CN_ENGINE_ROOM_NAME + " TEXT," +
			ProviderKeys.CN_ENGINE_ROOM_PROJECT_ID + " TEXT," +
			ProviderKeys.CN_ENGINE_ROOM_CODE + " TEXT," +
			ProviderKeys.CN_ENGINE_ROOM_SYSTEM_ID + " TEXT," +
			"sync TEXT);";
	/**
	 * The only table here without an _id column. SQLite still gives each row a hidden rowid, but
	 * nothing stops two rows with the same system id. Its id column uses the same ProviderKeys
	 * name as qpi_device_level and device_table, so joins can use one name.
	 */
	protected static final String DEVICE_SYSTEM_TABLE_CREATE = "create table qpi_device_system (" +
			ProviderKeys.CN_DEVICE_SYSTEM_ID + " TEXT," +
			ProviderKeys.CN_DEVICE_SYSTEM_NAME + " TEXT," +
			ProviderKeys.CN_DEVICE_SYSTEM_CODE + " TEXT);";
	/**
	 * Holds both deviceLevelId and deviceLevelParentId, so rows can refer to other rows of the
	 * same table. Each row also stores a userId, and with no unique constraint the same level can
	 * appear once for each user, or more.
	 */
	protected static final String QPI_DEVICE_LEVEL_TABLE_CREATE = "create table qpi_device_level (" +
			"_id integer primary key autoincrement," +
			"deviceLevelId TEXT, " +
			"deviceLevelName TEXT, " +
			"deviceLevelCode TEXT, " +
			"deviceLevelParentId TEXT," +
			ProviderKeys.CN_DEVICE_SYSTEM_ID + " TEXT," +
			"userId TEXT);";
	/**
	 * Besides its own TEXT fields, it carries the ProviderKeys engine room id and device system id
	 * columns, the same names used in qpi_engine_room and qpi_device_system, so a device joins to
	 * both by column name. Paired columns such as deviceLevelId and deviceLevelId2, or deviceName
	 * and deviceName2, are separate values, and nothing here keeps them in step.
	 */
	protected static final String QPI_DEVICE_TABLE_CREATE = "create table device_table (" +
			"_id integer primary key autoincrement," +
			"deviceCode TEXT, " +
			"deviceName TEXT, " +
			"deviceLocation TEXT, " +
			"deviceDescription TEXT, " +
			"cityId TEXT, " +
			"cityName TEXT, " +
			"brandId TEXT, " +
			"brandName TEXT, " +
			"deviceModelId TEXT, " +
			"deviceModelName TEXT, " +
			"deviceLevelId TEXT, " +
			"deviceLevelName TEXT, " +
			"deviceParentId TEXT, " +
			"deviceParentName TEXT, " +
			"projectId TEXT, " +
			"projectName TEXT, " +
			"deviceName2 TEXT, " +
			"deviceNameCode TEXT, " +
			"deviceChildName TEXT, " +
			"deviceChildNameCode TEXT, " +
			"deviceNumber TEXT, " +
			"deviceLevelId2 TEXT, " +
			"deviceChildId TEXT, " +
			"deviceSpot TEXT, " +
			"deviceAddressId TEXT, " +
			"deviceConstructionContrator TEXT, " +
			"deviceContactPerson TEXT, " +
			"deviceContactPersonPhoneNumber TEXT, " +
			"deviceInstallationTimes TEXT, " +
			"deviceExpirationTime TEXT, " +
			"sync TEXT, " +
			ProviderKeys.CN_ENGINE_ROOM_ID + " TEXT, " +
			ProviderKeys.CN_DEVICE_SYSTEM_ID + " TEXT, " +
			"userId TEXT);";
	/**
	 * Holds only id and name pairs. It has no userId column, so unlike qpi_area or qpi_brand its
	 * rows are not split by login.
	 */
	protected static final String DEPART_TABLE_CREATE = "create table qpi_depart (" +
			"_id integer primary key autoincrement," +
			"departId TEXT," +
			"departName TEXT);";
	/**
	 * doAuthorize is TEXT, so a flag stored here reads back as a string such as '1', not as a
	 * boolean.
	 */
	protected static final String QPI_AREA_TABLE_CREATE = "create table qpi_area (" +
			"_id integer primary key autoincrement," +
			"areaId TEXT, " +
			"areaName TEXT, " +
			"areaCode TEXT, " +
			"doAuthorize TEXT, " +
			"userId TEXT);";
	/**
	 * conditionSort is declared integer, so ORDER BY conditionSort compares numerically and puts 2
	 * before 10. In qpi_subStandard the sort column is TEXT, and there '10' comes before '2'.
	 */
	protected static final String USER_CONDITION_TABLE_CREATE = "create table qpi_user_condition (" +
			"_id integer primary key autoincrement," +
			"userId TEXT," +
			"condition TEXT," +
			"conditionName TEXT," +
			"conditionGroup TEXT," +
			"conditionType TEXT," +
			"conditionSort integer);";
	/**
	 * historyTime is TEXT, so ORDER BY historyTime gives time order only if every value is written
	 * in one fixed-width format. currUserId is a separate column from userId and lets rows be
	 * filtered by the login that stored them.
	 */
	protected static final String USER_RECENT_TABLE_CREATE = "create table qpi_user_recent (" +
			"_id integer primary key autoincrement," +
			"projectId TEXT," +
			"userId TEXT," +
			"userType TEXT," +
			"historyTime TEXT," +
			"currUserId TEXT);";

	/**
	 * Ties a brand to a device level through deviceLevelId, the column name also used in
	 * qpi_device_level and device_table.
	 */
	protected static final String QPI_BRAND_TABLE_CREATE = "create table qpi_brand (" +
			"_id integer primary key autoincrement," +
			"brandId TEXT, " +
			"brandName TEXT, " +
			"deviceLevelId TEXT, " +
			"userId TEXT);";
	/**
	 * Only _id is a key, so inserting an existing cityId adds a second row instead of replacing
	 * the first.
	 */
	protected static final String QPI_CITY_TABLE_CREATE = "create table qpi_city (" +
			"_id integer primary key autoincrement," +
			"cityId TEXT, " +
			"cityName TEXT, " +
			"cityCode TEXT, " +
			"cityProvince TEXT," +
			"userId TEXT);";
	/**
	 * Points to qpi_brand through brandId, just as qpi_brand points to a level through
	 * deviceLevelId, so a query can narrow level, then brand, then model.
	 */
	protected static final String QPI_DEVICE_MODEL_TABLE_CREATE = "create table qpi_device_model (" +
			"_id integer primary key autoincrement," +
			"deviceModelId TEXT, " +
			"deviceModelName TEXT, " +
			"brandId TEXT, " +
			"userId TEXT);";
	/**
	 * manHour, labourCost and materialCost are TEXT, both here and in qpi_cate_project. SQL SUM
	 * reads text that does not look like a number as 0, so a total over these columns is only
	 * right when every value is numeric text.
	 */
	protected static final String CATE_TABLE_CREATE = "create table qpi_cate (" +
			"_id integer primary key autoincrement," +
			"cateId TEXT," +
			"cateName TEXT," +
			"manHour TEXT," +
			"labourCost TEXT," +
			"materialCost TEXT," +
			"supportCategory TEXT," +
			"specialtyId TEXT," +
			"specialtyName TEXT," +
			"professional TEXT," +
			"cateParentId TEXT," +
			"userId TEXT);";
	/**
	 * Repeats the three cost columns of qpi_cate, keyed by cateId and projectId, so the same
	 * category can hold a different cost for each project.
	 */
	protected static final String CATE_PROJECT_TABLE_CREATE = "create table qpi_cate_project (" +
			"_id integer primary key autoincrement," +
			"cateId TEXT," +
			"projectId TEXT," +
			"manHour TEXT," +
			"labourCost TEXT," +
			"materialCost TEXT," +
			"userId TEXT);";
	/**
	 * The four is* flags are integer columns, so they can be tested directly, e.g. WHERE isStart =
	 * 1. extendColum, spelled that way, is free TEXT.
	 */
	protected static final String DEFINITION_TABLE_CREATE = "create table qpi_definition (" +
			"_id integer primary key autoincrement," +
			"definitionId TEXT," +
			"definitionName TEXT," +
			"subAction TEXT," +
			"operName TEXT," +
			"isStart integer," +
			"isEnd integer," +
			"isFollow integer," +
			"isReject integer," +
			"extendColum TEXT);";
	/**
	 * Uses the same integer flag style as qpi_definition; resultStatus stays TEXT.
	 */
	protected static final String ACTION_TABLE_CREATE = "create table qpi_action (" +
			"_id integer primary key autoincrement," +
			"actionId TEXT," +
			"actionName TEXT," +
			"isReject integer," +
			"isRecieve integer," +
			"isComplete integer," +
			"isCancel integer," +
			"resultStatus TEXT);";
	/**
	 * isUpdated defaults to 1 and doHasAttachUpload to 0, both integers, so an insert that omits
	 * them stores 1 and 0. doHasRecordUpload and isPaid have no default and start as NULL, which
	 * neither = 0 nor = 1 matches. status is an integer, while receiptState and the other codes
	 * are TEXT.
	 */
	protected static final String REPAIR_ORDER_TABLE_CREATE = "create table qpi_repair_order (" +
			"_id integer primary key autoincrement," +
			"repairOrderId TEXT," +
			"repairOrderCode TEXT," +
			"cateId TEXT," +
			"cateName TEXT," +
			"categoryId TEXT," +
			"categoryName TEXT," +
			"location TEXT," +
			"receiptState TEXT," +
			"definitionName TEXT," +
			"version TEXT," +
			"projectId TEXT," +
			"projectName TEXT," +
			"currId TEXT," +
			"sourId TEXT," +
			"sourName TEXT," +
			"status integer," +
			"submitDate TEXT," +
			"modifyTime TEXT," +
			"taskDesc TEXT," +
			"finder TEXT," +
			"conPhone TEXT," +
			"departId TEXT," +
			"departName TEXT," +
			"buildLocation TEXT," +
			"buildAddress TEXT," +
			"deviceId TEXT," +
			"verificationId TEXT," +
			"orderFromType TEXT," +
			"doHasRecordUpload integer," +
			"currUserId TEXT," +
			"ownerName TEXT," +
			"ownerId TEXT," +
			"ownerPhone TEXT," +
			"checkedFlag TEXT," +
			"orderSource TEXT," +
			"isPaid integer," +
			"appointTime TEXT," +
			"repairMaterial TEXT," +
			"isCheckServer TEXT," +
			"accessDate TEXT," +
			"respondTypeId TEXT," +
			"respondTypeName TEXT," +
			"rejectReasonId TEXT," +
			"rejectReasonName TEXT," +
			"taskOperateFlow TEXT," +
			"deviceRuleId TEXT," +
			"deviceSystemId TEXT," +
			"deviceAddrId TEXT," +
			"helpUserInfo TEXT," +
			"isUpdated integer DEFAULT 1," +
			"doHasAttachUpload integer DEFAULT 0," +
			"taskNature TEXT," +
			"followType TEXT,"+
			"fcodeId TEXT,"+
			"fcodeName TEXT,"+
			"machine_id TEXT,"+
			"summary TEXT"+
			");";
	/**
	 * Linked to qpi_repair_order only by repairOrderId. No foreign key or trigger is declared, so
	 * deleting an order leaves its records in place unless they are removed separately. sortNum is
	 * an integer, so records of one order sort numerically.
	 */
	protected static final String REPAIR_RECORD_TABLE_CREATE = "create table qpi_repair_record (" +
			"_id integer primary key autoincrement," +
			"repairOrderId TEXT," +
			"repairRecordId TEXT," +
			"userId TEXT," +
			"userName TEXT," +
			"followId TEXT," +
			"followName TEXT," +
			"receiptState TEXT," +
			"actionId TEXT," +
			"actionName TEXT," +
			"submitDate TEXT," +
			"attachments TEXT," +
			"status integer," +
			"sortNum integer," +
			"currUserId TEXT," +
			"recordDesc TEXT," +
			"secondCateId TEXT," +
			"secondCateName TEXT," +
			"thirdCateId TEXT," +
			"thirdCateName TEXT," +
			"moreCateIds TEXT," +
			"cateNumber TEXT," +
			"helpUserIds TEXT," +
			"satisfaction TEXT," +
			"guidance TEXT," +
			"isTimeoutComplete integer," +
			"respondTypeId TEXT," +
			"respondTypeName TEXT," +
			"remarkId TEXT," +
			"remarkName TEXT," +
			"rejectReasonId TEXT," +
			"rejectReasonName TEXT," +
			"lacMateralId TEXT," +
			"lacMateralName TEXT," +
			"stockConsume TEXT," +
			"firstCateId TEXT," +
			"totalMoney TEXT," +
			"payTypeId TEXT,"+
			"fcodeId TEXT,"+
			"fcodeName TEXT,"+
			"summary TEXT,"+
			"extendInfo TEXT"+
			");";
	/**
	 * Id and name lookup with no user column.
	 */
	protected static final String SATISFACTION_TABLE_CREATE = "create table qpi_satisfaction (" +
			"_id integer primary key autoincrement," +
			"satisfactionId TEXT," +
			"satisfactionName TEXT);";
	/**
	 * A different table from qpi_users, with its own layout. It carries dbUserId as well as
	 * userId, two distinct columns that queries must not confuse.
	 */
	protected static final String USER_TABLE_CREATE = "create table qpi_user (" +
			"_id integer primary key autoincrement," +
			"userId TEXT," +
			"userAccount TEXT," +
			"userName TEXT," +
			"userType TEXT," +
			"specialtyOne TEXT," +
			"specialtyTwo TEXT," +
			"specialtyThree TEXT," +
			"certificate TEXT," +
			"team TEXT," +
			"projectId TEXT," +
			"workState TEXT," +
			"lastCheckType TEXT," +
			"professions TEXT," +
			"supportCategorys TEXT," +
			"projectName TEXT," +
			"dbUserId TEXT);";
	/**
	 * problemTypeLimitDay is TEXT, so limits compare as strings: '15' sorts below '5' unless cast
	 * to a number.
	 */
	protected static final String PROBLE_TYPE_TABLE_CREATE = "create table problem_type_table (" +
			"_id integer primary key autoincrement," +
			"problemTypeId TEXT," +
			"problemTypeName TEXT," +
			"problemTypeLimitDay TEXT," +
			"problemTypeState TEXT," +
			"professional TEXT," +
			"profId TEXT," +
			"userId TEXT," +
			"isMaintain TEXT);";
	/**
	 * Id, name and code lookup with no user column.
	 */
	protected static final String SERVICE_TABLE_CREATE = "create table qpi_service (" +
			"_id integer primary key autoincrement," +
			"serviceId TEXT," +
			"serviceName TEXT," +
			"serviceCode TEXT);";
	/**
	 * Stores a version string for each type, template and account. There is no unique constraint,
	 * so an insert for an existing combination adds a row instead of replacing it, and a lookup
	 * may meet several candidates.
	 */
	protected static final String QPIVERSION_TABLE_CREATE = "create table qpi_version (" +
			"_id integer primary key autoincrement, " +
			"type TEXT," +
			"qpiStandardTemplateId TEXT," +
			"userAccount TEXT," +
			"version TEXT" +
			");";
	/**
	 * Pairs userId with colleagueUserId under a relationship value; historyTime is TEXT and has no
	 * default.
	 */
	protected static final String COLLEAGUE_TABLE_CREATE = "create table qpi_colleague (" +
			"_id integer primary key autoincrement, " +
			"userAccount TEXT," +
			"userName TEXT," +
			"userId TEXT," +
			"projectName TEXT," +
			"colleagueUserId TEXT, " +
			"projectId TEXT,"+
			"relationship TEXT,"+
			"historyTime TEXT" +
			");";
	/**
	 * historyTime defaults to an empty string, so a row inserted without it matches historyTime =
	 * '' and not IS NULL. isFaceVerify and doAuthorize are TEXT flags.
	 */
	protected static final String PROJECT_TABLE_CREATE = "create table project_table (" +
			"_id integer primary key autoincrement, " +
			"projectId TEXT," +
			"projectProperty TEXT," +
			"projectArea TEXT," +
			"projectCode TEXT," +
			"projectAreaId TEXT," +
			"projectBeaconAddress TEXT," +
			"doAuthorize TEXT, " +
			"userId TEXT, " +
			"projectName TEXT," +
			"projectCenterPoint TEXT,"+
			"projectRailPoints TEXT,"+
			"historyTime TEXT DEFAULT ''," +
			"isFaceVerify TEXT "+
			");";

	/**
	 * isSuccess and signIn are integers. coordinateX and coordinateY are TEXT, so any distance
	 * math on them in SQL needs a cast.
	 */
	protected static final String SIGN_TABLE_CREATE = "create table qpi_sign (" +
			"_id integer primary key autoincrement," +
			"signTime TEXT," +
			"signAddress TEXT," +
			"signProjectId TEXT," +
			"signProjectName TEXT," +
			"coordinateX TEXT," +
			"coordinateY TEXT," +
			"userAccount TEXT," +
			"signTypeId TEXT," +
			"signComment TEXT," +
			"isSuccess integer," +
			"signIn integer" +
			");";
	/**
	 * sort is TEXT, so ORDER BY sort returns the values 1, 2 and 10 as '1', '10', '2'; a query
	 * that needs numeric order must cast it. Rows are told apart by userAccount and qpiId, but
	 * nothing enforces that.
	 */
	protected static final String QPI_SUB_STANDARD_TABLE_CREATE = "create table qpi_subStandard (" +
			"_id integer primary key autoincrement," +
			"userAccount TEXT," +
			"qpiId TEXT," +
			"standardId TEXT," +
			"type TEXT," +
			"content TEXT," +
			"defaultValue TEXT," +
			"sort TEXT," +
			"requiredState TEXT,"+
			"units TEXT"+
			");";
	/**
	 * Id, name and code lookup of device states.
	 */
	protected static final String EQUIP_STATE_INFOR_TABLE_CREATE = "create table equipstate_infor (" +
			"_id integer primary key autoincrement," +
			"deviceStateId TEXT," +
			"deviceStateName TEXT," +
			"deviceStateCode TEXT);";
	/**
	 * isSyncStatus is TEXT with no default, so a row inserted without it holds NULL rather than a
	 * not-synced value.
	 */
	protected static final String EQUIP_ROUTE_INFO_TABLE_CREATE = "create table equiproute_infor (" +
			"_id integer primary key autoincrement," +
			"projectId TEXT," +
			"userId TEXT," +
			"submitTime TEXT," +
			"checkPointId TEXT," +
			"patrolRouteId TEXT," +
			"deviceId TEXT," +
			"guardTourThemeId TEXT," +
			"devicePatrolId TEXT," +
			"isSyncStatus TEXT," +
			"buildingDetailId TEXT" +
			");";
	/**
	 * latitude and longitude are stored as TEXT, as they are in qpi_detail and equipment_infor.
	 */
	protected static final String EQUIP_ROUTE_ADDRESS_INFO_TABLE_CREATE = "create table routeaddr_infor (" +
			"_id integer primary key autoincrement," +
			"devicePartrolId TEXT," +//巡检记录ID
			"userId TEXT," +
			"userName TEXT," +
			"submitTime TEXT," +//巡检时间
			"devicePartrolName TEXT," +
			"devicePatrolLocation TEXT," +//巡检详情
			"buildingDetailId TEXT," +//关联设备点ID
			"latitude TEXT," +
			"longitude TEXT," +
			"checkPointLastScanTime TEXT," +
			"checkPointBeaconAddress TEXT,"+
			"projectId TEXT"+
			");";
	/**
	 * pointId and sysId hold the ids that connect a device to a check point and to a system.
	 * version is TEXT, so versions compare as strings, where '9' is greater than '10'.
	 */
	protected static final String EQUIPMENT_INFOR_TABLE_CREATE = "create table equipment_infor (" +
			"_id integer primary key autoincrement," +
			"deviceId TEXT," +
			"deviceCode TEXT," +
			"deviceName TEXT," +
			"parentId TEXT," +
			"buildingLocations TEXT," +
			"eLevelId TEXT," +
			"userId TEXT," +
			"projectId TEXT," +
			"pointId TEXT," +//巡检点ID checkPointId
			"deviceNumber TEXT," +
			"deviceGrade TEXT," +//设备等级
			"version TEXT," +
			"sysId TEXT," +
			"sysName TEXT," +
			"fmDeviceTypeName TEXT,"+//设备类型名称
			"deviceUsualName TEXT,"+//设备别名
			"deviceDesc TEXT,"+//描述
			"longitude TEXT,"+
			"latitude TEXT,"+
			"machId TEXT"+
			");";
	/**
	 * remark ends the column list, and sync is TEXT with no default.
	 */
	protected static final String INSPECT_RECORD_TABLE_CREATE = "create table inspect_record (" +
			"_id integer primary key autoincrement," +
			"inspectTaskId TEXT," +
			"relayTime TEXT," +
			"relayUserId TEXT," +
			"relayUserName TEXT," +
			"managerUserId TEXT," +
			"managerUserName TEXT," +
			"helpUserIds TEXT," +
			"currUserId TEXT," +
			"sync TEXT," +
			"remark TEXT);";
	/**
	 * standardLeveId, spelled that way, is also the column name in inspect_task, so joins must use
	 * it exactly.
	 */
	protected static final String INSPECT_STANDARD_TABLE_CREATE = "create table inspect_standard (" +
			"_id integer primary key autoincrement," +
			"standardId TEXT," +
			"standardLeveId TEXT," +
			"standardName TEXT," +
			"standardDetail TEXT," +
			"eLevelId TEXT," +
			"extendedCol TEXT);";
	/**
	 * taskCategory, helpUserFlag, task_source and isScan are integer columns; the other ids,
	 * states and times are TEXT. cycle is TEXT as well, so a round count of 10 sorts before 9
	 * unless cast.
	 */
	protected static final String INSPECT_TASK_TABLE_CREATE = "create table inspect_task (" +
			"_id integer primary key autoincrement," +
			"userId TEXT," +
			"taskId TEXT," +
			"deviceId TEXT," +
			"taskType TEXT," +
			"taskState TEXT," +
			"startTime TEXT," +
			"endTime TEXT," +
			"intervalType TEXT," +
			"intervalNum TEXT," +
			"ruleName TEXT," +
			"ruleInfo TEXT," +
			"deviceRuleId TEXT," +
			"deviceSystemId TEXT," +
			"standardLeveId TEXT," +
			"checkContent TEXT," +
			"sampleRate TEXT," +
			"nextTime TEXT," +
			"handleTime TEXT," +//当前任务的处理时间
			"ownerId TEXT," +
			"sourId TEXT," +
			"currId TEXT," +
			"currName TEXT," +
			"cycle TEXT," +//当前处理的轮数
			"taskCategory integer," +//任务类型
			"helpUserFlag integer," +//协助人员设置标识
			"task_source integer," +//来源
			"isScan integer," +
			"projectId TEXT," +
			"projectName TEXT," +
			"locationId TEXT," +
			"locationName TEXT," +
			"pointIntervalTime TEXT," +
			"isSyncStatus TEXT," +
			"version TEXT," +
			"fullStartDate TEXT," +
			"fullEndDate TEXT," +
			"helpUserInfo TEXT," +
			"dmsRuleId TEXT," +
			"dmsRuleName TEXT," +
			"inspectRank TEXT" +
			");";
	/**
	 * Shares userId and taskId with inspect_task; inspectDetail and helpUserInfo each hold a whole
	 * value in a single TEXT column.
	 */
	protected static final String INSPECT_ROAD_TABLE_CREATE = "create table inspect_road (" +
			"_id integer primary key autoincrement," +
			"roadId TEXT," +
			"userId TEXT," +
			"taskId TEXT," +
			"taskState TEXT," +
			"taskType TEXT," +
			"isSyncStatus TEXT," +
			"sub_time TEXT," +
			"helpUserInfo TEXT," +
			"inspectDetail TEXT);";
	/**
	 * roadId also appears in inspect_road, so a record can be matched to its road by that name.
	 * deviceStateId and deviceStateName copy values that equipstate_infor also holds.
	 */
	protected static final String EQUIPMENT_RECORD_TABLE_CREATE = "create table equipment_record (" +
			"_id integer primary key autoincrement," +
			"userId TEXT," +
			"taskId TEXT," +
			"recordId TEXT," +
			"deviceId TEXT," +
			"submitTime TEXT," +
			"patrolStatus TEXT," +
			"receiptsId TEXT," +
			"receiptsNum TEXT," +
			"userName TEXT," +
			"followId TEXT," +
			"followName TEXT," +
			"recordDetail TEXT," +
			"isSyncStatus TEXT," +
			"deviceStateId TEXT," +
			"deviceStateName TEXT,"+
			"submitStyle TEXT,"+
			"roadId TEXT,"+
			"relayType TEXT,"+
			"gtformId TEXT,"+//表单对象
			"extendedResult TEXT);";
	/**
	 * isStop is TEXT, so a stop flag reads back as a string; cycle, intervalNum and the times are
	 * TEXT too.
	 */
	protected static final String EQUIPMENT_TASK_TABLE_CREATE = "create table equipment_task (" +
			"_id integer primary key autoincrement," +
			"userId TEXT," +
			"taskId TEXT," +
			"sysId TEXT," +
			"parentId TEXT," +
			"deviceId TEXT," +
			"ruleId TEXT," +
			"deviceNumber TEXT," +
			"deviceName TEXT," +
			"deviceLocation TEXT," +
			"intervalType TEXT," +
			"intervalNum TEXT," +
			"startTime TEXT," +
			"endTime TEXT," +
			"tableName TEXT," +
			"standardDetail TEXT," +
			"extendedCol TEXT," +
			"pointId TEXT," +
			"nextTime TEXT," +
			"finalOperateTime TEXT," +
			"isStop TEXT," +
			"projectId TEXT," +
			"finalExtendResult TEXT," +
			"cycle TEXT);";
	/**
	 * taskId is the column that patrol_record uses to refer back to these rows.
	 */
	protected static final String PATROL_TASK_CREATE = "create table patrol_task (" +
			"_id integer primary key autoincrement," +
			"userId TEXT," +
			"taskId TEXT," +
			"taskVersion TEXT," +
			"areaId TEXT," +
			"areaName TEXT," +
			"taskAddress TEXT," +
			"timeInterval TEXT," +
			"projectId TEXT," +
			"projectName TEXT," +
			"taskTime TEXT);";
	/**
	 * recordSyncStatus has no default, so a record inserted without it holds NULL.
	 */
	protected static final String PATROL_RECORD_CREATE = "create table patrol_record (" +
			"_id integer primary key autoincrement," +
			"userId TEXT," +
			"taskId TEXT," +
			"recordId TEXT," +
			"submitTime TEXT," +
			"patrolStatus TEXT," +
			"patrolDetail TEXT," +
			"receiptsId TEXT," +
			"followId TEXT," +
			"followName TEXT," +
			"recordSyncStatus TEXT" +
			");";
	/**
	 * signAreaPoints holds a whole set of points in one TEXT value, whose format is set by the
	 * code that writes it.
	 */
	protected static final String SIGN_AREA_TABLE_CREATE = "create table sign_area (" +
			"_id integer primary key autoincrement," +
			"userId TEXT," +
			"projectId TEXT," +
			"signAreaId TEXT," +
			"signAreaName TEXT," +
			"signAreaPoints TEXT" +
			");";
	/**
	 * signTypeId is the value qpi_sign stores for each sign.
	 */
	protected static final String SIGN_TYPE_TABLE_CREATE = "create table sign_type (" +
			"_id integer primary key autoincrement," +
			"signTypeId TEXT," +
			"signTypeName TEXT" +
			");";
	/**
	 * With no unique constraint, a second insert for the same userId and projectId adds another
	 * row instead of replacing the version.
	 */
	protected static final String INSPECT_PROJECT_VERSION_TABLE_CREATE = "create table project_version (" +
			"_id integer primary key autoincrement," +
			"userId TEXT," +
			"projectId TEXT," +
			"version TEXT" +
			");";
	/**
	 * Two of its three data columns take their names from ProviderKeys constants; projectId is
	 * written literally.
	 */
	protected static final String POST_DETAIL_TABLE_CREATE = "create table post_detail (" +
			"_id integer primary key autoincrement," +
			 ProviderKeys.PD_ID + " TEXT," +
			 ProviderKeys.PD_DESC + " TEXT," +
			 "projectId TEXT"+
			");";
	/**
	 * frequency is TEXT, so any interval arithmetic on it in SQL needs a cast.
	 */
	protected static final String QPI_EQUIPADDR_RULEINFOR_TABLE_CREATE = "create table equipaddr_ruleinfor (" +
			"_id integer primary key autoincrement," +
			"userId TEXT, " +
			"checkPointId TEXT, " +
			"checkPointName TEXT, " +
			"ruleId TEXT, " +
			"ruleName TEXT, " +
			"frequency TEXT, " +
			"projectId TEXT" +
			");";


	/**
	 * 物料台帐类------------------------------------------------------------------------------
	 */
	protected static final String INVENTORY_GOOD_TABLE_CREATE = "create table inventory_good (" +
			"_id integer primary key autoincrement," +
			"goodId TEXT, " +
			"goodNo TEXT, " +
			"goodName TEXT, " +
			"categoryId TEXT, " +
			"categoryName TEXT, " +
			"place TEXT, " +
			"standard TEXT, " +
			"comments TEXT, " +
			"price TEXT, " +
			"unit TEXT" +
			");";
	/**
	 * parentId refers to another row's categoryId only by value; no key enforces it.
	 */
	protected static final String INVENTORY_CATE_TABLE_CREATE = "create table inventory_cate (" +
			"_id integer primary key autoincrement," +
			"categoryName TEXT, " +
			"categoryId TEXT, " +
			"parentId TEXT" +
			");";

    /**
     * partrolAddressId keeps that spelling and must be queried as written; relativeType is TEXT.
     */
    protected static final String LOCATION_TABLE_CREATION = "create table location_table (" +
            "_id integer primary key autoincrement," +
            "locationId TEXT, " +
            "locationName TEXT, " +
            "locationDetail TEXT, " +
            "projectId TEXT, " +
            "buildingId TEXT, " +
            "relativeType TEXT, " +
            "partrolAddressId TEXT, " +
            "userId TEXT, " +
            "sync TEXT);";
    /**
     * Stores the whole address chain, from area down to room, as id and name pairs in one flat
     * row, so each row repeats every level above it.
     */
    protected static final String BUILDING_TABLE_CREATION = "create table building_table (" +
            "_id integer primary key autoincrement," +
            "areaId TEXT, " +
            "areaName TEXT, " +
            "projectId TEXT, " +
            "projectName TEXT, " +
            "compoundId TEXT, " +
            "compoundName TEXT, " +
            "streetId TEXT, " +
            "streetName TEXT, " +
            "blockId TEXT, " +
            "blockName TEXT, " +
            "unitId TEXT, " +
            "unitName TEXT, " +
            "floorId TEXT, " +
            "floorName TEXT, " +
            "roomId TEXT, " +
            "roomName TEXT, " +
            "userId TEXT, " +
            "sync TEXT);";
    /**
     * Pairs a deviceCode with a relativeDeviceCode under a relativeType; both codes are plain
     * TEXT, so one pair stored in both directions makes two rows.
     */
    protected static final String QPI_RELATIVE_DEVICE_TABLE_CREATE = "create table relative_device (" +
            "_id integer primary key autoincrement," +
            "deviceCode TEXT, " +
            "relativeDeviceCode TEXT, " +
            "relativeType TEXT, " +
            "sync TEXT, " +
            "userId TEXT);";

	//故障代码-------------------------------------------
	protected static final String FAULT_CODE_TABLE_CREATE = "create table fault_code (" +
			"_id integer primary key autoincrement," +
			"fcodeId TEXT," +
			"fcodeName TEXT," +
			"isLastLevel integer," +//是否是最后一层(0:不是 其他:是)
			"parentId TEXT," +
			"fcodeComment TEXT" +
			");";

	//知识库-------------------------------------------
	protected static final String KNOWLEDGE_BASE_TABLE_CREATE = "create table knowledge_base (" +
			"_id integer primary key autoincrement," +
			"know_id TEXT," +
			"comment TEXT,"+
			"fcodeId TEXT," +
			"fcodeName TEXT," +
			"duty_id TEXT,"+
			"duty_name TEXT"+
			");";
	//项目物料台账---------------------------------------------------------------
	protected static final String PROJECT_GOOD_TABLE_CREATE = "create table project_good (" +
			"_id integer primary key autoincrement," +
			"userId TEXT, " +
			"srgId TEXT, " +//发货单ID
			"projectId TEXT, " +
			"projectName TEXT, " +
			"goodId TEXT, " +
			"price TEXT, " +
			"storeId TEXT, " +
			"storeName TEXT, " +
			"number TEXT" +
			");";
	/**
	 * shortIds holds several ids in one comma-separated string. Finding orders short of one item
	 * therefore needs a text match such as ',' || shortIds || ',' LIKE '%,42,%', which avoids also
	 * matching 142. orderType and orderState are TEXT codes.
	 */
	protected static final String STORE_GOOD_ORDER_TABLE_CREATE = "create table good_order (" +
			"_id integer primary key autoincrement," +
			"userId TEXT, " +
			"userName TEXT, " +
			"taskId TEXT, " +//关联的行政报修ID
			"oddNumber TEXT, " +
			"orderId TEXT, " +
			"projectId TEXT, " +
			"submitTime TEXT, " +
			"comments TEXT, " +
			"otherGoods TEXT, " +
			"goodsInfo TEXT, " +
			"isSyncStatus TEXT," +
			"storeId TEXT," +//仓库ID
			"shortIds TEXT," +//短缺物料ID，以逗号分隔
			// 订单类型（0:领料订单，1:物料入库，2:退货订单）
			"orderType TEXT," +
			// 状态（0:未处理,1:待处理,2:已处理）
			"orderState TEXT" +
			");";
	/**
	 * storeId is the column that project_good and good_order use to refer to a store.
	 */
	protected static final String STORE_HOUSE_TABLE_CREATE = "create table store_table (" +
			"_id integer primary key autoincrement," +
			"storeId TEXT, " + //仓库ID
			"storeName TEXT, " + //仓库名字
			"projectId TEXT" + //项目ID
			");";

	/**
	 * settingState is TEXT, so an on or off state reads back as a string.
	 */
	protected static final String SYS_SETTING_TABLE_CREATE = "create table sysSettingTable (" +
			"_id integer primary key autoincrement," +
			"settingId TEXT," +
			"settingName TEXT," +
			"settingState TEXT," +
			"operator TEXT," +
			"operatorDate TEXT" +
			");";
//---------------------------离岗表单-----------------------
	protected static final String LEAVE_REQUEST_TYPE_TABLE_CREATE = "create table leave_request_type_table (" +
			"_id integer primary key autoincrement," +
			"leaveRequestTypeId TEXT," +
			"leaveRequestTypeName TEXT," +
			"leaveRequestTypeState TEXT" +
			");";

	/**
	 * leaveRequestStatus defaults to the text '0'. vacationDay is TEXT, so adding up days in SQL
	 * needs a cast.
	 */
	protected static final String LEAVE_REQUEST_TABLE_CREATE = "create table leave_request_table (" +
			"_id integer primary key autoincrement," +
			"leaveRequestId TEXT," + //离岗表单Id
			"leaveRequestTypeId TEXT," + //离岗请求类型
			"leaveRequestTypeName TEXT," +//离岗请求类型名称
			"leaveRequestStartTime TEXT," +//开始时间
			"leaveRequestEndTime TEXT," +//结束时间
			"leaveRequestSubmitTime TEXT," +//提交时间
			"leaveRequestDescription TEXT," +//描述
			"leaveRequestUserId TEXT," +//离岗人Id
			"vacationDay TEXT," +//休假天数
			"leaveRequestStatus TEXT DEFAULT '0'," +//离岗请求状态
			"leaveRequestSync TEXT" +//离岗同步状态
			");";

	/**
	 * Keeps the before and after times as a TEXT pair with a sync column that has no default.
	 */
	protected static final String TIME_CHANGE_RECORD_TABLE_CREATE = "create table time_change_record_table (" +
			"_id integer primary key autoincrement," +
			"timeChangeRecordUserId TEXT," +
			"timeChangeRecordBeforeTime TEXT," +
			"timeChangeRecordAfterTime TEXT," +
			"timeChangeRecordSync TEXT" +
			");";
//-----------------------------------维修任务--------------------------
	protected static final String FIX_TASK_TABLE_CREATE = "create table fix_task (" +
			"_id integer primary key autoincrement," +
			"fixTaskId TEXT," +//自定义ID
			"fixNO TEXT," +//编号
			"fixTaskCreateTime TEXT," +//创建时间
			"fixTaskCreateUserId TEXT," +//创建人ID
			"fixTaskCreateUserName TEXT," +//创建人名称
			"fixTaskFollowUpUserId TEXT," +//跟进人ID
			"fixTaskFollowUpUserName TEXT," +//跟进人名称
			"fixTaskLocation TEXT," +//位置
			"fixTaskOperateTime TEXT," +//最后操作时间
			"fixTaskState TEXT," +//操作状态
			"fixTaskCateId TEXT," +//类型ID
			"fixTaskCateName TEXT," +//类型名称
			"fixTaskSourceId TEXT," +//来源ID
			"fixTaskSourceName TEXT," +//来源名称
			"fixServiceTypeId TEXT," +//维修类型ID
			"fixServiceTypeName TEXT," +//维修类型名称
			"fixTaskProjectId TEXT," +//项目ID
			"fixTaskProjectName TEXT," +//项目名称
			"fixTaskSync TEXT," +//同步状态
			"fixTaskUserId TEXT" +//普通成员ID
			");";

	/**
	 * fixTaskDetailTaskId carries the fixTaskId of a fix_task row. The spelling
	 * fixTaskDtetailSubmitUserName must be kept in queries. The price columns are TEXT, so
	 * fixTaskDetailSumPrice holds whatever the writer stores, not a total computed from the other
	 * fees.
	 */
	protected static final String FIX_TASK_DETAIL_TABLE_CREATE = "create table fix_task_detail (" +
			"_id integer primary key autoincrement," +
			"fixTaskDetailId TEXT," +//	自定义id
			"fixTaskDetailRecord TEXT," +//		执行情况
			"fixTaskDetailSelectState TEXT," +//	是否选中
			"fixTaskDetailRecordState TEXT," +//	执行情况状态
			"fixTaskDetailSubmitTime TEXT," +//	提交时间
			"fixTaskDetailSubmitUserId TEXT," +//	提交人ID
			"fixTaskDtetailSubmitUserName TEXT," +//	提交人名称
			"fixTaskDetailFollowUpUserId TEXT," +//	跟进人ID
			"fixTaskDetailFollowUpUserName TEXT," +//	跟进人名称
			"fixTaskDetailMaterial TEXT," +//	物料信息
			"fixTaskDetailMaintainProject TEXT," +//	维修项目
			"fixTaskDetailDuration TEXT," +//	工时
			"fixTaskDetailArtificialPrice TEXT," +//	人工费用
			"fixTaskDetailLabourCharges TEXT," +//	工时费
			"fixTaskDetailMarerialPrice TEXT," +//	材料费
			"fixTaskDetailTaskId TEXT," +//	自定义Id，任务ID
			"fixTaskDetailSumPrice TEXT," +//	合计费用
			"fixTaskDetailSync TEXT" +//	同步状态
			");";

	/**
	 * fix_task refers to these rows through fixTaskSourceId.
	 */
	protected static final String FIX_TASK_SOURCE_TABLE_CREATE = "create table fix_task_source (" +
			"_id integer primary key autoincrement," +
			"fixTaskSourceId TEXT," +//	自定义id
			"fixTaskSourceName TEXT," +//	须维修名称
			"fixTaskSourceState TEXT" +//	状态
			");";

	/**
	 * fix_task refers to these rows through fixServiceTypeId.
	 */
	protected static final String FIX_SERVICE_TYPE_TABLE_CREATE = "create table fix_service_type (" +
			"_id integer primary key autoincrement," +
			"fixServiceTypeId TEXT," +//	自定义id
			"fixServiceTypeName TEXT," +//	服务类型名称
			"fixServiceTypeState TEXT" +//	状态
			");";

	/**
	 * lastScanTime defaults to '', so a row that has never been given a scan time matches
	 * lastScanTime = ''. qpiId and positionId are the names also used in qpi_list and
	 * position_table.
	 */
	protected static final String QPI_DUTY_LOCATION_INFO_TABLE_CREATE = "create table qpi_duty_location (" +
			"_id integer primary key autoincrement," +
			"relationId TEXT," +//	关联ID
			"userId TEXT," +//	用户ID
			"userAccount TEXT," +//用户账号
			"dutyLocationId TEXT," +//	点位ID
			"dutyLocationName TEXT," +
			"qpiId TEXT," +//质检项ID
			"positionId TEXT," +
			"projectId TEXT," +
			"latitude TEXT," +	//纬度
			"longitude TEXT," +//经度
			"locationDetail TEXT," +//描述
			"lastScanTime TEXT DEFAULT ''," +//上次扫描时间，默认空
			"checkPointBeaconAddress TEXT" +//蓝牙
			");";

	/**
	 * state, canOrder, taskType, feedbackType, doHasRecordUpload and doUpload are integers with no
	 * default, so an insert that omits one leaves NULL. repairOrderId links an order to
	 * qpi_repair_order by value only.
	 */
	protected static final String FEEDBACK_ORDER_TABLE_CREATE = "create table feedback_order (" +
			"_id integer primary key autoincrement," +
			"feedbackOrderId TEXT,"+
			"feedbackOrderCode TEXT,"+
			"repairOrderId TEXT,"+//工单ID
			"feedbackClassifyId TEXT,"+//意见反馈分类 ID
			"feedbackClassifyName TEXT,"+//意见反馈分类 名称
			"emergencyLevelId TEXT,"+//紧急等级
			"emergencyLevelName TEXT,"+//紧急等级
			"buildingId TEXT,"+//地址信息
			"location TEXT,"+
			"customerName TEXT,"+
			"contactPhone TEXT,"+
			"version TEXT,"+
			"projectId TEXT,"+
			"projectName TEXT,"+
			"currId TEXT,"+
			"currName TEXT,"+
			"taskDesc TEXT,"+
			"doHasRecordUpload integer,"+ //是否有意见反馈记录需要上传
			"doUpload integer,"+ //是否有操作需要上传
			"state integer,"+//状态
			"canOrder integer,"+//是否重单
			"taskType integer,"+//任务类型
			"feedbackType integer,"+//0:默认 1:一键呼救
			"currUserId TEXT,"+
			"ownerName TEXT,"+
			"ownerId TEXT,"+
			"submitterId TEXT,"+//提交人ID
			"submitterName TEXT,"+//提交人name
			"regulator TEXT,"+
			"processLimited TEXT,"+
			"submitDate TEXT,"+
			"appointmentDate TEXT,"+
			"appointmentMode TEXT"+
			");";
	/**
	 * Lists users per project by userType; nothing stops the same userId from being listed twice.
	 */
	protected static final String FEEDBACK_USERS_TABLE_CREATE = "create table feedback_users (" +
				"_id integer primary key autoincrement," +
				"userId TEXT,"+
				"userName TEXT,"+
				"userType TEXT,"+
				"projectId TEXT"+
		");";
	/**
	 * Linked to feedback_order through feedbackOrderId and feedbackOrderCode, and to
	 * qpi_repair_order through repairOrderId. sortNum is an integer, so records sort numerically.
	 */
	protected static final String FEEDBACK_RECORD_TABLE_CREATE = "create table feedback_record (" +
						"_id integer primary key autoincrement," +
						"feedbackRecordId TEXT,"+
						"feedbackOrderId TEXT,"+
						"feedbackOrderCode TEXT,"+
						"repairOrderId TEXT,"+
						"followId TEXT,"+
						"followName TEXT,"+
						"recordDesc TEXT,"+
						"state integer,"+//状态
						"doUpload integer,"+ //是否同步 0 :未同步 其他 是
						"sortNum integer,"+//排序字段
						"attachments TEXT,"+
						"currUserId TEXT,"+
						"operationId TEXT,"+
						"operationName TEXT,"+
						"submitterId TEXT,"+//提交人ID
						"submitterName TEXT,"+//提交人name
						"submitDate TEXT"+
						");";
	/**
	 * Keeps device and app version strings as TEXT; with no user or time column, rows are told
	 * apart only by _id.
	 */
	protected static final String VERSION_INFO_OF_FEEDBACK_TABLE_CREATE = "create table version_info_of_feedback (" +
						"_id integer primary key autoincrement," +
						"model TEXT, " +
						"version_sdk TEXT, " +
						"version_release TEXT, " +
						"app_version_name TEXT" +
				");";

	/**公司任务表**/
	protected static final String COMPANY_TASK_TABLE_CREATE = "create table company_task ("+
			"_id integer primary key autoincrement,"+
			"companyTaskId TEXT," +
			"companyTaskTitle TEXT," +
			"companyTaskContent TEXT," +
			"companyTaskCurrentUserId TEXT," +
			"companyTaskUserId TEXT," +
			"companyTaskStatus TEXT," +
			"companyTaskStartDate TEXT," +
			"companyTaskEndDate TEXT," +
			"companyTaskBackup1 TEXT DEFAULT ''," +
			"companyTaskBackup2 TEXT DEFAULT ''," +
			"companyTaskBackup3 TEXT DEFAULT ''," +
			"companyTaskBackup4 TEXT DEFAULT ''"+
			");";

	/**公司任务与区域标准模板中间表**/
	protected static final String POST_COMPANY_STANDARD_TABLE_CREATE = "create table company_standard_table ("+
			"_id integer primary key autoincrement,"+
			"companyTaskId TEXT,"+
			"projectId TEXT,"+
			"qpiStandardTemplateId TEXT"+
			");";

	/**任务明细表**/
	protected static final String MISSION_DETAIL_TABLE_CREATE = "create table qpi_mission_detail ("+
			"_id integer primary key autoincrement,"+
			"missionDetailSubmitTime TEXT,"+
			"missionId TEXT,"+
			"missionDetailId TEXT,"+
			"missionDetailsStatus TEXT,"+
			"missionDetailCheckerUserId TEXT,"+
			"missionDetailCheckerUserName TEXT,"+
			"followUpUserId TEXT,"+
			"missionDetailFollowupUserName TEXT,"+
			"missionDetailPunishScore TEXT,"+
			"missionDetailPunishName TEXT,"+
			"missionDetailCheckType TEXT,"+
			"missionDetailRecord TEXT,"+
			"missionDetailConclusion TEXT,"+
			"missionDetailSuggestion TEXT,"+
			"missionDetailSynStatus TEXT,"+
			"missionDetailAttachments TEXT DEFAULT '0',"+
			"missionDetailUserAccount TEXT," +
			"missionDetailDeadline TEXT," +
			"missionDetailBackup1 TEXT DEFAULT ''," +
			"missionDetailBackup2 TEXT DEFAULT ''," +
			"missionDetailBackup3 TEXT DEFAULT ''," +
			"missionDetailBackup4 TEXT DEFAULT ''"+
			");";

	/**任务表**/
	protected static final String MISSION_TABLE_CREATE = "create table qpi_mission ("+
			"_id integer primary key autoincrement,"+
			"missionId TEXT,"+
			"operBehavior TEXT,"+
			"missionTitle TEXT,"+
			"missionContent TEXT,"+
			"missionStartDate TEXT,"+
			"missionEndDate TEXT,"+
			"missionQPIIds TEXT,"+
			"missionQPICodes TEXT,"+
			"missionStatus TEXT,"+
			"missionSynStatus TEXT,"+
			"missionUserAccount TEXT,"+
			"missionSubmitTime TEXT,"+
			"missionCurrentUserId TEXT,"+
			"missionSourceId TEXT,"+
			"missionSourceName TEXT,"+
			"missionOwnerId TEXT,"+
			"missionBackup1 TEXT DEFAULT ''," +
			"missionBackup2 TEXT DEFAULT ''," +
			"missionBackup3 TEXT DEFAULT ''," +
			"missionBackup4 TEXT DEFAULT ''"+
			");";

	//崩溃日志
	protected static final String CRASH_TABLE_CREATE = "create table crash_table (" +
			"_id integer primary key autoincrement," +
			"deviceInfo TEXT, " +
			"appVersion TEXT, " +
			"androidVersion TEXT, " +
			"crashInfo TEXT, " +
			"crashTime TEXT" +
			");";

	//用户操作日志
	protected static final String USER_ACTION_TABLE_CREATE = "create table userActionTable (" +
			"_id integer primary key autoincrement," +
			"userAccount TEXT," +
			"moduleName TEXT," +
			"subModuleName TEXT," +
			"printTime TEXT," +
			"logContent TEXT," +
			"sync TEXT" +
			");";

	//资产表
	protected static final String ASSERTS_TABLE_CREATE = "create table asserts_table (" +
			"_id integer primary key autoincrement," +
			"assertName TEXT," +//资产名称
			"assertCode TEXT," +//条形码
			"assertModel TEXT," +//规格型号
			"assertBranch TEXT," +//科目号
			"assertInstallationDate TEXT," +//安装验收日期
			"assertInstallationSpot TEXT," +//安装地点
			"assertDesription TEXT," +//资产描述
			"assertMaintainId TEXT," +//设备ID
			"userId TEXT," +
			"sync TEXT"+
			");";

	/**
	 * positionId is the name also used in qpi_duty_location, and qpi_task stores the same kind of
	 * id as taskPositionId.
	 */
	protected static final String POSITION_TABLE_CREATE= "create table position_table (" +
			"_id integer primary key autoincrement," +
			"positionId TEXT," +
			"positionTitle TEXT," +
			"positionUserId TEXT,"+
			"areaId TEXT," +
			"projectId TEXT" +
			");";
	/**关闭任务原因表**/
    protected static final String CLOSE_TASK_TABLE_CREATE = "create table closeTaskReasonTable ("+
			"_id integer primary key autoincrement,"+
			"closeReasonId TEXT,"+
			"closeReasonCode TEXT,"+
			"closeReasonState TEXT,"+
			"closeReasonName TEXT"+
			");";
	/**检查对象表**/
	protected static final String CHECK_OBJECT_TABLE_CREATE = "create table checkObjectTable ("+
			"_id integer primary key autoincrement,"+
			"checkObjectId TEXT,"+
			"checkObjectName TEXT,"+
			"checkObjectAddressIds TEXT,"+
			"checkObjectQPIIds TEXT,"+
			"userId TEXT,"+
			"checkObjectBackup1 TEXT DEFAULT ''," +
			"checkObjectBackup2 TEXT DEFAULT ''," +
			"checkObjectBackup3 TEXT DEFAULT ''"+
			");";
	/**打卡点**/
	protected static final String CHECK_POINT_SCAN_TABLE_CREATE = "create table checkPointScanTable ("+
			"_id integer primary key autoincrement,"+
			"checkPointRecordId TEXT,"+//打卡ID
			"checkPointId TEXT,"+//打卡点ID
			"checkPointScanTime TEXT,"+//打卡点扫码时间
			"checkPontScanLongitude TEXT,"+//打卡点扫码经度
			"checkPontScanLatitude TEXT,"+//打卡点扫码维度
			"checkPonitProjectId TEXT,"+//打卡点所属项目
			"checkPonitLocusType TEXT,"+//打卡点位置类型 1:巡检任务2:设备问题3:报修任务
			"checkPonitLocusDeviceType TEXT,"+//打卡点位置设备类型
			"checkPonitLocusDeviceId TEXT,"+//打卡点位置设备ID
			"locationDetail TEXT, "+//描述
			"sync TEXT,"+//是否同步
			"userId TEXT"+//手机上的登录人ID
			");";

    /**
     * sysId carries the same kind of value as sysId in equipment_infor and equipment_task, so
     * rooms join to them by that column.
     */
    protected static final String MACHINE_ROOM_TABLE_CREATE = "create table machine_room (" +
            "_id integer primary key autoincrement," +
            "roomId TEXT," +
            "roomName TEXT," +
            "sysId TEXT," +
            "projectId TEXT" +
            ");";
}
