-- Loaded on the virtual host by services.sh: Openfire's presence plugin on prosody's HTTP port (127.0.0.1:5280),
-- GET /plugins/presence/status?jid=user@host, which the stand-in's 9090 path of that name passes on. It answers the
-- presence of the user's available resource of highest priority, else an unavailable presence from the JID, so the
-- app (ChatActivity.checkOnlineAndSend) sends a file over XMPP to a peer who is online and uploads it otherwise.
-- Attributes are in double quotes, as Openfire writes them and PresenceParser looks for them (prosody escapes quotes
-- inside values, so every ' it writes is a delimiter).
local st = require "util.stanza";
local jid_split = require "util.jid".split;
local formdecode = require "util.http".formdecode;

module:depends("http");
module:provides("http", {
	default_path = "/plugins/presence";
	route = {
		["GET /status"] = function(event)
			local jid = formdecode(event.request.url.query or "").jid or "";
			local node, host = jid_split(jid);
			local user = node and host == module.host and prosody.bare_sessions[node .. "@" .. host];
			local top;
			for _, session in pairs(user and user.sessions or {}) do
				if session.presence and (not top or (session.priority or 0) > (top.priority or 0)) then
					top = session;
				end
			end
			event.response.headers.content_type = "text/xml; charset=utf-8";
			if top then
				local presence = st.clone(top.presence);
				presence.attr.from = top.full_jid;
				return (tostring(presence):gsub("'", '"'));
			end
			return (tostring(st.presence({ type = "unavailable", from = jid })):gsub("'", '"'));
		end;
	};
});
