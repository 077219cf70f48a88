#!/usr/bin/env bash
# Starts the Eclipse 4.31 IDE workbench with the SICStus Prolog IDE bundles installed.
# Usage: ./run-ide.sh [WORKSPACE] [extra Eclipse arguments, e.g. -perspective ID]
# Builds the bundles if needed and gathers the pinned Eclipse runtime from Maven Central into .runtime/.
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$PWD
WS=${1:-$ROOT/.workspace}
shift || true
RT=$ROOT/.runtime
IDE=$(ls se.melnenex.sicstus.ide/target/se.melnenex.sicstus.ide-*.jar 2>/dev/null || true)
DOC=$(ls se.melnenex.sicstus.doc.content/target/se.melnenex.sicstus.doc.content-*.jar 2>/dev/null || true)
if [ -z "$IDE" ] || [ -z "$DOC" ]; then
  mvn -q -DskipTests package
  IDE=$(ls se.melnenex.sicstus.ide/target/se.melnenex.sicstus.ide-*.jar)
  DOC=$(ls se.melnenex.sicstus.doc.content/target/se.melnenex.sicstus.doc.content-*.jar)
fi
[ -d "$RT/jars" ] || mvn -q -f runtime/pom.xml package
python3 runtime/prepare.py "$RT" "$IDE" "$DOC"
mkdir -p "$WS"
export GDK_BACKEND=x11 NO_AT_BRIDGE=1
exec java ${IDE_JAVA_OPTS:-} -Dosgi.instance.area="file:$(cd "$WS" && pwd)/" @"$RT/launch.args" -consoleLog "$@"
