package qpistub;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Customer feedback orders (com.talvifen.feedback), 5902 /qpi/rest/crmTaskInfo/…: the followed list, the done and
 * closed lists, the records of orders, the handle/reply post and the users an order can be passed to.
 * Data: data.json's crmTasks (tags as XmlParseTool.parseCrmTasks reads them; currid the follower) and crmRecords
 * (tags as parseCrmTaskDetails reads them; taskId the order), read and written.
 */
public final class FeedbackPaths {

	private static final String CRM = "rest/crmTaskInfo/";

	private FeedbackPaths() {
	}

	public static void register(Server s) {
		// the orders the user follows, newer than version; each carries size (the count) and maxVersion
		s.qpi(CRM + "crmpostlist", r -> r.xml(tasks(MaintainPaths.withMax(CorePaths.newer(r,
				r.store.by("crmTasks", "currid", r.p("followUserid")), "version")))));
		// flag 1: finished (state 3), 0: closed (state 4); the orders the user took part in
		s.qpi(CRM + "crmCompPostlist", r -> {
			String state = "0".equals(r.p("flag")) ? "4" : "3";
			String user = r.p("userid");
			r.xml(tasks(r.store.where("crmTasks", t -> state.equals(Store.str(t, "state")) && tookPart(r.store, t, user))));
		});
		s.qpi(CRM + "getDetailList", r -> {
			List<String> ids = Arrays.asList(r.p("taskIds").split(","));
			r.xml(Xml.list("crmDealRecordBeans", "crmTaskDetail", r.store.where("crmRecords", o -> ids.contains(Store.str(o, "taskId")))));
		});
		s.qpi(CRM + "dealwith", FeedbackPaths::dealwith);
		s.qpi(CRM + "trackUserList", r -> {
			List<String> mine = CorePaths.ids(r.store.one("users", "userid", r.p("userId")));
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject u : r.store.all("users")) {
				for (String pid : CorePaths.ids(u)) {
					if (mine.contains(pid)) {
						out.add(Store.rec("userId", Store.str(u, "userid"), "userName", Store.str(u, "userName"),
								"projectId", pid, "userType", "1"));
					}
				}
			}
			r.xml(Xml.list("userBeans", "user", out));
		});
	}

	/** A record posted by the app: kept, and the order takes its state and (except an append, 11) its follower. */
	static void dealwith(Req r) throws IOException {
		JsonObject task = r.store.one("crmTasks", "recordId", r.p("taskId"));
		if (task == null) {
			r.xml(MaintainPaths.result("0"));
			return;
		}
		JsonObject rec = new JsonObject();
		Map<String, String> p = r.params();
		for (String k : new String[]{"recordId", "taskId", "recordDesc", "submitUserId", "submitDate", "followUserId", "operate", "state", "mtainTaskId"}) {
			rec.addProperty(k, p.getOrDefault(k, ""));
		}
		rec.addProperty("taskNum", Store.str(task, "recordNum"));
		rec.addProperty("submitUserName", Store.str(r.store.one("users", "userid", r.p("submitUserId")), "userName"));
		JsonObject follow = r.store.one("users", "userid", r.p("followUserId"));
		rec.addProperty("followUserName", Store.str(follow, "userName"));
		rec.addProperty("attachments", "0");
		r.store.put("crmRecords", "recordId", rec);
		if (!"11".equals(r.p("operate"))) {
			if (!r.p("state").isEmpty()) {
				task.addProperty("state", r.p("state"));
			}
			if (follow != null) {
				task.addProperty("currid", r.p("followUserId"));
				task.addProperty("currName", Store.str(follow, "userName"));
			}
		}
		if (!r.p("mtainTaskId").isEmpty()) {
			task.addProperty("mtainTaskId", r.p("mtainTaskId"));
		}
		MaintainPaths.touch(task);
		r.xml(MaintainPaths.result("1"));
	}

	/** The user follows the order, submitted it, or wrote one of its records. */
	static boolean tookPart(Store store, JsonObject t, String user) {
		if (user.equals(Store.str(t, "currid")) || user.equals(Store.str(t, "submitUserId"))) {
			return true;
		}
		String id = Store.str(t, "recordId");
		return !store.where("crmRecords", o -> id.equals(Store.str(o, "taskId"))
				&& (user.equals(Store.str(o, "submitUserId")) || user.equals(Store.str(o, "followUserId")))).isEmpty();
	}

	/** {@code <crmTaskBeans>} of crmTaskBean, each with size (the list's length) as the order download checks it. */
	static String tasks(List<JsonObject> l) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject t : l) {
			JsonObject c = t.deepCopy();
			c.addProperty("size", String.valueOf(l.size()));
			out.add(c);
		}
		return Xml.list("crmTaskBeans", "crmTaskBean", out);
	}
}
