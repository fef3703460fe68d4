package qpistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The parcels desk (com.talvifen.express, 5902 /qpi/rest/expressManageInfo/…) and the online documents
 * (com.talvifen.document, Retrofit on 5802 /api/inter/…).
 * Data: data.json's expressTypes {expressTypeId, expressName}, expressReasons {reasonId, reasonStr}, expressOwners
 * {owerPhone, owerName, owerAddr, projectid, projectName}, expressOrders (tags as parseExpressList reads them, plus
 * kind "post"|"take"; stateId 0 = waiting to be sent, 1 = waiting to be collected, 2 = done, 3 = cancelled),
 * docCategories {id, name, parentId ("0" at the top)}, documents (fields as DocListResponse.InfoBean reads them, plus
 * pageCont, playurl and video: the file, beside the data file, that a video's playurl serves). Express answers: result 0 is success (the screens read it so), uploadExpressFiles 1.
 */
public final class ParcelsPaths {

	private static final String EXPRESS = "/qpi/rest/expressManageInfo/";

	private ParcelsPaths() {
	}

	public static void register(Server s) {
		s.on(5902, EXPRESS + "getExpressType", r -> r.xml(Xml.list("list", "express", r.store.all("expressTypes"))));
		s.on(5902, EXPRESS + "getCancelOrderReason", r -> r.xml(Xml.list("list", "express", r.store.all("expressReasons"))));
		s.on(5902, EXPRESS + "getAllProjectByUser", r -> projects(r, r.p("userId")));
		s.on(5902, EXPRESS + "getSupportProjectListByLoginId", r -> projects(r, r.p("loginId")));
		s.on(5902, EXPRESS + "getOwerInfoByOwerPhone",
				r -> r.xml(Xml.list("list", "express", r.store.by("expressOwners", "owerPhone", r.p("owerPhone")))));
		s.on(5902, EXPRESS + "getExpressOrderExisted", r -> {
			String kind = "1".equals(r.p("flag")) ? "post" : "take";
			String no = r.p("expressNo");
			boolean found = !r.store.where("expressOrders", o -> Store.str(o, "expressNo").equals(no)
					&& kind.equals(Store.str(o, "kind"))).isEmpty();
			r.xml("<root>" + Xml.el("result", found ? "1" : "0") + "</root>");
		});
		s.on(5902, EXPRESS + "getUnpostExpressOrderListByLoginId", r -> orders(r, "post", "0"));
		s.on(5902, EXPRESS + "getUntakeExpressOrderListByLoginId", r -> orders(r, "take", "1"));
		s.on(5902, EXPRESS + "newPostExpressOrder", r -> newOrder(r, "post", "0"));
		s.on(5902, EXPRESS + "newTakeExpressOrder", r -> newOrder(r, "take", "1"));
		s.on(5902, EXPRESS + "editExpressOrder", r -> {
			JsonObject o = r.store.one("expressOrders", "expressId", r.p("expressId"));
			if (o == null) {
				result(r, 1, "no such order");
				return;
			}
			if (!r.p("expressNo").isEmpty()) {
				o.addProperty("expressNo", r.p("expressNo"));
			}
			JsonObject type = r.store.one("expressTypes", "expressTypeId", r.p("expressType"));
			if (type != null) {
				o.addProperty("expressTypeId", Store.str(type, "expressTypeId"));
				o.addProperty("expressName", Store.str(type, "expressName"));
			}
			result(r, 0, "");
		});
		s.on(5902, EXPRESS + "updateUnpostExpressOrderStatusOfExpressId", ParcelsPaths::status);
		s.on(5902, EXPRESS + "updateUntakeExpressOrderStatusOfExpressId", ParcelsPaths::status);
		s.on(5902, EXPRESS + "uploadExpressFiles", r -> {
			CorePaths.keep(r, "expressFiles");
			result(r, 1, "");
		});

		s.on(5802, "/api/inter/getCategoryList", r -> {
			String parent = !r.p("secondId").isEmpty() ? r.p("secondId") : !r.p("firstId").isEmpty() ? r.p("firstId") : "0";
			JsonObject o = new JsonObject();
			o.addProperty("result", 1);
			o.addProperty("msg", "");
			o.add("info", array(r.store.by("docCategories", "parentId", parent)));
			r.json(o);
		});
		s.on(5802, "/api/inter/getDocList", r -> {
			String first = r.p("firstId");
			String second = r.p("secondId");
			String third = r.p("thirdId");
			List<JsonObject> docs = r.store.where("documents", d -> match(d, "first_id", first)
					&& match(d, "second_id", second) && match(d, "third_id", third));
			int current = Math.max(1, num(r.p("current"), 1));
			int rows = Math.max(1, num(r.p("rowCount"), 10));
			JsonObject o = new JsonObject();
			o.addProperty("result", 1);
			o.addProperty("msg", "");
			o.addProperty("total", docs.size());
			int from = Math.min(docs.size(), (current - 1) * rows);
			o.add("info", array(docs.subList(from, Math.min(docs.size(), from + rows))));
			r.json(o);
		});
		s.on(5802, "/api/video/*", ParcelsPaths::video);
		s.on(5802, "/api/inter/getViewParamByDocId", r -> {
			JsonObject d = r.store.one("documents", "document_id", r.p("documentId"));
			JsonObject o = new JsonObject();
			if (d == null) {
				o.addProperty("result", 0);
				o.addProperty("msg", "no such document");
			} else {
				o.addProperty("result", 1);
				o.addProperty("msg", "");
				o.addProperty("title", Store.str(d, "title"));
				o.addProperty("host", "http://127.0.0.1:5802/api/doc/");
				o.addProperty("token", "stub-" + Store.str(d, "document_id"));
				o.addProperty("pageCont", num(Store.str(d, "pageCont"), 1));
				o.addProperty("playurl", Store.str(d, "playurl"));
				o.addProperty("thum", "");
			}
			r.json(o);
		});
	}

	/** A video document's playurl (DocumentAdvancedPlayActivity's VideoView): the file its "video" field names. */
	private static void video(Req r) throws java.io.IOException {
		JsonObject d = r.store.where("documents", x -> Store.str(x, "playurl").endsWith(":5802" + r.path())).stream().findFirst().orElse(null);
		FilePaths.plain(r, d == null ? null : new java.io.File(r.store.dataDir, Store.str(d, "video")), "video/mp4");
	}

	private static void projects(Req r, String userId) throws java.io.IOException {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject p : CorePaths.userProjects(r.store, userId)) {
			out.add(Store.rec("projectid", Store.str(p, "projectId"), "projectName", Store.str(p, "projectName")));
		}
		r.xml(Xml.list("list", "express", out));
	}

	/** One page of the user's projects' orders of a kind in a state; searchField matches phone or express number. */
	private static void orders(Req r, String kind, String state) throws java.io.IOException {
		List<String> mine = new ArrayList<>();
		for (JsonObject p : CorePaths.userProjects(r.store, r.p("loginId"))) {
			mine.add(Store.str(p, "projectId"));
		}
		String project = r.p("projectId");
		String search = r.p("searchField");
		List<JsonObject> l = r.store.where("expressOrders", o -> kind.equals(Store.str(o, "kind"))
				&& state.equals(Store.str(o, "stateId"))
				&& (project.isEmpty() ? mine.contains(Store.str(o, "projectid")) : project.equals(Store.str(o, "projectid")))
				&& (search.isEmpty() || Store.str(o, "owerPhone").contains(search) || Store.str(o, "expressNo").contains(search)));
		int page = Math.max(1, num(r.p("pageNum"), 1));
		int size = Math.max(1, num(r.p("perSize"), 20));
		int from = Math.min(l.size(), (page - 1) * size);
		r.xml(Xml.list("list", "express", l.subList(from, Math.min(l.size(), from + size))));
	}

	private static void newOrder(Req r, String kind, String state) throws java.io.IOException {
		if (r.p("expressNo").isEmpty() || r.p("projectId").isEmpty()) {
			result(r, 1, "expressNo and projectId are required");
			return;
		}
		JsonObject type = r.store.one("expressTypes", "expressTypeId", r.p("expressType"));
		JsonObject o = Store.rec("expressId", r.store.newId(), "expressNo", r.p("expressNo"),
				"expressTypeId", r.p("expressType"), "expressName", Store.str(type, "expressName"),
				"owerName", r.p("owerName"), "owerPhone", r.p("owerPhone"), "owerAddr", r.p("owerAddr"),
				"createDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "stateId", state,
				"projectid", r.p("projectId"), "kind", kind, "submitUserId", r.p("submitUserId"));
		r.store.put("expressOrders", "expressId", o);
		result(r, 0, "");
	}

	/** actionId 1 sent, 2 collected (done); cancelling (a cancelReasonId given) → 3. */
	private static void status(Req r) throws java.io.IOException {
		JsonObject o = r.store.one("expressOrders", "expressId", r.p("expressId"));
		if (o == null) {
			result(r, 1, "no such order");
			return;
		}
		o.addProperty("stateId", r.p("cancelReasonId").isEmpty() ? "2" : "3");
		o.addProperty("actionId", r.p("actionId"));
		o.addProperty("operator", r.p("loginId"));
		o.addProperty("remark", r.p("remark"));
		o.addProperty("cancelReasonId", r.p("cancelReasonId"));
		result(r, 0, "");
	}

	private static void result(Req r, int result, String msg) throws java.io.IOException {
		r.xml("<list>" + Xml.el("result", result) + Xml.el("msg", msg) + "</list>");
	}

	private static boolean match(JsonObject d, String key, String want) {
		return want.isEmpty() || want.equals(Store.str(d, key));
	}

	private static int num(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	private static JsonArray array(List<JsonObject> l) {
		JsonArray a = new JsonArray();
		for (JsonObject o : l) {
			a.add(o);
		}
		return a;
	}
}
