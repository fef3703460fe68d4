package qpistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;

/**
 * Chat and diary: the Openfire plugin servlets on 9090 (user search, public accounts, public-account menus,
 * presence (prosody's), chat file servlet (a file uploaded for a peer goes on to the peer as a voice message)) and the
 * diary on 5700 ({@code /qpi/rest/projectJournalInfo/…} and its two pages).
 * Users are the data file's users; public accounts and menus come from its optional lists "publicAccounts"
 * ({userAccount, priority, accountType, recommend}) and "menus" ({userAccount, menu}); journals are kept in "journals".
 * Order rush: free repair orders are pushed over XMPP (prosody on 127.0.0.1:5222) as another data-file user.
 * Approvals: a leave request (and a task's close application, QpiPaths) goes to the managers of the applicant's project
 * as an XMPP message from the applicant. A password changed here is changed in prosody too.
 */
public final class ChatPaths {

	/** The backend's address as the app names it (the app points it at this machine), for URLs sent in messages. */
	static final String SERVER = "http://203.0.113.10:5902/qpi/";

	private ChatPaths() {
	}

	public static void register(Server s) {
		s.on(9090, "/plugins/queryusers/queryservlet", ChatPaths::queryUsers);
		s.on(9090, "/plugins/publicaccountlist/publicaccountservlet", r -> {
			JsonObject o = new JsonObject();
			o.addProperty("result", "success");
			o.add("list", array(r.store.all("publicAccounts")));
			r.json(o);
		});
		s.on(9090, "/plugins/menuoperate/menuqueryservlet", r -> {
			JsonObject m = r.store.one("menus", "userAccount", r.p("userAccount"));
			JsonObject o = new JsonObject();
			if (m != null && m.has("menu")) {
				o.add("menu", m.get("menu"));
			}
			r.json(o);
		});
		// Openfire's presence plugin is prosody's (mod_presence_openfire on its HTTP port, services.sh): the peer's
		// presence while online, else unavailable. The app sends a file over XMPP to a peer online, else uploads it below.
		s.on(9090, "/plugins/presence/status", r -> r.send(200, new String(new URL("http://127.0.0.1:5280/plugins/presence/status?jid="
				+ URLEncoder.encode(r.p("jid"), "UTF-8")).openStream().readAllBytes(), StandardCharsets.UTF_8)));
		// the chat file servlet; a whole file uploaded for a peer goes on to the peer as the voice message its
		// ChatMessageReceiver downloads (property voice: the file's address), from the sender; prosody keeps it offline
		s.on(9090, "/yixin/FileUploadAndDownloadServlet", r -> {
			FilePaths.handle(r);
			JsonObject f = r.store.one("files", "fileid", FilePaths.nz(r.header("fileid"), FilePaths.nz(r.header("filename"), "")));
			JsonObject to = f == null ? null : user(r.store, Store.str(f, "tousername"));
			if ("1".equals(r.header("type")) && to != null
					&& String.valueOf(r.store.file(Store.str(f, "fileid")).length()).equals(Store.str(f, "totalsize"))) {
				notify(user(r.store, Store.str(f, "fromusername")), List.of(to), Store.str(f, "filename"),
						"voice", SERVER.replace(":5902/qpi/", ":9090/yixin/files/") + Store.str(f, "fileid"));
			}
		});
		s.on(9090, "/yixin/files/*", r -> FilePaths.plain(r,
				r.store.file(r.path().substring("/yixin/files/".length())), "application/octet-stream"));

		// leave approval (LeaveApproveActivity): waiting requests of the approver's projects; 1 agree, 2 refuse
		s.qpi("sync_SyncDailyTask_queryVacationRecordTI.do", r -> {
			String me = r.p("confirmUserid");
			List<String> mine = CorePaths.ids(r.store.one("users", "userid", me));
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject l : r.store.by("leaveRecords", "status", "0")) {
				JsonObject u = r.store.one("users", "userid", Store.str(l, "userId"));
				if (u == null || me.equals(Store.str(u, "userid")) || !mine.contains(Store.str(u, "projectId"))) {
					continue;
				}
				out.add(Store.rec("rectId", Store.str(l, "recordId"), "submitUserName", Store.str(u, "userAccount"),
						"submitUserRealName", Store.str(u, "userName"), "jobName", Store.str(u, "roleCode"),
						"projectName", Store.str(u, "projectName"), "beginTime", Store.str(l, "beginTime"),
						"endTime", Store.str(l, "endTime"), "submitTime", Store.str(l, "submitTime"),
						"vacationDay", Store.str(l, "vacationDay"), "vacationTypeName", Store.str(l, "vacationTypeName")));
			}
			r.xml(Xml.list("list", "vacationRecord", out));
		});
		// state 0 done, -2 already handled, -4 no such request
		s.qpi("sync_SyncTbpVacation_mobileRepVacationRecordTI.do", r -> {
			JsonObject l = r.store.one("leaveRecords", "recordId", r.p("vacationId"));
			String state = l == null ? "-4" : !"0".equals(Store.str(l, "status")) ? "-2" : "0";
			if ("0".equals(state)) {
				l.addProperty("status", r.p("statu"));
				l.addProperty("confirmUserId", r.p("submitUserId"));
				l.addProperty("rejectCause", r.p("rejectCause"));
			}
			r.xml("<root>" + Xml.el("state", state) + "</root>");
		});
		// ChangePasswordActivity: result 0 changed, 1 wrong original password
		s.qpi("sync_SyncBasicData_updateUserPasswordTI.do", r -> {
			JsonObject u = r.store.one("users", "userAccount", r.p("userAccount"));
			boolean ok = u != null && Store.str(u, "password").equals(r.p("originalPassword")) && !r.p("newPassword").isEmpty();
			if (ok) {
				u.addProperty("password", r.p("newPassword"));
				changeXmppPassword(r.p("userAccount"), r.p("newPassword"));
			}
			r.json(Store.rec("result", ok ? "0" : "1", "msg", ok ? "" : "wrong password"));
		});

