package qpistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Repair orders (com.talvifen.maintain): reference data (users, flow, actions, categories, services,
 * dictionaries, warning levels), order and record upload and download, the online lists (task pool, team
 * states, rush) and the small posts around them, all on 5902 under /qpi/.
 * Data: data.json's maintainFlows, maintainActions, maintainCates, maintainServices, dicts, warningLevels
 * (read), repairOrders and repairRecords (read and written, tags as parseMaintainTaskDetails and
 * parseMaintainRecords read them).
 */
public final class MaintainPaths {

	/** The same endpoint is called under several prefixes. */
	private static final String[] PREFIXES = {"", "page/app/", "page/ebei/", "page/mobile/", "page/sample/", "rest/mtainTaskInfo/"};

	private static final AtomicLong LAST_VERSION = new AtomicLong();

	private MaintainPaths() {
	}

	public static void register(Server s) {
		// reference data
		all(s, "sync_SyncMaintainTask_downloadMaintainUserTI.do", r -> r.xml(Xml.list("list", "user", repairUsers(r))));
		all(s, "sync_SyncMaintainTask_downloadMaintainFlowTI.do",
				r -> r.xml(Xml.list("list", "FlowDefinition", withMax(CorePaths.newer(r, r.store.all("maintainFlows"), "version")))));
		all(s, "sync_SyncMaintainTask_downloadMaintainActionTI.do",
				r -> r.xml(Xml.list("list", "subActions", withMax(CorePaths.newer(r, r.store.all("maintainActions"), "version")))));
		all(s, "sync_SyncMaintainTask_downloadMaintainCateTI.do", r -> r.xml(Xml.list("list", "MaintainCate",
				page(r, withMax(CorePaths.newer(r, r.store.where("maintainCates", c -> Store.str(c, "projectId").isEmpty()), "version"))))));
		all(s, "sync_SyncMaintainTask_downloadMaintainProjectCateTI.do", r -> r.xml(Xml.list("list", "MaintainProjectCate",
				page(r, withMax(CorePaths.newer(r, CorePaths.userRecords(r.store, "maintainCates", r.p("userId")), "version"))))));
		all(s, "sync_SyncMaintainTask_downloadMaintainServiceCateInfoTI.do",
				r -> r.xml(Xml.list("list", "maintainServiceCate", r.store.all("maintainServices"))));
		all(s, "sync_SyncCommonData_getDictDetailInfoTI.do",
				r -> r.xml(Xml.list("list", "taskSource", r.store.by("dicts", "dictCode", r.p("dictCode")))));
		all(s, "sync_SyncMaintainTask_downloadWarningLevelTI.do", r -> r.xml(Xml.list("list", "warningLevels", r.store.all("warningLevels"))));
		all(s, "sync_SyncMaintainTask_findDulistKeyTI.do", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject u : r.store.all("users")) {
				if (Store.str(u, "userName").contains(r.p("keyName")) && CorePaths.ids(u).contains(r.p("projectId"))) {
					out.add(Store.rec("userId", Store.str(u, "userid"), "userName", Store.str(u, "userName"), "workState", "1"));
				}
			}
			r.xml(Xml.list("list", "maintainDulist", "1".equals(r.p("startIndex")) || r.p("startIndex").isEmpty() ? out : new ArrayList<>()));
		});

		// orders and records
		all(s, "sync_SyncMaintainTask_uploadMaintainReceiptsTI.do", MaintainPaths::uploadOrder);
		all(s, "sync_SyncMaintainTask_uploadReceiptsRecordTI.do", MaintainPaths::uploadRecord);
		all(s, "sync_SyncMaintainTask_uploadMtainUsersInfoTI.do", r -> {
			JsonObject o = r.store.one("repairOrders", "receiptsId", r.p("taskId"));
			if (o != null) {
				o.addProperty("mtainUserInfo", r.p("mtainUserInfo"));
				touch(o);
			}
			r.xml(result(o == null ? "0" : "1"));
		});
		all(s, "sync_SyncMaintainTask_downloadReceiptsListTI.do", r -> {
			List<JsonObject> l = CorePaths.newer(r, userOrders(r, r.p("userId")), "version");
			r.xml(orders(l, true));
		});
		all(s, "sync_SyncMaintainTask_downloadReceiptDetailTI.do",
				r -> r.xml(orders(r.store.by("repairOrders", "receiptsId", r.p("taskId")), true)));
		all(s, "sync_SyncMaintainTask_downloadReceiptsListByStateTI.do", r -> {
			// type 1 sent out, 2 dispose, 3 done by others: the user's orders that someone else now follows
			List<JsonObject> l = new ArrayList<>();
			for (JsonObject o : userOrders(r, r.p("userId"))) {
				if (!r.p("userId").equals(Store.str(o, "currid"))) {
					l.add(o);
				}
			}
			r.xml(orders(l, true));
		});
		all(s, "sync_SyncMaintainTask_downloadLegacyMaintainTaskTI.do", r -> r.xml(orders(pageOf(r,
				r.store.where("repairOrders", o -> !Store.str(o, "rejectReasonId").isEmpty())), false)));
		all(s, "sync_SyncMaintainTask_downloadReceiptsRecordTI.do", r -> {
			List<String> ids = List.of(r.p("receiptsIds").split(","));
			r.xml(Xml.list("list", "maintainRecords", r.store.where("repairRecords", o -> ids.contains(Store.str(o, "receiptsId")))));
		});
		all(s, "mtainWorkingPoolList", r -> r.xml(orders(pageOf(r,
				CorePaths.userRecords(r.store, "repairOrders", r.p("userId")).stream().filter(o -> Store.str(o, "currid").isEmpty()).toList()), false)));
		all(s, "findTasksByState", r -> {
			String state = r.p("state");
			r.xml(orders(pageOf(r, CorePaths.userRecords(r.store, "repairOrders", r.p("userId")).stream()
					.filter(o -> state.equals(Store.str(o, "receiptState"))).toList()), false));
		});
		all(s, "findAllTaskByTeam", r -> {
			JsonArray a = new JsonArray();
			List<JsonObject> mine = CorePaths.userRecords(r.store, "repairOrders", r.p("userId"));
			for (JsonObject f : r.store.all("maintainFlows")) {
				String id = Store.str(f, "definitionid");
				JsonObject o = Store.rec("id", id, "name", Store.str(f, "definitionName"),
						"counts", String.valueOf(mine.stream().filter(t -> id.equals(Store.str(t, "receiptState"))).count()));
				a.add(o);
			}
			r.json(a);
		});
		all(s, "sync_SyncMaintainTask_getTaskTI.do", r -> {
			// rush order: the first user to ask takes an order nobody follows yet, dispatched to that user (state 1, as a new
			// order the app uploads with a follower)
			JsonObject o = r.store.one("repairOrders", "receiptsId", r.p("receiptsId"));
			boolean ok = o != null && Store.str(o, "currid").isEmpty();
			if (ok) {
				o.addProperty("currid", r.p("userId"));
				setState(r, o, "1");
				touch(o);
			}
			r.xml("<root>" + Xml.el("result", ok ? "1" : "2") + Xml.el("comment", ok ? "" : "taken") + "</root>");
		});
		all(s, "saveFirstDeliveryAndAccessTime", r -> {
			CorePaths.keep(r, "maintainAccessTimes");
			r.xml(result("1"));
		});
		all(s, "updateMaintainPayInfo", r -> {
			CorePaths.keep(r, "maintainPayInfos");
			r.json("{\"result\":\"1\"}");
		});
		all(s, "sync_SyncCommonData_uploadUserCoordinateTI.do", r -> {
			CorePaths.keep(r, "userCoordinates");
			r.xml(result("1"));
		});
		all(s, "sync_SyncMaintainTask_uploadifUseMaterialTI.do", r -> {
			JsonObject o = r.store.one("repairOrders", "receiptsId", r.p("taskId"));
			if (o != null) {
				o.addProperty("useMaterial", r.p("useMaterial"));
				touch(o);
			}
			r.xml(result("1"));
		});
		// materials used on an order (OrderDetailActivity, OrderFinishActivity): goodsInfo is a JSON array of
		// {goodId, number, srgId, houseId}; result 1 when the project's stock covers it, else 2 with the short goods
		all(s, "sync_SyncInventory_changeGoodsOrderTI.do", r -> {
			JsonArray shortIds = new JsonArray();
			JsonArray goods = r.p("goodsInfo").isEmpty() ? new JsonArray() : new JsonParser().parse(r.p("goodsInfo")).getAsJsonArray();
			for (int i = 0; i < goods.size(); i++) {
				JsonObject g = goods.get(i).getAsJsonObject();
				JsonObject stock = r.store.one("projectGoods", "srgId", Store.str(g, "srgId"));
				int have = stock == null ? 0 : parseInt(Store.str(stock, "number"));
				if (stock != null && have < parseInt(Store.str(g, "number"))) {
					shortIds.add(Store.rec("goodId", Store.str(g, "goodId"), "houseId", Store.str(g, "houseId"), "availNumber", String.valueOf(have)));
				}
			}
			JsonObject order = r.store.one("goodsOrders", "orderId", r.p("orderId"));
			if (order != null && shortIds.size() == 0) {
				order.addProperty("goodsInfo", r.p("goodsInfo"));
			}
			JsonObject o = new JsonObject();
			o.addProperty("result", shortIds.size() == 0 ? 1 : 2);
			o.addProperty("shortIds", shortIds.toString());
			r.json(o);
		});
		// the dashboard's two web pages (QPIMaintainMainActivity → WebViewAutoActivity)
		s.qpi("page/ebei/mobile/maintainDevice/toMaintainPerform.html", r -> {
			StringBuilder sb = new StringBuilder("<html><body><h3>Performance</h3><ul>");
			for (JsonObject u : r.store.all("users")) {
				String id = Store.str(u, "userid");
				long done = r.store.where("repairRecords", x -> id.equals(Store.str(x, "userId")) && "3".equals(Store.str(x, "receiptState"))).size();
				sb.append("<li>").append(Xml.esc(Store.str(u, "userName"))).append(": ").append(done).append("</li>");
			}
			r.html(sb.append("</ul></body></html>").toString());
		});
		// the order review (home grid and the scan's cockpit): the repair orders of each area of the user's (or the asked) project
		for (String page : new String[] {"page/app/mobile/repaire/page/areaList.html", "page/ebei/mobile/repaire/page/areaList.html"}) {
			s.qpi(page, r -> {
				List<String> items = new ArrayList<>();
				for (JsonObject a : EquipmentPaths.areas(r)) {
					List<JsonObject> projects = r.store.by("projects", "areaId", Store.str(a, "areaId"));
					List<JsonObject> orders = r.store.where("repairOrders", o -> projects.stream()
							.anyMatch(p -> Store.str(p, "projectId").equals(Store.str(o, "projectId"))));
					items.add(Store.str(a, "areaName") + ": " + orders.size() + " repair orders");
					for (JsonObject o : orders) {
						items.add(Store.str(o, "receiptsCode") + " " + Store.str(o, "cateName") + ", " + Store.str(o, "location") + " ("
								+ Store.str(o, "projectName") + "): " + Store.str(o, "taskDesc") + ", " + Store.str(o, "receiptStateName"));
					}
				}
				EquipmentPaths.html(r, "Repair orders by area", items);
			});
		}
		s.qpi("page/ebei/mobile/repaire/page/list.html", r -> {
			StringBuilder sb = new StringBuilder("<html><body><h3>Team staff</h3><ul>");
			for (JsonObject u : r.store.all("users")) {
				if ("1".equals(Store.str(u, "isRepairer"))) {
					sb.append("<li>").append(Xml.esc(Store.str(u, "userName"))).append(" (").append(Xml.esc(Store.str(u, "departName"))).append(")</li>");
				}
			}
			r.html(sb.append("</ul></body></html>").toString());
		});
		all(s, "sync_SyncMaintainTask_downloadOutInventoryRecordsTI.do",
				r -> r.xml(Xml.list("list", "tbRecords", r.store.by("outInventoryRecords", "taskId", r.p("taskId")))));
	}

	private static void all(Server s, String name, Server.Handler h) {
		for (String p : PREFIXES) {
			s.qpi(p + name, h);
		}
	}

	/**
	 * The maintenance users who share a project with the asking user: repairers as userType 2 (maintenance group,
	 * projectId a comma-wrapped list, as FollowActivity queries it), the others as userType 1 per project; professions
	 * (",project:profession,", -1 any) and supportCategorys (",project:serviceId,") from the data file, which the follower
	 * picker matches.
	 */
	static List<JsonObject> repairUsers(Req r) throws IOException {
		List<String> mine = CorePaths.ids(r.store.one("users", "userid", r.p("userId")));
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject u : r.store.all("users")) {
			List<String> shared = new ArrayList<>(CorePaths.ids(u));
			shared.retainAll(mine);
			if (shared.isEmpty()) {
				continue;
			}
			boolean repairer = "1".equals(Store.str(u, "isRepairer"));
			for (String pid : repairer ? List.of("," + String.join(",", shared) + ",") : shared) {
				JsonObject project = r.store.one("projects", "projectId", pid);
				out.add(Store.rec("userId", Store.str(u, "userid"), "userName", Store.str(u, "userName"),
						"userAccount", Store.str(u, "userAccount"), "userType", repairer ? "2" : "1", "projectId", pid,
						"projectName", Store.str(project, "projectName"), "team", Store.str(u, "departName"), "workState", "1",
						"professions", Store.str(u, "professions"), "supportCategorys", Store.str(u, "supportCategorys")));
			}
		}
		return out;
	}

	/** An order as the app posts it, stored under the tags the download parser reads. */
	static void uploadOrder(Req r) throws IOException {
		String id = r.p("receiptsId");
		JsonObject o = r.store.one("repairOrders", "receiptsId", id);
		boolean isNew = o == null;
		if (isNew) {
			o = new JsonObject();
			o.addProperty("receiptsId", id.isEmpty() ? r.store.newId() : id);
			o.addProperty("receiptsCode", "WX" + String.format("%05d", r.store.all("repairOrders").size() + 1));
			o.addProperty("sourid", r.p("userId"));
			JsonObject u = r.store.one("users", "userid", r.p("userId"));
			o.addProperty("sourName", Store.str(u, "userName"));
			o.addProperty("ownerid", r.p("userId")); // the maker owns it, as the app's own insert keeps it
			o.addProperty("ownerName", Store.str(u, "userName"));
		}
		String[][] map = {{"cateId", "cateId"}, {"categoryId", "categoryId"}, {"followId", "currid"}, {"location", "location"},
				{"receiptState", "receiptState"}, {"projectId", "projectId"}, {"buildLocation", "buildLocation"}, {"deviceId", "deviceId"},
				{"verificationId", "verificationId"}, {"submitDate", "submitDate"}, {"finder", "finder"}, {"conPhone", "conPhone"},
				{"departId", "departId"}, {"taskDesc", "taskDesc"}, {"taskNature", "taskNature"}, {"orderSource", "orderSource"},
				{"mtainUserInfo", "mtainUserInfo"}, {"ifPaid", "ifPaid"}, {"fcodeId", "fcodeId"}, {"summary", "summary"}};
		Map<String, String> p = r.params();
		for (String[] m : map) {
			if (p.containsKey(m[0])) {
				o.addProperty(m[1], p.get(m[0]));
			}
		}
		JsonObject cate = r.store.one("maintainCates", "cateId", Store.str(o, "cateId"));
		o.addProperty("cateName", Store.str(cate, "cateName"));
		JsonObject project = r.store.one("projects", "projectId", Store.str(o, "projectId"));
		if (project != null) {
			o.addProperty("projectName", Store.str(project, "projectName"));
		}
		setState(r, o, Store.str(o, "receiptState"));
		touch(o);
		if (isNew) {
			r.store.put("repairOrders", "receiptsId", o);
		}
		r.xml(result("1"));
	}

	/** A record (an action on an order): kept, and the order takes its state and follower. */
	static void uploadRecord(Req r) throws IOException {
		JsonObject o = r.store.one("repairOrders", "receiptsId", r.p("receiptsId"));
		if (o == null) {
			r.xml(result("0"));
			return;
		}
		JsonObject rec = new JsonObject();
		for (Map.Entry<String, String> e : r.params().entrySet()) {
			rec.addProperty(e.getKey(), e.getValue());
		}
		JsonObject user = r.store.one("users", "userid", r.p("userId"));
		JsonObject follow = r.store.one("users", "userid", r.p("followId"));
		JsonObject action = r.store.one("maintainActions", "actionId", r.p("subActionId"));
		rec.addProperty("username", Store.str(user, "userName"));
		rec.addProperty("followName", Store.str(follow, "userName"));
		rec.addProperty("subActionName", Store.str(action, "actionName"));
		if (r.p("isTimeoutComplete").isEmpty()) {
			rec.addProperty("isTimeoutComplete", "0"); // the server's default for a blank; the download parses a number
		}
		r.store.put("repairRecords", "recordId", rec);
		// stockConsume "goodId:count,…": the goods used come off the stock of the order's project
		for (String use : r.p("stockConsume").split(",")) {
			String[] g = use.split(":");
			JsonObject stock = g.length < 2 ? null : r.store.where("projectGoods", x -> g[0].equals(Store.str(x, "goodId"))
					&& Store.str(o, "projectId").equals(Store.str(x, "projectId"))).stream().findFirst().orElse(null);
			if (stock != null) {
				stock.addProperty("number", String.valueOf(parseInt(Store.str(stock, "number")) - parseInt(g[1])));
				touch(stock);
			}
		}
		if (!r.p("receiptState").isEmpty()) {
			setState(r, o, r.p("receiptState"));
		}
		if (!r.p("followId").isEmpty()) {
			o.addProperty("currid", r.p("followId"));
		}
		touch(o);
		r.xml(result("1"));
	}

	/** The orders the user made, follows or helps with, or that lie in the user's projects. */
	static List<JsonObject> userOrders(Req r, String userId) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonObject o : CorePaths.userRecords(r.store, "repairOrders", userId)) {
			l.add(o);
		}
		for (JsonObject o : r.store.all("repairOrders")) {
			if (!l.contains(o) && (userId.equals(Store.str(o, "sourid")) || userId.equals(Store.str(o, "currid"))
					|| Store.str(o, "mtainUserInfo").contains(userId))) {
				l.add(o);
			}
		}
		return l;
	}

	static void setState(Req r, JsonObject o, String state) {
		o.addProperty("receiptState", state);
		JsonObject f = r.store.one("maintainFlows", "definitionid", state);
		o.addProperty("receiptStateName", Store.str(f, "definitionName"));
	}

	/** A new version (yyyyMMddHHmmssSSS, rising) on each change, so version loops pick the order up once. */
	static void touch(JsonObject o) {
		long now = Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
		long v = LAST_VERSION.updateAndGet(last -> Math.max(last + 1, now));
		o.addProperty("version", String.valueOf(v));
		o.addProperty("operateDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
	}

	/** An order list with totalCount and newestVersion (the incremental download checks both). */
	static String orders(List<JsonObject> l, boolean withTotals) {
		String newest = "";
		for (JsonObject o : l) {
			String v = Store.str(o, "version");
			if (v.length() > newest.length() || (v.length() == newest.length() && v.compareTo(newest) > 0)) {
				newest = v;
			}
		}
		StringBuilder sb = new StringBuilder("<list>");
		if (withTotals) {
			sb.append(Xml.el("totalCount", l.size())).append(Xml.el("newestVersion", newest));
		}
		for (JsonObject o : l) {
			sb.append(Xml.rec("mtainTask", o));
		}
		return sb.append("</list>").toString();
	}

	private static int parseInt(String v) {
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String result(String code) {
		return "<root>" + Xml.el("result", code) + "</root>";
	}

	/** Copies with maxVersion (the newest version of the list) added, as the reference parsers read it. */
	static List<JsonObject> withMax(List<JsonObject> l) {
		String max = "";
		for (JsonObject o : l) {
			String v = Store.str(o, "version");
			if (v.compareTo(max) > 0) {
				max = v;
			}
		}
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject o : l) {
			JsonObject c = o.deepCopy();
			c.addProperty("maxVersion", max);
			out.add(c);
		}
		return out;
	}

	/** perSize/pageNum paging (1-based); everything when perSize is absent. */
	static List<JsonObject> page(Req r, List<JsonObject> l) throws IOException {
		return slice(l, r.p("perSize"), r.p("pageNum"));
	}

	/** Paging of the online lists: perSize/pageNum or pageSize/pageNo. */
	static List<JsonObject> pageOf(Req r, List<JsonObject> l) throws IOException {
		return r.p("perSize").isEmpty() ? slice(l, r.p("pageSize"), r.p("pageNo")) : slice(l, r.p("perSize"), r.p("pageNum"));
	}

	private static List<JsonObject> slice(List<JsonObject> l, String size, String num) {
		if (size.isEmpty()) {
			return l;
		}
		int n = Integer.parseInt(size);
		int p = num.isEmpty() ? 1 : Integer.parseInt(num);
		int from = Math.min(l.size(), (p - 1) * n);
		return new ArrayList<>(l.subList(from, Math.min(l.size(), from + n)));
	}
}
