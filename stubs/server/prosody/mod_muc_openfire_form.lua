-- Loaded on the MUC component by services.sh. The app fills the room configuration form that Openfire offers
-- (XmppManager.createRoom sets these fields, and Smack refuses an answer to a field the form lacks), so the
-- form here also carries Openfire's fields: room owners, invites, logging and Openfire's nickname options.
local openfire_fields = {
	{ name = "muc#roomconfig_roomowners"; type = "jid-multi"; label = "Room owners" };
	{ name = "muc#roomconfig_allowinvites"; type = "boolean"; label = "Allow occupants to invite others" };
	{ name = "muc#roomconfig_enablelogging"; type = "boolean"; label = "Log room conversations" };
	{ name = "x-muc#roomconfig_reservednick"; type = "boolean"; label = "Log in with registered nickname only" };
	{ name = "x-muc#roomconfig_canchangenick"; type = "boolean"; label = "Allow occupants to change nicknames" };
	{ name = "x-muc#roomconfig_registration"; type = "boolean"; label = "Allow users to register with the room" };
};

module:hook("muc-config-form", function(event)
	for _, field in ipairs(openfire_fields) do
		table.insert(event.form, field);
	end
end, -100);

module:hook("muc-config-submitted/muc#roomconfig_roomowners", function(event)
	for _, jid in ipairs(event.value or {}) do
		event.room:set_affiliation(true, jid, "owner");
	end
end);

module:hook("muc-config-submitted/muc#roomconfig_allowinvites", function(event)
	return module:fire_event("muc-config-submitted/{http://prosody.im/protocol/muc}roomconfig_allowmemberinvites", event);
end);
