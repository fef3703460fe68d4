package qpistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Quality checks (QPI): task and record uploads (TaskSyncManager), device authorisation, the personal project list,
 * visitor passes, question feedback (port 5903, /ProjectManager/) and the verification web pages.
 * Data lists: "qpiTasks", "qpiDetails" (shared with QpiTaskPaths), "authorizedDevices" (macAddr, banCode, status 1 auditing / 2 granted / 3 failed /
 * 4 dismissed), "visitReasons", "visitors" (the passes), "visitRecords", "feedbackModules", "feedbackFunctions",
 * "feedbacks", "feedbackFiles".
 */
public final class QpiPaths {

	private static final String FEEDBACK = "/ProjectManager/";

	private QpiPaths() {
	}

	public static void register(Server s) {
		// Task upload: a task the client made, a server task's new state, a record (detail), the read times. They go
		// into the lists the download paths (QpiTaskPaths) answer from, so a later sync brings them back.
		s.qpi("sync_SyncDailyTask_uploadClientTaskNewTI.do", r -> {
			JsonObject t = CorePaths.keep(r, "qpiTasks");
			JsonObject u = r.store.one("users", "userAccount", r.p("userAccount"));
			t.addProperty("userId", Store.str(u, "userid"));
			// As the task list answers a task: its owner (account, and the name of who is to rectify it), project,
			// origin and the standard's score.
			JsonObject rect = r.store.one("users", "userAccount", r.p("rectAccount"));
			t.addProperty("inspectorAccount", r.p("userAccount"));
			t.addProperty("inspector", Store.str(rect != null ? rect : u, "userName"));
			t.addProperty("project", r.p("projectName"));
			t.addProperty("initFlag", initFlag(r.p("source")));
			t.addProperty("score", Store.str(r.store.one("qpiItems", "qpiId", r.p("qpiId")), "score"));
			r.xml("<root>" + Xml.el("taskId", Store.str(t, "taskId")) + "</root>");
		});
		s.qpi("sync_SyncDailyTask_updateTaskStatuTI.do", r -> {
			JsonObject t = r.store.one("qpiTasks", "taskId", r.p("taskId"));
			if (t != null) {
				// The upload's "score" is the company score, which the task list answers as "evalScore"; "score" stays the standard's.
				r.params().forEach((k, v) -> t.addProperty(k.equals("score") ? "evalScore" : k, v));
				// The upload names the state "statu"; the task list answers it as "status".
				if (!r.p("statu").isEmpty()) {
					t.addProperty("status", r.p("statu"));
				}
			}
			r.xml("<root>" + Xml.el("result", t == null ? "-2" : "1") + "</root>");
		});
		s.qpi("sync_SyncDailyTask_uploadRecordTI.do", r -> {
			JsonObject d = CorePaths.keep(r, "qpiDetails");
			d.addProperty("detailId", Store.str(d, "recordId").isEmpty() ? r.store.newId() : Store.str(d, "recordId"));
			JsonObject t = r.store.one("qpiTasks", "taskId", r.p("taskId"));
			if ("1".equals(r.p("isClosed"))) {
				closeApplication(r, d);
			} else if (t != null && "2".equals(Store.str(t, "status")) && "3".equals(r.p("status")) && r.p("reCheckerAccount").isEmpty()) {
				// A problem (status 2) finished by this record (status 3, handed to nobody) is done: the task list answers it so.
				t.addProperty("status", r.p("status"));
			} else if (t != null && "2".equals(Store.str(t, "status")) && "2".equals(r.p("status")) && !r.p("reCheckerAccount").isEmpty()) {
				// A problem handed on by this record becomes the task of the person it is handed to: his id, account and name.
				JsonObject u = r.store.one("users", "userAccount", r.p("reCheckerAccount"));
				t.addProperty("userId", Store.str(u, "userid"));
				t.addProperty("userAccount", Store.str(u, "userAccount"));
				t.addProperty("inspectorAccount", Store.str(u, "userAccount"));
				t.addProperty("inspector", Store.str(u, "userName"));
			}
			r.xml("<root>" + Xml.el("taskDetailId", Store.str(d, "detailId")) + "</root>");
		});
		s.qpi("sync_SyncDailyTask_updateTaskReadingDateTI.do", r -> {
			CorePaths.keep(r, "taskReadTimes");
			r.xml("<root>" + Xml.el("flag", "1") + "</root>");
		});

		// The approver's answer to a close application (TaskApproveActivity posts to the message's repUrl):
		// state 2 agreed, 3 refused; answers state 0 done, -2 already handled, -4 no such application.
		s.qpi("qpistub/closeTask", r -> {
			JsonObject d = r.store.one("qpiDetails", "detailId", r.p("closeRecordId"));
			String state = d == null || !"1".equals(Store.str(d, "isClosed")) ? "-4" : !Store.str(d, "closeState").isEmpty() ? "-2" : "0";
			if ("0".equals(state)) {
				d.addProperty("closeState", r.p("state"));
				d.addProperty("confirmUserId", r.p("submitUserId"));
				d.addProperty("rejectCause", r.p("rejectCause"));
				JsonObject t = r.store.one("qpiTasks", "taskId", Store.str(d, "taskId"));
				if (t != null) {
					t.addProperty("isClosed", "2".equals(r.p("state")) ? "2" : "0");
				}
			}
			r.xml("<root>" + Xml.el("state", state) + "</root>");
		});

		// A problem turned into a repair order (MaintainTaskRecordManager.submitReceipt), and the order redispatched
		// or cancelled (visitResult); both answer JSON: result (0 is success, as the callers read it), content, oddNum, recordId.
		s.qpi("rest/mtainTaskInfo/submitReceipt", r -> {
			JsonObject user = r.store.one("users", "userAccount", r.p("userName"));
			JsonObject project = r.store.one("projects", "projectId", r.p("maintainProject"));
			JsonObject cate = r.store.one("maintainCates", "cateId", r.p("maintainCate"));
			String id = r.p("receiptId").isEmpty() ? r.store.newId() : r.p("receiptId");
			String code = "WX" + r.store.newId();
			r.store.put("repairOrders", "receiptsId", Store.rec("receiptsId", id, "receiptsCode", code, "cateId", r.p("maintainCate"),
					"cateName", Store.str(cate, "cateName"), "location", r.p("addDetail"), "receiptState", "0",
					"receiptStateName", "Unassigned", "projectId", r.p("maintainProject"), "projectName", Store.str(project, "projectName"),
					"currid", "", "sourid", Store.str(user, "userid"), "sourName", r.p("clientName"), "submitDate", now(),
					"taskDesc", r.p("maintainDetail"), "conPhone", r.p("clientTel"), "verificationId", r.p("verificationId"),
					"orderSource", r.p("fromType"), "taskNature", "1", "ifPaid", r.p("ifPaid"), "version", String.valueOf(System.currentTimeMillis())));
			JsonObject o = Store.rec("result", "0", "content", "", "oddNum", code, "recordId", r.store.newId());
			r.json(o);
		});
		s.qpi("rest/mtainTaskInfo/visitResult", r -> {
			JsonObject order = r.store.one("repairOrders", "receiptsId", r.p("receiptId"));
			if (order == null) {
				order = r.store.one("repairOrders", "receiptsCode", r.p("receiptId"));
			}
			if (order == null) {
				r.json(Store.rec("result", "1", "content", "no such order"));
				return;
			}
			String recordId = r.p("recordId").isEmpty() ? r.store.newId() : r.p("recordId");
			r.store.put("repairRecords", "recordId", Store.rec("recordId", recordId, "receiptsId", Store.str(order, "receiptsId"),
					"actionId", r.p("result"), "recordDesc", r.p("content"), "submitDate", now()));
			r.json(Store.rec("result", "0", "content", "", "oddNum", Store.str(order, "receiptsCode"), "recordId", recordId));
		});

		// The trace of scanned check points (DataSyncTask2.syncCheckPoints).
		s.qpi("sync_SyncBasicData_savePartrolAddressRecordTI.do", r -> {
			CorePaths.keep(r, "checkPointScans");
			r.xml("<root>" + Xml.el("result", "1") + "</root>");
		});

		// Device authorisation by MAC address; a phone has one application, a new one takes the place of its earlier one.
		s.qpi("sync_SyncDevice_checkMacAddrTI.do", r -> {
			JsonObject d = r.store.one("authorizedDevices", "macAddr", r.p("macAddr"));
			r.xml("<root>" + Xml.el("macAddr", d == null ? "0" : Store.str(d, "status"))
					+ Xml.el("banCode", Store.str(d, "banCode")) + "</root>");
		});
		s.qpi("sync_SyncDevice_uploadDeviceTI.do", r -> {
			r.store.array("authorizedDevices").remove(r.store.one("authorizedDevices", "macAddr", r.p("macAddr")));
			JsonObject d = CorePaths.keep(r, "authorizedDevices");
			d.addProperty("status", "1");
			r.xml("<root>" + Xml.el("flagresult", "0") + "</root>");
		});
		s.qpi("sync_SyncDevice_relieveDeviceTI.do", r -> {
			boolean found = r.store.array("authorizedDevices").remove(r.store.one("authorizedDevices", "banCode", r.p("banCode")));
			r.xml("<root>" + Xml.el("flagresult", found ? "0" : "1") + Xml.el("result", found ? "1" : "0") + "</root>");
		});
		// The admin side: GET :5902/qpi/qpistub/authorize?macAddr=…[&status=2] grants that MAC's application (3 refuses, 4 dismisses).
		s.qpi("qpistub/authorize", r -> {
			String status = r.p("status").isEmpty() ? "2" : r.p("status");
			List<JsonObject> l = r.store.by("authorizedDevices", "macAddr", r.p("macAddr"));
			l.forEach(d -> d.addProperty("status", status));
			r.json(ChatPaths.array(l));
		});

		// The personal project list (JSON).
		s.qpi("/rest/projectInfo/getProjectList", r -> {
			JsonArray items = new JsonArray();
			for (JsonObject p : CorePaths.userProjects(r.store, r.p("userId"))) {
				items.add(Store.rec("projectId", Store.str(p, "projectId"), "projectName", Store.str(p, "projectName"),
						"areaId", Store.str(p, "areaId"), "areaName", Store.str(p, "areaName"), "userId", r.p("userId")));
			}
			JsonObject o = new JsonObject();
			o.add("items", items);
			o.addProperty("resultTotal", items.size());
			r.json(o);
		});

		// Visitor passes.
		s.qpi("rest/goodsSlideInfo/getVisitPassBeans", r -> r.xml(Xml.list("list", "visitPass", r.store.all("visitReasons"))));
		s.qpi("rest/goodsSlideInfo/saveVisitPass", QpiPaths::saveVisitPass);
		s.qpi("rest/goodsSlideInfo/getHistoryVisitPassBeans", r -> r.xml(Xml.list("list", "visitPass",
				listed(page(r, r.store.by("visitors", "ownerId", r.p("userId")))))));
		s.qpi("rest/goodsSlideInfo/getHistoryVisitRecordBeans", r -> {
			List<JsonObject> passes = new ArrayList<>();
			for (JsonObject rec : r.store.by("visitRecords", "userId", r.p("userId"))) {
				JsonObject pass = r.store.one("visitors", "visitId", Store.str(rec, "vistorId"));
				if (pass != null) {
					JsonObject o = pass.deepCopy();
					o.addProperty("actionName", Store.str(rec, "actionName"));
					o.addProperty("passTime", Store.str(rec, "time"));
					passes.add(o);
				}
			}
			r.xml(Xml.list("list", "visitPass", listed(page(r, passes))));
		});
		s.qpi("rest/goodsSlideInfo/getRepairVisitPassBeans", r -> r.xml(visitPass(r)));
		s.qpi("rest/goodsSlideInfo/getDetailVisitPassBeans", r -> r.xml(visitPass(r)));
		s.qpi("rest/goodsSlideInfo/saveVisitRecord", r -> {
			JsonObject pass = r.store.one("visitors", "visitId", r.p("vistorId"));
			int left = pass == null ? 0 : Integer.parseInt(Store.str(pass, "leftCount").isEmpty() ? "0" : Store.str(pass, "leftCount"));
			if (pass == null) {
				r.xml("<root>" + Xml.el("result", "0") + "</root>");
				return;
			}
			JsonObject rec = CorePaths.keep(r, "visitRecords");
			rec.addProperty("time", now());
			// Each entry uses one of the pass's visits; the last one leaves the pass invalid (state 0; 1 is valid).
			if ("进入".equals(r.p("actionName")) && left > 0) {
				pass.addProperty("leftCount", String.valueOf(left - 1));
				if (left == 1) {
					pass.addProperty("state", "0");
				}
			}
			r.xml("<root>" + Xml.el("result", "1") + "</root>");
		});
		s.qpi("qpistub/visitPass/*", r -> {
			String id = r.path().substring(r.path().lastIndexOf('/') + 1).replace(".png", "");
			r.send(200, qrPng(id), "image/png", false);
		});

		// Question feedback (port 5903).
		s.on(5903, FEEDBACK + "page/app/sync_QuestionFeedbackInfo_downloadSystemModuleNameTI.do",
				r -> r.xml(Xml.list("list", "systemModule", r.store.all("feedbackModules"))));
		s.on(5903, FEEDBACK + "page/app/sync_QuestionFeedbackInfo_downloadProductModuleNameTI.do",
				r -> r.xml(Xml.list("list", "productModule", r.store.by("feedbackFunctions", "parentId", r.p("parentId")))));
		s.on(5903, FEEDBACK + "rest/questionFeedbackInfo/saveTbqQuestionFeedback", r -> {
			CorePaths.keep(r, "feedbacks");
			r.xml("<root>" + Xml.el("result", "1") + "</root>");
		});
		s.on(5903, FEEDBACK + "rest/questionFeedbackInfo/uploadTbqQuestionFeedbackFiles", r -> {
			CorePaths.keep(r, "feedbackFiles");
			r.xml("<root>" + Xml.el("result", "1") + "</root>");
		});

		// The verification and rectification web pages the app shows in its WebView.
		s.qpi("page/*", r -> {
			if (!r.path().endsWith(".html")) {
				r.send(404, "not answered by stubs/server: " + r.path());
				return;
			}
			StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
					.append(Xml.esc(r.path().substring(r.path().lastIndexOf('/') + 1))).append("</title></head><body><ul>");
			for (JsonObject d : r.store.all("qpiDetails")) {
				if (!Store.str(d, "reCheckerAccount").isEmpty()) {
					sb.append("<li>").append(Xml.esc(Store.str(d, "taskId"))).append(": ")
							.append(Xml.esc(Store.str(d, "record"))).append(" (").append(Xml.esc(Store.str(d, "conclusion")))
							.append(")</li>");
				}
			}
			r.html(sb.append("</ul></body></html>").toString());
		});
	}

