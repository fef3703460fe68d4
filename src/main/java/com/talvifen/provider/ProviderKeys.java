/*
 * Collects several hundred named String literals in one class so that other code can name a key by
 * field instead of retyping its text. The class has no methods, no declared constructor and no
 * instance state, and it needs no call order. Most fields are static final with a literal
 * initialiser, so they are constant expressions that other classes carry as text. A few are static
 * but not final and are read at run time. Many literals repeat under different field names, and
 * nothing here checks that values are unique, so such fields are equal under equals and
 * interchangeable wherever the text is matched.
 */
package com.talvifen.provider;

/**
 * Every field is public and static and has type String, so callers reach each one as
 * ProviderKeys.NAME. Fields are grouped loosely by name prefix, but the prefixes do not namespace
 * the values. For example, CN_PROJECT_ID, PG_PROJECT_ID, ER_PROJECT_ID, RI_PROJECT_ID,
 * T_PROJECT_ID, ST_PROJECTID, CN_TASK_PROJECT_ID and PROJECT_ID all hold "projectId". Declaration
 * order has no effect on any value.
 */
public class ProviderKeys {

	/**
	 * A static final String set from a literal is a constant expression. A class that uses it
	 * holds the text itself, so a changed literal reaches that class only after it is rebuilt.
	 * Such a field may also serve as a case label in a switch on a String.
	 */
	public static final String APPOINTMENT_MODE = "appointmentMode";
	/**
	 * APP_VERSION holds "appVersion" and APP_VERSION_NAME holds "app_version_name". These are two
	 * separate keys in different spelling styles, and String matching is exact and case-sensitive,
	 * so one cannot stand in for the other.
	 */
	public static final String APP_VERSION = "appVersion";
	public static final String USE_TYPE = "useType";
	public static final String APPOINTMENT_DATE = "appointmentDate";
	/**
	 * "followId" is also the value of R_FOLLOW_ID and DR_FOLLOW_ID, so any of the three finds the
	 * same entry in a map keyed by these strings.
	 */
	public static final String FOLLOW_ID = "followId";
	public static final String SIGN_ADDRESS = "signAddress";
	public static final String CN_DUTY_LOCATION_ID = "dutyLocationId";
	public static final String CN_DUTY_LOCATION_NAME = "dutyLocationName";
	public static final String IS_COMPLETE = "isComplete";
	public static final String TASK_OPERATE_FLOW = "taskOperateFlow";
	public static final String GO_OTHERGOODS = "otherGoods";
	/**
	 * "submitTime" is shared with R_SUBMIT_TIME, DR_SUBMIT_TIME, RI_SUBMIT_TIME,
	 * CN_TASK_DETAIL_SUBMITTIME and CN_TASK_SUBMITTIME. Writing two of them into one map stores a
	 * single entry, and the later put replaces the earlier value.
	 */
	public static final String GO_SUBMIT_TIME = "submitTime";
	/**
	 * The literal is "orderType", not text built from the field name, so code that searches for
	 * the stored text must look for "orderType".
	 */
	public static final String GO_TYPE = "orderType";
	/**
	 * "taskId" is also held by R_TASK_ID, T_TASK_ID and DT_TASK_ID. It differs from CN_TASKID,
	 * whose literal is "serverTaskId".
	 */
	public static final String GO_TASK_ID = "taskId";
	public static final String GO_COMMENTS = "comments";
	public static final String GO_ODD_NUMBER = "oddNumber";
	public static final String IG_PLACE = "place";
	public static final String SIGN_COMMENT = "signComment";
	public static final String FOLLOW_NAME = "followName";
	public static final String GO_ORDER_ID = "orderId";
	public static final String HELP_USER_FLAG = "helpUserFlag";
	/**
	 * "supportCategorys" differs by one trailing letter from SUPPORT_CATEGORY's "supportCategory",
	 * so the two fields name distinct keys and a mix-up would silently miss an entry.
	 */
	public static final String SUPPORT_CATEGORYS = "supportCategorys";
	public static final String CATE_NUMBER = "cateNumber";
	public static final String APP_VERSION_NAME = "app_version_name";
	/**
	 * "userName" is also held by DR_USER_NAME and CN_USERS_USERNAME, so these three fields compare
	 * equal.
	 */
	public static final String USER_NAME = "userName";
	/**
	 * "userId" is repeated in R_USER_ID, RI_USER_ID, CN_USERID and DT_USER_ID. CN_DB_USERID
	 * ("dbUserId"), CURR_USER_ID ("currUserId") and MY_USER_ID ("myUserId") are distinct keys.
	 */
	public static final String USER_ID = "userId";
	public static final String CAN_ORDER = "canOrder";
	/**
	 * The literal is "lacMateralId", and LAC_MATERIAL_NAME below holds "lacMateralName". Matching
	 * uses these exact characters, so code should refer to the constants rather than retype a
	 * spelling derived from the field names.
	 */
	public static final String LAC_MATERIAL_ID = "lacMateralId";
	/**
	 * 备注(注释)
	 */
	public static final String COMMENT = "comment";

	/**
	 * 角色code
	 */
	public static final String CN_USERS_ROLE_CODE = "userRoleCode";

	public static final String CN_FIX_TASK_DETAIL_ = "";

	/**
	 * 请假的天数
	 */
	public static final String LEAVE_REQUEST_DAYS = "vacationDay";

	/**
	 * "companyCheckMethod" is a separate key from the one in CN_QPILIST_CHECKMETHOD, whose literal
	 * is "checkMethod".
	 */
	public static final String CN_QPILIST_COMPANY_CHECK_METHOD = "companyCheckMethod";
	
	/**
	 * SPECIALTYONE, SPECIALTYTWO and SPECIALTYTHREE hold three distinct literals, and SPECIALTY_ID
	 * and SPECIALTY_NAME further down are separate keys again.
	 */
	public static final String SPECIALTYONE = "specialtyOne";
	
	public static final String SPECIALTYTWO = "specialtyTwo";
	
	public static final String SPECIALTYTHREE = "specialtyThree";

	public static final String CN_FIX_TASK_CATE_ID = "fixTaskCateId";
	public static final String CN_FIX_TASK_CATE_NAME = "fixTaskCateName";

	public static final String LAC_MATERIAL_NAME = "lacMateralName";

	/**
	 * 搜索条件的名称
	 */
	public static final String CONDITION_NAME = "conditionName";
	/**
	 * 搜索条件的类型
	 */
	public static final String CONDITION_TYPE = "conditionType";
	public static final String CONDITION_GROUP = "conditionGroup";

	public static final String CONDITION = "condition";

	public static final String CONDITION_SORT = "conditionSort";

	public static final String CN_RELATION_ID = "relationId";

	/**
	 * "status" is also the value of CN_ATTACHMENTS_STATUS, so the two fields are equal by equals
	 * and cannot both label cases in one switch.
	 */
	public static final String CN_STATUS = "status";

	/**
	 * CN_COLLEAGUE_HISTORY_TIME holds the same "historyTime", so either field reads or overwrites
	 * the same entry of a shared map.
	 */
	public static final String CN_PROJECT_HISTORY_TIME = "historyTime";

	/**
	 * 项目id
	 */
	public static final String CN_PROJECT_ID = "projectId";
	/**
	 * 项目ids，多个项目时用
	 */
	public static final String CN_PROJECT_IDS = "projectIds";
	/**
	 * 项目code
	 */
	public static final String CN_PROJECT_CODE = "projectCode";
	/**
	 * 项目性质
	 */
	public static final String CN_PROJECT_PROPERTY = "projectProperty";
	/**
	 * 项目名称
	 */
	public static final String CN_PROJECT_NAME = "projectName";
	public static final String CN_PROJECT_CENTER_POINT = "projectCenterPoint";
	public static final String CN_PROJECT_AREA = "projectArea";
	public static final String CN_PROJECT_AREA_ID = "projectAreaId";
	/**
	 * 是否需要人脸验证
	 */
	public static final String CN_PROJECT_ISFACEVERIFY = "isFaceVerify";
	public static final String CN_PROJECT_BEACON_ADDRESS = "projectBeaconAddress";
	public static final String CN_PROJECT_RAIL_POINTS = "projectRailPoints";

	public static final String CN_CHECKPOINT_BEACON_ADDRESS = "checkPointBeaconAddress";

	/**
	 * In this group the literals use the spellings "checkPonit", "checkPont" and "checkPoint" as
	 * written, for example "checkPonitProjectId" and "checkPontScanLatitude". Each constant
	 * matches only its own exact text.
	 */
	public static final String CN_CHECKPOINT_PROJECT_ID = "checkPonitProjectId";
	public static final String CN_CHECKPOINT_SCAN_TIME = "checkPointScanTime";
	public static final String CN_CHECKPOINT_SCAN_LATITUDE = "checkPontScanLatitude";
	public static final String CN_CHECKPOINT_SCAN_LONGITUDE = "checkPontScanLongitude";
	public static final String CN_CHECKPOINT_LOCUS_TYPE = "checkPonitLocusType";
	public static final String CN_CHECKPOINT_LOCUS_DEVICE_TYPE = "checkPonitLocusDeviceType";
	public static final String CN_CHECKPOINT_LOCUS_DEVICE_ID = "checkPonitLocusDeviceId";

	public static final String CN_DEVICE_ADDRESS_ID = "deviceAddressId";

	/**
	 * 巡检任务详情中，该任务对应的所有巡检点id
	 */
	public static final String CN_DETAIL_DEVICE_PART_ADDRESS = "devicePatrAddrIds";

	/**
	 * 巡检计划中，该任务对应的所有巡检点id
	 */
	public static final String CN_TASK_DEVICE_PART_ADDRESS = "taskDevicePatrAddrIds";

