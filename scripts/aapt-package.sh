#!/usr/bin/env bash
# Compiles src/main/res and the manifest into a resource APK (.ap_) with Debian's aapt, for
# Robolectric. Called by exec-maven-plugin in generate-resources.
#   usage: aapt-package.sh <basedir> <build-dir>
# The given src/main/java/.../R.java stays the compiled R: aapt's own R.java (under
# <build-dir>/aapt/gen) is only compared with it, and the build fails when aapt gives a written
# resource another id than R.java (res/values/public.xml pins them).
set -euo pipefail
basedir=${1:?basedir}
builddir=${2:?build dir}
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aapt=${AAPT:-aapt}

command -v "$aapt" >/dev/null 2>&1 || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install -y android-framework-res" >&2; exit 1; }

out="$builddir/aapt"
rm -rf "$out"
mkdir -p "$out/gen"

"$aapt" package -f -m \
  -M "$basedir/src/main/AndroidManifest.xml" \
  -S "$basedir/src/main/res" \
  -I "$framework" \
  -J "$out/gen" \
  -F "$out/resources.ap_"
cp "$basedir/src/main/AndroidManifest.xml" "$out/AndroidManifest.xml"

# "type name value" for every int constant of a R.java (styleables left out).
ids() {
  sed -E 's/ *= */=/' "$1" | awk '/public static final class/ { t = $5 } t != "styleable" && /public static final int / {
         split($5, kv, "="); v = kv[2]; sub(/;.*/, "", v); print t, kv[1], v }' | sort
}
ids "$basedir/src/main/java/com/cisco/android/megacable/R.java" > "$out/given.txt"
ids "$out/gen/com/cisco/android/megacable/R.java" > "$out/aapt.txt"
bad=$(join -j1 <(awk '{print $1"/"$2, $3}' "$out/aapt.txt" | sort) \
               <(awk '{print $1"/"$2, $3}' "$out/given.txt" | sort) -a1 | awk 'NF != 3 || $2 != $3')
if [ -n "$bad" ]; then
  echo "aapt gave these resources other ids than R.java (resource, aapt id, R.java id):" >&2
  echo "$bad" >&2
  exit 1
fi
echo "aapt: wrote $out/resources.ap_; every id agrees with R.java"
