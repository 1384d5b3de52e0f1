#!/bin/sh
# Starts the setup tool: with no arguments the interactive shell, with arguments one command,
# exiting with its status. Uses the build's working copies under target/home (config home
# target/home/config/cfsetup, stand-in instance home target/home/cfusion), so runs change no
# tracked file. Extra JVM options come from JAVA_OPTS, e.g. JAVA_OPTS=-DLAMBDAMODE=true.
ROOT=$(cd "$(dirname "$0")" && pwd)
if [ ! -d "$ROOT/target/classes" ] || [ ! -d "$ROOT/target/lib" ] || [ ! -f "$ROOT/target/home/cfusion/lib/cfusion.jar" ]; then
    (cd "$ROOT" && mvn -B -q -DskipTests package) || exit 1
fi
CONFIG_HOME="$ROOT/target/home/config/cfsetup"
exec java $JAVA_OPTS -DconfigHome="$CONFIG_HOME" -Dlog4j.configuration="$CONFIG_HOME/log4j.properties" \
    -cp "$ROOT/target/classes:$ROOT/target/lib/*" com.adobe.cfsetup.base.EntryPoint "$@"
