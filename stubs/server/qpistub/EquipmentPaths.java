package qpistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Equipment inspection and maintenance (com.talvifen.equipment), all on 5902:
 * sync_SyncDevicePatrolRule_* (task download and uploads, task pool, approval, dashboard),
 * rest/devicePatrolRuleTask/applyClose, sync_SyncDevice_* (device recording) and the device portal pages.
 * Data: data.json's tasks (deviceCheckTask fields; userId "" = in the pool), equipTasks (route patrol), devices, standards,
 * deviceStates, inspectSystems, deviceSystems, engineRooms, cities, deviceLevels and brands. Uploads go to deviceCheckRecords,
 * roadRecords, relayRecords, closeApplies and the lists above.
 */
public final class EquipmentPaths {

	private static final String R = "sync_SyncDevicePatrolRule_";
	private static final String D = "sync_SyncDevice_";

	/** Columns of the phone's equipment_infor and device_table: a downloaded row holds only these. */
	private static final List<String> EQUIPMENT = Arrays.asList("deviceId", "deviceCode", "deviceName", "parentId",
			"buildingLocations", "eLevelId", "projectId", "pointId", "deviceNumber", "deviceGrade", "version", "sysId",
			"sysName", "fmDeviceTypeName", "deviceUsualName", "deviceDesc", "longitude", "latitude", "machId");
	private static final List<String> DEVICE = Arrays.asList("deviceCode", "deviceName", "deviceLocation",
			"deviceDescription", "cityId", "cityName", "brandId", "brandName", "deviceModelId", "deviceModelName",
			"deviceLevelId", "deviceLevelName", "deviceParentId", "deviceParentName", "projectId", "projectName",
			"deviceNumber", "deviceSpot", "deviceAddressId", "deviceConstructionContrator", "deviceContactPerson",
			"deviceContactPersonPhoneNumber", "deviceInstallationTimes", "deviceExpirationTime", "engineRoomeId",
			"deviceSystemId");

	private EquipmentPaths() {
	}

