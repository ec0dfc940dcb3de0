#!/usr/bin/env bash
# Part of the web stand-in: writes into the folder given (default target/web) the hosts file that
# maps every name in hosts.txt to 127.0.0.1, a self-signed certificate for those names
# (server.p12) and a trust store that holds it (trust.p12). Nothing here is committed.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
out="${1:-$here/../../target/web}"
mkdir -p "$out"
names="$(grep -v '^#' "$here/hosts.txt" | grep -v '^ *$')"
if [ -f "$out/trust.p12" ] && [ "$out/trust.p12" -nt "$here/hosts.txt" ]; then exit 0; fi
{ echo "127.0.0.1 localhost"; for n in $names; do echo "127.0.0.1 $n"; done; } > "$out/hosts"
san="ip:127.0.0.1$(for n in $names; do printf ',dns:%s' "$n"; done)"
rm -f "$out/server.p12" "$out/trust.p12" "$out/server.crt"
keytool -genkeypair -alias web -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=web stand-in" \
  -ext "SAN=$san" -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null
keytool -exportcert -alias web -keystore "$out/server.p12" -storepass changeit -file "$out/server.crt" >/dev/null
keytool -importcert -noprompt -alias web -file "$out/server.crt" -keystore "$out/trust.p12" \
  -storetype PKCS12 -storepass changeit >/dev/null
mkdir -p "$out/data"
