package qpistub;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The storehouse (com.talvifen.storehouse), 5902 /qpi/sync_SyncInventory_…: houses, goods categories, goods, the
 * stock of each project's houses and material orders, plus the material request and its repair-order picker under
 * rest/mtainTaskInfo/. Data: data.json's storeHouses, goodsCategories, inventoryGoods, projectGoods (read; tags as
 * XmlParseTool's parseMaintainCates, getGoodsCategories, getStockGoods and parseProjectGoods read them) and
 * goodsOrders (read and written, tags as parseOrderDetails reads them).
 */
public final class StorePaths {

	private static final String INV = "sync_SyncInventory_";

	private StorePaths() {
	}

	public static void register(Server s) {
		s.qpi(INV + "downloadHouseTI.do", r -> r.xml(Xml.list("list", "MaintainCate",
				MaintainPaths.withMax(CorePaths.newer(r, r.store.all("storeHouses"), "version")))));
		s.qpi(INV + "downInventoryCateTI.do", r -> r.xml(Xml.list("list", "tbiGoodsCategory",
				MaintainPaths.withMax(CorePaths.newer(r, r.store.all("goodsCategories"), "version")))));
		s.qpi(INV + "downInventoryGoodsTI.do", r -> r.xml(Xml.list("list", "tbiStockGoods",
				MaintainPaths.withMax(CorePaths.newer(r, r.store.all("inventoryGoods"), "version")))));
		s.qpi(INV + "downProjectGoodsTI.do", r -> r.xml(Xml.list("list", "tbiProjectGoods",
				MaintainPaths.withMax(CorePaths.newer(r, CorePaths.userRecords(r.store, "projectGoods", r.p("userId")), "version")))));
		s.qpi(INV + "downloadGoodsOrderTI.do", r -> {
			List<String> ids = Arrays.asList(r.p("taskids").split(","));
			// a request goes down once the app's sync has named it (it keeps it under an orderId of its own)
			r.xml(Xml.list("list", "orderDetail", r.store.where("goodsOrders", o -> ids.contains(Store.str(o, "taskId")) && o.has("orderId"))));
		});
		s.qpi(INV + "uploadGoodsOrderTI.do", r -> {
			JsonObject o = order(r, r.p("orderId"), r.p("taskId"), r.p("goodsInfo"));
			r.xml("<root>" + Xml.el("flag", o == null ? "0" : "1") + Xml.el("shortIds", "") + "</root>");
		});
		// the user's repair orders in the project, to link a material request to
		s.qpi("rest/mtainTaskInfo/getOddByUserIdAndProjectId", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject o : MaintainPaths.userOrders(r, r.p("userId"))) {
				if (r.p("projectId").isEmpty() || r.p("projectId").equals(Store.str(o, "projectId"))) {
					out.add(Store.rec("taskId", Store.str(o, "receiptsId"), "oddNum", Store.str(o, "receiptsCode"),
							"cateName", Store.str(o, "cateName")));
				}
			}
			r.xml(Xml.list("list", "mtainTask", out));
		});
		// a material request: sgInfor "goodId:count;" pairs; 3 when it names no goods and no other material
		s.qpi("rest/mtainTaskInfo/uploadStatuAndNum", r -> {
			String goods = r.p("sgInfor").replace(';', ',').replaceAll(",$", "");
			if (goods.isEmpty() && r.p("otherGoods").isEmpty()) {
				r.xml(MaintainPaths.result("3"));
				return;
			}
			order(r, "", r.p("taskid"), goods);
			r.xml(MaintainPaths.result("1"));
		});
	}

	/**
	 * Stores (or updates, by orderId) a material order from the request's parameters, numbered as its repair order. A
	 * request (orderId "") is stored without an orderId; the app's sync names it, sending it under the app's own orderId.
	 */
	static JsonObject order(Req r, String orderId, String taskId, String goodsInfo) throws IOException {
		Map<String, String> p = r.params();
		JsonObject o = orderId.isEmpty() ? null : r.store.one("goodsOrders", "orderId", orderId);
		if (o == null && !orderId.isEmpty()) {
			o = r.store.where("goodsOrders", x -> !x.has("orderId") && taskId.equals(Store.str(x, "taskId"))).stream().findFirst().orElse(null);
		}
		if (o == null) {
			o = new JsonObject();
			o.addProperty("oddNumber", Store.str(r.store.one("repairOrders", "receiptsId", taskId), "receiptsCode"));
			// the state as the app's list shows it (the app writes its own row's state as this text)
			o.addProperty("orderState", "Please material");
			r.store.put("goodsOrders", "orderId", o);
		}
		if (!orderId.isEmpty()) {
			o.addProperty("orderId", orderId);
		}
		o.addProperty("taskId", taskId);
		o.addProperty("goodsInfo", goodsInfo);
		for (String k : new String[]{"userId", "projectId", "submitTime", "comments", "otherGoods", "houseId"}) {
			if (p.containsKey(k)) {
				o.addProperty(k, p.get(k));
			}
		}
		return o;
	}
}