	public static final String CN_USERS_FACE_ID = "faceId";

	/**
	 * 人脸注册时间
	 */
	public static final String CN_USERS_FACE_REG_TIME = "faceRegTime";

	/**
	 * 用户是否是维修人员
	 */
	public static final String CN_USERS_IS_MAINTAIN_MAN = "isMaintainMan";

	/**
	 * 用户登录后是不是有管理权限
	 */
	public static final String CN_USERS_IS_MANAGER = "isManager";

	/**
	 * 用户密码
	 */
	public static final String CN_USERS_PASSWORD = "password";

	public static final String CN_USERS_PERMISSION = "userPermission";

	/**
	 * 维修申请中(检修子表ID)
	 */
	public static final String CN_FIX_TASK_DETAIL_ID = "fixTaskDetailId";

	public static final String CN_TASK_PROBLEM_MOUDLE = "problemMoudle";// 是问题任务

	/**
	 * 问题任务的来源
	 */
	public static final String CN_TASK_PROBLEM_SOURCE = "problemSource";// 是问题任务来源

	public static final String CN_CHECK_OBJECT_ADDRESS_IDS = "checkObjectAddressIds";
	public static final String CN_CHECK_OBJECT_NAME = "checkObjectName";
	public static final String CN_CHECK_OBJECT_ID = "checkObjectId";
	public static final String CN_CHECK_OBJECT_BACKUP1 = "checkObjectBackup1";
	public static final String CN_CHECK_OBJECT_BACKUP2 = "checkObjectBackup2";
	public static final String CN_CHECK_OBJECT_BACKUP3 = "checkObjectBackup3";
	public static final String CN_CHECK_OBJECT_QPIIDS = "checkObjectQPIIds";

	/**
	 * "lastScanTime" and RA_PARTROL_LOCATION_LAST_SCAN_TIME's "checkPointLastScanTime" are two
	 * different keys.
	 */
	public static final String CN_LAST_SCAN_TIME = "lastScanTime";
	/**
	 * "roomId" is also ROOM_ID's value, and CN_ROOM_NAME shares "roomName" with ROOM_NAME.
	 */
	public static final String CN_ROOM_ID = "roomId";
	public static final String CN_ROOM_NAME = "roomName";

	public static final String CN_BRAND_ID = "brandId";
	public static final String CN_BRAND_NAME = "brandName";
	public static final String CN_DEVICE_MODEL_ID = "deviceModelId";
	public static final String CN_DEVICE_MODEL_NAME = "deviceModelName";

	/**
	 * 问题类型id
	 */
	public static final String CN_PROBLEM_TYPE_ID = "problemTypeId";

	public static final String CN_USERS_LOGIN_LAST_TIME = "lastLoginTime";
	/**
	 * qpi编码
	 */
	public static final String CN_QPICODE = "qpiCode";

	public static final String CN_QPIID = "qpiId";
	/**
	 * QPI任务来源
	 */
	public static final String CN_TASK_ORIGIN = "origin";

	/**
	 * "checkPointId" also backs ER_CHECK_POINT_ID and RI_POINT_ID. CN_CHECKPOINT_RECORD_ID holds
	 * the separate "checkPointRecordId".
	 */
	public static final String CN_CHECKPOINT_ID = "checkPointId";

	public static final String CN_TASK_DETAIL_SUB_TASKID = "taskDetailSubTaskId";

	/**
	 * 点位来源
	 */
	public static final String CN_TASK_FROM = "taskFrom";

	/**
	 * The literal "taskAddress" is distinct from ADDRESS, which holds "address".
	 */
	public static final String T_ADDRESS = "taskAddress";

	/**
	 * 点位巡检周期
	 */
	public static final String CN_TASK_FREQUECE = "frequece";

	/**
	 * 点位巡检类别
	 */
	public static final String CN_TASK_CATEGORY = "category";

	/**
	 * 点位责任人id
	 */
	public static final String CN_TASK_POSITION_ID = "taskPositionId";
	/**
	 * 点位责任人
	 */
	public static final String CN_TASK_POSITION_NAME = "taskPositionName";

	/**
	 * 点位开始时间
	 */
	public static final String CN_TASK_STARTTIME = "startTime";
	/**
	 * 点位巡检计划任务ID
	 */
	public static final String CN_TASK_MAINTAIN_TASK_ID = "taskMaintainTaskId";
	/**
	 * 点位巡检计划任务状态
	 */
	public static final String CN_TASK_MAINTAIN_TASK_STATUS = "taskMaintainTaskStatus";
	public static final String CN_TASK_DETAIL_IS_FIRST = "taskDetailIsFirst";

	public static final String CN_TASK_MERGE_TASK_ID = "mergeTaskId";
	public static final String CN_TASK_TIME_OUT_STATUS = "taskTimeOutStatus";

	/**
	 * 点位结束时间
	 */
	public static final String CN_TASK_ENDTIME = "endTime";
	/**
	 * 点位巡检间隔
	 */
	public static final String CN_TASK_INTERVAL = "taskInterval";

	/**
	 * "taskCompanyScore" and CN_QPILIST_COMPANY_SCORE's "companyScore" are separate keys.
	 */
	public static final String CN_TASK_COMPANY_SCORE = "taskCompanyScore";

	/**
	 * 点位责任域
	 */
	public static final String CN_TASK_DOMAIN = "domain";
	/**
	 * The literal is just "project", a different key from the many "projectId" fields.
	 */
	public static final String CN_TASK_PROJECT = "project";
	/**
	 * 点位是否已经检查
	 */
	public static final String CN_TASK_CHECKERFLAG = "checkedFlag";
	/**
	 * 点位检查人名称
	 */
	public static final String CN_TASK_CHECKERNAME = "checkerName";
	/**
	 * 点位检查人账号
	 */
	public static final String CN_TASK_CHECKERACCOUNT = "checkerAccount";
	/**
	 * 点位创建时间
	 */
	public static final String CN_TASK_CREATE_DATE = "createDate";
	public static final String CN_TASK_PLATFORM = "taskPlatform";
	/**
	 * 点位巡检的总分
	 */
	public static final String CN_TASK_SCORE = "score";

	/**
	 * 纯粹的任务是否同步，
	 */
	public static final String CN_SYNC = "sync";
	/**
	 * 维修申请ID
	 */
	public static final String CN_FIX_TASK_ID = "fixTaskId";

	/**
	 * 维修申请消耗总时长
	 */
	public static final String CN_FIX_TASK_DETAIL_DURATION = "fixTaskDetailDuration";

	/**
	 * 维修申请消耗人工费用
	 */
	public static final String CN_FIX_TASK_DETAIL_ARTIFICIAL_PRICE = "fixTaskDetailArtificialPrice";

	/**
	 * 维修申请消耗材料费用
	 */
	public static final String CN_FIX_TASK_DETAIL_MATERIAL_PRICE = "fixTaskDetailMarerialPrice";

	/**
	 * 维修申请消耗的总费用
	 */
	public static final String CN_FIX_TASK_DETAIL_SUM_PRICE = "fixTaskDetailSumPrice";

	/**
	 * The literal carries a "server" prefix ("serverTaskDetailId"), and CN_TASKID likewise holds
	 * "serverTaskId". Neither equals the plain "taskId" used by other fields.
	 */
	public static final String CN_TASKDETAILID = "serverTaskDetailId";

	/**
	 * CN_TASK_SCAN_TIME_ADDRESS holds the same "scanTimeAddress", so the two fields are
	 * interchangeable wherever the text is matched.
	 */
	public static final String CN_TASK_DETAIL_SCAN_TIME_ADDRESS = "scanTimeAddress";

	/**
	 * "fixTaskDetailSync", CN_FIX_TASK_SYNC's "fixTaskSync" and CN_SYNC's "sync" are three
	 * separate keys despite their shared word.
	 */
	public static final String CN_FIX_TASK_DETAIL_SYNC = "fixTaskDetailSync";
	/**
	 * 纯粹的任务是否同步，
	 */
	public static final String CN_FIX_TASK_SYNC = "fixTaskSync";
	public static final String CN_TASKID = "serverTaskId";

	/**
	 * 该巡检点任务的状态
	 */
	public static final String CN_TASK_CLOSE_STATUS = "taskCloseStatus";
	public static final String CN_DETAIL_CLOSE_STATUS = "detailCloseStatus";

	/**
	 * CN_FIX_TASK_DETAIL_FOLLOW_UP_USER_ID further down holds "fixTaskDetailFollowUpUserId", a
	 * distinct key from this "fixTaskFollowUpUserId".
	 */
	public static final String CN_FIX_TASK_FOLLOW_UP_USER_ID = "fixTaskFollowUpUserId";
	public static final String CN_FIX_TASK_FOLLOW_UP_USER_NAME = "fixTaskFollowUpUserName";

	/**
	 * 维修申请当前经办人提交时间
	 */
	public static final String CN_FIX_TASK_DETAIL_SUBMIT_TIME = "fixTaskDetailSubmitTime";
	/**
	 * 维修申请当前经办人提交人id
	 */
	public static final String CN_FIX_TASK_DETAIL_SUBMIT_USER_ID = "fixTaskDetailSubmitUserId";
	/**
	 * 维修申请当前经办人提交人姓名
	 */
	public static final String CN_FIX_TASK_DETAIL_SUBMIT_USER_NAME = "fixTaskDtetailSubmitUserName";

	/**
	 * 维修申请服务类型ID
	 */
	public static final String CN_FIX_SERVICE_TYPE_ID = "fixServiceTypeId";
	/**
	 * 维修申请服务类型名称
	 */
	public static final String CN_FIX_SERVICE_TYPE_NAME = "fixServiceTypeName";
	/**
	 * 维修申请服务类型删除状态
	 */
	public static final String CN_FIX_SERVICE_TYPE_STATE = "fixServiceTypeState";