		// order rush (OrderRushActivity, MessageService): the orders of the user's projects that nobody follows yet
		// are pushed to the user over XMPP as acquireMaintainTask messages; validateGrab names the ids no longer free
		s.qpi("rest/mtainTaskInfo/grabUserTasksMessages", r -> {
			List<JsonObject> free = CorePaths.userRecords(r.store, "repairOrders", r.p("userId")).stream()
					.filter(o -> Store.str(o, "currid").isEmpty()).toList();
			int sent = pushOrderRush(r.store, Store.str(r.store.one("users", "userid", r.p("userId")), "userAccount"), free);
			r.json(Store.rec("result", sent == free.size() ? "1" : "0", "msg", sent + "/" + free.size()));
		});
		s.qpi("rest/mtainTaskInfo/validateGrab", r -> {
			List<String> gone = new ArrayList<>();
			for (String id : r.p("taskIds").split(",")) {
				JsonObject o = r.store.one("repairOrders", "receiptsId", id);
				if (!id.isEmpty() && (o == null || !Store.str(o, "currid").isEmpty())) {
					gone.add(id);
				}
			}
			r.xml("<root>" + Xml.el("validateTaskIds", String.join(",", gone)) + "</root>");
		});

		String j = "/qpi/rest/projectJournalInfo/";
		s.on(5700, j + "getProjectJournalToday", r -> r.json(array(withStats(r.store, today(r, "0")))));
		s.on(5700, j + "getPersonalJournalToday", r -> r.json(array(withStats(r.store, today(r, "1")))));
		s.on(5700, j + "getLeader", r -> r.json(array(leaders(r.store, r.p("userId"), r.p("projectId")))));
		s.on(5700, j + "submitJournal", ChatPaths::submit);
		s.on(5700, j + "getReceivedJournal", r -> r.json(page(r, "receivedUserIds")));
		s.on(5700, j + "getSentJournal", r -> r.json(page(r, "sentUserId")));
		s.on(5700, "/qpi/page/app/mobile/repaire/page/*", ChatPaths::diaryPage);
	}

	/**
	 * Sends each order to {@code account} as the backend's order-rush message (properties that ChatMessageReceiver
	 * reads). Prosody has no server-side sender, so another user of the data file sends it. Returns how many were sent.
	 */
	static int pushOrderRush(Store store, String account, List<JsonObject> orders) {
		JsonObject from = store.where("users", u -> !Store.str(u, "userAccount").equals(account)).stream().findFirst().orElse(null);
		if (account.isEmpty() || from == null || orders.isEmpty()) {
			return 0;
		}
		String domain = domain();
		XMPPTCPConnection c = null;
		int sent = 0;
		try {
			c = login(Store.str(from, "userAccount"), Store.str(from, "password"));
			Chat chat = ChatManager.getInstanceFor(c).createChat(account + "@" + domain, null);
			for (JsonObject o : orders) {
				Message m = new Message(account + "@" + domain, Message.Type.chat);
				m.setBody(Store.str(o, "taskDesc"));
				JivePropertiesManager.addProperty(m, "MessageType", "acquireMaintainTask");
				for (String k : new String[] { "receiptsId", "receiptsCode", "cateId", "cateName", "categoryId",
						"categoryName", "location", "receiptState", "receiptStateName", "projectId", "projectName",
						"sourid", "sourName", "submitDate", "taskDesc", "finder", "conPhone", "buildLocation", "ifPaid" }) {
					JivePropertiesManager.addProperty(m, k, Store.str(o, k));
				}
				List<JsonObject> recs = store.by("repairRecords", "receiptsId", Store.str(o, "receiptsId"));
				JivePropertiesManager.addProperty(m, "repairRecordId", recs.isEmpty() ? "" : Store.str(recs.get(recs.size() - 1), "recordId"));
				chat.sendMessage(m);
				sent++;
			}
		} catch (Exception e) {
			System.err.println("qpistub: order rush push to " + account + " failed: " + e);
		} finally {
			close(c);
		}
		return sent;
	}

	static String domain() {
		return System.getProperty("qpistub.xmppDomain", "127.0.0.1");
	}

	/** A connection to prosody as a user (prosody has no server-side sender, so the backend's messages go out as a user). */
	static XMPPTCPConnection login(String account, String password) throws Exception {
		return login(account, password, "qpistub");
	}

	/** The same with another resource, for a session that stays while the others come and go. */
	static XMPPTCPConnection login(String account, String password, String resource) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, domain());
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setDebuggerEnabled(false); // the app's debugger setting is not the server's
		config.setSendPresence(false); // unavailable: the user's messages and offline store stay the user's phone's
		XMPPTCPConnection c = new XMPPTCPConnection(config);
		c.connect();
		c.login(account.toLowerCase(), password, resource);
		return c;
	}

	static void close(XMPPTCPConnection c) {
		if (c != null && c.isConnected()) {
			try {
				c.disconnect();
			} catch (Exception e) {
				// closing only
			}
		}
	}

	/** The data file's user of a JID (user@domain, any case), or null. */
	static JsonObject user(Store store, String jid) {
		return store.where("users", u -> Store.str(u, "userAccount").equalsIgnoreCase(jid.split("@")[0])).stream().findFirst().orElse(null);
	}

	/** The managers (isManager 1) of the project other than user {@code u}: who approves u's applications. */
	static List<JsonObject> managers(Store store, JsonObject u, String projectId) {
		return store.where("users", m -> m != u && "1".equals(Store.str(m, "isManager")) && CorePaths.ids(m).contains(projectId));
	}

	/** Sends each user {@code to} a message from user {@code from} with the properties (name, value …) ChatMessageReceiver reads. */
	static void notify(JsonObject from, List<JsonObject> to, String body, String... props) {
		if (to.isEmpty()) {
			return;
		}
		XMPPTCPConnection c = null;
		try {
			c = login(Store.str(from, "userAccount"), Store.str(from, "password"));
			for (JsonObject u : to) {
				String jid = Store.str(u, "userAccount").toLowerCase() + "@" + domain();
				Message m = new Message(jid, Message.Type.chat);
				m.setBody(body);
				for (int i = 0; i + 1 < props.length; i += 2) {
					JivePropertiesManager.addProperty(m, props[i], props[i + 1]);
				}
				ChatManager.getInstanceFor(c).createChat(jid, null).sendMessage(m);
			}
		} catch (Exception e) {
			System.err.println("qpistub: message from " + Store.str(from, "userAccount") + " failed: " + e);
		} finally {
			close(c);
		}
	}

	/** The leave approval message to the applicant's managers: the request's columns as parseLeaveApproval reads them. */
	static void askLeaveApproval(Store store, JsonObject leave) throws IOException {
		JsonObject u = store.one("users", "userid", Store.str(leave, "userId"));
		if (u == null) {
			return;
		}
		// the column names the app matches (strings_chat.xml, leave_approve_*)
		String[][] cols = { { "Leave approve person name", Store.str(u, "userAccount") },
				{ "Leave approve type", Store.str(leave, "vacationTypeName") }, { "Leave approve days", Store.str(leave, "vacationDay") },
				{ "Leave approve person project", Store.str(u, "projectName") }, { "Leave approve person position", Store.str(u, "roleCode") },
				{ "Leave approve commit time", Store.str(leave, "submitTime") }, { "Leave approve start time", Store.str(leave, "beginTime") },
				{ "Leave approve end time", Store.str(leave, "endTime") } };
		JsonArray text = new JsonArray();
		for (String[] c : cols) {
			text.add(Store.rec("colName", c[0], "colContent", c[1]));
		}
		JsonObject body = new JsonObject();
		body.add("text", text);
		notify(u, managers(store, u, Store.str(u, "projectId")), URLEncoder.encode(body.toString(), "UTF-8"),
				"MessageType", "vacation", "vacationId", Store.str(leave, "recordId"),
				"repUrl", SERVER + "sync_SyncTbpVacation_mobileRepVacationRecordTI.do");
	}

	/**
	 * Sets the user's prosody password as services.sh registers the users (prosodyctl with the configuration it writes in
	 * QPI_RUN_DIR), so chat logs in with the password the backend keeps; the user's open chat sessions stay.
	 */
	static void changeXmppPassword(String account, String password) {
		String cfg = System.getenv().getOrDefault("QPI_RUN_DIR", "/tmp/qpi-services") + "/prosody.cfg.lua";
		try {
			Process p = new ProcessBuilder("prosodyctl", "--config", cfg, "register", account.toLowerCase(), domain(), password)
					.redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes());
			if (p.waitFor() != 0) {
				System.err.println("qpistub: chat password of " + account + " not changed: " + out.trim());
			}
		} catch (Exception e) {
			System.err.println("qpistub: chat password of " + account + " not changed: " + e);
		}
	}

	/** type 0: accounts containing the text; else nick names containing it. Pages of pageSize from startIndex 1. */
	static void queryUsers(Req r) throws IOException {
		String q = r.p("userAccount").toLowerCase();
		boolean byAccount = !"1".equals(r.p("type"));
		List<JsonObject> hits = r.store.where("users", u -> (byAccount ? Store.str(u, "userAccount")
				: Store.str(u, "userName")).toLowerCase().contains(q));
		int size = Math.max(1, num(r.p("pageSize"), 12));
		int page = Math.max(1, num(r.p("startIndex"), 1));
		JsonArray list = new JsonArray();
		for (int i = (page - 1) * size; i < Math.min(hits.size(), page * size); i++) {
			list.add(Store.rec("nickName", Store.str(hits.get(i), "userName"),
					"userAccount", Store.str(hits.get(i), "userAccount").toLowerCase()));
		}
		JsonObject o = new JsonObject();
		o.add("list", list);
		o.addProperty("pageCount", hits.isEmpty() ? 0 : (hits.size() + size - 1) / size);
		o.addProperty("pageSum", hits.size());
		r.json(o);
	}

	/** Today's journal of flag 0 (one per project of the user) or 1 (personal): the one submitted, else a new one. */
	static List<JsonObject> today(Req r, String flag) throws IOException {
		String userId = r.p("userId");
		JsonObject u = r.store.one("users", "userid", userId);
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		List<JsonObject> out = new ArrayList<>();
		List<JsonObject> projects = "0".equals(flag) ? CorePaths.userProjects(r.store, userId)
				: r.store.by("projects", "projectId", Store.str(u, "projectId"));
		for (JsonObject p : projects) {
			String pid = Store.str(p, "projectId");
			JsonObject kept = null;
			for (JsonObject jr : r.store.by("journals", "sentUserId", userId)) {
				if (pid.equals(Store.str(jr, "projectId")) && flag.equals(Store.str(jr, "journalFlag"))
						&& date.equals(Store.str(jr, "journalDate"))) {
					kept = jr;
				}
			}
			out.add(kept != null ? kept : Store.rec("journalFlag", flag, "journalDate", date, "projectId", pid,
					"submited", "0", "topTitle", Store.str(p, "projectName") + " " + date, "sentUserId", userId,
					"sentUserName", Store.str(u, "userName"), "jobIds", Store.str(u, "jobInfo").split(",")[0]));
		}
		return out;
	}

	/** The other users of the project (the people a journal goes to). */
	static List<JsonObject> leaders(Store store, String userId, String projectId) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject u : store.all("users")) {
			if (!userId.equals(Store.str(u, "userid")) && CorePaths.ids(u).contains(projectId)) {
				out.add(Store.rec("userId", Store.str(u, "userid"), "userName", Store.str(u, "userName")));
			}
		}
		return out;
	}

	static void submit(Req r) throws IOException {
		JsonObject jr;
		try {
			jr = new JsonParser().parse(r.p("jsonContent")).getAsJsonObject();
		} catch (RuntimeException e) {
			r.json("{\"result\":\"0\",\"msg\":\"bad jsonContent\"}");
			return;
		}
		String userId = r.p("userId");
		List<String> to = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for (JsonObject l : leaders(r.store, userId, r.p("projectId"))) {
			to.add(Store.str(l, "userId"));
			names.add(Store.str(l, "userName"));
		}
		jr.addProperty("id", userId + "/" + r.p("projectId") + "/" + r.p("journalFlag") + "/" + r.p("journalDate"));
		jr.addProperty("sentUserId", userId);
		jr.addProperty("sentUserName", Store.str(r.store.one("users", "userid", userId), "userName"));
		jr.addProperty("receivedUserIds", String.join(",", to));
		jr.addProperty("receivedUserNames", String.join(",", names));
		r.store.put("journals", "id", jr);
		r.json("{\"result\":\"1\"}");
	}

	/** Journals sent by (field sentUserId) or to (field receivedUserIds) the user, of the flags asked, pages of perSize from 0. */
	static JsonArray page(Req r, String field) throws IOException {
		String userId = r.p("userId");
		List<String> flags = Arrays.asList(r.p("journalFlag").split(","));
		List<JsonObject> l = r.store.where("journals", jr -> flags.contains(Store.str(jr, "journalFlag"))
				&& Arrays.asList(Store.str(jr, field).split(",")).contains(userId));
		int size = Math.max(1, num(r.p("perSize"), 5));
		int page = Math.max(0, num(r.p("pageNum"), 0));
		return array(withStats(r.store, l.subList(Math.min(l.size(), page * size), Math.min(l.size(), (page + 1) * size))));
	}

	/** dailyProject.html / dailyPersonal.html: the journals of the user, project and date as a plain page. */
	static void diaryPage(Req r) throws IOException {
		StringBuilder b = new StringBuilder("<html><body><h3>" + Xml.esc(r.p("journalDate")) + "</h3>");
		for (JsonObject jr : r.store.by("journals", "sentUserId", r.p("userId"))) {
			if (Store.str(jr, "projectId").equals(r.p("projectId")) && Store.str(jr, "journalDate").equals(r.p("journalDate"))) {
				b.append("<p>").append(Xml.esc(Store.str(jr, "sentUserName"))).append(": ")
						.append(Xml.esc(Store.str(jr, "journalContent"))).append("</p>");
			}
		}
		r.html(b.append("</body></html>").toString());
	}

	/**
	 * Copies of the journals with the attendance of their day (punchCards: first sign-in, last sign-out; a leave
	 * record over the day) and the figures of their day and month: of their project (flag 0) or of their writer
	 * (repairOrders, crmTasks, the inspection, maintenance and security tasks, qpiTasks and their records). The
	 * store keeps no complaints, satisfaction, return calls or work times: those read 0.
	 */
	static List<JsonObject> withStats(Store store, List<JsonObject> journals) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject jr : journals) {
			JsonObject o = jr.deepCopy();
			String userId = Store.str(jr, "sentUserId");
			String pid = Store.str(jr, "projectId");
			String day = Store.str(jr, "journalDate");
			String month = day.substring(0, Math.min(7, day.length()));
			boolean project = "0".equals(Store.str(jr, "journalFlag"));
			String account = Store.str(store.one("users", "userid", userId), "userAccount");
			String in = "";
			String outTime = "";
			for (JsonObject p : store.by("punchCards", "userAccount", account)) {
				String t = Store.str(p, "submitTime");
				if (t.startsWith(day) && t.length() > 11) {
					if (!"1".equals(Store.str(p, "checkType"))) {
						outTime = t.substring(11);
					} else if (in.isEmpty()) {
						in = t.substring(11);
					}
				}
			}
			o.addProperty("dCheckInDate", in);
			o.addProperty("dCheckOutDate", outTime);
			o.addProperty("dCheckState", in.isEmpty() || outTime.isEmpty() ? "缺卡" : "正常");
			for (JsonObject l : store.by("leaveRecords", "userId", userId)) {
				if (!"2".equals(Store.str(l, "status")) && !"3".equals(Store.str(l, "status"))
						&& Store.str(l, "beginTime").compareTo(day) <= 0 && Store.str(l, "endTime").compareTo(day) >= 0) {
					o.addProperty("dVacationFlag", "1");
					o.addProperty("dVacationBeginTime", Store.str(l, "beginTime"));
					o.addProperty("dVacationEndTime", Store.str(l, "endTime"));
				}
			}
			// [list, holder field, done field, done values, date field] of each kind of work
			String[][] kinds = {{"repairOrders", "currid", "receiptState", ",3,", "operateDate"}, {"crmTasks", "currid", "state", ",3,4,", "operateDate"},
					{"tasks", "userId", "taskState", ",1,", "fullEndDate", "1"}, {"tasks", "userId", "taskState", ",1,", "fullEndDate", "2"},
					{"tasks", "userId", "taskState", ",1,", "fullEndDate", "4"}, {"qpiTasks", "userId", "status", ",", "submitTime"}};
			String[][] figures = new String[kinds.length][];
			for (int i = 0; i < kinds.length; i++) {
				String[] k = kinds[i];
				List<JsonObject> l = store.where(k[0], x -> (project ? pid.equals(Store.str(x, "projectId")) : userId.equals(Store.str(x, k[1])))
						&& (k.length < 6 || k[5].equals(Store.str(x, "lpCategory"))));
				long done = 0, doneToday = 0, overdue = 0, inMonth = 0, doneInMonth = 0;
				for (JsonObject x : l) {
					boolean d = k[0].equals("qpiTasks") ? !store.by("qpiDetails", "taskId", Store.str(x, "taskId")).isEmpty()
							: k[3].contains("," + Store.str(x, k[2]) + ",");
					String date = Store.str(x, k[4]);
					done += d ? 1 : 0;
					doneToday += d && date.startsWith(day) ? 1 : 0;
					overdue += !d && !date.isEmpty() && date.compareTo(day) < 0 ? 1 : 0;
					inMonth += date.startsWith(month) || !d ? 1 : 0;
					doneInMonth += d && date.startsWith(month) ? 1 : 0;
				}
				figures[i] = new String[] {String.valueOf(l.size()), HomePaths.rate(done, l.size()), String.valueOf(doneToday),
						String.valueOf(l.size() - done), String.valueOf(overdue), String.valueOf(inMonth), HomePaths.rate(doneInMonth, inMonth)};
			}
			Predicate<JsonObject> scope = t -> project ? pid.equals(Store.str(t, "projectId")) : userId.equals(Store.str(t, "userId"));
			String securityFinds = findRate(store, "4", scope);
			String inspectionFinds = findRate(store, "1", scope);
			List<JsonObject> checks = store.where("qpiDetails", x -> !store.where("qpiTasks", t -> Store.str(t, "taskId").equals(Store.str(x, "taskId"))
					&& scope.test(t)).isEmpty());
			long finds = checks.stream().filter(x -> !"1".equals(Store.str(x, "conclusion"))).count();
			String[] wx = figures[0], bs = figures[1], xj = figures[2], wb = figures[3], sec = figures[4], q = figures[5];
			String[] kv = {"dPtKFNum", bs[0], "dPtKFCompleteRate", bs[1], "dPtKFSatisfyRate", "0%", "dPtKFOntimeRate", "0%", "dPtKFReturnCallRate", "0%",
					"dPtGCTaskNum", wx[0], "dPtGCReceiveOntimeRate", "0%", "dPtGCCoverRate", xj[1], "dPtGCFindQuesRate", inspectionFinds, "dPtGCAvgWorkTime", "0",
					"dPtSecurityCoverRate", sec[1], "dPtSecurityFindQuesRate", securityFinds, "dPtQualityFindQuesRate", HomePaths.rate(finds, checks.size()),
					"dPtQualityCompleteRate", q[1], "mPtKFTotalTaskNum", bs[5], "mPtKFCompleteRate", bs[6], "mPtKFSatisfyRate", "0%", "mPtKFOntimeRate", "0%",
					"mPtKFReturnCallRate", "0%", "mPtGCWXNum", wx[5], "mPtGCReceiveOntimeRate", "0%", "mPtGCCoverRate", xj[6], "mPtGCFindQuesRate", inspectionFinds,
					"mPtGCAvgDayWorkTime", "0", "mPtSecurityCoverRate", sec[6], "mPtSecurityFindQuesRate", securityFinds,
					"mPtQualityFindQuesRate", HomePaths.rate(finds, checks.size()), "mPtQualityTaskCompleteRate", q[6],
					"dBXCompleteNum", wx[2], "dBSCompleteNum", bs[2], "dTSCompleteNum", "0", "dBXNCompleteNum", wx[3], "dBSNCompleteNum", bs[3], "dTSNCompleteNum", "0",
					"mBXNum", wx[5], "mBXCompleteRate", wx[6], "mBXReceiveOntimeRate", "0%", "mBXSatisfyRate", "0%", "mBSNum", bs[5], "mBSCompleteRate", bs[6],
					"mBS24hCompleteRate", "0%", "mBSSatisfyRate", "0%", "mTSNum", "0", "mTSCompleteRate", "0%", "mTS24hCompleteRate", "0%", "mTSSatisfyRate", "0%",
					"dWXCompleteNum", wx[2], "dWJCompleteNum", xj[2], "dWBCompleteNum", wb[2], "dWXNCompleteNum", wx[3], "dWJNCompleteNum", xj[3],
					"dWBNCompleteNum", wb[3], "dXJOverdueNum", xj[4], "dWBOverdueNum", wb[4], "dWXWorkTime", "0", "dWBWorkTime", "0", "dXJWorkTime", "0",
					"mWXNum", wx[5], "mWXCompleteRate", wx[6], "mWXReceiveOntimeRate", "0%", "mXJTaskNum", xj[5], "mXJCoverRate", xj[6], "mXJFindQuesRate", inspectionFinds,
					"mWBTaskNum", wb[5], "mWBCompleteRate", wb[6], "mTotalWorkTime", "0", "dQualityFindquesNum", String.valueOf(finds), "dQualityCompleteRate", q[1],
					"mQualityFindquesNum", String.valueOf(finds), "mQualityCompleteRate", q[6], "dSecurityCoverRate", sec[1],
					"dSecurityFindquesRate", securityFinds, "mSecurityCoverRate", sec[6], "mSecurityFindquesRate", securityFinds};
			for (int i = 0; i + 1 < kv.length; i += 2) {
				o.addProperty(kv[i], kv[i + 1]);
			}
			out.add(o);
		}
		return out;
	}

	/** The share of the device records of the scope's tasks of one lpCategory that raised a follow-up order. */
	static String findRate(Store store, String lpCategory, Predicate<JsonObject> scope) {
		List<JsonObject> records = store.where("deviceCheckRecords", x -> !store.where("tasks", t -> Store.str(t, "taskId").equals(Store.str(x, "taskId"))
				&& lpCategory.equals(Store.str(t, "lpCategory")) && scope.test(t)).isEmpty());
		return HomePaths.rate(records.stream().filter(x -> !Store.str(x, "followId").isEmpty()).count(), records.size());
	}

	static JsonArray array(List<JsonObject> l) {
		JsonArray a = new JsonArray();
		for (JsonElement e : l) {
			a.add(e);
		}
		return a;
	}

	static int num(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}
}