	/** The task list's origin (initFlag) of the app's task source code, as the app's sync maps it back. */
	static String initFlag(String source) {
		return switch (source) {
			case "1" -> "terGeneration";
			case "2" -> "quaGeneration";
			case "3" -> "disGeneration";
			case "4" -> "patrolGeneration";
			case "6" -> "crmGeneration";
			default -> "sysGeneration";
		};
	}

	/**
	 * A record that applies to close its task: the task waits for approval (isClosed 1), and the managers of the
	 * task's project get the close-approval message from the applicant, with the path that takes their answer.
	 */
	static void closeApplication(Req r, JsonObject d) throws IOException {
		JsonObject t = r.store.one("qpiTasks", "taskId", r.p("taskId"));
		JsonObject u = r.store.one("users", "userAccount", r.p("inspectAccount"));
		if (t == null || u == null) {
			return;
		}
		t.addProperty("isClosed", "1");
		JsonObject reason = r.store.one("closeReasons", "detailid", r.p("closeType"));
		ChatPaths.notify(u, ChatPaths.managers(r.store, u, Store.str(t, "projectId")), r.p("record"),
				"MessageType", "qpitaskclose", "taskId", r.p("taskId"), "closeRecordId", Store.str(d, "detailId"),
				"repUrl", ChatPaths.SERVER + "qpistub/closeTask", "userName", Store.str(u, "userName"),
				"reason", reason == null ? r.p("record") : Store.str(reason, "detailName"));
	}

