package qpistub;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The QPI check-task download paths of the sync engine (verification.data.sync.DataSyncTask and
 * TaskDownloadManager): tasks, their records and attachment files, close reasons, problem types,
 * standards, verification topics, duty locations and the people awaiting review. Data: the
 * arrays qpiTasks, qpiDetails, closeReasons, problemTypes, qpiItems, checkThemes,
 * dutyLocations and checkedLists of data.json, with the tags the parsers read; the file list of
 * a record comes from the attachment records uploads left (attachments).
 */
public final class QpiTaskPaths {

	private QpiTaskPaths() {
	}

	public static void register(Server s) {
		s.qpi("sync_SyncDailyTask_getDailyTaskTI.do", r -> {
			String taskId = r.p("taskId");
			String userId = r.p("userId");
			List<String> ids = Arrays.asList(taskId.split(","));
			List<String> statuses = Arrays.asList(r.p("status").split(","));
			r.xml(Xml.list("list", "task", r.store.where("qpiTasks", t -> taskId.isEmpty()
					? Store.str(t, "userId").equals(userId) && statuses.contains(Store.str(t, "status"))
					: ids.contains(Store.str(t, "taskId")))));
		});
		s.qpi("sync_SyncDailyTask_getTaskDetailListTI.do", r -> {
			List<String> ids = Arrays.asList(r.p("taskId").replace("'", "").split(","));
			r.xml(Xml.list("list", "taskDetail", r.store.where("qpiDetails", d -> ids.contains(Store.str(d, "taskId")))));
		});
		s.qpi("sync_SyncDailyTask_getFileListTI.do", r -> {
			List<String> ids = Arrays.asList(r.p("recordIds").split(","));
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject a : r.store.where("attachments", a -> ids.contains(Store.str(a, "recordId")))) {
				out.add(Store.rec("rectId", Store.str(a, "recordId"), "fileType", Store.str(a, "fileType"),
						"fileId", Store.str(a, "fileId"), "fileName", Store.str(a, "fileId"), "doModified", Store.str(a, "doModified")));
			}
			r.xml(Xml.list("list", "file", out));
		});
		s.qpi("sync_SyncDailyTask_getCloseReasonListTI.do", r -> r.xml(Xml.list("list", "taskSource", r.store.all("closeReasons"))));
		s.qpi("sync_SyncDailyTask_getProblemTypeListTI.do", r -> r.xml(Xml.list("list", "quseSort", r.store.all("problemTypes"))));
		s.qpi("sync_SyncDailyTask_getQpiListTI.do", r -> r.xml(Xml.list("list", "qpi", r.store.all("qpiItems"))));
		s.qpi("sync_SyncDailyTask_getCheckThemeListTI.do", r -> r.xml(Xml.list("list", "checkTheme", r.store.all("checkThemes"))));
		s.qpi("sync_SyncDailyTask_getDutyLocationListTI.do", r -> r.xml(Xml.list("list", "qpiRelationInfo",
				r.store.by("dutyLocations", "userId", r.p("userId")))));
		s.qpi("sync_SyncDailyTask_getCheckedListTI.do", r -> {
			String qpiId = r.p("qpiId");
			r.xml(Xml.list("list", "checkedList", r.store.where("checkedLists", c -> Store.str(c, "qpiId").equals(qpiId))));
		});
	}
}
