#!/usr/bin/env bash
# Makes the certificate of the update/diagnostics endpoint replacement (stubs.EndpointServer) for
# player.example, and a trust store holding it that the test JVM uses (-Djavax.net.ssl.trustStore).
set -euo pipefail
dir=$1
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias player -keyalg RSA -keysize 2048 -validity 3650 -dname CN=player.example \
    -ext SAN=dns:player.example -storetype PKCS12 -keystore "$dir/server.p12" -storepass changeit -keypass changeit
keytool -exportcert -alias player -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.cer"
keytool -importcert -noprompt -alias player -file "$dir/server.cer" -storetype PKCS12 \
    -keystore "$dir/trust.p12" -storepass changeit