	/**
	 * 维修申请来源ID
	 */
	public static final String CN_FIX_TASK_SOURCE_ID = "fixTaskSourceId";
	/**
	 * 维修申请来源名称
	 */
	public static final String CN_FIX_TASK_SOURCE_NAME = "fixTaskSourceName";
	/**
	 * 维修申请来源删除状态
	 */
	public static final String CN_FIX_TASK_SOURCE_STATE = "fixTaskSourceState";

	public static final String CN_PROBLEM_TYPE_STATE = "problemTypeState";
	public static final String CN_PROBLEM_TYPE_NAME = "problemTypeName";
	/**
	 * "professional" is also PROFESSIONAL's value, while CN_PROBLEM_TYPE_PROFID on the next line
	 * uses the separate "profId".
	 */
	public static final String CN_PROBLEM_TYPE_PROFESSIONAL = "professional";
	public static final String CN_PROBLEM_TYPE_PROFID = "profId";
	public static final String CN_PROBLEM_TYPE_ISMAINTAIN = "isMaintain";
	public static final String CN_PROBLEM_TYPE_LIMIT_DAY = "problemTypeLimitDay";

	/**
	 * 维修申请-完成状态
	 */
	public static final String CN_FIX_TASK_DETAIL_RECORD_STATE = "fixTaskDetailRecordState";

	/**
	 * 维修申请-选择状态
	 */
	public static final String CN_FIX_TASK_DETAIL_SELECT_STATE = "fixTaskDetailSelectState";

	/**
	 * 维修申请-记录
	 */
	public static final String CN_FIX_TASK_DETAIL_RECORD = "fixTaskDetailRecord";

	/**
	 * 维修申请-维修项目
	 */
	public static final String CN_FIX_TASK_DETAIL_MAINTAIN_PROJECT = "fixTaskDetailMaintainProject";

	/**
	 * 维修申请-维修材料
	 */
	public static final String CN_FIX_TASK_DETAIL_MATERIAL = "fixTaskDetailMaterial";

	/**
	 * The literal "fixNO" ends in two capitals, and matching is case-sensitive, so "fixNo" would
	 * not match it.
	 */
	public static final String CN_FIX_NO = "fixNO";

	/**
	 * 维修申请项目ID
	 */
	public static final String CN_FIX_TASK_PROJECT_ID = "fixTaskProjectId";

	/**
	 * 维修申请项目名称
	 */
	public static final String CN_FIX_TASK_PROJECT_NAME = "fixTaskProjectName";

	public static final String CN_FIX_TASK_USER_ID = "fixTaskUserId";

	/**
	 * 任务服务项目单元ID、单元名称、楼栋id、楼层id、系统id、点位id
	 */

	public static final String CN_UNIT_ID = "unitId";
	public static final String CN_UNIT_NAME = "unitName";
	/**
	 * "buildingId" is also held by BUILDING_ID, while RI_BUILD_ID and RA_BUILDDETAIL_ID hold a
	 * different key, "buildingDetailId".
	 */
	public static final String CN_BUILDING_ID = "buildingId";
	public static final String CN_BUILDING_TYPE = "buildingType";
	public static final String CN_FLOOR_ID = "floorId";
	public static final String CN_FLOOR_NAME = "floorName";
	public static final String CN_PARTROL_ADDRESS_ID = "partrolAddressId";
	/**
	 * "buildingLocations" is separate from BUILD_LOCATION's "buildLocation".
	 */
	public static final String E_BUILD_LOCATION = "buildingLocations";
	/**
	 * These three fields are static but not final, so they are not constant expressions. Each read
	 * fetches the current value, any code may assign a new one that every later reader sees, and
	 * none can be a switch case label. DEVICE_SYSTEM_ID further down holds the same
	 * "deviceSystemId" as a final constant.
	 */
	public static String CN_DEVICE_SYSTEM_ID = "deviceSystemId";
	public static String CN_DEVICE_SYSTEM_NAME = "deviceSystemName";
	public static String CN_DEVICE_SYSTEM_CODE = "deviceSystemCode";
	/**
	 * "deviceCode" is shared with E_DEVICE_CODE.
	 */
	public static final String CN_DEVICE_CODE = "deviceCode";
	/**
	 * "deviceName" also backs DT_DEVICE_NAME and E_DEVICE_NAME. CN_DEVICE_NAME_2 holds the
	 * separate "deviceName2".
	 */
	public static final String CN_DEVICE_NAME = "deviceName";
	public static final String CN_DEVICE_PARENT_NAME = "deviceParentName";

	/**
	 * 任务完成类型
	 */
	public static final String CN_TASK_DETAIL_CLOSE_TYPE = "taskCloseType";

	/**
	 * 任务责任部门id
	 */
	public static final String CN_POSITION_ID = "positionId";
	/**
	 * 任务责任部门名称
	 */
	public static final String CN_POSITION_TITLE = "positionTitle";

	public static final String CN_FIX_TASK_DETAIL_TASK_ID = "fixTaskDetailTaskId";

	/**
	 * 物品的数量
	 */
	public static final String PG_NUMBER = "number";
	/**
	 * 物品的单价
	 */
	public static final String PG_PRICE = "price";

	/**
	 * 物品的groupId
	 */
	public static final String PG_SRG_ID = "srgId";
	/**
	 * 项目名称
	 */
	public static final String PG_PROJECT_NAME = "projectName";
	/**
	 * 项目Id
	 */
	public static final String PG_PROJECT_ID = "projectId";

	/**
	 * 物品ID
	 */
	public static final String IG_GOOD_ID = "goodId";
	/**
	 * 物品名字
	 */
	public static final String IG_GOOD_NAME = "goodName";
	/**
	 * 物品编号
	 */
	public static final String IG_GOOD_NO = "goodNo";
	/**
	 * 单位
	 */
	public static final String IG_UNIT = "unit";

	/**
	 * PERSON_VERSION holds "timestampVersion", which differs from VERSION_PERSON's "versionPerson"
	 * near the end of the class.
	 */
	public static final String PERSON_VERSION = "timestampVersion";
	/**
	 * 经办人Name
	 */
	public static final String R_FOLLOW_NAME = "followName";
	/**
	 * The ER_ values overlap with other groups: "projectId" matches CN_PROJECT_ID, "checkPointId"
	 * matches CN_CHECKPOINT_ID, and "ruleId" and "ruleName" match DT_RULE_ID and IN_RULE_NAME.
	 */
	public static final String ER_PROJECT_ID = "projectId";
	public static final String ER_CHECK_POINT_ID = "checkPointId";
	public static final String ER_CHECK_POINT_NAME = "checkPointName";
	public static final String ER_RULE_ID = "ruleId";
	public static final String ER_RULE_NAME = "ruleName";
	/**
	 * "frequency" is a different key from CN_TASK_FREQUECE, whose literal is "frequece".
	 */
	public static final String ER_FRE_QUENCY = "frequency";

	/**
	 * Several R_ and DR_ fields carry the same text: "recordId", "receiptsId", "patrolStatus",
	 * "followName" and "followId" each appear once under each prefix.
	 */
	public static final String R_RECORD_ID = "recordId";
	public static final String R_USER_ID = "userId";
	public static final String R_FOLLOW_ID = "followId";
	/**
	 * (任务编号)
	 */
	public static final String R_TASK_ID = "taskId";
	public static final String R_RECEIPTS_ID = "receiptsId";

	public static final String R_PATROL_STATUS = "patrolStatus";
	/**
	 * 巡检时间
	 */
	public static final String R_SUBMIT_TIME = "submitTime";

	public static final String DR_PATROL_STATUS = "patrolStatus";

	public static final String DR_USER_NAME = "userName";
	/**
	 * 巡检时间
	 */
	public static final String DR_SUBMIT_TIME = "submitTime";
	public static final String DR_RECORD_ID = "recordId";
	public static final String GO_ORDERSTATE = "orderState";

	public static final String DR_RECEIPTS_ID = "receiptsId";
	public static final String DR_GTFORM_ID = "gtformId";
	public static final String DR_RECEIPTS_NUM = "receiptsNum";
	public static final String DR_FOLLOW_NAME = "followName";
	public static final String DR_FOLLOW_ID = "followId";
	/**
	 * "extendedResult" is distinct from DT_FINAL_EXTENDED_RESULT's "finalExtendResult".
	 */
	public static final String DR_EXTENDED_RESULT = "extendedResult";
	/**
	 * "recordDetail" and IN_RECORD_DETAIL's "inspectDetail" are separate keys.
	 */
	public static final String DR_RECORD_DETAIL = "recordDetail";
	/**
	 * 提交类型
	 */
	public static final String DR_SUBMIT_STYLE = "submitStyle";
	/**
	 * 接力类型
	 */
	public static final String DR_RELAY_TYPE = "relayType";
	/**
	 * 同步状态
	 */
	public static final String DR_SYNC_STATUS = "isSyncStatus";
	/**
	 * 上传状态
	 */
	public static final String R_RECORD_SYNC_STATUS = "recordSyncStatus";
	/**
	 * 巡检详情
	 */
	public static final String R_PATROL_DETAIL = "patrolDetail";
	public static final String CN_QPILIST_DELFLAG = "delFlag";
	/**
	 * 标准模板id
	 */
	public static final String CN_QPILIST_STANDARD_TEMPLATE_ID = "qpiStandardTemplateId";
	public static final String CN_QPILIST_STANDARD_FLAG = "standardFlag";

	/**
	 * 条目描述
	 */
	public static final String CN_QPILIST_CONTENTDESC = "contentDesc";
	/**
	 * 条目分数
	 */
	public static final String CN_QPILIST_SCORE = "score";
	/**
	 * qpi检查方法
	 */
	public static final String CN_QPILIST_CHECKMETHOD = "checkMethod";

