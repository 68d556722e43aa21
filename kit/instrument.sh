#!/bin/sh
# Starts the APK kit: instrument.sh apk=<file.apk> prop=<file.properties>
# Leaves <apk's folder>/<apk name without .apk>/dist/<apk name>; exits non-zero on failure.
# WDIR is this folder; apktool-cm.jar holds brut.apktool.Main, which runs the real apktool for ExternalTools.
WDIR=$(cd "$(dirname "$0")" && pwd) || exit 1
CLASSPATH="$WDIR/apktool-cm.jar:$WDIR/lib/*"
FW_APK_DIR="$WDIR/framework"
export CLASSPATH FW_APK_DIR
exec java -DWDIR="$WDIR" -DAAPT_PATH=/usr/bin/aapt -DDEXDUMP_PATH=/usr/bin/dexdump com.dynatrace.android.instrumentation.AdkInstrumentor "$@"
