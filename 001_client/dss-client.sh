#!/bin/sh
# Runs the DSS command-line client (DssMain) with its libraries: target/dss-client.jar names
# target/lib/* on its manifest class path. Build it first with `mvn -B package` at the root.
exec java -jar "$(dirname "$0")/target/dss-client.jar" "$@"
