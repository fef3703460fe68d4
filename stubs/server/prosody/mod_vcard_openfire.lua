-- Loaded on the virtual host by services.sh, beside mod_vcard. The app reads and writes vCards the way Openfire
-- answers them: a user who never stored one gets an empty vCard (not item-not-found), and a vCard saved with the
-- user's own bare JID as 'to' (Smack sends the loaded card back unchanged) is stored as the user's own.
local st = require "util.stanza";
local jid_split = require "util.jid".split;
local vcards = module:open_store("vcard");

local function handle(event)
	local session, stanza = event.origin, event.stanza;
	local node, host = session.username, module.host;
	if stanza.attr.to then
		node, host = jid_split(stanza.attr.to);
	end
	if stanza.attr.type == "get" then
		if node and host == module.host and not vcards:get(node) then
			session.send(st.reply(stanza):tag("vCard", { xmlns = "vcard-temp" }));
			return true;
		end
	elseif stanza.attr.type == "set" and session.username and node == session.username and host == module.host then
		if vcards:set(session.username, st.preserialize(stanza.tags[1])) then
			session.send(st.reply(stanza));
		else
			session.send(st.error_reply(stanza, "wait", "internal-server-error"));
		end
		return true;
	end
end

module:hook("iq/bare/vcard-temp:vCard", handle, 10);
module:hook("iq/self/vcard-temp:vCard", handle, 10);