	public static void register(Server s) {
		// download (InspectSyncTool)
		s.qpi(R + "downloadTaskTI.do", r -> r.xml(Xml.list("list", "deviceCheckTask", r.store.by("tasks", "userId", r.p("userId")))));
		s.qpi(R + "downloadDeviceCheckRecordTI.do", r -> {
			List<String> ids = ids(r.store.by("tasks", "userId", r.p("userId")), "taskId");
			r.xml(Xml.list("list", "deviceCheckRecord", r.store.where("deviceCheckRecords", o -> ids.contains(Store.str(o, "taskId")))));
		});
		s.qpi(R + "downloadDeviceInfoTI.do", r -> {
			List<String> ids = new ArrayList<>();
			for (JsonObject t : r.store.by("tasks", "userId", r.p("userId"))) {
				ids.addAll(Arrays.asList(Store.str(t, "deviceIds").split(",")));
			}
			for (JsonObject t : r.store.by("equipTasks", "userId", r.p("userId"))) {
				ids.add(Store.str(t, "deviceId"));
			}
			for (JsonObject d : r.store.where("devices", o -> ids.contains(Store.str(o, "deviceId")))) {
				ids.add(Store.str(d, "parentId"));
			}
			r.xml(Xml.list("list", "equipment", only(r.store.where("devices", o -> ids.contains(Store.str(o, "deviceId"))), EQUIPMENT)));
		});
		// route patrol: the user's device tasks (equipment_task columns)
		s.qpi(R + "downloadEquipTaskTI.do", r -> r.xml(Xml.list("list", "equipTask", r.store.by("equipTasks", "userId", r.p("userId")))));
		s.qpi(R + "downloadStandardTI.do", r -> r.xml(Xml.list("list", "standard", r.store.all("standards"))));
		s.qpi(R + "downloadDeviceStateTI.do", r -> r.xml(Xml.list("list", "deviceState", r.store.all("deviceStates"))));
		s.qpi(R + "downloadPatrolUserTI.do", r -> {
			List<JsonObject> out = new ArrayList<>();
			List<String> mine = CorePaths.ids(r.store.one("users", "userid", r.p("userId")));
			for (JsonObject u : r.store.all("users")) {
				for (String p : CorePaths.ids(u)) {
					if (mine.contains(p)) {
						out.add(Store.rec("userId", Store.str(u, "userid"), "userName", Store.str(u, "userName"),
								"userAccount", Store.str(u, "userAccount"), "projectId", p));
					}
				}
			}
			r.xml(Xml.list("list", "user", out));
		});

		// uploads (InspectionRecordUploader): flag 1 is success
		s.qpi(R + "uploadTaskRalayRecordTI.do", r -> {
			CorePaths.keep(r, "relayRecords");
			// relayUserId is who relays it, manageUserId the new holder
			JsonObject t = r.store.one("tasks", "taskId", r.p("taskId"));
			JsonObject u = r.store.one("users", "userid", r.p("manageUserId"));
			if (t != null && u != null) {
				t.addProperty("userId", r.p("manageUserId"));
				t.addProperty("userName", Store.str(u, "userName"));
			}
			r.xml(flag(t != null));
		});
		s.qpi(R + "uploadDeviceCheckRecordTI.do", r -> {
			r.store.put("deviceCheckRecords", "recordId", rec(r));
			r.xml(flag(true));
		});
		s.qpi(R + "uploadRoadRecordTI.do", r -> {
			CorePaths.keep(r, "roadRecords");
			r.xml(flag(setState(r, r.p("taskState"))));
		});
		s.qpi(R + "uploadTaskStateTI.do", r -> r.xml(flag(setState(r, r.p("taskState")))));
		s.qpi(R + "updateTaskStateTI.do", r -> r.xml("<root>" + Xml.el("result", setState(r, r.p("taskState")) ? "1" : "0")
				+ Xml.el("comment", "") + "</root>"));
		s.qpi(R + "getGrabTaskMessageForUserTI.do", r -> r.xml("<root>" + Xml.el("result", "1") + Xml.el("comment", "") + "</root>"));

		// task pool, refuse, relay online, approval (JSON {result, msg})
		s.qpi(R + "getProjectByUserTI.do", r -> {
			JsonArray a = new JsonArray();
			for (JsonObject p : CorePaths.userProjects(r.store, r.p("userId"))) {
				String id = Store.str(p, "projectId");
				a.add(Store.rec("projectId", id, "projectName", Store.str(p, "projectName"),
						"counts", String.valueOf(pool(r, id, "").size())));
			}
			r.json(a);
		});
		s.qpi(R + "getSystemByProjectIdTI.do", r -> {
			JsonArray a = new JsonArray();
			JsonObject u = r.store.one("inspectUserSystems", "userId", r.p("userId"));
			List<String> chosen = u == null ? new ArrayList<>() : Arrays.asList(Store.str(u, "systemIds").split(","));
			for (JsonObject sy : r.store.all("inspectSystems")) {
				String id = Store.str(sy, "systemId");
				if (!r.p("projectId").isEmpty() && !r.p("projectId").equals(Store.str(sy, "projectId"))) {
					continue;
				}
				a.add(Store.rec("systemId", id, "systemName", Store.str(sy, "systemName"),
						"selected", chosen.contains(id) ? "1" : "0", "counts", String.valueOf(pool(r, r.p("projectId"), id).size())));
			}
			r.json(a);
		});
		s.qpi(R + "setSystemTI.do", r -> {
			r.store.put("inspectUserSystems", "userId", rec(r));
			r.json(ok("1", "Task range saved"));
		});
		s.qpi(R + "getWorkOrderListTI.do", r -> {
			List<JsonObject> l = pool(r, r.p("projectId"), r.p("systemId"));
			String kw = r.p("keyword");
			JsonArray a = new JsonArray();
			int page = r.p("currPage").isEmpty() ? 1 : Integer.parseInt(r.p("currPage"));
			int size = r.p("pageSize").isEmpty() ? 1000 : Integer.parseInt(r.p("pageSize"));
			int i = 0;
			for (JsonObject t : l) {
				if (!kw.isEmpty() && !Store.str(t, "ruleName").contains(kw)) {
					continue;
				}
				if (i >= (page - 1) * size && i < page * size) {
					a.add(t);
				}
				i++;
			}
			r.json(a);
		});
		s.qpi(R + "grabOrderTI.do", r -> r.json(grab(r, r.p("taskId"))));
		s.qpi(R + "grabOrdersTI.do", r -> {
			// result 1: all taken, 2: some (taskIds names those taken), 0: none
			List<String> asked = new ArrayList<>();
			List<String> taken = new ArrayList<>();
			for (String id : r.p("taskIds").split(",")) {
				if (!id.isEmpty()) {
					asked.add(id);
					if ("1".equals(Store.str(grab(r, id), "result"))) {
						taken.add(id);
					}
				}
			}
			JsonObject res = ok(taken.isEmpty() ? "0" : taken.size() == asked.size() ? "1" : "2", taken.size() + "/" + asked.size());
			res.addProperty("taskIds", String.join(",", taken));
			r.json(res);
		});
		s.qpi(R + "refuseOrderTI.do", r -> {
			JsonObject t = r.store.one("tasks", "taskId", r.p("taskId"));
			if (t != null) {
				t.addProperty("userId", "");
				t.addProperty("userName", "");
			}
			r.json(ok(t == null ? "0" : "1", t == null ? "no task" : "Task returned to the pool"));
		});
		s.qpi(R + "distributeOrderTI.do", r -> {
			JsonObject t = r.store.one("tasks", "taskId", r.p("taskId"));
			JsonObject u = r.store.one("users", "userid", r.p("userId"));
			if (t != null) {
				t.addProperty("userId", r.p("userId"));
				t.addProperty("userName", u == null ? "" : Store.str(u, "userName"));
			}
			r.json(ok(t == null ? "0" : "1", t == null ? "no task" : ""));
		});
		s.qpi(R + "getUserByProjectTI.do", r -> {
			JsonArray a = new JsonArray();
			for (JsonObject u : r.store.all("users")) {
				if (r.p("projectId").isEmpty() || CorePaths.ids(u).contains(r.p("projectId"))) {
					a.add(Store.rec("userid", Store.str(u, "userid"), "userName", Store.str(u, "userName")));
				}
			}
			r.json(a);
		});
		s.qpi(R + "getFinishTaskListTI.do", r -> {
			JsonArray a = new JsonArray();
			for (JsonObject t : CorePaths.userRecords(r.store, "tasks", r.p("userId"))) {
				if ("1".equals(Store.str(t, "taskState"))) {
					a.add(t);
				}
			}
			r.json(a);
		});
		s.qpi(R + "destroyTaskTI.do", r -> {
			CorePaths.keep(r, "taskApprovals");
			r.json(ok(setState(r, "5") ? "1" : "0", ""));
		});
		s.qpi(R + "getDictDetailTI.do", r -> {
			JsonArray a = new JsonArray();
			for (JsonObject d : r.store.by("dicts", "dictCode", r.p("dictCode"))) {
				a.add(Store.rec("detailid", Store.str(d, "detailid"), "detailName", Store.str(d, "detailName")));
			}
			JsonObject o = new JsonObject();
			o.add(r.p("dictCode"), a);
			r.json(o);
		});
		s.qpi(R + "getLpCategoryTaskCountsTI.do", r -> {
			JsonArray a = new JsonArray();
			// the pool's free tasks of each kind in the user's projects
			List<String> projects = CorePaths.ids(r.store.one("users", "userid", r.p("userId")));
			for (String c : new String[] {"1", "2", "4"}) {
				long n = r.store.by("tasks", "userId", "").stream().filter(t -> c.equals(Store.str(t, "lpCategory"))
						&& projects.contains(Store.str(t, "projectId"))).count();
				a.add(Store.rec("lpCategory", c, "counts", String.valueOf(n)));
			}
			r.json(a);
		});
		s.qpi(R + "getUserExcuteReportTI.do", r -> {
			List<JsonObject> mine = r.store.by("tasks", "userId", r.p("userId"));
			long done = mine.stream().filter(t -> "1".equals(Store.str(t, "taskState"))).count();
			String rate = mine.isEmpty() ? "0" : String.valueOf(done * 100 / mine.size());
			JsonObject u = r.store.one("users", "userid", r.p("userId"));
			// security dashboard (SafeHomeActivity): on-time rate, task amount, share of records that raised a follow-up order
			List<JsonObject> recs = r.store.where("deviceCheckRecords", o -> ids(mine, "taskId").contains(Store.str(o, "taskId")));
			long found = recs.stream().filter(o -> !Store.str(o, "followId").isEmpty()).count();
			r.json(Store.rec("taskFinishedRate", rate, "taskFinishedRate2", rate, "orderFinishedRate", rate,
					"finishedTimelyRate", rate + "%", "taskAmount", String.valueOf(mine.size()),
					"questionFoundRate", recs.isEmpty() ? "0" : String.valueOf(found * 100 / recs.size()),
					"isManager", u == null ? "0" : Store.str(u, "isManager")));
		});
		s.on(5902, "/qpi/rest/devicePatrolRuleTask/applyClose", r -> {
			CorePaths.keep(r, "closeApplies");
			boolean found = setState(r, "3"); // closed-pending, as the app marks it
			r.json("{\"retCode\":" + (found ? 1 : 0) + ",\"msg\":\"" + (found ? "" : "no task") + "\"}");
		});
		// the device web pages (device view by scan, warnings, dashboards), as the page's name and parameters ask
		s.on(5902, "/qpi/page/ebei/mobile/maintainDevice/*", EquipmentPaths::page);
		s.on(5902, "/qpi/page/app/mobile/maintainDevice/*", EquipmentPaths::page);
		s.on(5902, "/portal/page/app/mobile/maintainDevice/*", EquipmentPaths::page);

		// device recording (DeviceLoader)
		s.qpi(D + "getDeviceInfoTI.do", r -> {
			// parseDeviceInfo reads the server's deviceNumber as the app's device code and deviceCode as its number
			JsonObject d = r.store.one("devices", "deviceCode", r.p("deviceCode"));
			if (d != null) {
				d = d.deepCopy();
				d.addProperty("deviceNumber", r.p("deviceCode"));
				d.add("deviceCode", r.store.one("devices", "deviceCode", r.p("deviceCode")).get("deviceNumber"));
			}
			r.xml(d == null ? "<root></root>" : "<root>" + Xml.rec("deviceInfo", d) + "</root>");
		});
		// a device by its scanned number (deviceId): the hub's scan posts it (parseDeviceInfo, codes swapped as above), the
		// repair pool's scan gets it (parseDeviceList reads xmlBean); an unknown number answers no element, which both take as no device
		s.qpi(D + "getMaintainDeviceTI.do", r -> {
			JsonObject d = r.store.one("devices", "deviceNumber", r.p("deviceId"));
			JsonObject parent = d == null ? null : r.store.one("devices", "deviceId", Store.str(d, "parentId"));
			r.xml("<root>" + (d == null ? "" : "POST".equals(r.method()) ? Xml.rec("deviceInfo", Store.rec("deviceId", Store.str(d, "deviceId"),
					"deviceNumber", Store.str(d, "deviceCode"), "deviceCode", Store.str(d, "deviceNumber"), "deviceName", Store.str(d, "deviceName"),
					"parentDeviceId", Store.str(d, "parentId"), "parentDeviceName", Store.str(parent, "deviceName"),
					"deviceAddress", Store.str(d, "deviceLocation"), "projectId", Store.str(d, "projectId"), "projectName", Store.str(d, "projectName")))
					: Xml.rec("xmlBean", Store.rec("deviceId", Store.str(d, "deviceId"), "deviceName", Store.str(d, "deviceName"),
							"deviceCode", Store.str(d, "deviceNumber"), "address", Store.str(d, "deviceLocation"), "projectId", Store.str(d, "projectId"))))
					+ "</root>");
		});
		s.qpi(D + "downloadDeviceTI.do", r -> {
			List<JsonObject> l = r.p("engineRoomCode").isEmpty() ? CorePaths.userRecords(r.store, "devices", r.p("userId"))
					: r.store.by("devices", "engineRoomCode", r.p("engineRoomCode"));
			r.xml(Xml.list("list", "device", only(l, DEVICE)));
		});
		s.qpi(D + "uploadDeviceRecordTI.do", r -> { // not uploadDeviceTI: that is the MAC authorisation (QpiPaths)
			JsonObject d = rec(r);
			d.remove("_id");
			d.remove("sync");
			JsonObject old = r.store.one("devices", "deviceCode", r.p("deviceCode"));
			if (old != null) {
				for (String k : d.keySet()) {
					old.add(k, d.get(k));
				}
			} else {
				r.store.put("devices", "deviceCode", d);
			}
			r.xml(flag(true));
		});
		s.qpi(D + "uploadAssetTI.do", r -> {
			CorePaths.keep(r, "assets");
			r.xml(flag(true));
		});
		s.qpi(D + "downloadDeviceSystemTI.do", r -> r.xml(Xml.list("list", "deviceSystem", r.store.all("deviceSystems"))));
		s.qpi(D + "uploadEngineRoomTI.do", r -> {
			JsonObject e = rec(r);
			e.remove("_id");
			e.remove("sync");
			e.remove("userId");
			r.store.put("engineRooms", "engineRoomCode", e);
			r.xml(flag(true));
		});
		s.qpi(D + "downloadEngineRoomTI.do", r -> r.xml(Xml.list("list", "engineRoom", r.store.all("engineRooms"))));
		// base data of device recording (DeviceLoader.syncBaseData): cities, device levels (code tree), brands
		s.qpi(D + "downloadCityTI.do", r -> r.xml(Xml.list("list", "city", r.store.all("cities"))));
		s.qpi(D + "downloadDeviceLevelTI.do", r -> r.xml(Xml.list("list", "deviceLevel", r.store.all("deviceLevels"))));
		s.qpi(D + "downloadBrandTI.do", r -> r.xml(Xml.list("list", "brand", r.store.all("brands"))));
	}

