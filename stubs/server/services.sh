#!/bin/bash
# Starts or stops the chat and push services the app talks to, on this machine only:
#   prosody (XMPP, plain without TLS) on 127.0.0.1:5222, its users registered from data.json, with Openfire's
#   presence plugin on its HTTP port 127.0.0.1:5280 (prosody/mod_presence_openfire.lua),
#   mosquitto (MQTT) on 127.0.0.1:1883.
# Usage: stubs/server/services.sh start|stop [data.json]
# Needs: apt-get install -y prosody mosquitto python3. Runs as root or as a plain user.
# QPI_RUN_DIR (default /tmp/qpi-services) holds the configs, data, logs and pid files.
# QPI_XMPP_DOMAIN (default 127.0.0.1) is the XMPP domain: the host the app connects to, as Smack
# sends that host as the service name.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
RUN=${QPI_RUN_DIR:-/tmp/qpi-services}
DOMAIN=${QPI_XMPP_DOMAIN:-127.0.0.1}
DATA=${2:-$HERE/data.json}
CFG=$RUN/prosody.cfg.lua

stop_pid() { # name pidfile
	if [ -f "$2" ]; then
		pid=$(cat "$2")
		if kill -0 "$pid" 2>/dev/null; then
			kill "$pid"
			i=0
			while kill -0 "$pid" 2>/dev/null && [ $i -lt 50 ]; do sleep 0.1; i=$((i+1)); done
		fi
		rm -f "$2"
		echo "$1 stopped"
	fi
}

wait_port() { # name port logfile
	i=0
	while [ $i -lt 100 ]; do
		if port_open $2; then echo "$1 listening on 127.0.0.1:$2"; return 0; fi
		sleep 0.1; i=$((i+1))
	done
	echo "$1 did not start; see $3" >&2
	tail -n 20 "$3" >&2 || true
	return 1
}

port_open() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }

start() {
	for p in 5222 5280 1883; do
		if port_open $p && ! { [ -f "$RUN/prosody.pid" ] && kill -0 "$(cat "$RUN/prosody.pid")" 2>/dev/null; } \
				&& ! { [ -f "$RUN/mosquitto.pid" ] && kill -0 "$(cat "$RUN/mosquitto.pid")" 2>/dev/null; }; then
			echo "port $p is taken by another process (the system's prosody or mosquitto service? stop it first)" >&2
			exit 1
		fi
	done
	mkdir -p "$RUN/prosody-data" "$RUN/certs"
	cat > "$CFG" <<CFGEOF
-- written by stubs/server/services.sh
certificates = "$RUN/certs"
pidfile = "$RUN/prosody.pid"
data_path = "$RUN/prosody-data"
plugin_paths = { "$HERE/prosody" }
interfaces = { "127.0.0.1" }
local_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
s2s_ports = {}
http_ports = { 5280 }
http_interfaces = { "127.0.0.1" }
http_default_host = "$DOMAIN"
https_ports = {}
c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"
allow_registration = false
run_as_root = true
modules_enabled = { "roster", "saslauth", "disco", "private", "vcard", "ping", "presence", "register",
	"time", "uptime", "version", "pep", "blocklist", "carbons", "offline", "vcard_openfire",
	"presence_openfire" }
modules_disabled = { "s2s", "tls", "posix" }
log = { { levels = { min = "info" }, to = "file", filename = "$RUN/prosody.log" } }
VirtualHost "$DOMAIN"
Component "conference.$DOMAIN" "muc"
	modules_enabled = { "muc_openfire_form", "muc_openfire_delay" }
CFGEOF
	if [ "$(id -u)" = 0 ] && id prosody >/dev/null 2>&1; then chown -R prosody "$RUN/prosody-data"; fi
	# users of the data file: account and password
	python3 - "$DATA" > "$RUN/users.txt" <<'PYEOF'
import json, sys
for u in json.load(open(sys.argv[1], encoding="utf-8")).get("users", []):
    if u.get("userAccount") and u.get("password") is not None:
        print(u["userAccount"].lower(), u["password"])
PYEOF
	while read -r user pass; do
		prosodyctl --config "$CFG" register "$user" "$DOMAIN" "$pass" >>"$RUN/prosody.log" 2>&1
	done < "$RUN/users.txt"
	echo "prosody users: $(cut -d' ' -f1 "$RUN/users.txt" | tr '\n' ' ')"
	# a user's "contacts" in the data file: both in each other's roster (group Friends), set again at each start
	python3 - "$DATA" "$RUN/prosody-data" "$DOMAIN" <<'PYEOF'
import json, os, re, sys
enc = lambda s: re.sub(r"[^A-Za-z0-9]", lambda m: "%%%02x" % ord(m.group()), s)
users = json.load(open(sys.argv[1], encoding="utf-8")).get("users", [])
names = {u["userAccount"].lower(): u.get("userName", "") for u in users if u.get("userAccount")}
for u in users:
    if u.get("contacts"):
        d = os.path.join(sys.argv[2], enc(sys.argv[3]), "roster")
        os.makedirs(d, exist_ok=True)
        items = "".join('\t["%s@%s"] = { subscription = "both"; name = "%s"; groups = { ["Friends"] = true } };\n'
                        % (c.lower(), sys.argv[3], names.get(c.lower(), c)) for c in u["contacts"])
        with open(os.path.join(d, enc(u["userAccount"].lower()) + ".dat"), "w") as f:
            f.write("return {\n\t[false] = { version = 1 };\n" + items + "};\n")
PYEOF
	if [ "$(id -u)" = 0 ] && id prosody >/dev/null 2>&1; then chown -R prosody "$RUN/prosody-data"; fi
	if [ -f "$RUN/prosody.pid" ] && kill -0 "$(cat "$RUN/prosody.pid")" 2>/dev/null; then
		echo "prosody already running"
	else
		nohup prosody --config "$CFG" -F >>"$RUN/prosody.log" 2>&1 &
		echo $! > "$RUN/prosody.pid"
		wait_port prosody 5222 "$RUN/prosody.log"
	fi

	cat > "$RUN/mosquitto.conf" <<MQEOF
# written by stubs/server/services.sh
listener 1883 127.0.0.1
allow_anonymous true
persistence false
log_dest file $RUN/mosquitto.log
MQEOF
	if [ -f "$RUN/mosquitto.pid" ] && kill -0 "$(cat "$RUN/mosquitto.pid")" 2>/dev/null; then
		echo "mosquitto already running"
	else
		touch "$RUN/mosquitto.log"
		if [ "$(id -u)" = 0 ] && id mosquitto >/dev/null 2>&1; then chown mosquitto "$RUN/mosquitto.log"; fi
		nohup mosquitto -c "$RUN/mosquitto.conf" >>"$RUN/mosquitto.out" 2>&1 &
		echo $! > "$RUN/mosquitto.pid"
		wait_port mosquitto 1883 "$RUN/mosquitto.out"
	fi
}

case "$1" in
start) start ;;
stop)
	stop_pid prosody "$RUN/prosody.pid"
	stop_pid mosquitto "$RUN/mosquitto.pid"
	;;
*) echo "usage: $0 start|stop [data.json]" >&2; exit 2 ;;
esac
