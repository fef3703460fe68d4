package com.talvifen.provider;

import android.content.ContentProvider;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Content provider backed by one SQLite database whose schema is built by the nested helper.
 * SQLiteOpenHelper calls onCreate only when the database has no schema version yet, and runs it in
 * one transaction. A statement that throws rolls back every table made so far, and onCreate runs
 * again on the next open. Tables or columns added there reach fresh databases only. Every table
 * created inline has an integer primary key named _id, the column name Android cursor adapters
 * require, and AUTOINCREMENT keeps deleted _id values from being reused.
 */
public class QPIPhoneProvider extends ContentProvider {

	/**
	 * @see com.talvifen.provider.DatabaseTableSchema
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every fragment but the last must end in a comma. SQLite accepts type names of
			// several words, so a dropped comma does not fail. For example, "score TEXT" followed
			// by "frequece TEXT" with no comma becomes one column, score, of type "TEXT frequece
			// TEXT", and frequece is gone. All columns here are TEXT, including counts and rates
			// with DEFAULT '0', so SQL comparison and ORDER BY on them are textual: '10' sorts
			// before '9'. serverTaskId together with userAccount is what the delete trigger below
			// matches to find a task's details.
			db.execSQL("create table qpi_task (_id integer primary key autoincrement, "
					+ "serverTaskId TEXT,"
					+ "inspector TEXT,"
					+ "userAccount TEXT,"
					+ "qpiId TEXT,"
					+ "domain TEXT,"
					+ "category TEXT,"
					+ "startTime TEXT,"
					+ "endTime TEXT,"
					+ "submitTime TEXT,"
					+ "uploadStatus TEXT,"
					+ "origin TEXT,"
					+ "project TEXT,"
					+ "status TEXT,"
					+ "score TEXT,"
					+ "frequece TEXT,"
					+ "originaluserAccount TEXT,"
					+ // 原始帐户
					"checkerAccount TEXT,"
					+ // 检查人
					"taskFrom TEXT,"
					+ // 工单来源
					"taskCompanyScore TEXT,"
					+ // 公司创建工单分数
					"taskCompanyTaskId TEXT,"
					+ // 公司创建工单ID
					"projectId TEXT," // 项目ID
					+ "taskPositionId TEXT," + // 手机获得的职位ID
					"taskPositionName TEXT," + // 手机获得的职位名称
					"taskFollowUpAccountList TEXT," + // 跟进人帐号
					"taskMaintainTaskId TEXT," + // 维修工单id
					"taskCloseStatus TEXT DEFAULT '0'," + // 关闭状态
					"mergeTaskId TEXT DEFAULT ''," + // 合并的任务id
					"taskDevicePatrAddrIds TEXT DEFAULT ''," + // 巡检地点 ids
					"scanTimeAddress TEXT DEFAULT ''," + // 巡检地点ID_扫描时间
					"taskTimeOutStatus TEXT DEFAULT ''," + // 巡检地点ID_超时状态
					"taskTodoAddressNum TEXT DEFAULT '0',"
					+ // 该任务一共有多少个待办地点
					"taskDoneAddressNum TEXT DEFAULT '0',"
					+ // 该任务一共有多少个已办地点
					"checkerName TEXT,"
					+ // 检查人名称
					"checkedFlag TEXT,"
					+ // 检查标志
					"taskCoverageRate TEXT DEFAULT '0',"
					+ // 覆盖率
					"isCheckPointMustRecord TEXT DEFAULT '0',"
					+ // 巡检点必须录入
					"taskInterval TEXT DEFAULT '0',"
					+ // 巡检时间间隔
					"taskPatrolDeadline TEXT DEFAULT '',"
					+ // 巡检限制时间
					"isProblem TEXT," + "problemSource TEXT," + "sync TEXT ,"
					+ "localCollectStatus TEXT, " + "createDate TEXT, "
					+ "taskPlatform TEXT, " + "taskDetailStatus TEXT, "
					+ "taskDetailRecord TEXT, "
					+ "taskDetailConclusional TEXT, "
					+ "taskDetailreCheckerAccount TEXT, "
					+ "taskDetailPunishAccount TEXT, "
					+ "taskDetialPunishScore TEXT ,"
					+ "taskDetailDeadLine TEXT ,"
					+ "warningPerson TEXT ," + // 预警人
					"taskMaintainTaskStatus TEXT ,"
					+ // 维修状态
					"problemMoudle TEXT ,"
					+ // 问题来源模块
					"arriveTime TEXT ," + // 到达时间
					"readTime TEXT " + // 阅读时间
					");");

			// Nothing makes userAccount unique, so inserting the same account twice keeps both
			// rows. Across the inline tables only _id is unique, and no foreign keys are declared.
			db.execSQL("create table qpi_users (_id integer primary key autoincrement, "
					+ "userAccount TEXT,"
					+ "userName TEXT,"
					+ "userId TEXT,"
					+ "password TEXT,"
					+ "projectId TEXT,"
					+ "projectIds TEXT,"
					+ "userPermission TEXT,"
					+ "userArea TEXT,"
					+ "address TEXT," // 登录地点
					+ "projectName TEXT,"
					+ "conPhone TEXT,"
					+ "departId TEXT,"
					+ "departName TEXT,"
					+ "userRoleCode TEXT,"
					+ "receiveTypes TEXT,"
					+ "loginStatus TEXT DEFAULT '0',"
					+ "lastLoginTime TEXT,"
					+ "isMaintainMan TEXT,"
					+ // 是否是维修工单的人
					"isManager TEXT," // 是否是经理
					+ "faceId TEXT,"
					+ "faceRegTime TEXT,"
					+ "status TEXT,"
					+ "active INTEGER"
					+ ");");

			db.execSQL("create table qpi_colleague (_id integer primary key autoincrement, "
					+ "userAccount TEXT,"
					+ "userName TEXT,"
					+ "userId TEXT,"
					+ "projectName TEXT,"
					+ "colleagueUserId TEXT, "
					+ "projectId TEXT,"
					+ "relationship TEXT,"
					+ "historyTime TEXT" + ");");

			// weight, score and the coverage columns are TEXT, as in qpi_task, so numeric
			// comparison of them in SQL needs a CAST.
			db.execSQL("create table qpi_list (_id integer primary key autoincrement, "
					+ "qpiId TEXT,"
					+ "qpiCode TEXT,"
					+ "domain TEXT,"
					+ "category TEXT,"
					+ "score TEXT,"
					+ "range TEXT,"
					+ "satrap TEXT,"
					+ "deptManager TEXT,"
					+ "projectManager TEXT,"
					+ "contentDesc TEXT,"
					+ "checkMethod TEXT,"
					+ "investigate TEXT,"
					+ "qpiproperty TEXT,"
					+ "categorySubdivesion TEXT,"
					+ "companyScore TEXT,"
					+ // 公司扣分
					"companyScoreStandard TEXT,"
					+ "companyCheckMethod TEXT,"
					+ "weight TEXT,"
					+ // qpi权重
					"pointSystems TEXT,"
					+ // 计分制
					"standardFlag TEXT,"
					+ // 是否标准条款
					"checkPoints TEXT,"
					+ // 检查重点级别
					"qpiRegionIds TEXT,"
					+ "qpiRegionNames TEXT,"
					+ "userId TEXT,"
					+ "delFlag TEXT,"
					+ "qpiStandardTemplateId TEXT,"
					+ // 标准库id
					"qpiCoverageRate TEXT DEFAULT '0',"
					+ // 覆盖率
					"isCheckPointMustRecord TEXT DEFAULT '0',"
					+ // 巡检点必须录入
					"qpiInterval TEXT DEFAULT '0',"
					+ // 巡检时间间隔
					"extemdsColumn TEXT DEFAULT '',"
					+ // 扩展字段
					"masterInvestigate TEXT,"
					+ // 主要检查人
					"hasSubQpi TEXT,"
					+ // 非空代表 有子qpi
					"localCollectStatus TEXT " + ");");

			// The qpi_task_deleted trigger removes a row here only when both serverTaskId and
			// userAccount equal the deleted task's. NULL never compares equal, so if either value
			// is null on the detail or the task, the detail stays. That trigger's DELETE fires
			// qpi_task_detail_deleted for each detail it removes, so deleting a task also removes
			// those details' attachments.
			db.execSQL("create table qpi_detail (_id integer primary key autoincrement, "
					+ "serverTaskId TEXT,"
					+ "serverTaskDetailId TEXT,"
					+ "userAccount TEXT,"
					+ "submitTime TEXT,"
					+ "checkerAccount TEXT,"
					+ "checkerName TEXT,"
					+ "record TEXT,"
					+ "attachments TEXT,"
					+ "conclusion TEXT,"
					+ "opinion TEXT,"
					+ "toPunishScore TEXT,"
					+ "reCheckerAccount TEXT,"
					+ "reCheckerAccountName TEXT,"
					+ "checkType TEXT,"
					+ "status TEXT,"
					+ "punishAccount TEXT,"
					+ "taskDeadline TEXT,"
					+ "taskDetailScore TEXT,"
					+ "problemTypeId TEXT,"
					+ "problemTypeName TEXT,"
					+ "fileId TEXT,"
					+ "punishAccountName TEXT,"
					+ "sync TEXT,"
					+ "longitude TEXT,"
					+ // 经度
					"latitude TEXT,"
					+ // 纬度
					"detailCloseStatus TEXT,"
					+ // detail关闭状态
					"devicePatrAddrIds TEXT,"
					+ // 地点ids
					"scanTimeAddress TEXT DEFAULT '',"
					+ // 巡检地点ID_扫描时间
					"patrolDeadLine TEXT DEFAULT '',"
					+ // 巡检限制时间
					"taskDetailSubTaskId TEXT,"
					+ // 在站外创建detail时用于转工单
					"reviewedUserIds TEXT,"
					+ // 多审核人
					"reviewedUserNames TEXT,"
					+ "taskDetailIsFirst TEXT,"
					+ // 是否为第一次创建
					"extemdsColumn TEXT DEFAULT '',"
					+ "taskDetailPlatform TEXT,"
					+ "taskCloseType TEXT, "
					+ "taskMaintainTaskNum TEXT "
					+ ");");

			// Attachments are matched to a deleted detail by serverTaskDetailId alone, without
			// userAccount. Deleting one detail therefore removes every attachment sharing its id,
			// for any account, and attachments with a null serverTaskDetailId are never removed
			// this way. The upload failure count in unloadFlag is kept as text starting at '0'.
			db.execSQL("create table qpi_attachments (_id integer primary key autoincrement, "
					+ "serverTaskDetailId TEXT,"
					+ "attachmentType TEXT,"
					+ "userAccount TEXT,"
					+ "netPath TEXT,"
					+ "localPath TEXT,"
					+ "savePath TEXT,"
					+ "status TEXT,"
					+ "fileId TEXT,"
					+ "size TEXT,"
					+ "type TEXT,"
					+ "unloadFlag TEXT DEFAULT '0'," // 上传失败计数
					+ "doModified integer, " // 记录修改操作
					+ "useType TEXT, " // 附件用途
					+ "fileStatus TEXT DEFAULT '200'" // 文件状态
					+ ");");

			// The two triggers that follow are created ON qpi_task and ON qpi_detail, so both
			// tables must already exist when those statements run. Moving the triggers above the
			// table creation makes execSQL throw.
			db.execSQL("create table qpi_version (_id integer primary key autoincrement, "
					+ "type TEXT,"
					+ "qpiStandardTemplateId TEXT,"
					+ "userAccount TEXT,"
					+ "version TEXT" + ");");

			// 删除任务时删除其detail
			db.execSQL("CREATE TRIGGER qpi_task_deleted BEFORE DELETE ON qpi_task BEGIN DELETE FROM qpi_detail WHERE serverTaskId = OLD.serverTaskId AND userAccount= OLD.userAccount; END;");

			// 删除detail时删除其附件
			db.execSQL("CREATE TRIGGER qpi_task_detail_deleted BEFORE DELETE ON qpi_detail BEGIN DELETE FROM qpi_attachments WHERE serverTaskDetailId = OLD.serverTaskDetailId; END;");

			// historyTime defaults to '', while isFaceVerify has no default and is NULL when
			// omitted.
			db.execSQL("create table project_table (_id integer primary key autoincrement, "
					+ "projectId TEXT,"
					+ "projectProperty TEXT,"
					+ "projectArea TEXT,"
					+ "projectCode TEXT,"
					+ "projectAreaId TEXT,"
					+ "projectBeaconAddress TEXT,"
					+ "doAuthorize TEXT, "
					+ // 是否授权
					"userId TEXT, "
					+ // 用户id
					"projectName TEXT,"
					+ // 项目名称
					"projectCenterPoint TEXT,"
					+ // 项目中心经纬度
					"projectRailPoints TEXT,"
					+ // 项目地理围栏经纬度
					"historyTime TEXT DEFAULT ''," + // 历史人员更新时间

					"isFaceVerify TEXT " + ");");

			// The Backup1 to Backup4 columns default to the empty string rather than NULL. An
			// insert that omits them stores '', so IS NULL tests will not find those rows.
			db.execSQL("create table company_task (_id integer primary key autoincrement,companyTaskId TEXT,companyTaskTitle TEXT,companyTaskContent TEXT,companyTaskCurrentUserId TEXT,companyTaskUserId TEXT,companyTaskStatus TEXT,companyTaskStartDate TEXT,companyTaskEndDate TEXT,companyTaskBackup1 TEXT DEFAULT '',companyTaskBackup2 TEXT DEFAULT '',companyTaskBackup3 TEXT DEFAULT '',companyTaskBackup4 TEXT DEFAULT '');");

			// As in company_task, the backup columns default to '', while every other column is
			// NULL when omitted.
			db.execSQL("create table qpi_mission (_id integer primary key autoincrement,missionId TEXT,operBehavior TEXT,missionTitle TEXT,missionContent TEXT,missionStartDate TEXT,missionEndDate TEXT,missionQPIIds TEXT,missionQPICodes TEXT,missionStatus TEXT,missionSynStatus TEXT,missionUserAccount TEXT,missionSubmitTime TEXT,missionCurrentUserId TEXT,missionSourceId TEXT,missionSourceName TEXT,missionOwnerId TEXT,missionBackup1 TEXT DEFAULT '',missionBackup2 TEXT DEFAULT '',missionBackup3 TEXT DEFAULT '',missionBackup4 TEXT DEFAULT '');");

			// missionDetailAttachments defaults to the text '0', not to NULL or an empty string.
			db.execSQL("create table qpi_mission_detail (_id integer primary key autoincrement,missionDetailSubmitTime TEXT,missionId TEXT,missionDetailId TEXT,missionDetailsStatus TEXT,missionDetailCheckerUserId TEXT,missionDetailCheckerUserName TEXT,followUpUserId TEXT,missionDetailFollowupUserName TEXT,missionDetailPunishScore TEXT,missionDetailPunishName TEXT,missionDetailCheckType TEXT,missionDetailRecord TEXT,missionDetailConclusion TEXT,missionDetailSuggestion TEXT,missionDetailSynStatus TEXT,missionDetailAttachments TEXT DEFAULT '0',missionDetailUserAccount TEXT,missionDetailDeadline TEXT,missionDetailBackup1 TEXT DEFAULT '',missionDetailBackup2 TEXT DEFAULT '',missionDetailBackup3 TEXT DEFAULT '',missionDetailBackup4 TEXT DEFAULT '');");

			db.execSQL("create table fix_task_source (_id integer primary key autoincrement,fixTaskSourceId TEXT,fixTaskSourceName TEXT,fixTaskSourceState TEXT);");

			db.execSQL("create table fix_service_type (_id integer primary key autoincrement,fixServiceTypeId TEXT,fixServiceTypeName TEXT,fixServiceTypeState TEXT);");

			// fixTaskSync has no default, so a row inserted without it has a NULL sync state
			// rather than any initial value.
			db.execSQL("create table fix_task (_id integer primary key autoincrement,fixTaskId TEXT,fixNO TEXT,fixTaskCreateTime TEXT,fixTaskCreateUserId TEXT,fixTaskCreateUserName TEXT,fixTaskFollowUpUserId TEXT,fixTaskFollowUpUserName TEXT,fixTaskLocation TEXT,fixTaskOperateTime TEXT,fixTaskState TEXT,fixTaskCateId TEXT,fixTaskCateName TEXT,fixTaskSourceId TEXT,fixTaskSourceName TEXT,fixServiceTypeId TEXT,fixServiceTypeName TEXT,fixTaskProjectId TEXT,fixTaskProjectName TEXT,fixTaskSync TEXT,fixTaskUserId TEXT);");

			db.execSQL("create table fix_task_detail (_id integer primary key autoincrement,fixTaskDetailId TEXT,fixTaskDetailRecord TEXT,fixTaskDetailSelectState TEXT,fixTaskDetailRecordState TEXT,fixTaskDetailSubmitTime TEXT,fixTaskDetailSubmitUserId TEXT,fixTaskDtetailSubmitUserName TEXT,fixTaskDetailFollowUpUserId TEXT,fixTaskDetailFollowUpUserName TEXT,fixTaskDetailMaterial TEXT,fixTaskDetailMaintainProject TEXT,fixTaskDetailDuration TEXT,fixTaskDetailArtificialPrice TEXT,fixTaskDetailLabourCharges TEXT,fixTaskDetailMarerialPrice TEXT,fixTaskDetailTaskId TEXT,fixTaskDetailSumPrice TEXT,fixTaskDetailSync TEXT);");

			db.execSQL("create table time_change_record_table (_id integer primary key autoincrement,timeChangeRecordUserId TEXT,timeChangeRecordBeforeTime TEXT,timeChangeRecordAfterTime TEXT,timeChangeRecordSync TEXT);");

			db.execSQL("create table position_table (_id integer primary key autoincrement,positionId TEXT,positionTitle TEXT,positionUserId TEXT,areaId TEXT,projectId TEXT);");

			// 问题类型表
			db.execSQL("create table problem_type_table (_id integer primary key autoincrement,problemTypeId TEXT,problemTypeName TEXT,problemTypeLimitDay TEXT,problemTypeState TEXT,professional TEXT,profId TEXT,userId TEXT,isMaintain TEXT);");

			// 请假类型表
			db.execSQL("create table leave_request_type_table (_id integer primary key autoincrement,leaveRequestTypeId TEXT,leaveRequestTypeName TEXT,leaveRequestTypeState TEXT);");

			// 请假表
			db.execSQL("create table leave_request_table (_id integer primary key autoincrement,leaveRequestId TEXT,leaveRequestTypeId TEXT,leaveRequestTypeName TEXT,leaveRequestStartTime TEXT,leaveRequestEndTime TEXT,leaveRequestSubmitTime TEXT,leaveRequestDescription TEXT,leaveRequestUserId TEXT,vacationDay TEXT,leaveRequestStatus TEXT DEFAULT '0',leaveRequestSync TEXT);");

			// 巡更task表
			db.execSQL("create table patrol_task (_id integer primary key autoincrement,userId TEXT,taskId TEXT,taskVersion TEXT,areaId TEXT,areaName TEXT,taskAddress TEXT,timeInterval TEXT,projectId TEXT,projectName TEXT,taskTime TEXT);");

			// 巡更记录表
			db.execSQL("create table patrol_record (_id integer primary key autoincrement,userId TEXT,taskId TEXT,recordId TEXT,submitTime TEXT,patrolStatus TEXT,patrolDetail TEXT,receiptsId TEXT,followId TEXT,followName TEXT,recordSyncStatus TEXT);");

			// 巡更user表
			db.execSQL("create table qpi_user (_id integer primary key autoincrement,userId TEXT,userAccount TEXT,userName TEXT,userType TEXT,specialtyOne TEXT,specialtyTwo TEXT,specialtyThree TEXT,certificate TEXT,team TEXT,projectId TEXT,workState TEXT,lastCheckType TEXT,professions TEXT,supportCategorys TEXT,projectName TEXT,dbUserId TEXT);");

			// 维修定义表
			db.execSQL("create table qpi_definition (_id integer primary key autoincrement,definitionId TEXT,definitionName TEXT,subAction TEXT,operName TEXT,isStart integer,isEnd integer,isFollow integer,isReject integer,extendColum TEXT);");

			// 工单表
			db.execSQL("create table qpi_repair_order (_id integer primary key autoincrement,repairOrderId TEXT,repairOrderCode TEXT,cateId TEXT,cateName TEXT,categoryId TEXT,categoryName TEXT,location TEXT,receiptState TEXT,definitionName TEXT,version TEXT,projectId TEXT,projectName TEXT,currId TEXT,sourId TEXT,sourName TEXT,status integer,submitDate TEXT,modifyTime TEXT,taskDesc TEXT,finder TEXT,conPhone TEXT,departId TEXT,departName TEXT,buildLocation TEXT,buildAddress TEXT,deviceId TEXT,verificationId TEXT,orderFromType TEXT,doHasRecordUpload integer,currUserId TEXT,ownerName TEXT,ownerId TEXT,ownerPhone TEXT,checkedFlag TEXT,orderSource TEXT,isPaid integer,appointTime TEXT,repairMaterial TEXT,isCheckServer TEXT,accessDate TEXT,respondTypeId TEXT,respondTypeName TEXT,rejectReasonId TEXT,rejectReasonName TEXT,taskOperateFlow TEXT,deviceRuleId TEXT,deviceSystemId TEXT,deviceAddrId TEXT,helpUserInfo TEXT,isUpdated integer DEFAULT 1,doHasAttachUpload integer DEFAULT 0,taskNature TEXT,followType TEXT,fcodeId TEXT,fcodeName TEXT,machine_id TEXT,summary TEXT);");

			// 维修记录表
			db.execSQL("create table qpi_repair_record (_id integer primary key autoincrement,repairOrderId TEXT,repairRecordId TEXT,userId TEXT,userName TEXT,followId TEXT,followName TEXT,receiptState TEXT,actionId TEXT,actionName TEXT,submitDate TEXT,attachments TEXT,status integer,sortNum integer,currUserId TEXT,recordDesc TEXT,secondCateId TEXT,secondCateName TEXT,thirdCateId TEXT,thirdCateName TEXT,moreCateIds TEXT,cateNumber TEXT,helpUserIds TEXT,satisfaction TEXT,guidance TEXT,isTimeoutComplete integer,respondTypeId TEXT,respondTypeName TEXT,remarkId TEXT,remarkName TEXT,rejectReasonId TEXT,rejectReasonName TEXT,lacMateralId TEXT,lacMateralName TEXT,stockConsume TEXT,firstCateId TEXT,totalMoney TEXT,payTypeId TEXT,fcodeId TEXT,fcodeName TEXT,summary TEXT,extendInfo TEXT);");

			// 工种表
			db.execSQL("create table qpi_cate (_id integer primary key autoincrement,cateId TEXT,cateName TEXT,manHour TEXT,labourCost TEXT,materialCost TEXT,supportCategory TEXT,specialtyId TEXT,specialtyName TEXT,professional TEXT,cateParentId TEXT,userId TEXT);");

			// 动作表
			db.execSQL("create table qpi_action (_id integer primary key autoincrement,actionId TEXT,actionName TEXT,isReject integer,isRecieve integer,isComplete integer,isCancel integer,resultStatus TEXT);");

			// 服务类别表
			db.execSQL("create table qpi_service (_id integer primary key autoincrement,serviceId TEXT,serviceName TEXT,serviceCode TEXT);");

			// 满意度表
			db.execSQL("create table qpi_satisfaction (_id integer primary key autoincrement,satisfactionId TEXT,satisfactionName TEXT);");

			// 部门表
			db.execSQL("create table qpi_depart (_id integer primary key autoincrement,departId TEXT,departName TEXT);");

			// 签到表
			db.execSQL("create table qpi_sign (_id integer primary key autoincrement,signTime TEXT,signAddress TEXT,signProjectId TEXT,signProjectName TEXT,coordinateX TEXT,coordinateY TEXT,userAccount TEXT,signTypeId TEXT,signComment TEXT,isSuccess integer,signIn integer);");

			// 城市表
			db.execSQL("create table qpi_city (_id integer primary key autoincrement,cityId TEXT, cityName TEXT, cityCode TEXT, cityProvince TEXT,userId TEXT);");

			// 设备level表
			db.execSQL(DatabaseTableSchema.QPI_DEVICE_LEVEL_TABLE_CREATE);

			// 设备brand表
			db.execSQL("create table qpi_brand (_id integer primary key autoincrement,brandId TEXT, brandName TEXT, deviceLevelId TEXT, userId TEXT);");

			// 设备型号表
			db.execSQL("create table qpi_device_model (_id integer primary key autoincrement,deviceModelId TEXT, deviceModelName TEXT, brandId TEXT, userId TEXT);");

			// 设备信息表
			db.execSQL("create table equipment_infor (_id integer primary key autoincrement,deviceId TEXT,deviceCode TEXT,deviceName TEXT,parentId TEXT,buildingLocations TEXT,eLevelId TEXT,userId TEXT,projectId TEXT,pointId TEXT,deviceNumber TEXT,deviceGrade TEXT,version TEXT,sysId TEXT,sysName TEXT,fmDeviceTypeName TEXT,deviceUsualName TEXT,deviceDesc TEXT,longitude TEXT,latitude TEXT,machId TEXT);");

			// 设备任务表
			db.execSQL("create table equipment_task (_id integer primary key autoincrement,userId TEXT,taskId TEXT,sysId TEXT,parentId TEXT,deviceId TEXT,ruleId TEXT,deviceNumber TEXT,deviceName TEXT,deviceLocation TEXT,intervalType TEXT,intervalNum TEXT,startTime TEXT,endTime TEXT,tableName TEXT,standardDetail TEXT,extendedCol TEXT,pointId TEXT,nextTime TEXT,finalOperateTime TEXT,isStop TEXT,projectId TEXT,finalExtendResult TEXT,cycle TEXT);");

			// 设备记录表
			db.execSQL("create table equipment_record (_id integer primary key autoincrement,userId TEXT,taskId TEXT,recordId TEXT,deviceId TEXT,submitTime TEXT,patrolStatus TEXT,receiptsId TEXT,receiptsNum TEXT,userName TEXT,followId TEXT,followName TEXT,recordDetail TEXT,isSyncStatus TEXT,deviceStateId TEXT,deviceStateName TEXT,submitStyle TEXT,roadId TEXT,relayType TEXT,gtformId TEXT,extendedResult TEXT);");

			// 区域表
			db.execSQL("create table qpi_area (_id integer primary key autoincrement,areaId TEXT, areaName TEXT, areaCode TEXT, doAuthorize TEXT, userId TEXT);");

			// 设备表
			db.execSQL(DatabaseTableSchema.QPI_DEVICE_TABLE_CREATE);

			// 关联设备表
			db.execSQL("create table relative_device (_id integer primary key autoincrement,deviceCode TEXT, relativeDeviceCode TEXT, relativeType TEXT, sync TEXT, userId TEXT);");

			// 设备管理规则表，支持 （设备巡检 ）
			db.execSQL("create table equipaddr_ruleinfor (_id integer primary key autoincrement,userId TEXT, checkPointId TEXT, checkPointName TEXT, ruleId TEXT, ruleName TEXT, frequency TEXT, projectId TEXT);");

			// 库存分类表
			db.execSQL("create table inventory_cate (_id integer primary key autoincrement,categoryName TEXT, categoryId TEXT, parentId TEXT);");

			// 库存物品表
			db.execSQL("create table inventory_good (_id integer primary key autoincrement,goodId TEXT, goodNo TEXT, goodName TEXT, categoryId TEXT, categoryName TEXT, place TEXT, standard TEXT, comments TEXT, price TEXT, unit TEXT);");

			// 库存仓库物品表
			db.execSQL("create table project_good (_id integer primary key autoincrement,userId TEXT, srgId TEXT, projectId TEXT, projectName TEXT, goodId TEXT, price TEXT, storeId TEXT, storeName TEXT, number TEXT);");

			// 工单物品表
			db.execSQL("create table good_order (_id integer primary key autoincrement,userId TEXT, userName TEXT, taskId TEXT, oddNumber TEXT, orderId TEXT, projectId TEXT, submitTime TEXT, comments TEXT, otherGoods TEXT, goodsInfo TEXT, isSyncStatus TEXT,storeId TEXT,shortIds TEXT,orderType TEXT,orderState TEXT);");

			// 楼宇表
			db.execSQL("create table building_table (_id integer primary key autoincrement,areaId TEXT, areaName TEXT, projectId TEXT, projectName TEXT, compoundId TEXT, compoundName TEXT, streetId TEXT, streetName TEXT, blockId TEXT, blockName TEXT, unitId TEXT, unitName TEXT, floorId TEXT, floorName TEXT, roomId TEXT, roomName TEXT, userId TEXT, sync TEXT);");

			// 位置表
			db.execSQL("create table location_table (_id integer primary key autoincrement,locationId TEXT, locationName TEXT, locationDetail TEXT, projectId TEXT, buildingId TEXT, relativeType TEXT, partrolAddressId TEXT, userId TEXT, sync TEXT);");

			// 设备状态表
			db.execSQL("create table equipstate_infor (_id integer primary key autoincrement,deviceStateId TEXT,deviceStateName TEXT,deviceStateCode TEXT);");

			// 设备路线表
			db.execSQL("create table equiproute_infor (_id integer primary key autoincrement,projectId TEXT,userId TEXT,submitTime TEXT,checkPointId TEXT,patrolRouteId TEXT,deviceId TEXT,guardTourThemeId TEXT,devicePatrolId TEXT,isSyncStatus TEXT,buildingDetailId TEXT);");

			// 路线地点表
			db.execSQL("create table routeaddr_infor (_id integer primary key autoincrement,devicePartrolId TEXT,userId TEXT,userName TEXT,submitTime TEXT,devicePartrolName TEXT,devicePatrolLocation TEXT,buildingDetailId TEXT,latitude TEXT,longitude TEXT,checkPointLastScanTime TEXT,checkPointBeaconAddress TEXT,projectId TEXT);");

			// 检查对象表
			db.execSQL("create table checkObjectTable (_id integer primary key autoincrement,checkObjectId TEXT,checkObjectName TEXT,checkObjectAddressIds TEXT,checkObjectQPIIds TEXT,userId TEXT,checkObjectBackup1 TEXT DEFAULT '',checkObjectBackup2 TEXT DEFAULT '',checkObjectBackup3 TEXT DEFAULT '');");

			// 反馈工单表
			db.execSQL("create table feedback_order (_id integer primary key autoincrement,feedbackOrderId TEXT,feedbackOrderCode TEXT,repairOrderId TEXT,feedbackClassifyId TEXT,feedbackClassifyName TEXT,emergencyLevelId TEXT,emergencyLevelName TEXT,buildingId TEXT,location TEXT,customerName TEXT,contactPhone TEXT,version TEXT,projectId TEXT,projectName TEXT,currId TEXT,currName TEXT,taskDesc TEXT,doHasRecordUpload integer,doUpload integer,state integer,canOrder integer,taskType integer,feedbackType integer,currUserId TEXT,ownerName TEXT,ownerId TEXT,submitterId TEXT,submitterName TEXT,regulator TEXT,processLimited TEXT,submitDate TEXT,appointmentDate TEXT,appointmentMode TEXT);");

			// 反馈工单记录表
			db.execSQL("create table feedback_record (_id integer primary key autoincrement,feedbackRecordId TEXT,feedbackOrderId TEXT,feedbackOrderCode TEXT,repairOrderId TEXT,followId TEXT,followName TEXT,recordDesc TEXT,state integer,doUpload integer,sortNum integer,attachments TEXT,currUserId TEXT,operationId TEXT,operationName TEXT,submitterId TEXT,submitterName TEXT,submitDate TEXT);");

			// 反馈用户表
			db.execSQL("create table feedback_users (_id integer primary key autoincrement,userId TEXT,userName TEXT,userType TEXT,projectId TEXT);");

			// 签到类型表
			db.execSQL("create table sign_type (_id integer primary key autoincrement,signTypeId TEXT,signTypeName TEXT);");

			// 签到区域表
			db.execSQL("create table sign_area (_id integer primary key autoincrement,userId TEXT,projectId TEXT,signAreaId TEXT,signAreaName TEXT,signAreaPoints TEXT);");

			// *************************巡更（巡防）start******************************
			db.execSQL("create table inspect_task (_id integer primary key autoincrement,userId TEXT,taskId TEXT,deviceId TEXT,taskType TEXT,taskState TEXT,startTime TEXT,endTime TEXT,intervalType TEXT,intervalNum TEXT,ruleName TEXT,ruleInfo TEXT,deviceRuleId TEXT,deviceSystemId TEXT,standardLeveId TEXT,checkContent TEXT,sampleRate TEXT,nextTime TEXT,handleTime TEXT,ownerId TEXT,sourId TEXT,currId TEXT,currName TEXT,cycle TEXT,taskCategory integer,helpUserFlag integer,task_source integer,isScan integer,projectId TEXT,projectName TEXT,locationId TEXT,locationName TEXT,pointIntervalTime TEXT,isSyncStatus TEXT,version TEXT,fullStartDate TEXT,fullEndDate TEXT,helpUserInfo TEXT,dmsRuleId TEXT,dmsRuleName TEXT,inspectRank TEXT);");

			// No foreign key ties inspectTaskId to inspect_task, and the only triggers are the two
			// on qpi_task and qpi_detail. Deleting an inspect task therefore leaves its records
			// and road rows in place.
			db.execSQL("create table inspect_record (_id integer primary key autoincrement,inspectTaskId TEXT,relayTime TEXT,relayUserId TEXT,relayUserName TEXT,managerUserId TEXT,managerUserName TEXT,helpUserIds TEXT,currUserId TEXT,sync TEXT,remark TEXT);");

			// Nothing enforces one row per userId and projectId, so a repeated insert adds a
			// second version row instead of replacing the first.
			db.execSQL("create table project_version (_id integer primary key autoincrement,userId TEXT,projectId TEXT,version TEXT);");

			db.execSQL("create table inspect_road (_id integer primary key autoincrement,roadId TEXT,userId TEXT,taskId TEXT,taskState TEXT,taskType TEXT,isSyncStatus TEXT,sub_time TEXT,helpUserInfo TEXT,inspectDetail TEXT);");

			db.execSQL("create table inspect_standard (_id integer primary key autoincrement,standardId TEXT,standardLeveId TEXT,standardName TEXT,standardDetail TEXT,eLevelId TEXT,extendedCol TEXT);");
			// *************************巡更（巡防）end******************************

			// 资产表
			db.execSQL("create table asserts_table (_id integer primary key autoincrement,assertName TEXT,assertCode TEXT,assertModel TEXT,assertBranch TEXT,assertInstallationDate TEXT,assertInstallationSpot TEXT,assertDesription TEXT,assertMaintainId TEXT,userId TEXT,sync TEXT);");
			// 巡检点扫描表
			db.execSQL("create table checkPointScanTable (_id integer primary key autoincrement,checkPointRecordId TEXT,checkPointId TEXT,checkPointScanTime TEXT,checkPontScanLongitude TEXT,checkPontScanLatitude TEXT,checkPonitProjectId TEXT,checkPonitLocusType TEXT,checkPonitLocusDeviceType TEXT,checkPonitLocusDeviceId TEXT,locationDetail TEXT, sync TEXT,userId TEXT);");
			// 仓库表
			db.execSQL("create table store_table (_id integer primary key autoincrement,storeId TEXT, storeName TEXT, projectId TEXT);");

			// 用户操作日志表
			db.execSQL("create table userActionTable (_id integer primary key autoincrement,userAccount TEXT,moduleName TEXT,subModuleName TEXT,printTime TEXT,logContent TEXT,sync TEXT);");

			// Like crash_table, this holds no user or account column, so its rows are not tied to
			// any login.
			db.execSQL("create table version_info_of_feedback (_id integer primary key autoincrement,model TEXT, version_sdk TEXT, version_release TEXT, app_version_name TEXT);");

			// 关闭理由表
			db.execSQL("create table closeTaskReasonTable (_id integer primary key autoincrement,closeReasonId TEXT,closeReasonCode TEXT,closeReasonState TEXT,closeReasonName TEXT);");
			// 崩溃信息表
			db.execSQL("create table crash_table (_id integer primary key autoincrement,deviceInfo TEXT, appVersion TEXT, androidVersion TEXT, crashInfo TEXT, crashTime TEXT);");
			// 系统设置表
			db.execSQL("create table sysSettingTable (_id integer primary key autoincrement,settingId TEXT,settingName TEXT,settingState TEXT,operator TEXT,operatorDate TEXT);");
			//岗位表
			db.execSQL("create table qpi_duty_location (_id integer primary key autoincrement,relationId TEXT,userId TEXT,userAccount TEXT,dutyLocationId TEXT,dutyLocationName TEXT,qpiId TEXT,positionId TEXT,projectId TEXT,latitude TEXT,longitude TEXT,locationDetail TEXT,lastScanTime TEXT DEFAULT '',checkPointBeaconAddress TEXT);");

			// 子标准表
			db.execSQL("create table qpi_subStandard (_id integer primary key autoincrement,userAccount TEXT,qpiId TEXT,standardId TEXT,type TEXT,content TEXT,defaultValue TEXT,sort TEXT,requiredState TEXT,units TEXT);");

			// 机房表
			db.execSQL("create table machine_room (_id integer primary key autoincrement,roomId TEXT,roomName TEXT,sysId TEXT,projectId TEXT);");

			// 故障代码表
			db.execSQL("create table fault_code (_id integer primary key autoincrement,fcodeId TEXT,fcodeName TEXT,isLastLevel integer,parentId TEXT,fcodeComment TEXT);");

			// Has the same manHour, labourCost and materialCost columns as qpi_cate, with
			// projectId added. Nothing limits it to one row per cateId and projectId.
			db.execSQL("create table qpi_cate_project (_id integer primary key autoincrement,cateId TEXT,projectId TEXT,manHour TEXT,labourCost TEXT,materialCost TEXT,userId TEXT);");

			db.execSQL("create table qpi_user_recent (_id integer primary key autoincrement,projectId TEXT,userId TEXT,userType TEXT,historyTime TEXT,currUserId TEXT);");

			// 知识库表
			db.execSQL("create table knowledge_base (_id integer primary key autoincrement,know_id TEXT,comment TEXT,fcodeId TEXT,fcodeName TEXT,duty_id TEXT,duty_name TEXT);");

			// These statements come from DatabaseTableSchema, and machine_room already exists from
			// above. If a constant creates a table with an existing name and no IF NOT EXISTS,
			// execSQL throws and the whole onCreate rolls back.
			db.execSQL(DatabaseTableSchema.ENGINE_ROOME_TABLE_CREATE);// 机房表
			db.execSQL(DatabaseTableSchema.DEVICE_SYSTEM_TABLE_CREATE);// 系统表
			// conditionSort is INTEGER, so ordering by it is numeric, unlike TEXT ordering columns
			// such as sort in qpi_subStandard.
			db.execSQL("create table qpi_user_condition (_id integer primary key autoincrement,userId TEXT,condition TEXT,conditionName TEXT,conditionGroup TEXT,conditionType TEXT,conditionSort integer);");
			db.execSQL(DatabaseTableSchema.POST_DETAIL_TABLE_CREATE);
			db.execSQL("create table company_standard_table (_id integer primary key autoincrement,companyTaskId TEXT,projectId TEXT,qpiStandardTemplateId TEXT);");

			db.execSQL("create table qpi_patrol (_id integer primary key autoincrement,userId TEXT,projectId TEXT,userAccount TEXT,timestampVersion TEXT,myUserId TEXT,userName TEXT);");

			// Reached only after every statement above has succeeded, because a failing execSQL
			// throws before this line.
			Log.i("database created", "database created");
		}

	}

}
