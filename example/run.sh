#!/usr/bin/env bash
# Runs the example: starts MariaDB (scripts/mariadb.sh) and S3Proxy on loopback (the settings' endpoint,
# credentials and bucket, blobs under target/s3proxy), then example/S4Example.java against them.
set -euo pipefail
cd "$(dirname "$0")/.."
setting() { sed -n "s/^$1=//p" src/main/resources/s4fs.properties; }
bash scripts/mariadb.sh
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
classpath="target/classes:$(cat target/classpath.txt)"
mkdir -p "target/s3proxy/$(setting s4.s3.bucket.name)"
cat > target/s3proxy.conf <<CONF
s3proxy.endpoint=$(setting s4.s3.endpoint)
s3proxy.authorization=aws-v2-or-v4
s3proxy.identity=$(setting s4.s3.access.key)
s3proxy.credential=$(setting s4.s3.secret.key)
jclouds.provider=filesystem
jclouds.filesystem.basedir=$PWD/target/s3proxy
CONF
java -cp "$classpath" org.gaul.s3proxy.Main --properties target/s3proxy.conf > target/s3proxy.log 2>&1 &
proxy=$!
trap 'kill $proxy' EXIT
for i in $(seq 60); do curl -s -o /dev/null "$(setting s4.s3.endpoint)" && break; sleep 1; done
java -Daws.java.v1.disableDeprecationAnnouncement=true -Dlogback.configurationFile=src/test/resources/logback-test.xml -cp "$classpath" example/S4Example.java
