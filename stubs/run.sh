#!/bin/bash
# Starts the stand-ins that runs and tests reach (names in stubs/hosts point at this machine),
# ngircd (stubs/ngircd.conf) as the chat server among them,
# runs the given command, then stops what it started.   usage: bash stubs/run.sh CMD [ARGS...]
cd "$(dirname "$0")/.."
# Marks the nick Suspendido as suspended (nothing in the app can suspend one); the stand-in starts with no accounts,
# so its cuenta.php logins answer STATUS 4 until it is registered (account screen, Crear cuenta), then STATUS 6.
export WEBSERVER_SUSPENDED="${WEBSERVER_SUSPENDED-Suspendido}"
# The web stand-in's HTTPS certificate, for the host names in stubs/hosts, and the trust store the JVM is given
# (-Djavax.net.ssl.trustStore, in Surefire's argLine and the start command); made anew on every run.
tls=target/stub-tls
mkdir -p "$tls" && rm -f "$tls"/*
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=stand-in -keyout "$tls/key.pem" -out "$tls/cert.pem" \
  -addext "subjectAltName=$(sed -n 's/^127\.0\.0\.1 *//p' stubs/hosts | tr -s ' ' '\n' | sed 's/^/DNS:/' | paste -sd, -)" 2>/dev/null
keytool -importcert -noprompt -alias stand-in -file "$tls/cert.pem" -keystore "$tls/trust.p12" -storetype PKCS12 \
  -storepass stand-in > /dev/null 2>&1
pids=()
trap 'kill "${pids[@]}" 2>/dev/null' EXIT
for f in stubs/*.py; do
  [ -f "$f" ] || continue
  python3 "$f" > "target/$(basename "$f" .py).log" 2>&1 & pids+=($!)
done
/usr/sbin/ngircd -f stubs/ngircd.conf -n > target/ngircd.log 2>&1 & pids+=($!)
sleep 1
"$@"
