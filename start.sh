#!/usr/bin/env bash
# Starts the stand-in news server (stubs/server) on this machine and the MIDlet in MicroEmulator's
# window at 240x320, with a JAD whose baseUrl points at the server and the JVM's HTTP proxy set to
# it (the connection probe asks http://api.portal.example/connect.jsp).
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8080}
mvn -B -ntp -q package -DskipTests
J=$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar
java stubs/server/NewsServer.java "$PORT" stubs/data &
SERVER=$!
trap 'kill $SERVER' EXIT
{ cat target/newsreader-1.0.0.jad; echo "baseUrl: http://127.0.0.1:$PORT/cr.action?client=j2me&"; } > target/local.jad
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -Dmicroedition.profiles=MIDP-2.0 \
  -Dmicroedition.configuration=CLDC-1.1 -Dmicroedition.platform=MicroEmulator -cp "$J:target/classes" \
  org.microemu.app.Main --usesystemclassloader --resizableDevice 240 320 \
  com.galneno.newshunt.Main --propertiesjad target/local.jad
