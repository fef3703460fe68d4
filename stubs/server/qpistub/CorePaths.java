package qpistub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Login, the first sync's base data, version checks and attachment records (port 5902, /qpi/). */
public final class CorePaths {

	private CorePaths() {
	}

	/** Attachment-record paths ({@code ?fileType&recordId&fileId&fileStatu&createTime…} → parseFileDownloadInfo). */
	static final String[] FILE_INFO = {
			"sync_SyncDailyTask_uploadFileInfoTI.do", "sync_SyncDailyTask_uploadSampFileInfoTI.do",
			"sync_SyncDevicePatrolRule_uploadRecordFileInfoTI.do", "sync_SyncDevicePatrolRule_uploadTaskFileInfoTI.do",
			"sync_SyncDevicePatrol_uploadDevicePatrolFileInfoTI.do", "sync_SyncDevicePatrol_uploadRouteAttInfoTI.do",
			"sync_SyncDistTask_uploadDistFileInfoTI.do", "sync_SyncMaintainTask_uploadMaintainFileInfoTI.do",
			"sync_SyncMaintainTask_uploadMtainSignFileInfoTI.do", "sync_SyncMaintenance_uploadDeviceControlFileInfoTI.do",
			"sync_SyncPatrolTask_uploadPatrolFileInfoTI.do", "sync_SyncTbpVacation_uploadVacFileInfoTI.do",
			"rest/crmTaskInfo/uploadDealwithFile"};

