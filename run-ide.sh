#!/usr/bin/env bash
# Starts the Eclipse IDE with the built plug-in installed, on the current display:
#   ./run-ide.sh /path/to/workspace
# The IDE's bundles are the ones the test run resolved (target/work/configuration/config.ini),
# less the test harness, JUnit and the test jar.
set -euo pipefail
workspace=$(realpath -m "${1:?usage: ./run-ide.sh /path/to/workspace}")
cd "$(dirname "$0")"
tested=target/work/configuration/config.ini
if [ -f "$tested" ]; then
    ./mvnw -B -q -DskipTests package
else
    xvfb-run -a -s "-screen 0 1280x1024x24" ./mvnw -B -q verify
fi
configuration=target/ide/configuration
mkdir -p "$configuration"
bundles=$(sed -n 's/^osgi.bundles=//p' "$tested" | tr ',' '\n' | grep -vE 'surefire|junit|opentest4j|-test-' | paste -sd, -)
{
    grep '^osgi.framework=' "$tested"
    echo "osgi.bundles=$bundles"
    echo "osgi.bundles.defaultStartLevel=4"
    echo "osgi.configuration.cascaded=false"
} > "$configuration/config.ini"
launcher=$(printf '%s\n' "$bundles" | tr ',' '\n' | sed -n 's/^reference\\:file\\:\(.*org\.eclipse\.equinox\.launcher-[^/]*\.jar\)$/\1/p')
exec java -jar "$launcher" -configuration "$configuration" -data "$workspace" -application org.eclipse.ui.ide.workbench
