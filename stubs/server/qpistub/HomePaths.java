package qpistub;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * Paths of the start and the home hub: today's sign-in state of a user (home page panel, sign-in screen) and the
 * user's check statistics (QPIProjectMainActivity, parseCompletionStats).
 */
final class HomePaths {

	private HomePaths() {
	}

	static void register(Server s) {
		// The user's last punch card (FieldPaths stores them): statu 1 with its fields, statu 0 when there is none.
		s.qpi("sync_SyncDailyTask_getLandingSignStatuTI.do", r -> {
			JsonObject user = r.store.one("users", "userid", r.p("userId"));
			String account = Store.str(user, "userAccount");
			List<JsonObject> punches = r.store.where("punchCards", p -> account.equals(Store.str(p, "userAccount")));
			if (user == null || punches.isEmpty()) {
				r.xml("<xmlBean>" + Xml.el("statu", "0") + "</xmlBean>");
				return;
			}
			JsonObject p = punches.get(punches.size() - 1);
			r.xml("<xmlBean>" + Xml.el("statu", "1") + Xml.el("signIn", Store.str(p, "checkType"))
					+ Xml.el("signTime", Store.str(p, "submitTime")) + Xml.el("signAddress", Store.str(p, "projectName"))
					+ Xml.el("signProjectId", Store.str(p, "projectId")) + Xml.el("signProjectName", Store.str(p, "projectName"))
					+ Xml.el("coordinateX", Store.str(p, "coordinateX")) + Xml.el("coordinateY", Store.str(p, "coordinateY"))
					+ "</xmlBean>");
		});
		// Rates over the user's QPI tasks (qpiTasks), their records (qpiDetails), duty locations and scanned check points.
		s.qpi("sync_SyncDailyTask_getPersonDataTI.do", r -> {
			String userId = r.p("userId");
			String account = Store.str(r.store.one("users", "userid", userId), "userAccount");
			List<JsonObject> tasks = r.store.by("qpiTasks", "userId", userId);
			List<JsonObject> records = r.store.by("qpiDetails", "checkerAccount", account);
			List<JsonObject> problems = r.store.where("qpiDetails", d -> account.equals(Store.str(d, "checkerAccount"))
					&& !"1".equals(Store.str(d, "conclusion")));
			List<JsonObject> duties = r.store.by("dutyLocations", "userId", userId);
			long done = tasks.stream().filter(t -> !r.store.by("qpiDetails", "taskId", Store.str(t, "taskId")).isEmpty()).count();
			long swept = duties.stream().filter(d -> !r.store.where("checkPointScans", c -> userId.equals(Store.str(c, "userId"))
					&& Store.str(d, "devicePatrolId").equals(Store.str(c, "locusId"))).isEmpty()).count();
			long rectified = problems.stream().filter(d -> !Store.str(d, "reCheckerAccount").isEmpty()).count();
			r.xml("<xmlBean>" + Xml.el("statu", "1") + Xml.el("taskCompletionRate", rate(done, tasks.size()))
					+ Xml.el("problemFindingRate", rate(problems.size(), records.size()))
					+ Xml.el("sweepCoverageRate", rate(swept, duties.size()))
					+ Xml.el("rectCompletionRate", rate(rectified, problems.size())) + "</xmlBean>");
		});
	}

	/** n of total as a whole percentage ("0%" of none). */
	static String rate(long n, long total) {
		return (total == 0 ? 0 : n * 100 / total) + "%";
	}
}