	/**
	 * qpi扣分标准
	 */
	public static final String CN_QPILIST_COMPANY_SCORE_STANDARD = "companyScoreStandard";

	public static final String CN_QPILIST_COMPANY_SCORE = "companyScore";

	/**
	 * qpi检查周期
	 */
	public static final String CN_QPILIST_INTERVAL = "qpiInterval";
	public static final String CN_TASK_FOLLOW_UP_ACCOUNT_LIST = "taskFollowUpAccountList";

	public static final String CN_QPILIST_INVESTIGATE = "investigate";

	/**
	 * qpi适用的项目组（使用范围）
	 */
	public static final String CN_QPILIST_RANGE = "range";

	/**
	 * qpi权重
	 */
	public static final String CN_QPILIST_WEIGHT = "weight";

	/**
	 * qpi项目经理
	 */
	public static final String CN_QPILIST_PROJECTMANAGER = "projectManager";

	/**
	 * qpi主管
	 */
	public static final String CN_QPILIST_SATRAP = "satrap";

	/**
	 * qpi部门经理
	 */
	public static final String CN_QPILIST_DEPTMANAGER = "deptManager";

	/**
	 * qpi 检测人
	 */
	public static final String CN_QPILIST_MASTERINVEST = "masterInvestigate";

	/**
	 * qpi 检测版本
	 */
	public static final String CN_QPIVERSION_VERSION = "version";

	/**
	 * qpi检查点
	 */
	public static final String CN_QPILIST_CHECK_POINTS = "checkPoints";

	/**
	 * qpi 选择的涉及到地点的区域ID
	 */
	public static final String CN_QPILIST_REGION_IDS = "qpiRegionIds";

	/**
	 * qpi 选择的涉及到地点的区域名字
	 */
	public static final String CN_QPILIST_REGION_NAMES = "qpiRegionNames";

	public static final String CN_QPILIST_POINT_SYSTEMS = "pointSystems";

	/**
	 * This field and CN_TASK_IS_CHECK_POINT_MUST_RECORD below both hold "isCheckPointMustRecord",
	 * as CN_QPILIST_LOCAL_COLLECT_STATUS and CN_TASK_LOCAL_COLLECT_STATUS both hold
	 * "localCollectStatus". Each pair is equal by equals, so they cannot both be case labels in
	 * one switch.
	 */
	public static final String CN_QPILIST_IS_CHECK_POINT_MUST_RECORD = "isCheckPointMustRecord";

	public static final String CN_TASK_IS_CHECK_POINT_MUST_RECORD = "isCheckPointMustRecord";

	public static final String CN_QPILIST_LOCAL_COLLECT_STATUS = "localCollectStatus";

	public static final String CN_TASK_LOCAL_COLLECT_STATUS = "localCollectStatus";

	public static final String CN_QPILIST_HAS_SUB_QPI = "hasSubQpi";

	/**
	 * The literal "qpiproperty" is entirely lower case, so it does not match a camel-cased
	 * spelling.
	 */
	public static final String CN_QPILIST_QPIPROPERTY = "qpiproperty";

	/**
	 * qpi分类
	 */
	public static final String CN_QPILIST_CATEGORYSUBDVESION = "categorySubdivesion";

	/**
	 * qpi分类
	 */
	public static final String CN_QPILIST_CATEGORY = "category";

	/**
	 * 楼栋ID
	 */
	public static final String CN_BLOCK_ID = "blockId";

	/**
	 * 楼栋名字
	 */
	public static final String CN_BLOCK_NAME = "blockName";

	/**
	 * 街道
	 */
	public static final String CN_STREET_ID = "streetId";
	public static final String CN_STREET_NAME = "streetName";

	/**
	 * 小区
	 */
	public static final String CN_COMPOUND_ID = "compoundId";
	public static final String CN_COMPOUND_NAME = "compoundName";

	/**
	 * These seven fields are static but not final, so they are read at run time, may be reassigned
	 * from any class and cannot be switch case labels. The literals are "engineRoomeId",
	 * "engineRoomeName" and "engineRoomeProjectId", but "engineRoomCode", "systemId",
	 * "postDetailId" and "postDetailName", each matched exactly as written.
	 */
	public static String CN_ENGINE_ROOM_ID = "engineRoomeId";
	public static String CN_ENGINE_ROOM_NAME = "engineRoomeName";
	public static String CN_ENGINE_ROOM_PROJECT_ID = "engineRoomeProjectId";
	public static String CN_ENGINE_ROOM_SYSTEM_ID = "systemId";
	public static String CN_ENGINE_ROOM_CODE = "engineRoomCode";
	public static String PD_ID = "postDetailId";
	public static String PD_DESC = "postDetailName";

	public static final String CN_DEVICE_CHILD_ID = "deviceChildId";
	public static final String CN_DEVICE_CHILD_NAME = "deviceChildName";
	public static final String CN_DEVICE_CHILD_NAME_CODE = "deviceChildNameCode";

	/**
	 * "latitude" and "longitude" are shared with CN_TASK_DETAIL_LATITUDE and
	 * CN_TASK_DETAIL_LONGITUDE, E_LATITUDE and E_LONGITUDE, and the RA_PARTROL_LOCATION_ pair.
	 */
	public static final String CN_LATITUDE = "latitude";
	public static final String CN_LONGITUDE = "longitude";

	public static final String IS_CHECK_SERVER = "isCheckServer";

	public static final String CN_FIX_TASK_STATE = "fixTaskState";

	/**
	 * This literal uses an underscore ("sub_time"), as do DUTY_ID, DUTY_NAME, KNOW_ID, MACHINE_ID,
	 * IS_NEW, TASK_SOURCE, VERSION_SDK, VERSION_RELEASE and APP_VERSION_NAME, while most others
	 * are camel case.
	 */
	public static final String IN_SUB_TIME = "sub_time";

	public static final String CN_FIX_TASK_LOCATION = "fixTaskLocation";

	/**
	 * 用户账号
	 */
	public static final String CN_USERACCOUNT = "userAccount";
	/**
	 * The CN_USERACCOUNT field just above holds "userAccount", the same text as USER_ACCOUNT
	 * further down. "originaluserAccount" in CN_TASK_ORIGINALUSERACCOUNT is a different key.
	 */
	public static final String STATE = "state";

	/**
	 * "deviceId" is also the value of RI_DEVICE_ID, DT_DEVICE_ID and E_DEVICE_ID.
	 */
	public static final String DEVICE_ID = "deviceId";
	public static final String CN_DEVICE_NAME_2 = "deviceName2";
	public static final String CN_DEVICE_LEVEL_ID_2 = "deviceLevelId2";

	/**
	 * 设备层级ID
	 */
	public static final String CN_DEVICE_LEVEL_ID = "deviceLevelId";
	public static final String CN_DEVICE_LEVEL_NAME = "deviceLevelName";
	public static final String CN_DEVICE_LEVEL_PARENT_ID = "deviceLevelParentId";
	public static final String CN_DEVICE_LEVEL_CODE = "deviceLevelCode";

	public static final String CN_ASSERT_MAINTAIN_ID = "assertMaintainId";

	/**
	 * "deviceNumber" and the CN_DEVICE_LOCATION literal "deviceLocation" are repeated by
	 * DT_DEVICE_NUMBER and DT_DEVICE_LOCATION.
	 */
	public static final String CN_DEVICE_PARENT_ID = "deviceParentId";
	public static final String CN_DEVICE_NUMBER = "deviceNumber";
	public static final String CN_DEVICE_SPOT = "deviceSpot";

	/**
	 * 省
	 */
	public static final String CN_CITY_PROVINCE = "cityProvince";

	/**
	 * 市
	 */
	public static final String CN_CITY_ID = "cityId";
	public static final String CN_CITY_NAME = "cityName";
	public static final String CN_CITY_CODE = "cityCode";

	/**
	 * 县区
	 */
	public static final String CN_AREA_ID = "areaId";
	/**
	 * CN_AREA_ID above and CN_AREA_NAME hold the same "areaId" and "areaName" as T_AREA_ID and
	 * T_AREA_NAME.
	 */
	public static final String CN_AREA_NAME = "areaName";
	public static final String CN_AREA_CODE = "areaCode";

	/**
	 * "extendInfo", EXTEND_COLUM's "extendColum", CN_EXTENDS_COLUMN's "extemdsColumn" and
	 * DT_EXTENDED_COL's "extendedCol" are four separate keys, each matched only by its exact
	 * spelling.
	 */
	public static final String EXTEND_INFO = "extendInfo";

	/**
	 * 签到时间
	 */
	public static final String SIGN_TIME = "signTime";
	/**
	 * 签到区域ID
	 */
	public static final String SIGN_AREA_ID = "signAreaId";
	/**
	 * 签到区域名称
	 */
	public static final String SIGN_AREA_NAME = "signAreaName";
	/**
	 * 签到区域顶点
	 */
	public static final String SIGN_AREA_POINTS = "signAreaPoints";

	public static final String CN_TASK_IS_PROBLEM = "isProblem";

