package com.talvifen.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Content provider class; the part here is its DatabaseHelper, which migrates the local SQLite
 * schema one version at a time.
 */
public class QPIPhoneProvider extends ContentProvider {

	/**
	 * Owns the schema migration. Each step below checks for a table or column before creating it,
	 * so running a step against a database that already has that change does nothing.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Walks oldVersion up to newVersion, running the branch for each version it passes. For
		 * example, upgrading from 20 to 23 runs the branches for 20, 21 and 22, then stops once
		 * oldVersion reaches 23. SQLiteOpenHelper runs this method inside one transaction and
		 * records newVersion only when it returns. If any execSQL throws, every step done so far
		 * is rolled back and the next open retries from the original oldVersion. The loop is a
		 * do-while, so the branch for the incoming oldVersion always runs once. SQLiteOpenHelper
		 * calls onUpgrade only when the stored version is lower than the new one.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Shared by every step and reassigned before each execSQL, so no value carries from
			// one statement to the next.
			String sql;
			// apply the changes of each version in turn until newVersion is reached
			do {
				if (oldVersion == 18) { // 18 to 19
					// The column guard is what lets this step run safely on a database that
					// already has the column. Without it, ALTER TABLE ADD on an existing column
					// throws and rolls back the whole upgrade.
					if (!checkColumnExist(db, "equipment_infor", "userId")) {
						sql = "ALTER TABLE equipment_infor ADD userId TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "equipment_infor", "projectId")) {
						sql = "ALTER TABLE equipment_infor ADD projectId TEXT;";
						db.execSQL(sql);
					}
				} else if (oldVersion == 20) { // 20 to 21
					// Create-table steps are guarded the same way, so a table that already exists
					// keeps its rows and its current definition.
					if (!checkTableExist(db, "qpi_service")) {
						sql = "create table qpi_service (_id integer primary key autoincrement,serviceId TEXT,serviceName TEXT,serviceCode TEXT);";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_repair_record", "moreCateIds")) {
						sql = "ALTER TABLE qpi_repair_record ADD moreCateIds TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_repair_order", "buildLocation")) {
						sql = "ALTER TABLE qpi_repair_order ADD buildLocation TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_repair_order", "deviceId")) {
						sql = "ALTER TABLE qpi_repair_order ADD deviceId TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_repair_order", "verificationId")) {
						sql = "ALTER TABLE qpi_repair_order ADD verificationId TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "device_table", "deviceSpot")) {
						sql = "ALTER TABLE device_table ADD deviceSpot TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_repair_record", "satisfaction")) {
						sql = "ALTER TABLE qpi_repair_record ADD satisfaction TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_repair_record", "guidance")) {
						sql = "ALTER TABLE qpi_repair_record ADD guidance TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_repair_order", "doHasRecordUpload")) {
						sql = "ALTER TABLE qpi_repair_order ADD doHasRecordUpload integer;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "equipment_task", "pointId")) {
						sql = "ALTER TABLE equipment_task ADD pointId TEXT;";
						db.execSQL(sql);
					}

					if (!checkColumnExist(db, "device_table", "deviceAddressId")) {
						sql = "ALTER TABLE device_table ADD deviceAddressId TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "device_table", "deviceConstructionContrator")) {
						sql = "ALTER TABLE device_table ADD deviceConstructionContrator TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "device_table", "deviceContactPerson")) {
						sql = "ALTER TABLE device_table ADD deviceContactPerson TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "device_table", "deviceContactPersonPhoneNumber")) {
						sql = "ALTER TABLE device_table ADD deviceContactPersonPhoneNumber TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "device_table", "deviceInstallationTimes")) {
						sql = "ALTER TABLE device_table ADD deviceInstallationTimes TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "device_table", "deviceExpirationTime")) {
						sql = "ALTER TABLE device_table ADD deviceExpirationTime TEXT;";
						db.execSQL(sql);
					}
					
					
					// This definition already contains roomId and roomName. On a database whose
					// building_table was created here, the later steps that add those two columns
					// find them and skip.
					if (!checkTableExist(db, "building_table")) {
						sql = "create table building_table (_id integer primary key autoincrement,areaId TEXT, areaName TEXT, projectId TEXT, projectName TEXT, compoundId TEXT, compoundName TEXT, streetId TEXT, streetName TEXT, blockId TEXT, blockName TEXT, unitId TEXT, unitName TEXT, floorId TEXT, floorName TEXT, roomId TEXT, roomName TEXT, userId TEXT, sync TEXT);";
						db.execSQL(sql);
					}
					
					// partrolAddressId is part of this definition. The later step that adds it to
					// location_table only changes a table that lacks it.
					if (!checkTableExist(db, "location_table")) {
						sql = "create table location_table (_id integer primary key autoincrement,locationId TEXT, locationName TEXT, locationDetail TEXT, projectId TEXT, buildingId TEXT, relativeType TEXT, partrolAddressId TEXT, userId TEXT, sync TEXT);";
						db.execSQL(sql);
					}

				} else if (oldVersion == 21) { // 21 Upgrade to 22
					// Step 21 to 22: a lookup table plus two columns. Each is guarded, so a
					// partial earlier run does not block this one.
					if (!checkTableExist(db, "qpi_satisfaction")) {
						sql = "create table qpi_satisfaction (_id integer primary key autoincrement,satisfactionId TEXT,satisfactionName TEXT);";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_attachments", "doModified")) {
						sql = "ALTER TABLE qpi_attachments ADD doModified TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_task", "taskMaintainTaskId")) {
						sql = "ALTER TABLE qpi_task ADD taskMaintainTaskId TEXT;";
						db.execSQL(sql);
					}
				} else if (oldVersion == 22) {//22 Upgrade to 23
					//Device state lookup table
					if (!checkTableExist(db, "equipstate_infor")) {
					// equipstate_infor is created only when absent. An existing table is left with
					// whatever columns it already has.
					sql = "create table equipstate_infor (_id integer primary key autoincrement,deviceStateId TEXT,deviceStateName TEXT,deviceStateCode TEXT);";
					db.execSQL(sql);
					}
					
					if (!checkColumnExist(db, "equipment_task", "cycle")) {
						sql = "ALTER TABLE equipment_task ADD cycle TEXT;";
						db.execSQL(sql);
					}
					
					if (!checkColumnExist(db, "equipment_task", "isStop")) {
						sql = "ALTER TABLE equipment_task ADD isStop TEXT;";
						db.execSQL(sql);
					}

					//equipment record new fields
					
					if (!checkColumnExist(db, "equipment_record", "deviceStateId")) {
						sql = "ALTER TABLE equipment_record ADD deviceStateId TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "equipment_record", "submitStyle")) {
						sql = "ALTER TABLE equipment_record ADD submitStyle TEXT;";
						db.execSQL(sql);
					}
					//work order new field
					
					if (!checkColumnExist(db, "qpi_repair_order", "currUserId")) {
						sql = "ALTER TABLE qpi_repair_order ADD currUserId TEXT;";
						db.execSQL(sql);
					}
					//Patrol Information Form
					if (!checkTableExist(db, "equiproute_infor")) {
						// equiproute_infor is created here with deviceId, guardTourThemeId and
						// devicePatrolId. The three guarded ADDs further down therefore only
						// change an equiproute_infor that existed before this step without those
						// columns.
						sql = "create table equiproute_infor (_id integer primary key autoincrement,projectId TEXT,userId TEXT,submitTime TEXT,checkPointId TEXT,patrolRouteId TEXT,deviceId TEXT,guardTourThemeId TEXT,devicePatrolId TEXT,isSyncStatus TEXT,buildingDetailId TEXT);";
						db.execSQL(sql);
					}

					if (!checkColumnExist(db, "qpi_cate", "manHour")) {
						sql = "ALTER TABLE qpi_cate ADD manHour TEXT;";
						db.execSQL(sql);
					}
					//Patrol address information table
					if (!checkTableExist(db, "routeaddr_infor")) {
						sql = "create table routeaddr_infor (_id integer primary key autoincrement,devicePartrolId TEXT,userId TEXT,userName TEXT,submitTime TEXT,devicePartrolName TEXT,devicePatrolLocation TEXT,buildingDetailId TEXT,latitude TEXT,longitude TEXT,checkPointLastScanTime TEXT,checkPointBeaconAddress TEXT,projectId TEXT);";
						db.execSQL(sql);
					}

					if (!checkColumnExist(db, "location_table", "partrolAddressId")) {
						sql = "ALTER TABLE location_table ADD partrolAddressId TEXT;";
						db.execSQL(sql);
					}

					// These two columns are added before the delete below, so the table has its
					// new shape by the time it is emptied.
					if (!checkColumnExist(db, "project_table", "userId")) {
						sql = "ALTER TABLE project_table ADD userId TEXT;";
						db.execSQL(sql);
					}

					if (!checkColumnExist(db, "project_table", "doAuthorize")) {
						sql = "ALTER TABLE project_table ADD doAuthorize TEXT;";
						db.execSQL(sql);
					}
					// Empties project_table every time step 22 runs, whether or not the two
					// columns above were just added. Rows that existed before this step do not
					// survive it.
					db.delete("project_table", null, null);

					if (!checkColumnExist(db, "qpi_area", "doAuthorize")) {
						sql = "ALTER TABLE qpi_area ADD doAuthorize TEXT;";
						db.execSQL(sql);
					}

					//Patrol results table, add the final extension result field
					if(!checkColumnExist(db, "equipment_task", "finalExtendResult")) {
						sql = "ALTER TABLE equipment_task ADD finalExtendResult TEXT;";
						db.execSQL(sql);
					}
					//Patrol Results Form Increased ProjectId
					if(!checkColumnExist(db, "equipment_task", "projectId")) {
						sql = "ALTER TABLE equipment_task ADD projectId TEXT;";
						db.execSQL(sql);
					}
					//Patrol information table to add deviceId, guardTourThemeId, devicePatrolId field
					if(!checkColumnExist(db, "equiproute_infor", "deviceId")) {
						sql = "ALTER TABLE equiproute_infor ADD deviceId TEXT;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "equiproute_infor", "guardTourThemeId")) {
						sql = "ALTER TABLE equiproute_infor ADD guardTourThemeId TEXT;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "equiproute_infor", "devicePatrolId")) {
						sql = "ALTER TABLE equiproute_infor ADD devicePatrolId TEXT;";
						db.execSQL(sql);
					}

				} else if (oldVersion == 23) { //23 Upgrade to 24
					if(!checkColumnExist(db, "qpi_repair_order", "departId")) {
						sql = "ALTER TABLE qpi_repair_order ADD departId TEXT;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "departName")) {
						sql = "ALTER TABLE qpi_repair_order ADD departName TEXT;";
						db.execSQL(sql);
					}
					if (!checkTableExist(db, "qpi_depart")) {
						sql = "create table qpi_depart (_id integer primary key autoincrement,departId TEXT,departName TEXT);";
						db.execSQL(sql);
					}
				} else if (oldVersion == 24) { //24 Upgrade to 25
					if(!checkColumnExist(db, "qpi_repair_order", "taskNature")) {
						sql = "ALTER TABLE qpi_repair_order ADD taskNature TEXT;";
						db.execSQL(sql);
					}
				} else if (oldVersion == 25) { //25 Upgrade to 26
					if(!checkColumnExist(db, "qpi_users", "conPhone")) {
						sql = "ALTER TABLE qpi_users ADD conPhone TEXT;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_users", "departId")) {
						sql = "ALTER TABLE qpi_users ADD departId TEXT;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_users", "departName")) {
						sql = "ALTER TABLE qpi_users ADD departName TEXT;";
						db.execSQL(sql);
					}
				} else if (oldVersion == 26) { //26 Upgrade to 27
					//Add inspection standard template
					if(!checkColumnExist(db, "qpi_list", "qpiStandardTemplateId")){
						// The clear and the version rewind happen only in the run that adds
						// qpiStandardTemplateId. A database that already has the column keeps its
						// qpi_list rows and its qpi_version value. The delete comes before the
						// ALTER, but the transaction makes the order invisible to readers.
						db.delete("qpi_list", null, null);
						ContentValues initialValues = new ContentValues();
						initialValues.put("version","20120408000000000");
						// Touches only the qpi_version row whose type is "9". When no such row
						// exists, the update changes nothing and no row is inserted.
						db.update("qpi_version", initialValues, "type=?",new String[]{"9"});

						sql = "ALTER TABLE qpi_list ADD qpiStandardTemplateId TEXT;";
						db.execSQL(sql);
					}
					//Close status flag of tasks
					if(!checkColumnExist(db, "qpi_task", "taskCloseStatus")) {
						// SQLite gives rows already in qpi_task the column default, so existing
						// tasks read '0' here. Columns added without a DEFAULT read NULL on
						// existing rows.
						sql = "ALTER TABLE qpi_task ADD taskCloseStatus TEXT DEFAULT '0';";
						db.execSQL(sql);
					}
					//Close status flag of task details
					if(!checkColumnExist(db, "qpi_detail", "detailCloseStatus")) {
						sql = "ALTER TABLE qpi_detail ADD detailCloseStatus TEXT DEFAULT '0';";
						db.execSQL(sql);
					}
				} else if (oldVersion == 27) {//27 upgrade to 28
					if(!checkColumnExist(db, "qpi_detail", "devicePatrAddrIds")) {
						// Existing qpi_detail rows get an empty string here rather than NULL.
						sql = "ALTER TABLE qpi_detail ADD devicePatrAddrIds TEXT DEFAULT '';";
						db.execSQL(sql);
				}

				} else if (28 == oldVersion) {//28 Upgrade to 29
					// add a field of merge task ID
					if(!checkColumnExist(db, "qpi_task", "mergeTaskId")) {
						// The DEFAULT '' fills mergeTaskId on every qpi_task row already present.
						sql = "ALTER TABLE qpi_task ADD mergeTaskId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					// add a field of time-out status
					if(!checkColumnExist(db, "qpi_task", "taskTimeOutStatus")) {
						sql = "ALTER TABLE qpi_task ADD taskTimeOutStatus TEXT DEFAULT '';";
						db.execSQL(sql);
					}
				} else if (29 == oldVersion) {//29 upgrade to 30
					//Add inspection content library form
					if (!checkTableExist(db, "checkObjectTable")) {
						// All three backup columns default to an empty string for inserts that
						// leave them out.
						sql = "create table checkObjectTable (_id integer primary key autoincrement,checkObjectId TEXT,checkObjectName TEXT,checkObjectAddressIds TEXT,checkObjectQPIIds TEXT,userId TEXT,checkObjectBackup1 TEXT DEFAULT '',checkObjectBackup2 TEXT DEFAULT '',checkObjectBackup3 TEXT DEFAULT '');";
						db.execSQL(sql);
					}
				} else if (30 == oldVersion) {//30 upgrade to 31
					// Step 32 repeats this exact guarded ADD. Whichever step runs second finds the
					// column and skips.
					if(!checkColumnExist(db, "qpi_task", "taskDevicePatrAddrIds")) {
						sql = "ALTER TABLE qpi_task ADD taskDevicePatrAddrIds TEXT DEFAULT '';";
						db.execSQL(sql);
					}
				} else if (31 == oldVersion) {//31 upgrade to 32
					//Add inspection content state (whether completed, whether canceled), add overtime completion field in records
					if(!checkColumnExist(db, "qpi_action", "isComplete")) {
						sql = "ALTER TABLE qpi_action ADD isComplete integer ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_action", "isCancel")) {
						sql = "ALTER TABLE qpi_action ADD isCancel integer ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_record", "isTimeoutComplete")) {
						// Existing repair records read 0 here. isComplete and isCancel above have
						// no default and read NULL on existing rows.
						sql = "ALTER TABLE qpi_repair_record ADD isTimeoutComplete integer DEFAULT 0;";
						db.execSQL(sql);
					}
				} else if (32 == oldVersion) {//32 upgrade to 33
					if(!checkColumnExist(db, "qpi_task", "taskDevicePatrAddrIds")) {
						sql = "ALTER TABLE qpi_task ADD taskDevicePatrAddrIds TEXT DEFAULT '';";
						db.execSQL(sql);
					}
				} else if (33 == oldVersion) {//33 upgrade to 34
					//New signin table
					if (!checkTableExist(db, "qpi_sign")) {
						// qpi_sign is created here with signProjectId, signProjectName, signTypeId
						// and signComment. The later steps that add those columns skip for a table
						// made here.
						sql = "create table qpi_sign (_id integer primary key autoincrement,signTime TEXT,signAddress TEXT,signProjectId TEXT,signProjectName TEXT,coordinateX TEXT,coordinateY TEXT,userAccount TEXT,signTypeId TEXT,signComment TEXT,isSuccess integer,signIn integer);";
						db.execSQL(sql);
					}
				} else if (34 == oldVersion) {//34 upgrade to 35
					//add device level
					if(!checkColumnExist(db, "equipment_infor", "eLevelId")) {
						// The rewind of the type "10" version row and the clearing of
						// equipment_infor run only together with adding eLevelId. A database that
						// already has eLevelId keeps its equipment rows.
						sql = "ALTER TABLE equipment_infor ADD eLevelId TEXT DEFAULT '';";
						db.execSQL(sql);
						ContentValues initialValues = new ContentValues();
						initialValues.put("version","20120408000000000");
						db.update("qpi_version", initialValues, "type=?",new String[]{"10"});
						// Runs after the ALTER, so the emptied table already has the eLevelId
						// column.
						db.delete("equipment_infor",null,null);
					}
					//Add a leave request description
					if(!checkColumnExist(db, "leave_request_table", "leaveRequestDescription")) {
						sql = "ALTER TABLE leave_request_table ADD leaveRequestDescription TEXT DEFAULT '';";
						db.execSQL(sql);
					}
				} else if (36 == oldVersion) {// add the feedback tables.
					if (!checkTableExist(db, "feedback_order")) {
						// Step 36 to 37. Each feedback table is created only when absent, so an
						// existing one keeps its rows and columns.
						sql = "create table feedback_order (_id integer primary key autoincrement,feedbackOrderId TEXT,feedbackOrderCode TEXT,repairOrderId TEXT,feedbackClassifyId TEXT,feedbackClassifyName TEXT,emergencyLevelId TEXT,emergencyLevelName TEXT,buildingId TEXT,location TEXT,customerName TEXT,contactPhone TEXT,version TEXT,projectId TEXT,projectName TEXT,currId TEXT,currName TEXT,taskDesc TEXT,doHasRecordUpload integer,doUpload integer,state integer,canOrder integer,taskType integer,feedbackType integer,currUserId TEXT,ownerName TEXT,ownerId TEXT,submitterId TEXT,submitterName TEXT,regulator TEXT,processLimited TEXT,submitDate TEXT,appointmentDate TEXT,appointmentMode TEXT);";
						db.execSQL(sql);
					}

					// Create new table.
					if (!checkTableExist(db, "feedback_record")) {
						sql = "create table feedback_record (_id integer primary key autoincrement,feedbackRecordId TEXT,feedbackOrderId TEXT,feedbackOrderCode TEXT,repairOrderId TEXT,followId TEXT,followName TEXT,recordDesc TEXT,state integer,doUpload integer,sortNum integer,attachments TEXT,currUserId TEXT,operationId TEXT,operationName TEXT,submitterId TEXT,submitterName TEXT,submitDate TEXT);";
						db.execSQL(sql);
					}

					// Create new table.
					if (!checkTableExist(db, "feedback_users")) {
						sql = "create table feedback_users (_id integer primary key autoincrement,userId TEXT,userName TEXT,userType TEXT,projectId TEXT);";
						db.execSQL(sql);
					}

					//signin type.
					if (!checkTableExist(db, "sign_type")) {
						sql = "create table sign_type (_id integer primary key autoincrement,signTypeId TEXT,signTypeName TEXT);";
						db.execSQL(sql);
					}
					
					//Add ProjectId and Project Name to QPISign Table
					if (!checkColumnExist(db, "qpi_sign", "signProjectId")) {
						// Only changes a qpi_sign that predates step 33's definition. One created
						// there already has this column.
						sql = "ALTER TABLE qpi_sign ADD signProjectId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_sign", "signProjectName")) {
						sql = "ALTER TABLE qpi_sign ADD signProjectName TEXT DEFAULT '';";
						db.execSQL(sql);
					}
				} else if (37 == oldVersion) {//37 upgrade to 38
					//增加巡检表
					if(!checkColumnExist(db, "equipment_record", "deviceId")) {
						sql = "ALTER TABLE equipment_record ADD deviceId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if (!checkTableExist(db, "inspect_task")) {
						// This definition already holds many columns that later steps add to
						// inspect_task: ownerId, sourId, projectId, projectName, locationId,
						// locationName, currId, currName, isScan, version, ruleInfo, inspectRank
						// and others. On a table created here, those later ADDs find the column
						// and skip.
						sql = "create table inspect_task (_id integer primary key autoincrement,userId TEXT,taskId TEXT,deviceId TEXT,taskType TEXT,taskState TEXT,startTime TEXT,endTime TEXT,intervalType TEXT,intervalNum TEXT,ruleName TEXT,ruleInfo TEXT,deviceRuleId TEXT,deviceSystemId TEXT,standardLeveId TEXT,checkContent TEXT,sampleRate TEXT,nextTime TEXT,handleTime TEXT,ownerId TEXT,sourId TEXT,currId TEXT,currName TEXT,cycle TEXT,taskCategory integer,helpUserFlag integer,task_source integer,isScan integer,projectId TEXT,projectName TEXT,locationId TEXT,locationName TEXT,pointIntervalTime TEXT,isSyncStatus TEXT,version TEXT,fullStartDate TEXT,fullEndDate TEXT,helpUserInfo TEXT,dmsRuleId TEXT,dmsRuleName TEXT,inspectRank TEXT);";
						db.execSQL(sql);
					}
					if (!checkTableExist(db, "project_version")) {
						sql = "create table project_version (_id integer primary key autoincrement,userId TEXT,projectId TEXT,version TEXT);";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "equipment_infor", "pointId")) {
						sql = "ALTER TABLE equipment_infor ADD pointId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "equipment_infor", "deviceGrade")) {
						sql = "ALTER TABLE equipment_infor ADD deviceGrade TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					
					if(checkColumnExist(db, "inspect_task", "standardName")) {
						sql ="ALTER TABLE inspect_task DROP standardName";
						db.execSQL(sql);
					}
					
					if(checkColumnExist(db, "inspect_task", "inspectDetail")) {
						sql ="ALTER TABLE inspect_task DROP inspectDetail";
						db.execSQL(sql);
					}
					
					if(checkColumnExist(db, "inspect_task", "extendedCol")) {
						sql ="ALTER TABLE inspect_task DROP extendedCol";
						db.execSQL(sql);
					}
					
					// A table created just above already has standardLeveId, so this only changes
					// an inspect_task that existed before this step.
					if(!checkColumnExist(db, "inspect_task", "standardLeveId")) {
						sql = "ALTER TABLE inspect_task ADD standardLeveId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					
					if (!checkTableExist(db, "inspect_road")) {
						// isSyncStatus, sub_time and helpUserInfo are in this definition. The
						// guarded ADDs for them below and in later steps skip for a table made
						// here.
						sql = "create table inspect_road (_id integer primary key autoincrement,roadId TEXT,userId TEXT,taskId TEXT,taskState TEXT,taskType TEXT,isSyncStatus TEXT,sub_time TEXT,helpUserInfo TEXT,inspectDetail TEXT);";
						db.execSQL(sql);
					}
					
					if (!checkTableExist(db, "inspect_standard")) {
						sql = "create table inspect_standard (_id integer primary key autoincrement,standardId TEXT,standardLeveId TEXT,standardName TEXT,standardDetail TEXT,eLevelId TEXT,extendedCol TEXT);";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "inspect_road", "isSyncStatus")) {
						sql = "ALTER TABLE inspect_road ADD isSyncStatus TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "inspect_road", "sub_time")) {
						sql = "ALTER TABLE inspect_road ADD sub_time TEXT DEFAULT '';";
						db.execSQL(sql);
					}
				}else if(38 == oldVersion){//38 升级39
					// Only changes a routeaddr_infor created before step 22 gave it latitude and
					// longitude. Step 41 repeats both ADDs under the same guards.
					if(!checkColumnExist(db, "routeaddr_infor", "latitude")) {
						sql = "ALTER TABLE routeaddr_infor ADD latitude TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "routeaddr_infor", "longitude")) {
						sql = "ALTER TABLE routeaddr_infor ADD longitude TEXT DEFAULT '';";
						db.execSQL(sql);
					}
				}else if(39 == oldVersion){//39升级40
					//增加资产信息表
					if(!checkTableExist(db, "asserts_table")){
						// Step 40 carries the same guarded create. Whichever runs second sees the
						// table and skips.
						sql = "create table asserts_table (_id integer primary key autoincrement,assertName TEXT,assertCode TEXT,assertModel TEXT,assertBranch TEXT,assertInstallationDate TEXT,assertInstallationSpot TEXT,assertDesription TEXT,assertMaintainId TEXT,userId TEXT,sync TEXT);";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_sign", "signComment")){
						sql = "ALTER TABLE qpi_sign ADD signComment TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_sign", "signTypeId")){
						sql = "ALTER TABLE qpi_sign ADD signTypeId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "project_table", "projectCenterPoint")){
						sql = "ALTER TABLE project_table ADD projectCenterPoint TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "project_table", "projectRailPoints")){
						sql = "ALTER TABLE project_table ADD projectRailPoints TEXT DEFAULT '';";
						db.execSQL(sql);
					}
				}else if(40 == oldVersion){//40升级41
					//增加维修成本
					if(!checkColumnExist(db, "qpi_cate", "labourCost")){
						sql = "ALTER TABLE qpi_cate ADD labourCost TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_cate", "supportCategory")){
						sql = "ALTER TABLE qpi_cate ADD supportCategory TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "orderSource")){
						sql = "ALTER TABLE qpi_repair_order ADD orderSource TEXT DEFAULT '';";
						db.execSQL(sql);
					}

					if(!checkTableExist(db, "asserts_table")){
						sql = "create table asserts_table (_id integer primary key autoincrement,assertName TEXT,assertCode TEXT,assertModel TEXT,assertBranch TEXT,assertInstallationDate TEXT,assertInstallationSpot TEXT,assertDesription TEXT,assertMaintainId TEXT,userId TEXT,sync TEXT);";
						db.execSQL(sql);
					}
				}else if(41 == oldVersion){//41升级42
					if(!checkTableExist(db, "checkPointScanTable")){
						// This definition already includes checkPonitProjectId,
						// checkPonitLocusType, locationDetail and both locus device columns. The
						// ADDs for them in steps 46, 91, 96 and 110 skip for a table made here.
						sql = "create table checkPointScanTable (_id integer primary key autoincrement,checkPointRecordId TEXT,checkPointId TEXT,checkPointScanTime TEXT,checkPontScanLongitude TEXT,checkPontScanLatitude TEXT,checkPonitProjectId TEXT,checkPonitLocusType TEXT,checkPonitLocusDeviceType TEXT,checkPonitLocusDeviceId TEXT,locationDetail TEXT, sync TEXT,userId TEXT);";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_task", "taskCoverageRate")){
						// The default is the text '0', not an integer, because the column type is
						// TEXT.
						sql = "ALTER TABLE qpi_task ADD taskCoverageRate TEXT DEFAULT '0';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_task", "taskInterval")){
						sql = "ALTER TABLE qpi_task ADD taskInterval TEXT DEFAULT '0';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_list", "qpiCoverageRate")){
						sql = "ALTER TABLE qpi_list ADD qpiCoverageRate TEXT DEFAULT '0';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_list", "qpiInterval")){
						sql = "ALTER TABLE qpi_list ADD qpiInterval TEXT DEFAULT '0';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "routeaddr_infor", "latitude")) {
						sql = "ALTER TABLE routeaddr_infor ADD latitude TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "routeaddr_infor", "longitude")) {
						sql = "ALTER TABLE routeaddr_infor ADD longitude TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "routeaddr_infor", "checkPointLastScanTime")) {
						sql = "ALTER TABLE routeaddr_infor ADD checkPointLastScanTime TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_detail", "taskDetailSubTaskId")) {
						sql = "ALTER TABLE qpi_detail ADD taskDetailSubTaskId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_repair_order", "isPaid")){
						sql = "ALTER TABLE qpi_repair_order ADD isPaid integer DEFAULT 0;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "inventory_good", "price")){
						sql = "ALTER TABLE inventory_good ADD price TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_repair_record", "respondTypeId")){
						sql = "ALTER TABLE qpi_repair_record ADD respondTypeId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_repair_record", "respondTypeName")){
						sql = "ALTER TABLE qpi_repair_record ADD respondTypeName TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_repair_record", "stockConsume")){
						sql = "ALTER TABLE qpi_repair_record ADD stockConsume TEXT DEFAULT '';";
						db.execSQL(sql);
					}
				}else if(42 == oldVersion){//42升级43
					if(!checkColumnExist(db, "equipment_record", "gtformId")) {
						sql = "ALTER TABLE equipment_record ADD gtformId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
				}else if(43 == oldVersion){//43升级44
					if(!checkColumnExist(db, "qpi_task", "scanTimeAddress")) {
						sql = "ALTER TABLE qpi_task ADD scanTimeAddress TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_detail", "reviewedUserIds")) {
						sql = "ALTER TABLE qpi_detail ADD reviewedUserIds TEXT;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_detail", "reviewedUserNames")) {
						sql = "ALTER TABLE qpi_detail ADD reviewedUserNames TEXT;";
						db.execSQL(sql);
					}
				}else if(44 == oldVersion){//44升级45
					//维修服务记录表增加无效备注信息
					if(!checkColumnExist(db, "qpi_repair_record", "remarkId")){
						sql = "ALTER TABLE qpi_repair_record ADD remarkId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_record", "remarkName")){
						sql = "ALTER TABLE qpi_repair_record ADD remarkName TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					//物料表增加srgId
					if(!checkColumnExist(db, "project_good", "srgId")) {
						sql = "ALTER TABLE project_good ADD srgId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					// qpi_version gains its own qpiStandardTemplateId column. Existing rows read
					// an empty string.
					if(!checkColumnExist(db, "qpi_version", "qpiStandardTemplateId")) {
						sql = "ALTER TABLE qpi_version ADD qpiStandardTemplateId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
				}else if(45 == oldVersion){//45升级46
					if(!checkColumnExist(db, "qpi_task", "taskTodoAddressNum")) {
						// Existing tasks read '0' for both address counts and for the must-record
						// flag below.
						sql = "ALTER TABLE qpi_task ADD taskTodoAddressNum TEXT DEFAULT '0';";
						db.execSQL(sql);
					}

					if(!checkColumnExist(db, "qpi_task", "taskDoneAddressNum")) {
						sql = "ALTER TABLE qpi_task ADD taskDoneAddressNum TEXT DEFAULT '0';";
						db.execSQL(sql);
					}

					if(!checkColumnExist(db, "qpi_task", "isCheckPointMustRecord")) {
						sql = "ALTER TABLE qpi_task ADD isCheckPointMustRecord TEXT DEFAULT '0';";
						db.execSQL(sql);
					}

					if(!checkColumnExist(db, "qpi_list", "isCheckPointMustRecord")) {
						sql = "ALTER TABLE qpi_list ADD isCheckPointMustRecord TEXT DEFAULT '0';";
						db.execSQL(sql);
					}

				}else if(46 == oldVersion){//46升级47
					if(!checkColumnExist(db, "qpi_detail", "scanTimeAddress")) {
						sql = "ALTER TABLE qpi_detail ADD scanTimeAddress TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_detail", "patrolDeadLine")) {
						sql = "ALTER TABLE qpi_detail ADD patrolDeadLine TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_task", "taskPatrolDeadline")) {
						sql = "ALTER TABLE qpi_task ADD taskPatrolDeadline TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_list", "extemdsColumn")) {
						sql = "ALTER TABLE qpi_list ADD extemdsColumn TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_detail", "extemdsColumn")) {
						sql = "ALTER TABLE qpi_detail ADD extemdsColumn TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "checkPointScanTable", "checkPonitProjectId")) {
						sql = "ALTER TABLE checkPointScanTable ADD checkPonitProjectId TEXT;";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "checkPointScanTable", "checkPonitLocusType")) {
						sql = "ALTER TABLE checkPointScanTable ADD checkPonitLocusType TEXT;";
						db.execSQL(sql);
					}
					
					if(!checkTableExist(db, "store_table")) {
						sql = "create table store_table (_id integer primary key autoincrement,storeId TEXT, storeName TEXT, projectId TEXT);";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "project_good", "storeId")) {
						sql = "ALTER TABLE project_good ADD storeId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "project_good", "storeName")) {
						sql = "ALTER TABLE project_good ADD storeName TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "good_order", "storeId")) {
						sql = "ALTER TABLE good_order ADD storeId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
				}else if(47 == oldVersion){//47升级48
					if(!checkColumnExist(db, "qpi_list", "localCollectStatus")) {
						sql = "ALTER TABLE qpi_list ADD localCollectStatus TEXT ;";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_task", "localCollectStatus")) {
						sql = "ALTER TABLE qpi_task ADD localCollectStatus TEXT ;";
						db.execSQL(sql);
					}
				}else if(48 == oldVersion){//48升级49
					if(!checkColumnExist(db, "project_table", "projectBeaconAddress")) {
						sql = "ALTER TABLE project_table ADD projectBeaconAddress TEXT ;";
						db.execSQL(sql);
					}
				}else if(49 == oldVersion){//49升级50
					if(!checkColumnExist(db, "equipment_record", "relayType")) {
						sql = "ALTER TABLE equipment_record ADD relayType TEXT DEFAULT '0';";
						db.execSQL(sql);
					}

					if (!checkColumnExist(db, "inspect_task", "ownerId")) {
						sql = "ALTER TABLE inspect_task ADD ownerId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "inspect_task", "sourId")) {
						sql = "ALTER TABLE inspect_task ADD sourId TEXT DEFAULT '';";
						db.execSQL(sql);
					}
				}else if(50 == oldVersion){//50升级51
					if(!checkColumnExist(db, "qpi_users", "projectIds")) {
						sql = "ALTER TABLE qpi_users ADD projectIds TEXT ;";
						db.execSQL(sql);
					}
				}else if(51 == oldVersion){//51升级52
					if(!checkColumnExist(db, "routeaddr_infor", "checkPointBeaconAddress")) {
						sql = "ALTER TABLE routeaddr_infor ADD checkPointBeaconAddress TEXT ;";
						db.execSQL(sql);
					}
				}else if(52 == oldVersion){//52升级53
					if(!checkColumnExist(db, "qpi_colleague", "historyTime")) {
						sql = "ALTER TABLE qpi_colleague ADD historyTime TEXT ;";
						db.execSQL(sql);
					}
				}else if(53 == oldVersion){//53升级54
					if(!checkColumnExist(db, "qpi_repair_order", "checkedFlag")) {
						sql = "ALTER TABLE qpi_repair_order ADD checkedFlag TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "modifyTime")) {
						sql = "ALTER TABLE qpi_repair_order ADD modifyTime TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "leave_request_table", "leaveRequestStatus")) {
						// Existing leave requests read '0' here.
						sql = "ALTER TABLE leave_request_table ADD leaveRequestStatus TEXT DEFAULT '0';";
						db.execSQL(sql);
					}
				}else if(54 == oldVersion) {//54升级55
					if(!checkColumnExist(db, "qpi_repair_record", "firstCateId")) {
						sql = "ALTER TABLE qpi_repair_record ADD firstCateId TEXT ;";
						db.execSQL(sql);
					}
				}else if(55 == oldVersion){//55升级56
					//巡检任务表 增加projectId字段
					if(!checkColumnExist(db, "inspect_task", "projectId")) {
						sql = "ALTER TABLE inspect_task ADD projectId TEXT ;";
						db.execSQL(sql);
					}	
					//巡检任务表 增加projectName字段
					if(!checkColumnExist(db, "inspect_task", "projectName")) {
						sql = "ALTER TABLE inspect_task ADD projectName TEXT ;";
						db.execSQL(sql);
					}	
					//巡检任务表 增加locationId字段
					if(!checkColumnExist(db, "inspect_task", "locationId")) {
						sql = "ALTER TABLE inspect_task ADD locationId TEXT ;";
						db.execSQL(sql);
					}	
					//巡检任务表 增加locationName字段
					if(!checkColumnExist(db, "inspect_task", "locationName")) {
						sql = "ALTER TABLE inspect_task ADD locationName TEXT ;";
						db.execSQL(sql);
					}	
				}else if(56 == oldVersion){//56升级57
					if(!checkColumnExist(db, "inspect_task", "currId")) {
						sql = "ALTER TABLE inspect_task ADD currId TEXT ;";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "inspect_task", "helpUserFlag")) {
						sql = "ALTER TABLE inspect_task ADD helpUserFlag TEXT ;";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "inspect_task", "taskCategory")) {
						sql = "ALTER TABLE inspect_task ADD taskCategory TEXT ;";
						db.execSQL(sql);
					}

					if (!checkTableExist(db, "inspect_record")) {
						sql = "create table inspect_record (_id integer primary key autoincrement,inspectTaskId TEXT,relayTime TEXT,relayUserId TEXT,relayUserName TEXT,managerUserId TEXT,managerUserName TEXT,helpUserIds TEXT,currUserId TEXT,sync TEXT,remark TEXT);";
						db.execSQL(sql);
					}
				}else if(57 == oldVersion){//57升级58
					if(!checkColumnExist(db, "inspect_task", "task_source")) {
						// task_source is declared integer with default 0 here. The inspect_task
						// definition in step 37 also declares it as integer.
						sql = "ALTER TABLE inspect_task ADD task_source integer DEFAULT 0;";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "inspect_task", "currName")) {
						sql = "ALTER TABLE inspect_task ADD currName TEXT ;";
						db.execSQL(sql);
					}
				}else if(58 == oldVersion) {
					if(!checkColumnExist(db, "position_table", "projectId")) {
						sql = "ALTER TABLE position_table ADD projectId TEXT ;";
						db.execSQL(sql);
					}
				}else if(59 == oldVersion) {
					if(!checkColumnExist(db, "qpi_cate", "materialCost")) {
						sql = "ALTER TABLE qpi_cate ADD materialCost TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_record", "totalMoney")) {
						sql = "ALTER TABLE qpi_repair_record ADD totalMoney TEXT ;";
						db.execSQL(sql);
					}
				}else if(60 == oldVersion) {
					if(!checkColumnExist(db, "qpi_task", "isProblem")) {
						sql = "ALTER TABLE qpi_task ADD isProblem TEXT;";
						db.execSQL(sql);
					}
				}else if(61 == oldVersion) {
					if(!checkColumnExist(db, "project_table", "historyTime")) {
						sql = "ALTER TABLE project_table ADD historyTime TEXT DEFAULT '' ;";
						db.execSQL(sql);
					}
				}else if(62 == oldVersion) {
					if(!checkColumnExist(db, "qpi_task", "createDate")) {
						sql = "ALTER TABLE qpi_task ADD createDate TEXT;";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_task", "taskPlatform")) {
						sql = "ALTER TABLE qpi_task ADD taskPlatform TEXT;";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_task", "taskDetailStatus")) {
						sql = "ALTER TABLE qpi_task ADD taskDetailStatus TEXT;";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_task", "taskDetailRecord")) {
						sql = "ALTER TABLE qpi_task ADD taskDetailRecord TEXT;";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_task", "taskDetailConclusional")) {
						sql = "ALTER TABLE qpi_task ADD taskDetailConclusional TEXT;";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_task", "taskDetailreCheckerAccount")) {
						sql = "ALTER TABLE qpi_task ADD taskDetailreCheckerAccount TEXT;";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_task", "taskDetailPunishAccount")) {
						sql = "ALTER TABLE qpi_task ADD taskDetailPunishAccount TEXT;";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_task", "taskDetialPunishScore")) {
						sql = "ALTER TABLE qpi_task ADD taskDetialPunishScore TEXT;";
						db.execSQL(sql);
					}
					
					if(!checkColumnExist(db, "qpi_task", "taskDetailDeadLine")) {
						sql = "ALTER TABLE qpi_task ADD taskDetailDeadLine TEXT;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_detail", "taskDetailPlatform")) {
						sql = "ALTER TABLE qpi_detail ADD taskDetailPlatform TEXT;";
						db.execSQL(sql);
					}
				}else if(63 == oldVersion) {
					if(!checkTableExist(db, "userActionTable")) {
						sql = "create table userActionTable (_id integer primary key autoincrement,userAccount TEXT,moduleName TEXT,subModuleName TEXT,printTime TEXT,logContent TEXT,sync TEXT);";
						db.execSQL(sql);
					}

					if (!checkColumnExist(db, "qpi_users", "address")) {
						sql = "ALTER TABLE qpi_users ADD address TEXT ;";
						db.execSQL(sql);
					}

					if(!checkTableExist(db, "version_info_of_feedback")) {
						sql = "create table version_info_of_feedback (_id integer primary key autoincrement,model TEXT, version_sdk TEXT, version_release TEXT, app_version_name TEXT);";
						db.execSQL(sql);
					}

					if(!checkColumnExist(db, "qpi_repair_order", "isCheckServer")) {
						sql = "ALTER TABLE qpi_repair_order ADD isCheckServer TEXT;";
						db.execSQL(sql);
					}
				}else if(64 == oldVersion){
					if(!checkColumnExist(db, "qpi_repair_order", "accessDate")) {
						sql = "ALTER TABLE qpi_repair_order ADD accessDate TEXT;";
						db.execSQL(sql);
					}
				}else if(65 == oldVersion) {
					if(!checkTableExist(db, "crash_table")) {
						sql = "create table crash_table (_id integer primary key autoincrement,deviceInfo TEXT, appVersion TEXT, androidVersion TEXT, crashInfo TEXT, crashTime TEXT);";
						db.execSQL(sql);
					}
				}else if(66 == oldVersion) {
					if(!checkColumnExist(db, "qpi_task", "problemSource")) {
						sql = "ALTER TABLE qpi_task ADD problemSource TEXT;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "inspect_task", "isScan")) {
						sql = "ALTER TABLE inspect_task ADD isScan integer DEFAULT 0 ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "equipment_record", "deviceStateName")) {
						sql = "ALTER TABLE equipment_record ADD deviceStateName TEXT ;";
						db.execSQL(sql);
					}
				}else if(67 == oldVersion) {
					if(!checkColumnExist(db, "qpi_users", "userRoleCode")) {
						sql = "ALTER TABLE qpi_users ADD userRoleCode TEXT ;";
						db.execSQL(sql);
					}
				}else if(68 == oldVersion) {
					if(!checkColumnExist(db, "qpi_repair_order", "respondTypeId")) {
						sql = "ALTER TABLE qpi_repair_order ADD respondTypeId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "respondTypeName")) {
						sql = "ALTER TABLE qpi_repair_order ADD respondTypeName TEXT ;";
						db.execSQL(sql);
					}
					if(!checkTableExist(db, "closeTaskReasonTable")) {
						sql = "create table closeTaskReasonTable (_id integer primary key autoincrement,closeReasonId TEXT,closeReasonCode TEXT,closeReasonState TEXT,closeReasonName TEXT);";
						db.execSQL(sql);
					}
				}else if(69 == oldVersion) {
					if(!checkColumnExist(db, "qpi_detail", "taskCloseType")) {
						sql = "ALTER TABLE qpi_detail ADD taskCloseType TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "deviceRuleId")) {
						sql = "ALTER TABLE qpi_repair_order ADD deviceRuleId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "deviceSystemId")) {
						sql = "ALTER TABLE qpi_repair_order ADD deviceSystemId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "deviceAddrId")) {
						sql = "ALTER TABLE qpi_repair_order ADD deviceAddrId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "inspect_task", "deviceRuleId")) {
						sql = "ALTER TABLE inspect_task ADD deviceRuleId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "inspect_task", "deviceSystemId")) {
						sql = "ALTER TABLE inspect_task ADD deviceSystemId TEXT ;";
						db.execSQL(sql);
					}
				}else if(70 == oldVersion) {
					if(!checkColumnExist(db, "qpi_repair_order", "helpUserInfo")) {
						sql = "ALTER TABLE qpi_repair_order ADD helpUserInfo TEXT ;";
						db.execSQL(sql);
					}
				}else if(71 == oldVersion) {
					if(!checkColumnExist(db, "qpi_cate", "specialtyId")) {
						sql = "ALTER TABLE qpi_cate ADD specialtyId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_cate", "specialtyName")) {
						sql = "ALTER TABLE qpi_cate ADD specialtyName TEXT ;";
						db.execSQL(sql);
					}
				}else if(72 == oldVersion) {
					if(!checkTableExist(db, "sysSettingTable")) {
						sql = "create table sysSettingTable (_id integer primary key autoincrement,settingId TEXT,settingName TEXT,settingState TEXT,operator TEXT,operatorDate TEXT);";
						db.execSQL(sql);
					}
				}else if(73 == oldVersion) {
					if(!checkColumnExist(db, "problem_type_table", "isMaintain")) {
						sql = "ALTER TABLE problem_type_table ADD isMaintain TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "problem_type_table", "professional")) {
						sql = "ALTER TABLE problem_type_table ADD professional TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_task", "taskMaintainTaskStatus")) {
						sql = "ALTER TABLE qpi_task ADD taskMaintainTaskStatus TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_detail", "taskMaintainTaskNum")) {
						sql = "ALTER TABLE qpi_detail ADD taskMaintainTaskNum TEXT ;";
						db.execSQL(sql);
					}
				}else if(74 == oldVersion){
					if(!checkColumnExist(db, "qpi_repair_order", "isUpdated")) {
						// Every repair order already present reads 1 for isUpdated and 0 for
						// doHasAttachUpload below.
						sql = "ALTER TABLE qpi_repair_order ADD isUpdated integer DEFAULT 1;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "doHasAttachUpload")) {
						sql = "ALTER TABLE qpi_repair_order ADD doHasAttachUpload integer DEFAULT 0;";
						db.execSQL(sql);
					}
				}else if(75 == oldVersion){
					if(!checkColumnExist(db, "qpi_users", "receiveTypes")) {
						sql = "ALTER TABLE qpi_users ADD receiveTypes TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_users", "loginStatus")) {
						sql = "ALTER TABLE qpi_users ADD loginStatus TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_users", "lastLoginTime")) {
						sql = "ALTER TABLE qpi_users ADD lastLoginTime TEXT ;";
						db.execSQL(sql);
					}
				}else if(76 == oldVersion){
					if(!checkColumnExist(db, "qpi_task", "problemMoudle")) {
						sql = "ALTER TABLE qpi_task ADD problemMoudle TEXT ;";
						db.execSQL(sql);
					}
				}else if(77 == oldVersion){
					if(!checkTableExist(db, "qpi_duty_location")) {
						// Step 80 carries the same guarded create. A database that already ran
						// this step skips it there.
						sql = "create table qpi_duty_location (_id integer primary key autoincrement,relationId TEXT,userId TEXT,userAccount TEXT,dutyLocationId TEXT,dutyLocationName TEXT,qpiId TEXT,positionId TEXT,projectId TEXT,latitude TEXT,longitude TEXT,locationDetail TEXT,lastScanTime TEXT DEFAULT '',checkPointBeaconAddress TEXT);";
						db.execSQL(sql);
					}
				}else if(78 == oldVersion) {
					if(!checkColumnExist(db, "inspect_task", "version")) {
						sql = "ALTER TABLE inspect_task ADD version TEXT ;";
						db.execSQL(sql);
					}
				}else if(79 == oldVersion){
					if(!checkColumnExist(db, "qpi_task", "arriveTime")) {
						sql = "ALTER TABLE qpi_task ADD arriveTime TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_task", "readTime")) {
						sql = "ALTER TABLE qpi_task ADD readTime TEXT ;";
						db.execSQL(sql);
					}
				}else if(80 == oldVersion){
					if(!checkColumnExist(db, "inspect_task", "pointIntervalTime")) {
						sql = "ALTER TABLE inspect_task ADD pointIntervalTime TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "inspect_task", "isSyncStatus")) {
						sql = "ALTER TABLE inspect_task ADD isSyncStatus TEXT ;";
						db.execSQL(sql);
					}
					if(!checkTableExist(db, "qpi_duty_location")) {
						sql = "create table qpi_duty_location (_id integer primary key autoincrement,relationId TEXT,userId TEXT,userAccount TEXT,dutyLocationId TEXT,dutyLocationName TEXT,qpiId TEXT,positionId TEXT,projectId TEXT,latitude TEXT,longitude TEXT,locationDetail TEXT,lastScanTime TEXT DEFAULT '',checkPointBeaconAddress TEXT);";
						db.execSQL(sql);
					}
					// Same guarded ADDs as step 69, with step 92 and step 96 repeating them again.
					// Whichever run comes later finds the columns and leaves the table unchanged.
					if(!checkColumnExist(db, "qpi_repair_order", "deviceRuleId")) {
						sql = "ALTER TABLE qpi_repair_order ADD deviceRuleId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "deviceSystemId")) {
						sql = "ALTER TABLE qpi_repair_order ADD deviceSystemId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "deviceAddrId")) {
						sql = "ALTER TABLE qpi_repair_order ADD deviceAddrId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "inspect_task", "deviceRuleId")) {
						sql = "ALTER TABLE inspect_task ADD deviceRuleId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "inspect_task", "deviceSystemId")) {
						sql = "ALTER TABLE inspect_task ADD deviceSystemId TEXT ;";
						db.execSQL(sql);
					}
				}else if(81 == oldVersion){
					if(!checkTableExist(db, "machine_room")) {
						sql = "create table machine_room (_id integer primary key autoincrement,roomId TEXT,roomName TEXT,sysId TEXT,projectId TEXT);";
						db.execSQL(sql);
					}
					if(!checkTableExist(db, "fault_code")) {
						sql = "create table fault_code (_id integer primary key autoincrement,fcodeId TEXT,fcodeName TEXT,isLastLevel integer,parentId TEXT,fcodeComment TEXT);";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "fcodeId")) {
						sql = "ALTER TABLE qpi_repair_order ADD fcodeId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "fcodeName")) {
						sql = "ALTER TABLE qpi_repair_order ADD fcodeName TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "summary")) {
						sql = "ALTER TABLE qpi_repair_order ADD summary TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "equipment_infor", "machId")) {
						sql = "ALTER TABLE equipment_infor ADD machId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "equipment_infor", "sysId")) {
						sql = "ALTER TABLE equipment_infor ADD sysId TEXT ;";
						db.execSQL(sql);
					}	
					if(!checkTableExist(db, "qpi_subStandard")) {
						sql = "create table qpi_subStandard (_id integer primary key autoincrement,userAccount TEXT,qpiId TEXT,standardId TEXT,type TEXT,content TEXT,defaultValue TEXT,sort TEXT,requiredState TEXT,units TEXT);";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_list", "hasSubQpi")) {
						sql = "ALTER TABLE qpi_list ADD hasSubQpi TEXT ;";
						db.execSQL(sql);
					}	
				}else if(82 == oldVersion){
					//维修类别项目表
					if(!checkTableExist(db, "qpi_cate_project")) {
						sql = "create table qpi_cate_project (_id integer primary key autoincrement,cateId TEXT,projectId TEXT,manHour TEXT,labourCost TEXT,materialCost TEXT,userId TEXT);";
						db.execSQL(sql);
					}
				}else if(83 == oldVersion){
					//增加设备所属系统、设备类型名称
					if(!checkColumnExist(db, "equipment_infor", "sysName")) {
						sql = "ALTER TABLE equipment_infor ADD sysName TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "equipment_infor", "fmDeviceTypeName")) {
						sql = "ALTER TABLE equipment_infor ADD fmDeviceTypeName TEXT ;";
						db.execSQL(sql);
					}
				}else if(84 == oldVersion){
					if(!checkColumnExist(db, "qpi_users", "receiveTypes")) {
						sql = "ALTER TABLE qpi_users ADD receiveTypes TEXT ;";
						db.execSQL(sql);
					}
					if(!checkTableExist(db, "qpi_engine_room")) {
						// The CREATE statement comes from a DatabaseTableSchema constant. The
						// guard checks the literal name "qpi_engine_room", so the two must name
						// the same table for the guard to mean anything.
						db.execSQL(DatabaseTableSchema.ENGINE_ROOME_TABLE_CREATE);
					}
					if(!checkTableExist(db, "qpi_device_system")) {
						db.execSQL(DatabaseTableSchema.DEVICE_SYSTEM_TABLE_CREATE);
					}
					if(!checkColumnExist(db, "device_table", ColumnNames.CN_ENGINE_ROOM_ID)) {
						// The column name comes from a ColumnNames constant and is joined straight
						// into the SQL. The guard above checks for that same constant, so the
						// check and the ADD stay in step.
						sql = "ALTER TABLE device_table ADD "
								+ ColumnNames.CN_ENGINE_ROOM_ID+ " TEXT ;";
						db.execSQL(sql);
					}
					if(!checkTableExist(db, "qpi_user_recent")) {
						sql = "create table qpi_user_recent (_id integer primary key autoincrement,projectId TEXT,userId TEXT,userType TEXT,historyTime TEXT,currUserId TEXT);";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "device_table", ColumnNames.CN_DEVICE_SYSTEM_ID)) {
						sql = "ALTER TABLE device_table ADD "
								+ ColumnNames.CN_DEVICE_SYSTEM_ID+ " TEXT ;";
						db.execSQL(sql);
					}
					// qpi_device_level must already exist. The column check reports false for a
					// missing table, and the ALTER then throws.
					if(!checkColumnExist(db, "qpi_device_level", ColumnNames.CN_DEVICE_SYSTEM_ID)) {
						sql = "ALTER TABLE qpi_device_level ADD "
								+ ColumnNames.CN_DEVICE_SYSTEM_ID+ " TEXT ;";
						db.execSQL(sql);
					}
				}else if(85 == oldVersion){
					//增加表单故障部分 equiment 增加常用名称 描述
					if(!checkColumnExist(db, "equipment_infor", "deviceUsualName")) {
						sql = "ALTER TABLE equipment_infor ADD deviceUsualName TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "equipment_infor", "deviceDesc")) {
						sql = "ALTER TABLE equipment_infor ADD deviceDesc TEXT ;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_repair_record", "fcodeId")) {
						sql = "ALTER TABLE qpi_repair_record ADD fcodeId TEXT ;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_repair_record", "fcodeName")) {
						sql = "ALTER TABLE qpi_repair_record ADD fcodeName TEXT ;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_repair_record", "summary")) {
						sql = "ALTER TABLE qpi_repair_record ADD summary TEXT ;";
						db.execSQL(sql);
					}
					//知识库表
					if(!checkTableExist(db, "knowledge_base")) {
						sql = "create table knowledge_base (_id integer primary key autoincrement,know_id TEXT,comment TEXT,fcodeId TEXT,fcodeName TEXT,duty_id TEXT,duty_name TEXT);";
						db.execSQL(sql);
					}
				}else if(86 == oldVersion){
					if(!checkColumnExist(db, "inspect_task", "pointIntervalTime")) {
						sql = "ALTER TABLE inspect_task ADD pointIntervalTime TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "inspect_task", "isSyncStatus")) {
						sql = "ALTER TABLE inspect_task ADD isSyncStatus TEXT ;";
						db.execSQL(sql);
					}
				}else if(87 == oldVersion){
					if(!checkColumnExist(db, "inspect_task", "fullStartDate")) {
						sql = "ALTER TABLE inspect_task ADD fullStartDate TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "inspect_task", "fullEndDate")) {
						sql = "ALTER TABLE inspect_task ADD fullEndDate TEXT ;";
						db.execSQL(sql);
					}
				}else if(88 == oldVersion) {
					if(!checkColumnExist(db, "qpi_attachments", "useType")) {
						sql = "ALTER TABLE qpi_attachments ADD useType integer ;";
						db.execSQL(sql);
					}
				}else if(89 == oldVersion) {
					if(!checkColumnExist(db, "qpi_repair_order", "followType")) {
						sql = "ALTER TABLE qpi_repair_order ADD followType TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_record", "rejectReasonId")) {
						sql = "ALTER TABLE qpi_repair_record ADD rejectReasonId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_record", "rejectReasonName")) {
						sql = "ALTER TABLE qpi_repair_record ADD rejectReasonName TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "rejectReasonId")) {
						sql = "ALTER TABLE qpi_repair_order ADD rejectReasonId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "rejectReasonName")) {
						sql = "ALTER TABLE qpi_repair_order ADD rejectReasonName TEXT ;";
						db.execSQL(sql);
					}
					//用户设置表
					if (!checkTableExist(db, "qpi_user_condition")) {
						sql = "create table qpi_user_condition (_id integer primary key autoincrement,userId TEXT,condition TEXT,conditionName TEXT,conditionGroup TEXT,conditionType TEXT,conditionSort integer);";
						db.execSQL(sql);
					}

				}else if(90 == oldVersion){
					if(!checkColumnExist(db, "qpi_attachments", "useType")) {
						sql = "ALTER TABLE qpi_attachments ADD useType integer ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "building_table", "roomId")) {
						sql = "ALTER TABLE building_table ADD roomId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "building_table", "roomName")) {
						sql = "ALTER TABLE building_table ADD roomName TEXT ;";
						db.execSQL(sql);
					}
				}else if(91 == oldVersion){
					if(!checkColumnExist(db, "qpi_repair_record", "lacMateralId")) {
						sql = "ALTER TABLE qpi_repair_record ADD lacMateralId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_duty_location", "locationDetail")) {
						// The leading space is ignored by SQLite and does not change the
						// statement.
						sql = " ALTER TABLE qpi_duty_location ADD locationDetail TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "checkPointScanTable", "locationDetail")) {
						sql = " ALTER TABLE checkPointScanTable ADD locationDetail TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_record", "lacMateralName")) {
						sql = "ALTER TABLE qpi_repair_record ADD lacMateralName TEXT ;";
						db.execSQL(sql);
					}

					if (!checkColumnExist(db, "inspect_task", "dmsRuleId")) {
						sql = "ALTER TABLE inspect_task ADD dmsRuleId TEXT ;";
						db.execSQL(sql);
					}

					if (!checkColumnExist(db, "inspect_task", "dmsRuleName")) {
						sql = "ALTER TABLE inspect_task ADD dmsRuleName TEXT ;";
						db.execSQL(sql);
					}

					if (!checkColumnExist(db, "qpi_duty_location", "relationId")) {
						sql = "ALTER TABLE qpi_duty_location ADD relationId TEXT ;";
						db.execSQL(sql);
					}
				}else if(92 == oldVersion){
					if(!checkColumnExist(db, "qpi_repair_order", "deviceRuleId")) {
						sql = "ALTER TABLE qpi_repair_order ADD deviceRuleId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "deviceSystemId")) {
						sql = "ALTER TABLE qpi_repair_order ADD deviceSystemId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "deviceAddrId")) {
						sql = "ALTER TABLE qpi_repair_order ADD deviceAddrId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "inspect_task", "deviceRuleId")) {
						sql = "ALTER TABLE inspect_task ADD deviceRuleId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "inspect_task", "deviceSystemId")) {
						sql = "ALTER TABLE inspect_task ADD deviceSystemId TEXT ;";
						db.execSQL(sql);
					}
				}else if(93 == oldVersion){
					if (!checkColumnExist(db, "qpi_repair_order", "machine_id")) {
						sql = "ALTER TABLE qpi_repair_order ADD machine_id TEXT ;";
						db.execSQL(sql);
					}
					if(!checkTableExist(db, "post_detail")) {
						db.execSQL(DatabaseTableSchema.POST_DETAIL_TABLE_CREATE);
					}
				}else if(94 == oldVersion){
					if (!checkColumnExist(db, "problem_type_table", "profId")) {
						sql = "ALTER TABLE problem_type_table ADD profId TEXT ;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_task", "warningPerson")) {
						sql = "ALTER TABLE qpi_task ADD warningPerson TEXT ;";
						db.execSQL(sql);
					}
				}else if(95 == oldVersion){
					if (!checkColumnExist(db, "qpi_repair_order", "buildAddress")) {
						sql = "ALTER TABLE qpi_repair_order ADD buildAddress TEXT ;";
						db.execSQL(sql);
					}
				}else if(96 == oldVersion) {
					// Step 96 re-applies the additions of steps 89 to 92 under the same guards. On
					// a database that already ran them, every statement here is skipped.
					if(!checkColumnExist(db, "qpi_repair_order", "followType")) {
						sql = "ALTER TABLE qpi_repair_order ADD followType TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_record", "rejectReasonId")) {
						sql = "ALTER TABLE qpi_repair_record ADD rejectReasonId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_record", "rejectReasonName")) {
						sql = "ALTER TABLE qpi_repair_record ADD rejectReasonName TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "rejectReasonId")) {
						sql = "ALTER TABLE qpi_repair_order ADD rejectReasonId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "rejectReasonName")) {
						sql = "ALTER TABLE qpi_repair_order ADD rejectReasonName TEXT ;";
						db.execSQL(sql);
					}
					//用户设置表
					if (!checkTableExist(db, "qpi_user_condition")) {
						sql = "create table qpi_user_condition (_id integer primary key autoincrement,userId TEXT,condition TEXT,conditionName TEXT,conditionGroup TEXT,conditionType TEXT,conditionSort integer);";
						db.execSQL(sql);
					}

					if(!checkColumnExist(db, "qpi_attachments", "useType")) {
						sql = "ALTER TABLE qpi_attachments ADD useType integer ;";
						db.execSQL(sql);
					}

					if(!checkColumnExist(db, "building_table", "roomId")) {
						sql = "ALTER TABLE building_table ADD roomId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "building_table", "roomName")) {
						sql = "ALTER TABLE building_table ADD roomName TEXT ;";
						db.execSQL(sql);
					}

					if(!checkColumnExist(db, "qpi_repair_record", "lacMateralId")) {
						sql = "ALTER TABLE qpi_repair_record ADD lacMateralId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_duty_location", "locationDetail")) {
						sql = " ALTER TABLE qpi_duty_location ADD locationDetail TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "checkPointScanTable", "locationDetail")) {
						sql = " ALTER TABLE checkPointScanTable ADD locationDetail TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_record", "lacMateralName")) {
						sql = "ALTER TABLE qpi_repair_record ADD lacMateralName TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_duty_location", "relationId")) {
						sql = "ALTER TABLE qpi_duty_location ADD relationId TEXT ;";
						db.execSQL(sql);
					}

					if(!checkColumnExist(db, "qpi_repair_order", "deviceRuleId")) {
						sql = "ALTER TABLE qpi_repair_order ADD deviceRuleId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "deviceSystemId")) {
						sql = "ALTER TABLE qpi_repair_order ADD deviceSystemId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "qpi_repair_order", "deviceAddrId")) {
						sql = "ALTER TABLE qpi_repair_order ADD deviceAddrId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "inspect_task", "deviceRuleId")) {
						sql = "ALTER TABLE inspect_task ADD deviceRuleId TEXT ;";
						db.execSQL(sql);
					}
					if(!checkColumnExist(db, "inspect_task", "deviceSystemId")) {
						sql = "ALTER TABLE inspect_task ADD deviceSystemId TEXT ;";
						db.execSQL(sql);
					}
				}else if(97 == oldVersion){
					if (!checkColumnExist(db, "good_order", "shortIds")) {
						sql = "ALTER TABLE good_order ADD shortIds TEXT ;";
						db.execSQL(sql);
					}

					if (!checkColumnExist(db, "qpi_repair_order", "repairMaterial")) {
						sql = "ALTER TABLE qpi_repair_order ADD repairMaterial TEXT ;";
						db.execSQL(sql);
					}

					if (!checkColumnExist(db, "qpi_users", "isMaintainMan")) {
						sql = "ALTER TABLE qpi_users ADD isMaintainMan TEXT ;";
						db.execSQL(sql);
					}
				}else if(98 == oldVersion){
					if (!checkColumnExist(db, "qpi_repair_record", "payTypeId")) {
						sql = "ALTER TABLE qpi_repair_record ADD payTypeId TEXT ;";
						db.execSQL(sql);
					}
				}else if(99 == oldVersion){
					if (!checkColumnExist(db, "inspect_task", "inspectRank")) {
						sql = "ALTER TABLE inspect_task ADD inspectRank TEXT ;";
						db.execSQL(sql);
					}
				}else if(100 == oldVersion){
					if (!checkColumnExist(db, "qpi_repair_order", "orderFromType")) {
						sql = "ALTER TABLE qpi_repair_order ADD orderFromType TEXT ;";
						db.execSQL(sql);
					}
				}else if(101 == oldVersion){
					if (!checkColumnExist(db, "equipment_infor", "longitude")) {
						sql = "ALTER TABLE equipment_infor ADD longitude TEXT ;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "equipment_infor", "latitude")) {
						sql = "ALTER TABLE equipment_infor ADD latitude TEXT ;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "good_order", "orderType")) {
						// Lower-case "text" is the same type as TEXT in SQLite.
						sql = "ALTER TABLE good_order ADD orderType text ;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "inspect_road", "helpUserInfo")) {
						sql = "ALTER TABLE inspect_road ADD helpUserInfo text ;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "inspect_task", "helpUserInfo")) {
						sql = "ALTER TABLE inspect_task ADD helpUserInfo text ;";
						db.execSQL(sql);
					}

				}else if(104 == oldVersion){
					if (!checkColumnExist(db, "qpi_cate", "userId")) {
						sql = "ALTER TABLE qpi_cate ADD userId TEXT ;";
						db.execSQL(sql);
					}

					if (!checkColumnExist(db, "qpi_cate_project", "userId")) {
						sql = "ALTER TABLE qpi_cate_project ADD userId TEXT ;";
						db.execSQL(sql);
					}
				}else if(106 == oldVersion) {
					if (!checkColumnExist(db, "inspect_task", "ruleInfo")) {
						sql = "ALTER TABLE inspect_task ADD ruleInfo TEXT ;";
						db.execSQL(sql);
					}
				}else if(107 == oldVersion){
					if (!checkColumnExist(db, "qpi_repair_order", "ownerPhone")) {
						sql = "ALTER TABLE qpi_repair_order ADD ownerPhone TEXT ;";
						db.execSQL(sql);
					}
				}else if(108 == oldVersion){
					if (!checkColumnExist(db, "good_order", "orderType")) {
						sql = "ALTER TABLE good_order ADD orderType text ;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "inspect_road", "helpUserInfo")) {
						sql = "ALTER TABLE inspect_road ADD helpUserInfo text ;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "inspect_task", "helpUserInfo")) {
						sql = "ALTER TABLE inspect_task ADD helpUserInfo text ;";
						db.execSQL(sql);
					}
				}else if(109 == oldVersion){
					if (!checkColumnExist(db, "qpi_repair_order", "taskOperateFlow")) {
						sql = "ALTER TABLE qpi_repair_order ADD taskOperateFlow TEXT ;";
						db.execSQL(sql);
					}

				}else if(110 == oldVersion){
					if (!checkColumnExist(db, "checkPointScanTable", "checkPonitLocusDeviceType")) {
						sql = "ALTER TABLE checkPointScanTable ADD checkPonitLocusDeviceType TEXT ;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "checkPointScanTable", "checkPonitLocusDeviceId")) {
						sql = "ALTER TABLE checkPointScanTable ADD checkPonitLocusDeviceId TEXT ;";
						db.execSQL(sql);
					}
				}else if(111 == oldVersion){
					if (!checkColumnExist(db, "equipment_record", "roadId")) {
						sql = "ALTER TABLE equipment_record ADD roadId TEXT ;";
						db.execSQL(sql);
					}
				}else if(112 == oldVersion){
					if (!checkColumnExist(db, "qpi_repair_order", "appointTime")) {
						sql = "ALTER TABLE qpi_repair_order ADD appointTime TEXT ;";
						db.execSQL(sql);
					}
				}else if(113 == oldVersion){
					if (!checkColumnExist(db, "qpi_users", "faceId")) {
						sql = "ALTER TABLE qpi_users ADD faceId TEXT ;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_users", "faceRegTime")) {
						sql = "ALTER TABLE qpi_users ADD faceRegTime TEXT ;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "project_table", "isFaceVerify")) {
						sql = "ALTER TABLE project_table ADD isFaceVerify TEXT ;";
						db.execSQL(sql);
					}
				}else if(114 == oldVersion){
					if (!checkTableExist(db, "sign_area")) {
						sql = "create table sign_area (_id integer primary key autoincrement,userId TEXT,projectId TEXT,signAreaId TEXT,signAreaName TEXT,signAreaPoints TEXT);";
						db.execSQL(sql);
					}
				}else if(115 == oldVersion) {
					if (!checkColumnExist(db, "problem_type_table", "userId")) {
						sql = "ALTER TABLE problem_type_table ADD userId TEXT ;";
						db.execSQL(sql);
				}
				}else if(116 == oldVersion) {
					if (!checkColumnExist(db, "position_table", "areaId")) {
						sql = "ALTER TABLE position_table ADD areaId TEXT ;";
						db.execSQL(sql);
					}
				}else if(117 == oldVersion) {
					if(!checkTableExist(db, "company_standard_table")) {
						sql = "create table company_standard_table (_id integer primary key autoincrement,companyTaskId TEXT,projectId TEXT,qpiStandardTemplateId TEXT);";
						db.execSQL(sql);
					}
				}else if(118 == oldVersion) {
					if (!checkColumnExist(db, "qpi_user", "workState")) {
						sql = "ALTER TABLE qpi_user ADD workState TEXT ;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_user", "lastCheckType")) {
						sql = "ALTER TABLE qpi_user ADD lastCheckType TEXT;";
						db.execSQL(sql);
					}
				}else if(119 == oldVersion) {
					if(!checkTableExist(db, "company_standard_table")) {
						sql = "create table company_standard_table (_id integer primary key autoincrement,companyTaskId TEXT,projectId TEXT,qpiStandardTemplateId TEXT);";
						db.execSQL(sql);
					}

					if (!checkColumnExist(db, "qpi_users", "isManager")) {
						sql = "ALTER TABLE qpi_users ADD isManager TEXT ;";
						db.execSQL(sql);
					}

				}else if(120 == oldVersion){
					if (!checkColumnExist(db, "leave_request_table", "vacationDay")) {
						sql = "ALTER TABLE leave_request_table ADD vacationDay TEXT;";
						db.execSQL(sql);
					}
				}else if(121 == oldVersion) {
					if(!checkTableExist(db, "qpi_patrol")) {
						sql = "create table qpi_patrol (_id integer primary key autoincrement,userId TEXT,projectId TEXT,userAccount TEXT,timestampVersion TEXT,myUserId TEXT,userName TEXT);";
						db.execSQL(sql);
					}

					if (!checkColumnExist(db, "qpi_user", "dbUserId")) {
						sql = "ALTER TABLE qpi_user ADD dbUserId TEXT;";
						db.execSQL(sql);
					}
				}else if(123 == oldVersion) {
					if (!checkColumnExist(db, "qpi_cate", "professional")) {
						sql = "ALTER TABLE qpi_cate ADD professional TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_user", "professions")) {
						sql = "ALTER TABLE qpi_user ADD professions TEXT;";
						db.execSQL(sql);
					}
					if (!checkColumnExist(db, "qpi_user", "supportCategorys")) {
						sql = "ALTER TABLE qpi_user ADD supportCategorys TEXT;";
						db.execSQL(sql);
					}
				}

				// Versions with no branch here change nothing, and the loop just steps past them.
				// These are versions below 18, 19, 35, 102, 103, 105 and 122, and anything from
				// 124 up. The loop ends when oldVersion equals newVersion. The branch for
				// newVersion itself does not run, because it describes the move to the version
				// after it.
				oldVersion++;
			} while (oldVersion < newVersion);

		}


		/**
		 * Reports whether table_name's stored CREATE statement mentions column_name. ALTER TABLE
		 * ADD rewrites that stored text, so columns added by earlier steps are found too. Returns
		 * false when the table does not exist or the query fails, and the caller then attempts the
		 * ADD.
		 */
		private boolean checkColumnExist(SQLiteDatabase db,String table_name,String column_name){
			boolean result =true;
			Cursor cursor = null;
			try {
				// The LIKE pattern wraps the name in %, so any occurrence of column_name anywhere
				// in the stored definition counts as a match. SQLite's LIKE ignores ASCII case.
				cursor = db.rawQuery(
										"select * from sqlite_master where name = ? and sql like ?",
										new String[] {table_name, "%" + column_name + "%" }
									);
				// Presence is decided by whether at least one sqlite_master row matches. The row's
				// contents are never read.
				if (  null == cursor  ||
				     !cursor.moveToFirst() )
				{
					result =false;
				}
			} catch (Exception e) {
				// A failed lookup is logged and treated as "absent". The caller then runs its
				// ALTER, and if the column was really there, that ALTER throws and rolls back the
				// upgrade.
				Log.e("error","checkIfColumnExist..."+e.getMessage());
				result =false;
			}
			finally{
				// Closes the cursor on both the success and the exception path, so no cursor
				// outlives the check.
				if (null != cursor && !cursor.isClosed()){
					cursor.close();
				}
			}
			return result;
		}
		
		/**
		 * Reports whether a table called table_name exists. Only rows of type 'table' count, so an
		 * index or view with that name does not. Returns false when the query fails.
		 */
		private boolean checkTableExist(SQLiteDatabase db,String table_name){
			boolean result =true;
			Cursor cursor = null;
			try {
				// The name comparison is an exact match against the name as it was created, so
				// callers must pass the same spelling used in the CREATE statement.
				cursor = db.rawQuery("select * from sqlite_master where type='table' and name= ?",
							new String[] {table_name});
				if (null == cursor					||
						!cursor.moveToFirst())
				{
					result =false;
				}
			} catch (Exception e) {
				// As in the column check, an error reads as "absent". The guarded create then runs
				// and throws if the table was really there.
				Log.e("error","checkIfColumnExist..."+e.getMessage());
				result =false;
			}
			finally{
				if (null != cursor && !cursor.isClosed()){
					cursor.close();
				}
			}
			return result;
		}
	}

}
