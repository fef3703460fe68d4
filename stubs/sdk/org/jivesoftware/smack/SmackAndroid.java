package org.jivesoftware.smack;

import android.content.Context;

import java.lang.reflect.Method;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.muc.provider.MUCUserProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for aSmack 4.0's SmackAndroid (Android set-up of DNS, SASL, providers and the debugger), which no
 * registry serves. On the JVM host smack-core 4.0.7 needs no DNS or SASL set-up. As aSmack logs the debug stream
 * instead of opening Smack's Swing debugger window, init picks Smack's console debugger unless smack.debuggerClass
 * is set. The host's XMPP server (prosody) sends a room's self-presence with two status codes (201 created, 110
 * self) where Smack 4.0's muc#user parser keeps only the last one, so room creation would never see its 201: init
 * registers the same parser keeping 201.
 */
public final class SmackAndroid {

	private static SmackAndroid instance;

	private SmackAndroid() {
	}

	public static synchronized SmackAndroid init(Context context) {
		if (instance == null) {
			if (System.getProperty("smack.debuggerClass") == null) {
				System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
			}
			ProviderManager.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MucUserProvider());
			instance = new SmackAndroid();
		}
		return instance;
	}

	/** MUCUserProvider whose status is 201 when any status element says 201. */
	static final class MucUserProvider extends MUCUserProvider {

		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			MUCUser mucUser = new MUCUser();
			while (true) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if ("invite".equals(name)) {
						mucUser.setInvite((MUCUser.Invite) part("parseInvite", parser));
					} else if ("item".equals(name)) {
						mucUser.setItem((MUCUser.Item) part("parseItem", parser));
					} else if ("password".equals(name)) {
						mucUser.setPassword(parser.nextText());
					} else if ("status".equals(name)) {
						if (mucUser.getStatus() == null || !"201".equals(mucUser.getStatus().getCode())) {
							mucUser.setStatus(new MUCUser.Status(parser.getAttributeValue("", "code")));
						}
					} else if ("decline".equals(name)) {
						mucUser.setDecline((MUCUser.Decline) part("parseDecline", parser));
					} else if ("destroy".equals(name)) {
						mucUser.setDestroy((MUCUser.Destroy) part("parseDestroy", parser));
					}
				} else if (eventType == XmlPullParser.END_TAG && "x".equals(parser.getName())) {
					return mucUser;
				}
			}
		}

		private Object part(String method, XmlPullParser parser) throws Exception {
			Method m = MUCUserProvider.class.getDeclaredMethod(method, XmlPullParser.class);
			m.setAccessible(true);
			return m.invoke(this, parser);
		}
	}
}