	/**
	 * 申请ID
	 */
	public static final String CN_LEAVE_REQUEST_ID = "leaveRequestId";
	/**
	 * 申请人ID
	 */
	public static final String CN_LEAVE_REQUEST_USERID = "leaveRequestUserId";
	/**
	 * 申请开始时间
	 */
	public static final String CN_LEAVE_REQUEST_START_TIME = "leaveRequestStartTime";
	/**
	 * 申请结束时间
	 */
	public static final String CN_LEAVE_REQUEST_END_TIME = "leaveRequestEndTime";
	/**
	 * 申请类型ID
	 */
	public static final String CN_LEAVE_REQUEST_TYPE_ID = "leaveRequestTypeId";
	/**
	 * 申请类型名字
	 */
	public static final String CN_LEAVE_REQUEST_TYPE_NAME = "leaveRequestTypeName";
	/**
	 * 申请类型状态
	 */
	public static final String CN_LEAVE_REQUEST_TYPE_STATE = "leaveRequestTypeState";
	/**
	 * 提交时间
	 */
	public static final String CN_LEAVE_REQUEST_SUBMIT_TIME = "leaveRequestSubmitTime";
	/**
	 * 详情
	 */
	public static final String CN_LEAVE_REQUEST_DESCRIPTION = "leaveRequestDescription";
	public static final String CN_LEAVE_REQUEST_STATUS = "leaveRequestStatus";
	public static final String CN_LEAVE_REQUEST_SYNC = "leaveRequestSync";

	/**
	 * 任务周期
	 */
	public static final String DT_CYCLE = "cycle";

	/**
	 * This final field holds the same "deviceSystemId" as the non-final CN_DEVICE_SYSTEM_ID. Only
	 * this one is a constant expression, and if CN_DEVICE_SYSTEM_ID is reassigned at run time, the
	 * two stop being equal.
	 */
	public static final String DEVICE_SYSTEM_ID = "deviceSystemId";

	/**
	 * "machId" is a different key from MACHINE_ID's "machine_id".
	 */
	public static final String MACH_ID = "machId";
	public static final String ROOM_ID = "roomId";
	public static final String STOCK_CONSUME = "stockConsume";

	/**
	 * DS_DEVICE_STATE_NAME holds the same "deviceStateName".
	 */
	public static final String DEVICE_STATE_NAME = "deviceStateName";

	public static final String FEEDBACK_CLASSIFY_ID = "feedbackClassifyId";
	public static final String FEEDBACK_CLASSIFY_NAME = "feedbackClassifyName";

	public static final String SERVICE_ID = "serviceId";
	public static final String SERVICE_NAME = "serviceName";

	public static final String SERVICE_CODE = "serviceCode";

	public static final String REMARK_ID = "remarkId";
	public static final String REMARK_NAME = "remarkName";

	public static final String SATISFACTION_ID = "satisfactionId";
	public static final String SATISFACTION_NAME = "satisfactionName";

	public static final String ORDER_FROM_TYPE = "orderFromType";

	public static final String T_TASK_ID = "taskId";

	public static final String FEEDBACK_RECORD_ID = "feedbackRecordId";
	public static final String FEEDBACK_ORDER_ID = "feedbackOrderId";
	public static final String FEEDBACK_ORDER_CODE = "feedbackOrderCode";
	/**
	 * 反馈类型
	 */
	public static final String FEEDBACK_TYPE = "feedbackType";

	/**
	 * "currUserId", CURR_ID's "currId" and MY_USER_ID's "myUserId" are three distinct keys.
	 */
	public static final String CURR_USER_ID = "currUserId";

	public static final String TEAM = "team";

	public static final String RI_PROJECT_ID = "projectId";
	/**
	 * The RI_ literals do not follow their field names: RI_ROUTE_ID is "patrolRouteId" and
	 * RI_RULE_ID is "guardTourThemeId". RI_PATROL_ID is "devicePatrolId", which differs by one
	 * letter from RA_PARTROL_ID's "devicePartrolId".
	 */
	public static final String RI_ROUTE_ID = "patrolRouteId";
	public static final String RI_PATROL_ID = "devicePatrolId";
	public static final String RI_POINT_ID = "checkPointId";
	public static final String RI_BUILD_ID = "buildingDetailId";
	public static final String RI_RULE_ID = "guardTourThemeId";
	public static final String RI_USER_ID = "userId";
	public static final String RI_DEVICE_ID = "deviceId";
	public static final String RI_SUBMIT_TIME = "submitTime";

	public static final String EXTEND_COLUM = "extendColum";

	public static final String CN_COLLEAGUE_USER_ID = "colleagueUserId";
	public static final String CN_COLLEAGUE_HISTORY_TIME = "historyTime";
	public static final String CN_COLLEAGUE_RELATIONSHIP = "relationship";

	public static final String DS_DEVICE_STATE_ID = "deviceStateId";
	public static final String DS_DEVICE_STATE_NAME = "deviceStateName";
	public static final String DS_DEVICE_STATE_CODE = "deviceStateCode";

	public static final String T_AREA_ID = "areaId";
	public static final String T_AREA_NAME = "areaName";
	public static final String T_PROJECT_ID = "projectId";
	public static final String T_PROJECT_NAME = "projectName";
	/**
	 * "taskVersion" is distinct from the plain "version" held by VERSION, E_VERSION and
	 * CN_QPIVERSION_VERSION.
	 */
	public static final String T_VERSION = "taskVersion";
	public static final String T_TASK_TIME = "taskTime";

	/**
	 * 建议、指导
	 */
	public static final String GUIDANCE = "guidance";
	public static final String REPAIR_MATERIAL = "repairMaterial";
	public static final String IS_CANCEL = "isCancel";
	/**
	 * 联系方式
	 */
	public static final String CONTACT_PHONE = "contactPhone";
	public static final String ORDER_SOURCE = "orderSource";
	public static final String TASK_TYPE = "taskType";
	public static final String FINDER = "finder";
	public static final String USER_TYPE = "userType";
	/**
	 * 任务描述
	 */
	public static final String TASK_DESC = "taskDesc";

	public static final String T_TIME_INTERVAL = "timeInterval";
	public static final String GO_GOODINFOR = "goodsInfo";

	public static final String IN_TASK_STATE = "taskState";

	public static final String IN_OWNER_ID = "ownerId";

	/**
	 * The literal is "roadId" even though the field is named IN_RAOD_ID, and the stored text is
	 * what gets matched.
	 */
	public static final String IN_RAOD_ID = "roadId";

	public static final String IN_STANDARD_ID = "standardId";

	public static final String IN_CHECK_CONTENT = "checkContent";

	public static final String IN_RECORD_DETAIL = "inspectDetail";

	public static final String IN_HANDLE_TIME = "handleTime";

	/**
	 * 检查项名称
	 */
	public static final String IN_RULE_NAME = "ruleName";
	/**
	 * The literal is "standardLeveId", exactly as written.
	 */
	public static final String IN_STANDARD_LEVEID = "standardLeveId";
	public static final String IN_SAMPLE_RATE = "sampleRate";
	/**
	 * 检查项来源
	 */
	public static final String IN_SOUR_ID = "sourId";
	public static final String IN_RULE_INFO = "ruleInfo";
	public static final String IN_STANDARD_NAME = "standardName";

	public static final String INSPECT_RANK = "inspectRank";

	/**
	 * 客户名称
	 */
	public static final String CUSTOMER_NAME = "customerName";
	/**
	 * 员工职务
	 */
	public static final String DUTY_ID = "duty_id";
	/**
	 * "duty_name" and the DUTY_ID literal "duty_id" use underscores, while neighbouring DEPART_ID
	 * and DEPART_NAME use camel case, so each key must be matched in its own style.
	 */
	public static final String DUTY_NAME = "duty_name";
	public static final String DEPART_ID = "departId";
	public static final String DEPART_NAME = "departName";
	/**
	 * "attachments" is also CN_TASK_DETAIL_ATTH's value.
	 */
	public static final String RECORD_ATTH = "attachments";
	public static final String RECORD_DESC = "recordDesc";
	public static final String USER_ACCOUNT = "userAccount";

	public static final String SECOND_CATE_NAME = "secondCateName";
	public static final String THIRD_CATE_NAME = "thirdCateName";
	public static final String REGULATOR = "regulator";
	/**
	 * The literal adds the prefix "fm" to "DeviceTypeName" and is matched as written.
	 */
	public static final String DEVICE_TYPE_NAME = "fmDeviceTypeName";
	public static final String BUILD_LOCATION = "buildLocation";
	public static final String BUILD_ADDRESS = "buildAddress";

	public static final String IG_STANDARD = "standard";

	/**
	 * IC_CATEGORY_ID, IC_CATEGORY_NAME and IC_PARENT_ID share their text with CATEGORY_ID,
	 * CATEGORY_NAME, PARENT_ID and E_PARENT_ID.
	 */
	public static final String IC_CATEGORY_ID = "categoryId";
	public static final String IC_CATEGORY_NAME = "categoryName";
	public static final String IC_PARENT_ID = "parentId";

	public static final String RESPOND_TYPE_ID = "respondTypeId";
	public static final String RESPOND_TYPE_NAME = "respondTypeName";

	/**
	 * 人力成本
	 */
	public static final String MAN_HOUR = "manHour";

	/**
	 * 材料成本
	 */
	public static final String MATERIAL_COST = "materialCost";

	/**
	 * The literals in this group keep the spellings "assertDesription" and, just below,
	 * "deviceInstallationTimes" and "deviceConstructionContrator". Only exactly these characters
	 * match.
	 */
	public static final String CN_ASSERT_BRANCH = "assertBranch";
	public static final String CN_ASSERT_CODE = "assertCode";
	public static final String CN_ASSERT_DESCRIPTION = "assertDesription";
	public static final String CN_ASSERT_INSTALLATION_SPOT = "assertInstallationSpot";
	public static final String CN_ASSERT_INSTALLATION_DATE = "assertInstallationDate";
	public static final String CN_ASSERT_MODEL = "assertModel";
	public static final String CN_ASSERT_NAME = "assertName";

	public static final String CN_DEVICE_INSTALLATION_TIME = "deviceInstallationTimes";

	/**
	 * "modifyTime" differs from QPI_MODIFY_TIME, whose literal is only "time".
	 */
	public static final String MODIFY_TIME = "modifyTime";

