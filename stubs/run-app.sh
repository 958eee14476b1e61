#!/usr/bin/env bash
# The start: builds the app and runs it in Robolectric (stubs/src/run/java/stubs/AppRunner.java),
# reading device commands on standard input until "quit".
set -e
cd "$(dirname "$0")/.."
mvn -q -B -o test-compile dependency:build-classpath -Dmdep.outputFile=target/run.classpath -Dmdep.includeScope=test \
  || mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/run.classpath -Dmdep.includeScope=test
# The device's logcat command (stubs/bin/logcat) prints the log this run records.
export PATH="$PWD/stubs/bin:$PATH" DEVICE_LOG="$PWD/target/device.log"
exec java --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Drobolectric.useRealSpinnerSelection=true \
  -cp "target/test-classes:target/classes:target/aar/classes.jar:$(cat target/run.classpath)" \
  org.junit.runner.JUnitCore stubs.AppRunner
