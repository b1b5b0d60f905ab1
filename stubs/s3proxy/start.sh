#!/bin/bash
# Stand-in for Amazon S3: starts s3proxy (org.gaul:s3proxy) on 127.0.0.1:18081, serving the
# buckets named as arguments from /tmp/td-hadoop/s3proxy (one folder a bucket).
# Usage: stubs/s3proxy/start.sh [bucket ...]    (runs in the foreground; Ctrl-C stops it)
set -e
cd "$(dirname "$0")"
basedir=$(sed -n 's/^jclouds.filesystem.basedir=//p' s3proxy.properties)
for bucket in "$@"; do
    mkdir -p "$basedir/$bucket"
done
if [ ! -s target/classpath.txt ]; then
    mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
fi
exec java -Dlogback.configurationFile=logback.xml -cp "$(cat target/classpath.txt)" org.gaul.s3proxy.Main --properties s3proxy.properties
