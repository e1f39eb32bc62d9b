#!/usr/bin/env bash
# Maven puts no AAR on a class path. This takes the classes out of every *.aar directly in <aar-dir>
# (its classes.jar and any libs/*.jar) and unpacks them into <classes-dir>.
#   usage: aar-classes.sh <aar-dir> <classes-dir>
set -euo pipefail
aars=${1:?aar dir}
dest=${2:?classes dir}
jar=jar
if [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/jar" ]; then jar="$JAVA_HOME/bin/jar"; fi
command -v "$jar" >/dev/null 2>&1 || { echo "aar-classes: no 'jar' tool (needs a JDK)" >&2; exit 1; }

mkdir -p "$dest"
dest=$(cd "$dest" && pwd)
shopt -s nullglob
for aar in "$aars"/*.aar; do
  aar=$(cd "$(dirname "$aar")" && pwd)/$(basename "$aar")
  work=$(mktemp -d)
  (cd "$work" && "$jar" xf "$aar")
  for j in "$work"/classes.jar "$work"/libs/*.jar; do
    [ -f "$j" ] || continue
    (cd "$dest" && "$jar" xf "$j")
  done
  rm -rf "$work"
done
rm -rf "$dest/META-INF"