	/** A device web page: deviceIndex/deviceListIndex (deviceNumber), deviceWarnMsgList, areaList/areaDeviceRep, staffPerform*. */
	private static void page(Req r) throws IOException {
		String name = r.path().substring(r.path().lastIndexOf('/') + 1).replaceAll("\\.html.*", "");
		List<String> items = new ArrayList<>();
		String title = name;
		if (name.equals("deviceIndex") || name.equals("deviceListIndex")) {
			String n = r.p("deviceNumber");
			JsonObject d = r.store.one("devices", "deviceNumber", n);
			String id = d == null ? "-" : Store.str(d, "deviceId");
			// a device's code shows it; a space's code (deviceListIndex) the devices in that room or under that device
			List<JsonObject> shown = name.equals("deviceIndex") ? r.store.by("devices", "deviceNumber", n) : r.store.where("devices",
					o -> n.equals(Store.str(o, "deviceNumber")) || n.equals(Store.str(o, "engineRoomCode")) || id.equals(Store.str(o, "parentId")));
			title = (name.equals("deviceIndex") ? "Device " : "Devices at ") + n;
			for (JsonObject o : shown) {
				String oid = Store.str(o, "deviceId");
				items.add(Store.str(o, "deviceName") + " (" + Store.str(o, "deviceNumber") + "), " + Store.str(o, "projectName") + ", "
						+ Store.str(o, "deviceLocation") + ", system " + Store.str(o, "sysName"));
				for (JsonObject t : r.store.where("tasks", t -> Arrays.asList(Store.str(t, "deviceIds").split(",")).contains(oid))) {
					String state = Store.str(t, "taskState");
					items.add("Task " + Store.str(t, "taskId") + " " + Store.str(t, "ruleName") + " (" + (Store.str(t, "userName").isEmpty()
							? "in the pool" : Store.str(t, "userName")) + "): " + ("0".equals(state) ? "pending" : "1".equals(state) ? "finished" : "state " + state));
				}
				for (JsonObject x : r.store.by("deviceCheckRecords", "deviceId", oid)) {
					items.add("Record " + Store.str(x, "submitTime") + ": " + Store.str(x, "recordDetail") + state(r, x));
				}
				for (JsonObject x : r.store.by("repairOrders", "deviceId", oid)) {
					items.add("Repair order " + Store.str(x, "receiptsCode") + " " + Store.str(x, "taskDesc") + ": " + Store.str(x, "receiptStateName"));
				}
			}
			if (shown.isEmpty()) {
				items.add("No device with number " + n);
			}
		} else if (name.equals("deviceWarnMsgList")) {
			// the user's tasks past their end unfinished, and their device records that found a device state or raised an order
			title = "Device warnings";
			String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
			List<JsonObject> mine = r.store.by("tasks", "userId", r.p("userId"));
			for (JsonObject t : mine) {
				if ("0".equals(Store.str(t, "taskState")) && !Store.str(t, "fullEndDate").isEmpty() && Store.str(t, "fullEndDate").compareTo(now) < 0) {
					items.add("Task " + Store.str(t, "taskId") + " " + Store.str(t, "ruleName") + " overdue since " + Store.str(t, "fullEndDate"));
				}
			}
			List<String> mineIds = ids(mine, "taskId");
			for (JsonObject x : r.store.where("deviceCheckRecords", o -> mineIds.contains(Store.str(o, "taskId"))
					&& !(Store.str(o, "deviceState") + Store.str(o, "followId")).isEmpty())) {
				JsonObject d = r.store.one("devices", "deviceId", Store.str(x, "deviceId"));
				items.add(Store.str(d, "deviceName") + " (" + Store.str(d, "deviceNumber") + "), " + Store.str(x, "submitTime") + ": "
						+ Store.str(x, "recordDetail") + state(r, x));
			}
		} else if (name.equals("areaList") || name.equals("areaDeviceRep")) {
			title = "Devices by area";
			for (JsonObject a : areas(r)) {
				List<String> projects = ids(r.store.by("projects", "areaId", Store.str(a, "areaId")), "projectId");
				List<JsonObject> tasks = r.store.where("tasks", t -> projects.contains(Store.str(t, "projectId")));
				List<String> taskIds = ids(tasks, "taskId");
				items.add(Store.str(a, "areaName") + ": " + r.store.where("devices", o -> projects.contains(Store.str(o, "projectId"))).size()
						+ " devices, " + tasks.size() + " tasks, " + tasks.stream().filter(t -> "1".equals(Store.str(t, "taskState"))).count()
						+ " finished, " + r.store.where("deviceCheckRecords", o -> taskIds.contains(Store.str(o, "taskId"))).size() + " records");
			}
		} else if (name.startsWith("staffPerform")) {
			// the staff of the user's projects (or the asked project) ranked by tasks finished, of the asked kind (type: lpCategory)
			title = "Performance ranking";
			List<String> kinds = r.p("type").isEmpty() ? Arrays.asList("1", "2") : Arrays.asList(r.p("type"));
			List<String> projects = r.p("projectId").isEmpty() ? ids(CorePaths.userProjects(r.store, r.p("userId")), "projectId")
					: Arrays.asList(r.p("projectId"));
			List<Object[]> rank = new ArrayList<>();
			for (JsonObject u : r.store.where("users", u -> CorePaths.ids(u).stream().anyMatch(projects::contains))) {
				List<JsonObject> tasks = r.store.where("tasks", t -> Store.str(u, "userid").equals(Store.str(t, "userId"))
						&& kinds.contains(Store.str(t, "lpCategory")));
				rank.add(new Object[] {Store.str(u, "userName"), tasks.stream().filter(t -> "1".equals(Store.str(t, "taskState"))).count(), tasks.size()});
			}
			rank.sort((a, b) -> Long.compare((Long) b[1], (Long) a[1]));
			for (Object[] x : rank) {
				items.add((items.size() + 1) + ". " + x[0] + ": " + x[1] + " of " + x[2] + " tasks finished");
			}
		} else {
			r.send(404, "not answered by stubs/server: " + r.path());
			return;
		}
		html(r, title, items);
	}

