#!/bin/bash
# Stops the stand-in servers that stubs/start.sh started (by the pid it wrote).
pidfile="$(cd "$(dirname "$0")" && pwd)/target/stub.pid"
if [ -f "$pidfile" ]; then
    kill "$(cat "$pidfile")" 2>/dev/null && echo "stubs: stopped" >&2
    rm -f "$pidfile"
fi
