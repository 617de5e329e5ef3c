#!/bin/bash
# Starts RIIP under Equinox: the bundles of plugins/ are named in configuration/config.ini, the plain
# libraries of lib/ are on the class path. The working directory is this folder, where workspace/ lives.
# -clean: a rebuilt bundle replaces the one Equinox cached in configuration/.
cd "$(dirname "$0")"
exec java ${JAVA_OPTS} -Dlog4j.configuration=file:configuration/log4j.properties \
  -Declipse.e4.inject.javax.warning=false \
  -cp "plugins/org.eclipse.osgi.jar:lib/*" com.prirarix.riip.launcher.Launch \
  -configuration configuration -data workspace -consoleLog -clean "$@"