	/** A new pass from the invitation form, answered as parseVisitPassResult reads it. */
	static void saveVisitPass(Req r) throws IOException {
		JsonObject p = CorePaths.keep(r, "visitors");
		String id = "V" + r.store.newId();
		int days = Integer.parseInt(r.p("avaliableDays").matches("\\d+") ? r.p("avaliableDays") : "1");
		String count = r.p("avaliableCount").matches("\\d+") ? r.p("avaliableCount") : "1";
		JsonObject owner = r.store.one("users", "userid", r.p("ownerId"));
		p.addProperty("visitId", id);
		p.addProperty("state", "1");
		p.addProperty("createDate", now());
		p.addProperty("availDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + days * 86400000L)));
		p.addProperty("availNumber", count);
		p.addProperty("leftCount", count);
		p.addProperty("ownerName", Store.str(owner, "userName"));
		p.addProperty("address", r.p("buildingSite"));
		p.addProperty("actionHistories", "[]");
		p.addProperty("url", "qpistub/visitPass/" + id + ".png");
		StringBuilder sb = new StringBuilder("<root>").append(Xml.el("result", "1"));
		for (String k : new String[]{"ownerName", "phone", "availDate", "createDate", "address", "vistorName", "vistorReason", "url", "availNumber"}) {
			sb.append(Xml.el(k, Store.str(p, k)));
		}
		r.xml(sb.append("</root>").toString());
	}

	/** One pass with its action history (JSON list of actionId, actionName, time), as parseVisitPass reads it. */
	static String visitPass(Req r) throws IOException {
		JsonObject pass = r.store.one("visitors", "visitId", r.p("vistorId"));
		if (pass == null) {
			return "<root></root>";
		}
		JsonArray history = new JsonArray();
		for (JsonObject rec : r.store.by("visitRecords", "vistorId", r.p("vistorId"))) {
			history.add(Store.rec("actionId", Store.str(rec, "id"), "actionName", Store.str(rec, "actionName"), "time", Store.str(rec, "time")));
		}
		JsonObject o = pass.deepCopy();
		o.addProperty("actionHistories", history.toString());
		JsonObject project = r.store.one("projects", "projectId", Store.str(pass, "projectId"));
		o.addProperty("projectName", Store.str(project, "projectName"));
		return "<root>" + Xml.rec("visitPass", o) + "</root>";
	}

	/** Passes as the pass lists send them: the reason under visitReason, as parseVisitPassList reads it. */
	static List<JsonObject> listed(List<JsonObject> l) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject p : l) {
			JsonObject o = p.deepCopy();
			o.addProperty("visitReason", Store.str(p, "vistorReason"));
			out.add(o);
		}
		return out;
	}

	/** The page {@code currPage} (from 1) of {@code perSize} records; all when no page is asked. */
	static List<JsonObject> page(Req r, List<JsonObject> l) throws IOException {
		if (!r.p("currPage").matches("\\d+") || !r.p("perSize").matches("\\d+")) {
			return l;
		}
		int size = Integer.parseInt(r.p("perSize"));
		int from = Math.max(0, (Integer.parseInt(r.p("currPage")) - 1) * size);
		return from >= l.size() ? new ArrayList<>() : l.subList(from, Math.min(l.size(), from + size));
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** The pass's QR code (its id) as a PNG. */
	static byte[] qrPng(String text) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < m.getWidth(); x++) {
			for (int y = 0; y < m.getHeight(); y++) {
				img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
			}
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bos);
		return bos.toByteArray();
	}
}