	public static final String CN_DEVICE_CONTACT_PERSON = "deviceContactPerson";
	public static final String CN_DEVICE_CONSTRUCTION_CONTRACTOR = "deviceConstructionContrator";
	public static final String CN_DEVICE_CONTACT_PERSON_PHONE_NUMBER = "deviceContactPersonPhoneNumber";
	/**
	 * 设备缺陷定义
	 */
	public static final String DEFINITION_NAME = "definitionName";
	public static final String DEFINITION_ID = "definitionId";

	/**
	 * 修改时间
	 */
	public static final String QPI_MODIFY_TIME = "time";

	public static final String REJECT_REASON_NAME = "rejectReasonName";
	public static final String REJECT_REASON_ID = "rejectReasonId";
	/**
	 * ST_PROJECTID joins the other fields holding "projectId".
	 */
	public static final String ST_PROJECTID = "projectId";
	public static final String ST_STORENAME = "storeName";
	public static final String ST_STOREID = "storeId";
	/**
	 * 联系人电话
	 */
	public static final String CONPHONE = "conPhone";

	/**
	 * 当前执行的经办人id
	 */
	public static final String CURR_ID = "currId";
	/**
	 * 当前执行的经办人名字
	 */
	public static final String CURR_NAME = "currName";
	/**
	 * "closeReasonState" sits apart from CLOSE_REASON_CODE, CLOSE_REASON_ID and CLOSE_REASON_NAME
	 * near the end; all four are distinct keys.
	 */
	public static final String CLOSE_REASON_STATE = "closeReasonState";
	public static final String CN_CHECKPOINT_RECORD_ID = "checkPointRecordId";

	public static final String IS_REJECT = "isReject";

	public static final String RESULT_STATUS = "resultStatus";
	/**
	 * emergency id
	 */
	public static final String EMERGENCY_LEVEL_ID = "emergencyLevelId";
	/**
	 * emergency name
	 */
	public static final String EMERGENCY_LEVEL_NAME = "emergencyLevelName";
	public static final String IS_FOLLOW = "isFollow";

	/**
	 * 预约时间
	 */
	public static final String APPOINT_TIME = "appointTime";

	public static final String MODEL = "model";

	/**
	 * "androidVersion", VERSION_SDK's "version_sdk" and VERSION_RELEASE's "version_release" are
	 * three separate keys.
	 */
	public static final String ANDROID_VERSION = "androidVersion";

	/**
	 * HELP_USER_IDS further down holds the same "helpUserIds", so the two fields are
	 * interchangeable and equal by equals.
	 */
	public static final String HELPUSERIDS = "helpUserIds";

	public static final String PROCESS_LIMITED = "processLimited";

	public static final String SIGN_IN = "signIn";
	public static final String VERIFICATION_ID = "verificationId";
	public static final String SORT_NUM = "sortNum";
	public static final String TASK_NATURE = "taskNature";

	/********************************* 用户操作 ************************************/
	/**
	 * 模块名
	 */
	public static final String LOG_MODULENAME = "moduleName";
	/**
	 * 子模块名
	 */
	public static final String LOG_SUBMODULENAME = "subModuleName";
	/**
	 * 操作行为
	 */
	public static final String CN_OPER_BEHAVIOR = "operBehavior";
	/**
	 * 记录内容
	 */
	public static final String LOG_CONTENT = "logContent";
	/**
	 * 操作时间
	 */
	public static final String LOG_PRINTTIME = "printTime";
	public static final String CN_DB_USERID = "dbUserId";

	/********************************* 容错 ************************************/
	/**
	 * 崩溃的时间
	 */
	public static final String CRASH_TIME = "crashTime";

	/**
	 * 崩溃的信息
	 */
	public static final String CRASH_INFO = "crashInfo";
	/**
	 * 崩溃的设备信息
	 */
	public static final String DEVICE_INFO = "deviceInfo";
	/********************************* 隐私条款 ************************************/
	/**
	 * 隐私条款
	 */
	public static final String CN_DO_AUTHORIZE = "doAuthorize";

	/**
	 * "version" is also the value of E_VERSION and CN_QPIVERSION_VERSION.
	 */
	public static final String VERSION = "version";
	public static final String INSPECT_TASK_ID = "inspectTaskId";

	public static final String ACCESS_DATE = "accessDate";

	public static final String KNOW_ID = "know_id";

	/**
	 * "public final static" means the same as "public static final", so this field is a constant
	 * expression like the others.
	 */
	public final static String ACTION_ID = "actionId";

	public final static String ACTION_NAME = "actionName";

	public static final String DEVICE_DESC = "deviceDesc";

	public static final String SUMMARY = "summary";

	public static final String _ID = "_id";

	public static final String ADDRESS = "address";

	public static final String SUB_ACTION = "subAction";

	public static final String SATISFACTION = "satisfaction";

	public static final String SIGN_TYPE_ID = "signTypeId";

	public static final String SIGN_TYPE_NAME = "signTypeName";

	public static final String PROFESSIONAL = "professional";

	public static final String IS_RECIEVE = "isRecieve";

	public static final String FCODE_ID = "fcodeId";

	public static final String FCODE_NAME = "fcodeName";

	public static final String SHORT_IDS = "shortIds";

	public static final String CN_EXTENDS_COLUMN = "extemdsColumn";

	public static final String CN_COMPANY_TASK_USER_ID = "companyTaskUserId";
	public static final String CN_COMPANY_TASK_ID = "companyTaskId";
	public static final String CN_COMPANY_TASK_TITLE = "companyTaskTitle";
	public static final String CN_COMPANY_TASK_START_DATE = "companyTaskStartDate";
	public static final String CN_COMPANY_TASK_END_DATE = "companyTaskEndDate";
	public static final String CN_COMPANY_TASK_BACKUP_1 = "companyTaskBackup1";
	public static final String CN_COMPANY_TASK_BACKUP_2 = "companyTaskBackup2";
	public static final String CN_COMPANY_TASK_BACKUP_3 = "companyTaskBackup3";
	public static final String CN_COMPANY_TASK_BACKUP_4 = "companyTaskBackup4";
	public static final String CN_COMPANY_TASK_CONTENT = "companyTaskContent";
	public static final String CN_COMPANY_TASK_STATUS = "companyTaskStatus";
	public static final String CN_COMPANY_TASK_CURRENT_USER_ID = "companyTaskCurrentUserId";
	/**
	 * The literal is plain "projectId", without the "task" prefix that CN_TASK_COMPANY_TASK_ID's
	 * "taskCompanyTaskId" keeps, so it matches every other "projectId" field.
	 */
	public static final String CN_TASK_PROJECT_ID = "projectId";
	public static final String CN_TASK_COMPANY_TASK_ID = "taskCompanyTaskId";
	public static final String CN_TASK_COVERAGE_RATE = "taskCoverageRate";
	public static final String CN_QPI_COVERAGE_RATE = "qpiCoverageRate";
	public static final String CN_TASK_TODO_PART_ADDRESS_NUM = "taskTodoAddressNum";
	public static final String CN_TASK_DONE_PART_ADDRESS_NUM = "taskDoneAddressNum";
	/**
	 * The literal is "taskMaintainTaskNum", and only that text matches.
	 */
	public static final String CN_TASK_DETAIL_MAINTAIN_NUM = "taskMaintainTaskNum";

	public static final String CN_MISSION_USER_ACCOUNT = "missionUserAccount";
	public static final String CN_MISSION_ID = "missionId";
	public static final String CN_MISSION_SYN_STATUS = "missionSynStatus";
	public static final String CN_MISSION_TITLE = "missionTitle";
	public static final String CN_MISSION_START_DATE = "missionStartDate";
	public static final String CN_MISSION_END_DATE = "missionEndDate";
	public static final String CN_MISSION_STATUS = "missionStatus";
	public static final String CN_MISSION_CONTENT = "missionContent";
	public static final String CN_MISSION_SUBMIT_TIME = "missionSubmitTime";
	/**
	 * The literal uses "missionDetails" in the plural ("missionDetailsStatus"), unlike its
	 * "missionDetail" neighbours.
	 */
	public static final String CN_MISSION_DETAIL_STATUS = "missionDetailsStatus";
	public static final String CN_MISSION_DETAIL_SYN_STATUS = "missionDetailSynStatus";
	public static final String CN_MISSION_BACKUP_1 = "missionBackup1";
	public static final String CN_MISSION_BACKUP_2 = "missionBackup2";
	public static final String CN_MISSION_BACKUP_3 = "missionBackup3";
	public static final String CN_MISSION_BACKUP_4 = "missionBackup4";
	public static final String CN_MISSION_SOURCE_ID = "missionSourceId";
	public static final String CN_MISSION_SOURCE_NAME = "missionSourceName";
	public static final String CN_MISSION_OWNER_ID = "missionOwnerId";
	/**
	 * The literal is "missionCurrentUserId", spelled out in full.
	 */
	public static final String CN_MISSION_CURRNTUSER_ID = "missionCurrentUserId";
	public static final String CN_MISSION_QPI_CODES = "missionQPICodes";
	public static final String CN_MISSION_QPI_IDS = "missionQPIIds";
	public static final String CN_MISSION_DETAIL_USER_ACCOUNT = "missionDetailUserAccount";
	public static final String CN_MISSION_DETAIL_ID = "missionDetailId";
	public static final String CN_MISSION_DETAIL_DEADLINE = "missionDetailDeadline";
	public static final String CN_MISSION_DETAIL_CONCLUSION = "missionDetailConclusion";
	public static final String CN_MISSION_DETAIL_CHECKER_USER_ID = "missionDetailCheckerUserId";
	public static final String CN_MISSION_DETAIL_CHECKER_USER_NAME = "missionDetailCheckerUserName";
	public static final String CN_MISSION_DETAIL_CHECK_TYPE = "missionDetailCheckType";
	/**
	 * Unlike its "missionDetail..." neighbours, this literal is bare "followUpUserId", a different
	 * key from "missionDetailFollowupUserName" on the next line.
	 */
	public static final String CN_MISSION_DETAIL_FOLLOW_UP_USER_ID = "followUpUserId";
	public static final String CN_MISSION_DETAIL_FOLLOW_UP_USER_NAME = "missionDetailFollowupUserName";
	public static final String CN_MISSION_DETAIL_PUNISH_NAME = "missionDetailPunishName";
	public static final String CN_MISSION_DETAIL_PUNISH_SCORE = "missionDetailPunishScore";
	public static final String CN_MISSION_DETAIL_ATTACHMENT = "missionDetailAttachments";
	public static final String CN_MISSION_DETAIL_SUBMITTIME = "missionDetailSubmitTime";
	/**
	 * The literal is "missionDetailRecord".
	 */
	public static final String CN_MISSION_DETAIL_RECORE = "missionDetailRecord";
	public static final String CN_MISSION_DETAIL_SUGGESTION = "missionDetailSuggestion";
	public static final String CN_MISSION_DETAIL_BACKUP_1 = "missionDetailBackup1";
	public static final String CN_MISSION_DETAIL_BACKUP_2 = "missionDetailBackup2";
	public static final String CN_MISSION_DETAIL_BACKUP_3 = "missionDetailBackup3";
	public static final String CN_MISSION_DETAIL_BACKUP_4 = "missionDetailBackup4";

