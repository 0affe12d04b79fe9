#!/bin/sh
# The start (README): builds the mod, the stand-ins and the example, then runs the example in
# target/example-run with the console as its input. The java is the first argument, else the x86-64
# java that ../shared/x86-jvm prints (Jolt's natives here are Linux x86-64 only).
set -e
cd "$(dirname "$0")"
jvm="${1:-$(../shared/x86-jvm)}"
mvn -q -B compile dependency:build-classpath < /dev/null
mkdir -p target/example-run
cd target/example-run
exec "$jvm" -XX:TieredStopAtLevel=1 -classpath "../classes:$(cat ../example-classpath.txt)" \
    dev.ragdoll.example.RagdollExample
