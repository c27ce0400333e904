#!/usr/bin/env bash
# Starts the push server stand-in (stubs/java/pushstub) on this machine's loopback ports, then runs the app
# under Robolectric from the manifest's launcher activity (stubs/host/host/AppStart.java), printing each screen.
# Options: HOST_SECONDS=40 (simulated run time), HOST_DENY=true (deny the permission prompt).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile
java -Dpushstub.keystore=target/pushserver.p12 -cp target/classes pushstub.PushServer < /dev/null &
server=$!
trap 'kill $server 2>/dev/null' EXIT
sleep 1
mvn -B -q surefire:test -Dtest=AppStart -Dhost.seconds="${HOST_SECONDS:-15}" -Dhost.launches="${HOST_LAUNCHES:-2}" -Dhost.deny="${HOST_DENY:-false}" \
  -DtrimStackTrace=false -Dsurefire.useFile=false
