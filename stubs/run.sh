#!/bin/bash
# Starts the stand-ins that runs and tests reach (names in stubs/hosts point at this machine),
# ngircd (stubs/ngircd.conf) as the chat server among them,
# runs the given command, then stops what it started.   usage: bash stubs/run.sh CMD [ARGS...]
cd "$(dirname "$0")/.."
# One suspended account (nothing in the app can suspend one), so runs reach cuenta.php STATUS 6.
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