	/** The areas of the asked project, else of the user's projects, else all. */
	static List<JsonObject> areas(Req r) throws IOException {
		List<JsonObject> projects = !r.p("projectId").isEmpty() ? r.store.by("projects", "projectId", r.p("projectId"))
				: !r.p("userId").isEmpty() ? CorePaths.userProjects(r.store, r.p("userId")) : r.store.all("projects");
		List<String> ids = ids(projects, "areaId");
		return r.store.where("areas", a -> ids.contains(Store.str(a, "areaId")));
	}

	/** A record's device state and follow-up order, as a page shows them. */
	private static String state(Req r, JsonObject x) {
		JsonObject st = r.store.one("deviceStates", "deviceStateId", Store.str(x, "deviceState"));
		return (st == null ? "" : ", device " + Store.str(st, "deviceStateName"))
				+ (Store.str(x, "followId").isEmpty() ? "" : ", follow-up order " + Store.str(x, "followId"));
	}

	/** A web page: its title, then the items as a plain list ("None" when there are none). */
	static void html(Req r, String title, List<String> items) throws IOException {
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(Xml.esc(title))
				.append("</title></head><body><ul>");
		for (String i : items.isEmpty() ? Arrays.asList("None") : items) {
			sb.append("<li>").append(Xml.esc(i)).append("</li>");
		}
		r.html(sb.append("</ul></body></html>").toString());
	}

