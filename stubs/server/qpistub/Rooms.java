package qpistub;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;

/**
 * Group chats that other users make, from the data file's optional list "rooms" ({room, owner, members, say, answer}):
 * the owner, a user of the data file, makes the room on prosody as the app's group creation does, invites each member (a
 * comma list) once the member's chat is online (its Smack session answers service discovery), says {@code say} there
 * once the member has joined, says {@code answer} (if given) after each message of a member, and stays in the room,
 * keeping what the room says in the store ("roomMessages": room, from, body). Started by {@link Main#main} for the start
 * command, not by the tests, which talk as tech themselves.
 */
final class Rooms {

	private Rooms() {
	}

	static void start(Store store) {
		for (JsonObject r : store.all("rooms")) {
			Thread t = new Thread(() -> run(store, r), "qpistub-room");
			t.setDaemon(true);
			t.start();
		}
	}

	static void run(Store store, JsonObject r) {
		String domain = ChatPaths.domain();
		String room = Store.str(r, "room") + "@conference." + domain;
		String owner = Store.str(r, "owner").toLowerCase();
		try {
			XMPPTCPConnection c = ChatPaths.login(owner, Store.str(store.one("users", "userAccount", owner), "password"), "room");
			MultiUserChat muc = new MultiUserChat(c, room);
			muc.addMessageListener(p -> {
				Message m = (Message) p;
				if (m.getBody() != null) {
					String from = m.getFrom().substring(m.getFrom().indexOf('/') + 1);
					store.put("roomMessages", "id", Store.rec("id", store.newId(), "room", room, "from", from, "body", m.getBody()));
					System.out.println("qpistub: room " + room + " " + from + ": " + m.getBody());
					if (!from.equals(owner) && r.has("answer")) {
						try {
							muc.sendMessage(Store.str(r, "answer"));
						} catch (Exception e) {
							System.err.println("qpistub: room " + room + " answer failed: " + e);
						}
					}
				}
			});
			// join, not create: Smack 4.0 keeps one status code of the answer, and prosody sends 201 and 110 in either order
			muc.join(owner);
			muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
			List<String> waiting = new ArrayList<>(Arrays.asList(Store.str(r, "members").toLowerCase().split(",")));
			while (!waiting.isEmpty()) {
				for (String member : new ArrayList<>(waiting)) {
					String jid = member.trim() + "@" + domain;
					if (online(c, jid + "/Smack")) {
						muc.invite(jid, Store.str(r, "room"));
						for (int i = 0; i < 100 && !muc.getOccupants().contains(room + "/" + member.trim()); i++) {
							Thread.sleep(100);
						}
						if (muc.getOccupants().contains(room + "/" + member.trim())) {
							waiting.remove(member);
							muc.sendMessage(Store.str(r, "say"));
						}
					}
				}
				Thread.sleep(2000);
			}
		} catch (Exception e) {
			System.err.println("qpistub: room " + room + " failed: " + e);
		}
	}

	/** Whether the user's chat session (the resource the app's Smack login takes) answers service discovery. */
	static boolean online(XMPPTCPConnection c, String fullJid) {
		try {
			ServiceDiscoveryManager.getInstanceFor(c).discoverInfo(fullJid);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