	public static void register(Server s) {
		s.qpi("sync_SyncDailyTask_terminalUserLoginTI.do", CorePaths::login);
		s.qpi("rest/mtainTaskInfo/findMtainUserProjectResult", r -> {
			JsonObject u = r.store.one("users", "userid", r.p("userId"));
			JsonObject o = new JsonObject();
			o.addProperty("flag", u == null ? "0" : "1");
			o.addProperty("isManager", Store.str(u, "isManager").isEmpty() ? "0" : Store.str(u, "isManager"));
			o.addProperty("isRepairer", Store.str(u, "isRepairer").isEmpty() ? "0" : Store.str(u, "isRepairer"));
			r.json(o);
		});
		s.qpi("sync_SyncBasicData_checkAppVersionTI.do", r -> r.json(app(r)));
		s.on(5903, "/filemanager/ProductVersionServlet", r -> r.json(app(r)));
		s.qpi("sync_SyncDailyTask_getLatestVersionTI.do", r -> {
			String apk = Store.str(app(r), "downloadURL");
			r.xml("<root>" + Xml.el("result", apk.isEmpty() ? "hasNotVersion" : "hasVersion") + Xml.el("downloadURL", apk) + "</root>");
		});
		s.qpi("sync_SyncDailyTask_getProjectListTI.do", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject p : newer(r, userProjects(r.store, r.p("userId")), "version")) {
				JsonObject o = p.deepCopy();
				o.addProperty("hasNext", "N");
				out.add(o);
			}
			r.xml(Xml.list("list", "project", out));
		});
		s.qpi("sync_SyncDailyTask_getAreaListTI.do", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject a : newer(r, r.store.all("areas"), "version")) {
				JsonObject o = a.deepCopy();
				o.addProperty("hasNext", "N");
				out.add(o);
			}
			r.xml(Xml.list("list", "area", out));
		});
		s.qpi("sync_SyncBasicData_getAuthProjectTI.do", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject p : newer(r, userProjects(r.store, r.p("userId")), "version")) {
				out.add(Store.rec("projectid", Store.str(p, "projectId"), "version", Store.str(p, "version"),
						"operateBehavior", Store.str(p, "operateBehavior"), "areaId", Store.str(p, "areaId")));
			}
			r.xml(Xml.list("list", "authProjects", out));
		});
		s.qpi("sync_SyncBasicData_getBuildingListTI.do", r -> r.xml(Xml.list("list", "buildinglist",
				newer(r, r.store.by("buildings", "projectid", r.p("projectId")), "version"))));
		s.qpi("sync_SyncBasicData_getLocationListTI.do", r -> {
			String projectId = r.p("projectId");
			List<JsonObject> l = projectId.isEmpty() ? userRecords(r.store, "locations", r.p("userId"))
					: r.store.by("locations", "projectId", projectId);
			r.xml(Xml.list("list", "checkPoints", newer(r, l, "maxVersion")));
		});
		s.qpi("sync_SyncDailyTask_getRelationUsersTI.do", r -> {
			JsonObject me = r.store.one("users", "userAccount", r.p("userAccount"));
			Set<String> mine = new HashSet<>(ids(me));
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject u : r.store.all("users")) {
				if (u == me) {
					continue;
				}
				for (String pid : ids(u)) {
					if (mine.contains(pid)) {
						JsonObject p = r.store.one("projects", "projectId", pid);
						out.add(Store.rec("userid", Store.str(u, "userid"), "userAccount", Store.str(u, "userAccount"),
								"userName", Store.str(u, "userName"), "flag", "1", "projectId", pid,
								"projectName", Store.str(p, "projectName")));
						break;
					}
				}
			}
			r.xml(Xml.list("list", "user", out));
		});
		s.qpi("sync_SyncBasicData_downloadPartrolAddressInfoListTI.do", r -> patrolAddresses(r,
				newer(r, r.store.by("patrolAddresses", "projectId", r.p("projectId")), "maxVersion")));
		s.qpi("sync_SyncBasicData_downloadPartrolAddressInfoByIdTI.do", r -> patrolAddresses(r,
				r.store.by("patrolAddresses", "devicePartrolId", r.p("devicePatrolId"))));
		// beacon setup (QPISetupBeaconActivity): a check point's beacon, then its project's comma list of beacons
		s.qpi("sync_SyncDailyTask_updateCheckPointBeaconTI.do", r -> {
			String beacon = r.p("beaconAddress");
			r.store.by("patrolAddresses", "devicePartrolId", r.p("checkPointId")).forEach(a -> a.addProperty("beaconAddress", beacon));
			r.xml("<root>" + Xml.el("result", "1") + "</root>");
		});
		s.qpi("sync_SyncDailyTask_updateProjectBeaconTI.do", r -> {
			String beacons = r.p("beaconAddress");
			r.store.by("projects", "projectId", r.p("projectId")).forEach(p -> p.addProperty("beaconAddress", beacons));
			r.xml("<root>" + Xml.el("result", "1") + "</root>");
		});
		for (String name : FILE_INFO) {
			s.qpi(name, r -> {
				JsonObject rec = keep(r, "attachments");
				r.xml("<root>" + Xml.el("fileId", Store.str(rec, "fileId")) + Xml.el("flag", "1") + "</root>");
			});
		}
		s.qpi("qpistub/store", r -> r.json(r.store.dump()));
	}

	/** Login: the user's record as parseLoginResult reads it; a wrong password or account gets no user and a failing code. */
	static void login(Req r) throws IOException {
		JsonObject u = r.store.one("users", "userAccount", r.p("userAccount"));
		StringBuilder sb = new StringBuilder("<root>");
		if (u == null) {
			sb.append(Xml.el("resultCode", "3")).append(Xml.el("resultDesc", "no such user"));
		} else if (!Store.str(u, "password").equals(r.p("password"))) {
			sb.append(Xml.el("resultCode", "5")).append(Xml.el("resultDesc", "wrong password"));
		} else {
			sb.append("<user>");
			for (Map.Entry<String, JsonElement> e : u.entrySet()) {
				String k = e.getKey();
				if (e.getValue().isJsonPrimitive() && !k.equals("permission") && !k.equals("isManager")) {
					sb.append(Xml.el(k, e.getValue()));
				}
			}
			sb.append(Xml.el("terMenuUrl", Store.str(u, "permission")));
			StringBuilder projects = new StringBuilder();
			for (String pid : ids(u)) {
				JsonObject p = r.store.one("projects", "projectId", pid);
				projects.append(pid).append(',').append(Store.str(p, "projectName")).append(';');
			}
			sb.append(Xml.el("projectInfo", projects));
			sb.append(Xml.el("currTime", System.currentTimeMillis()));
			sb.append("</user>").append(Xml.el("resultCode", "0"));
		}
		r.xml(sb.append("</root>").toString());
	}

	/** Patrol addresses as parsePatrolAddresses2 reads them: all in one page (startIndex -1), size = their count. */
	static void patrolAddresses(Req r, List<JsonObject> l) throws IOException {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject a : l) {
			JsonObject o = a.deepCopy();
			o.addProperty("size", String.valueOf(l.size()));
			o.addProperty("startIndex", "-1");
			out.add(o);
		}
		r.xml(Xml.list("list", "partrolAddressList", out));
	}

	/** The app's version record ({@code "app"} in the data file): version, androidUrl, isNeedUpdate. */
	static JsonObject app(Req r) {
		JsonElement a = r.store.root.get("app");
		return a != null && a.isJsonObject() ? a.getAsJsonObject() : new JsonObject();
	}

	/** The project ids of a user's "projects" field (a list or a comma list). */
	static List<String> ids(JsonObject u) {
		List<String> out = new ArrayList<>();
		if (u == null || !u.has("projects")) {
			return out;
		}
		JsonElement e = u.get("projects");
		if (e.isJsonArray()) {
			e.getAsJsonArray().forEach(x -> out.add(Store.str(x)));
		} else {
			for (String s : Store.str(e).split(",")) {
				if (!s.trim().isEmpty()) {
					out.add(s.trim());
				}
			}
		}
		return out;
	}

	/** The projects of the user with this userid (all projects when the user names none). */
	public static List<JsonObject> userProjects(Store store, String userId) {
		List<String> ids = ids(store.one("users", "userid", userId));
		return store.where("projects", p -> ids.isEmpty() || ids.contains(Store.str(p, "projectId")));
	}

	/** The records of list {@code name} whose projectId is one of the user's projects. */
	public static List<JsonObject> userRecords(Store store, String name, String userId) {
		Set<String> ids = new HashSet<>();
		for (JsonObject p : userProjects(store, userId)) {
			ids.add(Store.str(p, "projectId"));
		}
		return store.where(name, o -> ids.contains(Store.str(o, "projectId")));
	}

	/** The records newer than the request's {@code version} parameter (all when it is empty), so version loops end. */
	public static List<JsonObject> newer(Req r, List<JsonObject> l, String versionKey) throws IOException {
		String since = r.p("version");
		if (since.isEmpty()) {
			return l;
		}
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject o : l) {
			String v = Store.str(o, versionKey);
			if (v.length() > since.length() || (v.length() == since.length() && v.compareTo(since) > 0)) {
				out.add(o);
			}
		}
		return out;
	}

	/** Stores the request's parameters as a new record of list {@code name} (with "id" set) and returns it. */
	public static JsonObject keep(Req r, String name) throws IOException {
		JsonObject rec = new JsonObject();
		for (Map.Entry<String, String> e : r.params().entrySet()) {
			rec.addProperty(e.getKey(), e.getValue());
		}
		if (!rec.has("id")) {
			rec.addProperty("id", r.store.newId());
		}
		rec.addProperty("path", r.path());
		return r.store.put(name, null, rec);
	}
}