	public static final String RECEIPT_STATE = "receiptState";
	public static final String REPAIR_ORDER_CODE = "repairOrderCode";
	public static final String REPAIR_ORDER_ID = "repairOrderId";
	public static final String REPAIR_RECORD_ID = "repairRecordId";
	/**
	 * "attachmentType" is a different key from CN_ATTACHMENTS_TYPE, whose literal is just "type".
	 */
	public static final String CN_ATTACHMENTS_TASK_TYPE = "attachmentType";
	public static final String CN_ATTACHMENTS_FILEID = "fileId";
	/**
	 * 文件的路径
	 */
	public static final String CN_ATTACHMENTS_LOCAL_PATH = "localPath";
	/**
	 * 文件保存在线上的路径
	 */
	public static final String CN_ATTACHMENTS_NET_PATH = "netPath";
	/**
	 * 文件上传状态
	 */
	public static final String CN_ATTACHMENTS_FILE_STATUS = "fileStatus";
	public static final String CN_ATTACHMENTS_SAVE_PATH = "savePath";
	/**
	 * 文件类型
	 */
	public static final String CN_ATTACHMENTS_TYPE = "type";
	/**
	 * "status" matches CN_STATUS, so either field reaches the same map entry.
	 */
	public static final String CN_ATTACHMENTS_STATUS = "status";
	/**
	 * The CN_ATTACHMENTS_UPLOAD_FLAG field that follows holds "unloadFlag", and that literal, not
	 * the field name, is the text that gets matched.
	 */
	public static final String CN_ATTACHMENTS_SIZE = "size";
	/**
	 * 上传状态
	 */
	public static final String CN_ATTACHMENTS_UPLOAD_FLAG = "unloadFlag";
	public static final String CN_ATTACHMENTS_DO_MODIFIED = "doModified";

	public final static String MACHINE_ID = "machine_id";
	public final static String FULL_START_DATE = "fullStartDate";
	public final static String FULL_END_DATE = "fullEndDate";

	public final static String ROOM_NAME = "roomName";

	public static final String HELP_USER_IDS = "helpUserIds";

	public static final String SIGN_PROJECT_ID = "signProjectId";
	public static final String SIGN_PROJECT_NAME = "signProjectName";
	public static final String REMARK = "remark";

	public static final String E_LEVEL_ID = "eLevelId";

	public static final String SPECIALTY_NAME = "specialtyName";
	public static final String CATEGORY_NAME = "categoryName";
	public static final String IS_TIMEOUT_COMPLETE = "isTimeoutComplete";

	public static final String VERSION_SDK = "version_sdk";
	public static final String VERSION_RELEASE = "version_release";

	public static final String CATE_ID = "cateId";
	public static final String CATE_NAME = "cateName";
	public static final String CATE_PARENT_ID = "cateParentId";
	public static final String IS_LAST_LEVEL = "isLastLevel";
	public static final String MORE_CATE_IDS = "moreCateIds";

	public static final String CN_USERS_AREA = "userArea";

	public static final String DO_UPLOAD = "doUpload";

	/**
	 * "operator" differs from SYS_SETTING_OPERATEDATE's "operatorDate" near the end.
	 */
	public static final String SYS_SETTING_OPERATOR = "operator";

