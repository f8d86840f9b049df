#!/usr/bin/env bash
# Self-signed server certificate for the stand-in server, with SANs for every fixed host name,
# and a trust store holding it (the test JVM gets -Djavax.net.ssl.trustStore=<dir>/truststore.jks).
set -euo pipefail
DIR=$1; PASS=changeit
[ -f "$DIR/truststore.jks" ] && [ -f "$DIR/server.p12" ] && exit 0
mkdir -p "$DIR"; rm -f "$DIR"/server.p12 "$DIR"/server.crt "$DIR"/truststore.jks
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=api.dispatch.example" \
  -ext "SAN=dns:gateway.booking.example,dns:soap-gateway.example,dns:api.dispatch.example,dns:mobile.dispatch.example,dns:api.backend.example,dns:api.orders.example,dns:backend.rides.example,dns:localhost,ip:127.0.0.1" \
  -keystore "$DIR/server.p12" -storetype PKCS12 -storepass $PASS -keypass $PASS >/dev/null 2>&1
keytool -exportcert -alias server -keystore "$DIR/server.p12" -storepass $PASS -rfc -file "$DIR/server.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias server -file "$DIR/server.crt" -keystore "$DIR/truststore.jks" -storetype JKS -storepass $PASS >/dev/null 2>&1
echo "[test-tls] $DIR/server.p12 and truststore.jks"
