#!/usr/bin/env bash
# Starts or stops Seata's real transaction coordinator (TC) on loopback: clients on 127.0.0.1:8091.
# Usage: tc/tc.sh start|stop, or tc/tc.sh run COMMAND...: start it, run the command, stop it, and
# exit with the command's status.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
pidfile=$here/target/tc.pid
case "${1:-}" in
  start)
    [ -d "$here/target/lib" ] || mvn -q -B -f "$here/pom.xml" dependency:copy-dependencies \
        -DoutputDirectory="$here/target/lib" -DincludeScope=runtime
    mkdir -p "$here/target/logs"
    (cd "$here/target" && exec java -cp "lib/*" -Dserver.address=127.0.0.1 -Dlog.home="$here/target/logs" \
        io.seata.server.ServerApplication > "$here/target/logs/tc.out" 2>&1) &
    echo $! > "$pidfile"
    for _ in $(seq 1 120); do
      if (exec 3<>/dev/tcp/127.0.0.1/8091) 2>/dev/null; then echo "TC up on 127.0.0.1:8091"; exit 0; fi
      sleep 1
    done
    echo "TC did not start; see $here/target/logs/tc.out" >&2; exit 1 ;;
  stop)
    if [ -f "$pidfile" ]; then
      pid=$(cat "$pidfile")
      kill "$pid" 2>/dev/null || true
      for _ in $(seq 1 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
      rm -f "$pidfile"
    fi ;;
  run)
    shift
    "$0" start
    status=0
    "$@" || status=$?
    "$0" stop
    exit $status ;;
  *) echo "usage: $0 start|stop|run COMMAND..." >&2; exit 2 ;;
esac
