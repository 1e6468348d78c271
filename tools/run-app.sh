#!/usr/bin/env bash
# Starts the chat server stand-in (stubs/server) on this machine, then the app from MainActivity
# under Robolectric with a console in the device's place (src/test/.../ConsoleRun.kt).
# PORT picks the server's port (default 8787); extra -D options for the server go in SERVER_OPTS
# (e.g. SERVER_OPTS=-Dinori.serverPassword=pw).
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8787}
MAVEN_OPTS=-Xmx3g mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-classpath.txt
cp="target/test-classes:target/classes:$(cat target/test-classpath.txt):$(cat target/aar-classpath.txt)"
java ${SERVER_OPTS:-} -cp "$cp" chat.inorivoice.stub.MainKt "$port" > target/stub-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until grep -q http target/stub-server.log 2>/dev/null; do sleep 0.5; done
# The device trusts the stand-in's certificate (its port and its control relay), as it would a public one.
java -Xmx3g -Dinori.origin="https://127.0.0.1:$port" -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -Djavax.net.ssl.trustStore=target/test-classes/relay-tls.p12 -Djavax.net.ssl.trustStorePassword=inori-relay \
  -Djavax.net.ssl.trustStoreType=PKCS12 \
  -cp "$cp" org.junit.runner.JUnitCore chat.inorivoice.android.ConsoleRun
