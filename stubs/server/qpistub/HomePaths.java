package qpistub;

import com.google.gson.JsonObject;

import java.util.List;

/** Paths of the start and the home hub: today's sign-in state of a user (home page panel, sign-in screen). */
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
	}
}
