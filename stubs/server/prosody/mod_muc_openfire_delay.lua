-- Loaded on the MUC component by services.sh. Openfire's room history carries the old delay stamp (XEP-0091,
-- jabber:x:delay, yyyymmddThh:mm:ss UTC) beside XEP-0203's; the app reads that one to tell a replayed message.
local st = require "util.stanza";

module:hook("muc-add-history", function(event)
	event.stanza = st.clone(event.stanza):tag("x", { xmlns = "jabber:x:delay"; from = event.room.jid; stamp = os.date("!%Y%m%dT%H:%M:%S") }):up();
end, 0);
