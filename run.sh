#!/bin/bash
# The start command (README.md): builds if needed, starts the stand-in dispatch server of stubs/
# (its log, with the SMS codes it sends, in target/stand-in-server.log) and runs the app on its
# host, Robolectric, through ru.ixsalia.launcher.AppLauncher with the hosts-file and trust-store
# settings of surefire's argLine. The launcher reads commands from stdin (see README.md) and saves
# a PNG of each screen under target/screens/.
set -e
cd "$(dirname "$0")"
CLASSPATH_FILE=target/launcher-classpath.txt
if [ ! -f "$CLASSPATH_FILE" ] || [ -n "$(find pom.xml build-tools src stubs -newer "$CLASSPATH_FILE" -print -quit)" ]; then
    BUILD="test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=$CLASSPATH_FILE"
    mvn -B -o $BUILD < /dev/null || mvn -B $BUILD < /dev/null
fi

LOG=target/stand-in-server.log
java -Dstub.tls.dir=target/test-net -cp target/test-classes stubserver.StubServer < /dev/null > "$LOG" 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
until grep -q listening "$LOG"; do
    kill -0 $SERVER 2>/dev/null || { cat "$LOG"; exit 1; }
    sleep 0.2
done
rm -rf target/screens
echo "Stand-in server on 127.0.0.1:13440. The SMS codes it sends are in $LOG (e.g. tail -f $LOG)."
echo "Commands: type <id>|<x>,<y> <text>, click <id> [n] | <text> | notification, tap <x> <y>, swipe|drag <x1> <y1> <x2> <y2>,"
echo "enter <id>, location <lat> <lon>, url <address>, push <key>=<value> ..., drawer, back, start, wait <seconds>, quit."
echo "Screens: target/screens/"

java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.offline=true \
    -Drobolectric.dependency.dir=target/robolectric-deps \
    -Djdk.net.hosts.file=src/test/net/hosts -Djava.security.properties=src/test/net/java.security \
    -Djavax.net.ssl.trustStore=target/test-net/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit \
    -Xmx2g -cp "target/test-classes:target/classes:$(cat "$CLASSPATH_FILE")" \
    org.junit.runner.JUnitCore ru.ixsalia.launcher.AppLauncher
