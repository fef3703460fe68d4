package qpistub;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Attendance and leave (com.talvifen.attendance, com.talvifen.leave), 5902 /qpi/…: sign areas, the punch card and its
 * history page, the face id of a user, leave types, leave records up and down, cancelling a leave; the security
 * dashboard's performance page. Data: data.json's signAreas (tags as parseAttendanceAreas reads them), leaveTypes;
 * punches (punchCards) and leave records (leaveRecords, tags as parseLeaveRequests reads them) are kept as posted.
 */
public final class FieldPaths {

	private FieldPaths() {
	}

	public static void register(Server s) {
		// attendance (DataSyncTask syncSignAreas, DataSyncTask2 punchCard/modifyUserInfo, QPISignInActivity history page)
		s.qpi("sync_SyncDailyTask_getAttendanceAreasByUserIdTI.do", r -> {
			List<String> mine = CorePaths.ids(r.store.one("users", "userid", r.p("userId")));
			r.xml(Xml.list("list", "ProjectAttendanceArea", r.store.where("signAreas", a -> mine.contains(Store.str(a, "projectId")))));
		});
		s.qpi("sync_SyncUserPunchCard_userPunchCardTI.do", FieldPaths::punch);
		s.qpi("sync_SyncDailyTask_modifyUserInfoTI.do", r -> {
			JsonObject u = r.store.one("users", "userid", r.p("userId"));
			if (u != null) {
				for (String k : new String[] {"faceId", "faceRegTime"}) {
					if (!r.p(k).isEmpty()) {
						u.addProperty(k, r.p(k));
					}
				}
			}
			r.xml("<root>" + Xml.el("result", u != null ? "1" : "0") + "</root>");
		});
		s.on(5902, "/qpi/page/mobile/personal/personSignList.html", r -> {
			JsonObject u = r.store.one("users", "userid", r.p("g_userId"));
			StringBuilder sb = new StringBuilder("<html><body><table>");
			for (JsonObject p : r.store.by("punchCards", "userAccount", Store.str(u, "userAccount"))) {
				sb.append("<tr><td>").append(Xml.esc(Store.str(p, "submitTime"))).append("</td><td>")
						.append("1".equals(Store.str(p, "checkType")) ? "in" : "out").append("</td><td>")
						.append(Xml.esc(Store.str(p, "projectName"))).append("</td></tr>");
			}
			r.html(sb.append("</table></body></html>").toString());
		});
		s.on(5902, "/qpi/page/app/mobile/maintainDevice/staffPerformance.html", r -> {
			List<JsonObject> mine = r.store.by("tasks", "userId", r.p("userId"));
			long done = mine.stream().filter(t -> "1".equals(Store.str(t, "taskState"))).count();
			r.html("<html><body>" + Xml.esc(r.p("userId")) + ": " + done + "/" + mine.size() + "</body></html>");
		});

		// leave (LeaveSyncTool, QPILeaveRequestActivity, QPILeaveRequestListActivity)
		s.qpi("sync_SyncTbpVacation_getVacationTypeTI.do", r -> r.xml(Xml.list("list", "vacationType", r.store.all("leaveTypes"))));
		s.qpi("sync_SyncTbpVacation_uploadVacationRecordTI.do", r -> {
			JsonObject old = r.store.one("leaveRecords", "recordId", r.p("recordId"));
			JsonObject type = r.store.one("leaveTypes", "detailid", r.p("type"));
			JsonObject rec = Store.rec("recordId", r.p("recordId"), "type", r.p("type"), "vacationTypeName", Store.str(type, "detailName"),
					"beginTime", r.p("beginTime"), "endTime", r.p("endTime"), "submitTime", now(), "vacationDay", r.p("vacationDay"),
					"recordDesc", r.p("recordDesc"), "userId", r.p("userId"),
					// a new request waits for approval (0); a resubmitted one keeps its state
					"status", old == null ? "0" : Store.str(old, "status"));
			r.store.put("leaveRecords", "recordId", rec);
			if (old == null) {
				ChatPaths.askLeaveApproval(r.store, rec);
			}
			r.xml("<root>" + Xml.el("recordId", r.p("recordId")) + "</root>");
		});
		s.qpi("sync_SyncTbpVacation_downloadVacationRecordTI.do",
				r -> r.xml(Xml.list("list", "leaveRequest", r.store.by("leaveRecords", "userId", r.p("userId")))));
		// statu: 1 cancelled, 0 no id, 2 no such record, 3 not cancellable (refused or already cancelled)
		s.qpi("performance_TbpVacationRecord_cancelLeaveTI.do", r -> {
			String id = r.p("recordId");
			JsonObject rec = id.isEmpty() ? null : r.store.one("leaveRecords", "recordId", id);
			String statu = id.isEmpty() ? "0" : rec == null ? "2"
					: "2".equals(Store.str(rec, "status")) || "3".equals(Store.str(rec, "status")) ? "3" : "1";
			if ("1".equals(statu)) {
				rec.addProperty("status", "3");
				if (!r.p("cancelTime").isEmpty()) {
					rec.addProperty("endTime", r.p("cancelTime"));
				}
			}
			r.xml("<xmlBean>" + Xml.el("statu", statu) + Xml.el("recordId", id) + "</xmlBean>");
		});
	}

	/** flag 1: the first punch of this kind today; 2: a repeat of it. */
	static void punch(Req r) throws java.io.IOException {
		String day = r.p("submitTime").length() >= 10 ? r.p("submitTime").substring(0, 10) : now().substring(0, 10);
		String account = r.p("userAccount");
		String checkType = r.p("checkType");
		boolean repeat = !r.store.where("punchCards", p -> account.equals(Store.str(p, "userAccount"))
				&& checkType.equals(Store.str(p, "checkType")) && Store.str(p, "submitTime").startsWith(day)).isEmpty();
		JsonObject rec = CorePaths.keep(r, "punchCards");
		rec.addProperty("signInId", Store.str(rec, "id"));
		r.xml("<userPunchCard>" + Xml.el("flag", repeat ? "2" : "1") + Xml.el("checkTime", r.p("submitTime"))
				+ Xml.el("signInId", Store.str(rec, "id")) + Xml.el("buildLocation", r.p("projectName"))
				+ Xml.el("projectId", r.p("projectId")) + Xml.el("projectName", r.p("projectName")) + "</userPunchCard>");
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
