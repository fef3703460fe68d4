#!/usr/bin/env bash
# Starts the app: the backend stand-in, prosody and mosquitto on this machine, then the app in Robolectric (stubs/device),
# driven by a steps file (default: stubs/device/login.steps). Usage: ./start.sh [steps-file]
set -euo pipefail
cd "$(dirname "$0")"
steps=$(realpath "${1:-stubs/device/login.steps}")
mvn -q -B test-compile
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt -Dmdep.includeScope=test
app=$(grep -o 'application android:name="[^"]*"' src/main/AndroidManifest.xml | cut -d'"' -f2)
launcher=$(grep -o 'activity android:name="[^"]*" android:exported="true"' src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)
for c in "$app" "$launcher"; do
  if [ ! -f "target/classes/${c//.//}.class" ]; then
    echo "$c is not in the build yet; the start chain's files still left out by pom.xml's excludes list:"
    grep -oE '<exclude>com/(talvifen/(application|ui/QPISplashActivity|ui/QPILoginActivity)|selnedor/ui/MainActivity)[^<]*' pom.xml | sed 's/<exclude>/  /'
    exit 1
  fi
done
bash stubs/server/services.sh start
java -cp "target/test-classes:target/classes:$(cat target/test-cp.txt)" qpistub.Main stubs/server/data.json > target/server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null; bash stubs/server/services.sh stop' EXIT
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/5902) 2>/dev/null && break; sleep 0.2; done
mvn -q -B surefire:test -Dtest=device.DeviceRun -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="$steps" -DtrimStackTrace=false
curl -s http://127.0.0.1:5902/qpi/qpistub/store > target/store.json && echo "store: target/store.json"
