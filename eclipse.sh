#!/bin/bash
# Starts the Eclipse IDE with the built plug-in installed: ./eclipse.sh [workspace]
cd "$(dirname "$0")"
t=$PWD/target
bundles=
for jar in "$t"/plugins/*.jar /usr/share/java/{batik-css,batik-util,batik-i18n,batik-gui-util,commons-jxpath}.jar \
    "$t"/com.freescale.lorridor.compatibility-1.0.0.jar; do
  case ${jar##*/} in
    org.eclipse.osgi-*|org.eclipse.equinox.launcher-*) continue ;;
    org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) start=@2:start ;;
    org.eclipse.core.runtime-*) start=@start ;;
    *) start= ;;
  esac
  bundles=$bundles${bundles:+,}reference:file:$jar$start
done
exec java -Dosgi.bundles="$bundles" -Declipse.application=org.eclipse.ui.ide.workbench \
  -Dosgi.framework=file:"$(ls "$t"/plugins/org.eclipse.osgi-*.jar)" -jar "$t"/plugins/org.eclipse.equinox.launcher-*.jar \
  -configuration target/eclipse -data "${1:-target/workspace}" -consoleLog
