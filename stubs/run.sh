#!/bin/bash
# Starts the stand-ins that runs and tests reach (names in stubs/hosts point at this machine),
# ngircd (stubs/ngircd.conf) as the chat server among them,
# runs the given command, then stops what it started.   usage: bash stubs/run.sh CMD [ARGS...]
cd "$(dirname "$0")/.."
# Marks the nick Suspendido as suspended (nothing in the app can suspend one); the stand-in starts with no accounts,
# so its cuenta.php logins answer STATUS 4 until it is registered (account screen, Crear cuenta), then STATUS 6.
export WEBSERVER_SUSPENDED="${WEBSERVER_SUSPENDED-Suspendido}"
pids=()
trap 'kill "${pids[@]}" 2>/dev/null' EXIT
for f in stubs/*.py; do
  [ -f "$f" ] || continue
  python3 "$f" > "target/$(basename "$f" .py).log" 2>&1 & pids+=($!)
done
/usr/sbin/ngircd -f stubs/ngircd.conf -n > target/ngircd.log 2>&1 & pids+=($!)
sleep 1
"$@"
