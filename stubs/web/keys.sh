#!/usr/bin/env bash
# Part of the web stand-in: writes into the folder given (default target/web) the hosts file that
# maps every host name to 127.0.0.1, a self-signed certificate for those names (server.p12) and a
# trust store that holds it (trust.p12). The names are those in hosts.txt and, when a data folder
# is given, the names of its subfolders. Nothing here is committed.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
out="${1:-$here/../../target/web}"
data="${2:-}"
mkdir -p "$out"
names="$( { grep -v '^#' "$here/hosts.txt"; if [ -n "$data" ]; then ls -1 "$data"; fi; } | grep -v '^ *$' | sort -u)"
if [ -f "$out/trust.p12" ] && [ "$(cat "$out/names" 2>/dev/null)" = "$names" ]; then exit 0; fi
{ echo "127.0.0.1 localhost"; for n in $names; do echo "127.0.0.1 $n"; done; } > "$out/hosts"
san="ip:127.0.0.1$(for n in $names; do printf ',dns:%s' "$n"; done)"
rm -f "$out/server.p12" "$out/trust.p12" "$out/server.crt"
keytool -genkeypair -alias web -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=web stand-in" \
  -ext "SAN=$san" -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -alias web -keystore "$out/server.p12" -storepass changeit -file "$out/server.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias web -file "$out/server.crt" -keystore "$out/trust.p12" \
  -storetype PKCS12 -storepass changeit >/dev/null 2>&1
echo "$names" > "$out/names"
mkdir -p "$out/data"