	public static final String BUILDING_ID = "buildingId";
	public static final String CATEGORY_ID = "categoryId";
	public static final String CERTIFICATE = "certificate";
	public static final String CLOSE_REASON_CODE = "closeReasonCode";
	public static final String CLOSE_REASON_ID = "closeReasonId";
	public static final String CLOSE_REASON_NAME = "closeReasonName";
	public static final String CN_DEVICE_DESCRIPTION = "deviceDescription";
	public static final String CN_DEVICE_EXPIRATION_TIME = "deviceExpirationTime";
	public static final String CN_DEVICE_LOCATION = "deviceLocation";
	public static final String CN_DEVICE_NAME_CODE = "deviceNameCode";
	public static final String CN_FIX_TASK_CREATE_TIME = "fixTaskCreateTime";
	public static final String CN_FIX_TASK_CREATE_USER_ID = "fixTaskCreateUserId";
	public static final String CN_FIX_TASK_CREATE_USER_NAME = "fixTaskCreateUserName";
	public static final String CN_FIX_TASK_DETAIL_FOLLOW_UP_USER_ID = "fixTaskDetailFollowUpUserId";
	public static final String CN_FIX_TASK_DETAIL_FOLLOW_UP_USER_NAME = "fixTaskDetailFollowUpUserName";
	public static final String CN_FIX_TASK_DETAIL_LABOUR_CHARGES = "fixTaskDetailLabourCharges";
	/**
	 * The literal "fixTaskOperateTime" has no "Last", so it is matched as written.
	 */
	public static final String CN_FIX_TASK_LAST_OPERATE_TIME = "fixTaskOperateTime";
	public static final String CN_IS_UPDATED = "isUpdated";
	public static final String CN_LOCATION_DETAIL = "locationDetail";
	public static final String CN_LOCATION_ID = "locationId";
	public static final String CN_LOCATION_NAME = "locationName";
	public static final String CN_POSITION_USER_ID = "positionUserId";
	/**
	 * "domain" is also CN_TASK_DOMAIN's value.
	 */
	public static final String CN_QPILIST_DOMAIN = "domain";
	public static final String CN_RELATIVE_DEVICE_CODE = "relativeDeviceCode";
	public static final String CN_RELATIVE_TYPE = "relativeType";
	public static final String CN_SUB_STANDARD_CONTENT = "content";
	public static final String CN_SUB_STANDARD_DEFAULTVALUE = "defaultValue";
	/**
	 * "standardId" is shared with IN_STANDARD_ID, while this group's SORT, STATE and TYPE hold
	 * "sort", "requiredState" and the widely shared "type".
	 */
	public static final String CN_SUB_STANDARD_ID = "standardId";
	public static final String CN_SUB_STANDARD_SORT = "sort";
	public static final String CN_SUB_STANDARD_STATE = "requiredState";
	public static final String CN_SUB_STANDARD_TYPE = "type";
	public static final String CN_SUB_STANDARD_UNITS = "units";
	public static final String CN_TASKDETAIL_CONCLUSIONAL = "taskDetailConclusional";
	/**
	 * The deadline keys differ in text and case: "taskDetailDeadLine" here, "taskDeadline" in
	 * CN_TASK_DETAIL_DEADLINE, "patrolDeadLine" in CN_TASK_DETAIL_PATROLDEADLINE and
	 * "taskPatrolDeadline" in CN_TASK_PATROL_DEADLINE.
	 */
	public static final String CN_TASKDETAIL_DEADLINE = "taskDetailDeadLine";
	public static final String CN_TASKDETAIL_PUNISHACCOUNT = "taskDetailPunishAccount";
	/**
	 * The literal is "taskDetialPunishScore", and the next one, "taskDetailreCheckerAccount", has
	 * a lower-case r. Both match only as written.
	 */
	public static final String CN_TASKDETAIL_PUNISHSCORE = "taskDetialPunishScore";
	public static final String CN_TASKDETAIL_RECHECKERACCOUNT = "taskDetailreCheckerAccount";
	public static final String CN_TASKDETAIL_RECORD = "taskDetailRecord";
	public static final String CN_TASKDETAIL_STATUS = "taskDetailStatus";
	public static final String CN_TASK_ARRIVE_TIME = "arriveTime";
	public static final String CN_TASK_DETAIL_ATTH = "attachments";
	public static final String CN_TASK_DETAIL_CHECKTYPE = "checkType";
	/**
	 * These two fields hold the same "checkerAccount" and "checkerName" as CN_TASK_CHECKERACCOUNT
	 * and CN_TASK_CHECKERNAME.
	 */
	public static final String CN_TASK_DETAIL_CHKERACCOUNT = "checkerAccount";
	public static final String CN_TASK_DETAIL_CHKERNAME = "checkerName";
	public static final String CN_TASK_DETAIL_CONCLUSION = "conclusion";
	public static final String CN_TASK_DETAIL_DEADLINE = "taskDeadline";
	public static final String CN_TASK_DETAIL_LATITUDE = "latitude";
	public static final String CN_TASK_DETAIL_LONGITUDE = "longitude";
	public static final String CN_TASK_DETAIL_OPINION = "opinion";
	public static final String CN_TASK_DETAIL_PATROLDEADLINE = "patrolDeadLine";
	public static final String CN_TASK_DETAIL_PLATFORM = "taskDetailPlatform";
	public static final String CN_TASK_DETAIL_PUNISHACCOUNT = "punishAccount";
	public static final String CN_TASK_DETAIL_PUNISHACCOUNTNAME = "punishAccountName";
	public static final String CN_TASK_DETAIL_RECHKERACCOUNT = "reCheckerAccount";
	public static final String CN_TASK_DETAIL_RECHKERACCOUNTNAME = "reCheckerAccountName";
	public static final String CN_TASK_DETAIL_RECORD = "record";
	public static final String CN_TASK_DETAIL_REVIEWED_USER_IDS = "reviewedUserIds";
	public static final String CN_TASK_DETAIL_REVIEWED_USER_NAMES = "reviewedUserNames";
	public static final String CN_TASK_DETAIL_SCORE = "taskDetailScore";
	public static final String CN_TASK_DETAIL_SUBMITTIME = "submitTime";
	public static final String CN_TASK_DETAIL_TOPUNISHSCORE = "toPunishScore";
	public static final String CN_TASK_INSPECTOR = "inspector";
	public static final String CN_TASK_ORIGINALUSERACCOUNT = "originaluserAccount";
	public static final String CN_TASK_PATROL_DEADLINE = "taskPatrolDeadline";
	public static final String CN_TASK_READ_TIME = "readTime";
	public static final String CN_TASK_SCAN_TIME_ADDRESS = "scanTimeAddress";
	public static final String CN_TASK_SUBMITTIME = "submitTime";
	public static final String CN_TASK_UPLOADSTATUS = "uploadStatus";
	public static final String CN_TASK_WARNING_PERSON = "warningPerson";
	public static final String CN_TIME_CHANGE_RECORD_AFTER_TIME = "timeChangeRecordAfterTime";
	public static final String CN_TIME_CHANGE_RECORD_BEFORE_TIME = "timeChangeRecordBeforeTime";
	public static final String CN_TIME_CHANGE_RECORD_SYNC = "timeChangeRecordSync";
	public static final String CN_TIME_CHANGE_RECORD_USER_ID = "timeChangeRecordUserId";
	public static final String CN_USERID = "userId";
	public static final String CN_USERS_ACTIVE = "active";
	public static final String CN_USERS_LOGIN_STATUS = "loginStatus";
	public static final String CN_USERS_RECEIVE_TYPE = "receiveTypes";
	public static final String CN_USERS_USERNAME = "userName";
	/**
	 * "type" is shared with CN_ATTACHMENTS_TYPE and CN_SUB_STANDARD_TYPE.
	 */
	public static final String CN_VERSION_TYPE = "type";
	public static final String COORDINATEX = "coordinateX";
	public static final String COORDINATEY = "coordinateY";
	public static final String DEVICE_ADDR_ID = "deviceAddrId";
	public static final String DEVICE_RULE_ID = "deviceRuleId";
	public static final String DEVICE_USUAL_NAME = "deviceUsualName";
	public static final String DMS_RULE_ID = "dmsRuleId";
	public static final String DMS_RULE_NAME = "dmsRuleName";
	public static final String DO_HAS_ATTACH_UPLOAD = "doHasAttachUpload";
	public static final String DO_HAS_RECORD_UPLOAD = "doHasRecordUpload";
	public static final String DT_DEVICE_ID = "deviceId";
	public static final String DT_DEVICE_LOCATION = "deviceLocation";
	public static final String DT_DEVICE_NAME = "deviceName";
	public static final String DT_DEVICE_NUMBER = "deviceNumber";
	public static final String DT_END_TIME = "endTime";
	public static final String DT_EXTENDED_COL = "extendedCol";
	/**
	 * The literals here are "finalExtendResult" and "finalOperateTime", and the standard detail
	 * key below is "standardDetail".
	 */
	public static final String DT_FINAL_EXTENDED_RESULT = "finalExtendResult";
	public static final String DT_FINAL_OPERATE_TIEM = "finalOperateTime";
	public static final String DT_INTERVAL_NUM = "intervalNum";
	public static final String DT_INTERVAL_TYPE = "intervalType";
	public static final String DT_IS_STOP = "isStop";
	public static final String DT_NEXT_TIME = "nextTime";
	public static final String DT_POINTINTERVALTIME = "pointIntervalTime";
	public static final String DT_RULE_ID = "ruleId";
	public static final String DT_STANGDARE_DETAIL = "standardDetail";
	public static final String DT_START_TIME = "startTime";
	public static final String DT_SYS_ID = "sysId";
	public static final String DT_TABLE_NAME = "tableName";
	public static final String DT_TASK_ID = "taskId";
	public static final String DT_USER_ID = "userId";
	public static final String E_DEVICE_CODE = "deviceCode";
	public static final String E_DEVICE_GRADE = "deviceGrade";
	public static final String E_DEVICE_ID = "deviceId";
	public static final String E_DEVICE_NAME = "deviceName";
	public static final String E_LATITUDE = "latitude";
	public static final String E_LONGITUDE = "longitude";
	public static final String E_PARENT_ID = "parentId";
	public static final String E_POINT_ID = "pointId";
	public static final String E_VERSION = "version";
	public static final String FCODE_COMMENT = "fcodeComment";
	public static final String FIRST_CATE_ID = "firstCateId";
	public static final String FOLLOW_TYPE = "followType";
	public static final String HELP_USER_INFO = "helpUserInfo";
	/**
	 * IN_TASK_TYPE holds the same "taskType" as TASK_TYPE.
	 */
	public static final String IN_TASK_TYPE = "taskType";
	public static final String IS_END = "isEnd";
	public static final String IS_NEW = "is_new";
	public static final String IS_PAID = "isPaid";
	public static final String IS_SCAN = "isScan";
	public static final String IS_START = "isStart";
	public static final String IS_SUCCESS = "isSuccess";
	public static final String LABOUR_COST = "labourCost";
	public static final String LASTCHECKTYPE = "lastCheckType";
	public static final String LEVEL_ID = "levelId";
	public static final String LEVEL_NAME = "levelName";
	public static final String LOCATION = "location";
	public static final String LOCATION_ID = "locationId";
	public static final String LOCATION_NAME = "locationName";
	public static final String MANAGER_USER_ID = "managerUserId";
	public static final String MANAGER_USER_NAME = "managerUserName";
	public static final String MY_USER_ID = "myUserId";
	public static final String OPERATION_ID = "operationId";
	public static final String OPERATION_NAME = "operationName";
	public static final String OPER_NAME = "operName";
	/**
	 * "ownerId" repeats IN_OWNER_ID.
	 */
	public static final String OWNER_ID = "ownerId";
	public static final String OWNER_NAME = "ownerName";
	public static final String OWNER_PHONE = "ownerPhone";
	public static final String PARENT_ID = "parentId";
	public static final String PAY_TYPE_ID = "payTypeId";
	public static final String PROFESSIONS = "professions";
	public static final String PROJECT_ID = "projectId";
	public static final String PROJECT_NAME = "projectName";
	public static final String RA_BUILDDETAIL_ID = "buildingDetailId";
	/**
	 * "devicePartrolId" and "devicePartrolName" contain "Partrol", but RA_PARTROL_LOCATION holds
	 * "devicePatrolLocation" without it, so the three are matched by their exact texts.
	 */
	public static final String RA_PARTROL_ID = "devicePartrolId";
	public static final String RA_PARTROL_LOCATION = "devicePatrolLocation";
	public static final String RA_PARTROL_LOCATION_LAST_SCAN_TIME = "checkPointLastScanTime";
	public static final String RA_PARTROL_LOCATION_LATITUDE = "latitude";
	public static final String RA_PARTROL_LOCATION_LONGITUDE = "longitude";
	public static final String RA_PARTROL_NAME = "devicePartrolName";
	public static final String RELAY_TIME = "relayTime";
	public static final String RELAY_USER_ID = "relayUserId";
	public static final String RELAY_USER_NAME = "relayUserName";
	public static final String SECOND_CATE_ID = "secondCateId";
	/**
	 * "sourId" repeats IN_SOUR_ID.
	 */
	public static final String SOUR_ID = "sourId";
	public static final String SOUR_NAME = "sourName";
	public static final String SPECIALTY_ID = "specialtyId";
	/**
	 * The literal is "submitDate", unrelated to the "submitTime" fields.
	 */
	public static final String SUBMITE_DATE = "submitDate";
	public static final String SUBMITTER_ID = "submitterId";
	public static final String SUBMITTER_NAME = "submitterName";
	public static final String SUPPORT_CATEGORY = "supportCategory";
	/**
	 * "sysId" is also DT_SYS_ID's value.
	 */
	public static final String SYS_ID = "sysId";
	public static final String SYS_NAME = "sysName";
	public static final String SYS_SETTING_ID = "settingId";
	public static final String SYS_SETTING_NAME = "settingName";
	public static final String SYS_SETTING_OPERATEDATE = "operatorDate";
	public static final String SYS_SETTING_STATE = "settingState";
	public static final String TASK_CATEGORY = "taskCategory";
	public static final String TASK_SOURCE = "task_source";
	public static final String THIRD_CATE_ID = "thirdCateId";
	public static final String TOTAL_MONEY = "totalMoney";
	/**
	 * "versionPerson" differs from PERSON_VERSION's "timestampVersion".
	 */
	public static final String VERSION_PERSON = "versionPerson";
	public static final String WORKSTATE = "workState";
}