	/** The pool: tasks nobody holds, of one project and one system (any when empty) and the asked lpCategory (pool). */
	private static List<JsonObject> pool(Req r, String projectId, String systemId) throws IOException {
		String category = r.p("lpCategory");
		return r.store.where("tasks", t -> Store.str(t, "userId").isEmpty()
				&& (category.isEmpty() || category.equals(Store.str(t, "lpCategory")))
				&& (projectId.isEmpty() || projectId.equals(Store.str(t, "projectId")))
				&& (systemId.isEmpty() || systemId.equals(Store.str(t, "patrolSysId"))));
	}

	private static JsonObject grab(Req r, String taskId) throws IOException {
		JsonObject t = r.store.one("tasks", "taskId", taskId);
		boolean free = t != null && Store.str(t, "userId").isEmpty();
		if (free) {
			JsonObject u = r.store.one("users", "userid", r.p("userId"));
			t.addProperty("userId", r.p("userId"));
			t.addProperty("userName", u == null ? "" : Store.str(u, "userName"));
		}
		return ok(free ? "1" : "0", free ? "Task grabbed" : "taken");
	}

	private static boolean setState(Req r, String state) throws IOException {
		JsonObject t = r.store.one("tasks", "taskId", r.p("taskId"));
		if (t != null && !state.isEmpty()) {
			t.addProperty("taskState", state);
		}
		return t != null;
	}

	private static JsonObject rec(Req r) throws IOException {
		JsonObject o = new JsonObject();
		r.params().forEach(o::addProperty);
		return o;
	}

	private static List<JsonObject> only(List<JsonObject> l, List<String> keys) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject o : l) {
			JsonObject c = new JsonObject();
			for (String k : keys) {
				if (o.has(k)) {
					c.add(k, o.get(k));
				}
			}
			out.add(c);
		}
		return out;
	}

	private static List<String> ids(List<JsonObject> l, String key) {
		List<String> out = new ArrayList<>();
		for (JsonObject o : l) {
			out.add(Store.str(o, key));
		}
		return out;
	}

	private static String flag(boolean ok) {
		return "<root>" + Xml.el("flag", ok ? "1" : "0") + "</root>";
	}

	private static JsonObject ok(String result, String msg) {
		return Store.rec("result", result, "msg", msg);
	}
}
