#!/bin/bash
# Starts the stand-in servers (not part of the program): HTTPS on 443 and HTTP on 80 on this
# machine, for the host names in stubs/hosts. Makes a self-signed certificate and a trust store
# under stubs/target/ once, builds the stub, starts it in the background and waits until it
# answers. Progress goes to stderr; stdout gets one line: the JVM options the program needs.
# Env: STUB_LATEST_VERSION (the update check's newest version, default 1.2.7).
set -e
dir="$(cd "$(dirname "$0")" && pwd)"
target="$dir/target"
pass=standin
mkdir -p "$target"

names=$(grep -v '^#' "$dir/hosts" | awk 'NF>1 {print $2}')
opts="-Djdk.net.hosts.file=$dir/hosts -Djavax.net.ssl.trustStore=$target/truststore.jks -Djavax.net.ssl.trustStorePassword=$pass"

if [ ! -f "$target/keystore.p12" ] || [ ! -f "$target/truststore.jks" ]; then
    echo "stubs: making the certificate" >&2
    rm -f "$target/keystore.p12" "$target/truststore.jks" "$target/standin.pem"
    san=$(echo $names | sed 's/\([^ ]*\)/dns:\1/g; s/ /,/g')
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=stand-in servers" -ext "SAN=$san,ip:127.0.0.1" \
        -keystore "$target/keystore.p12" -storetype PKCS12 -storepass $pass -keypass $pass >&2
    keytool -exportcert -rfc -alias standin -keystore "$target/keystore.p12" -storepass $pass \
        -file "$target/standin.pem" >&2
    keytool -importcert -noprompt -alias standin -file "$target/standin.pem" \
        -keystore "$target/truststore.jks" -storetype JKS -storepass $pass >&2
fi

# a video that can stand in for the webcam (-Dwebcam.file), if ffmpeg is there
if [ ! -f "$target/webcam.mp4" ] && command -v ffmpeg >/dev/null; then
    ffmpeg -loglevel error -y -f lavfi -i testsrc=duration=10:size=640x480:rate=25 \
        -pix_fmt yuv420p "$target/webcam.mp4" >&2 || true
fi
if [ -f "$target/webcam.mp4" ]; then
    opts="$opts -Dwebcam.file=$target/webcam.mp4"
fi

up() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; }

if [ -f "$target/stub.pid" ] && kill -0 "$(cat "$target/stub.pid")" 2>/dev/null && up; then
    echo "stubs: already running (pid $(cat "$target/stub.pid"))" >&2
    echo "$opts"
    exit 0
fi
if up; then
    echo "stubs: ports 80/443 are taken by another program" >&2
    exit 1
fi

echo "stubs: building" >&2
mvn -B -q -Dstyle.color=never -f "$dir/pom.xml" compile dependency:build-classpath -Dmdep.outputFile="$target/classpath.txt" >&2

echo "stubs: starting (log: $target/stub.log)" >&2
nohup java -cp "$target/classes:$(cat "$target/classpath.txt")" StandInServer \
    "$target/keystore.p12" $pass 80 443 < /dev/null > "$target/stub.log" 2>&1 &
echo $! > "$target/stub.pid"

for i in $(seq 1 120); do
    if up; then
        echo "stubs: up (pid $(cat "$target/stub.pid"))" >&2
        echo "$opts"
        exit 0
    fi
    if ! kill -0 "$(cat "$target/stub.pid")" 2>/dev/null; then
        break
    fi
    sleep 0.5
done
echo "stubs: did not start; log follows" >&2
cat "$target/stub.log" >&2
exit 1
