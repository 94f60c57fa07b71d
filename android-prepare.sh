#!/usr/bin/env bash
# Runs in generate-sources. Inputs (from maven-dependency-plugin:build-classpath: AAR paths joined by ':',
# in Maven's dependency order): target/aars/compile.txt, target/aars/test.txt.
#  1. unpacks each AAR to target/aars/<artifactId>-<version>/
#  2. extracts classes.jar (+ libs/*.jar) of compile AARs into target/classes,
#     of test-only AARs (e.g. androidx.test:monitor from Robolectric) into target/test-classes
#  3. aapt v1: app res + every AAR's res -> target/resources.ap_ and
#     target/generated-sources/r/**/R.java for the app package and every AAR package
#  4. BuildConfig.java in the app package, with the time of this build
# usage: android-prepare.sh <src/main> <target> <framework-res.apk>
set -euo pipefail
MAIN=$1 TARGET=$2 FRAMEWORK=$3
AARS=$TARGET/aars GEN=$TARGET/generated-sources/r OUT=$TARGET/resources.ap_
mkdir -p "$TARGET/classes" "$TARGET/test-classes"

unpack() { # $1 aar file, $2 classes dest; echoes the unpacked dir
  local aar=$1 dest=$2 dir
  dir=$AARS/$(basename "$aar" .aar)
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
    done
    rm -f "$dest/META-INF/MANIFEST.MF"
    touch "$dir/.done"
  fi
  echo "$dir"
}

res_args=(-S "$MAIN/res")   # aapt v1: the first -S wins, so the app first, then dependents before dependencies
pkgs=()
while IFS= read -r aar; do
  [ -n "$aar" ] || continue
  dir=$(unpack "$aar" "$TARGET/classes")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  # an R class only for libraries that have resources (R.txt lists the library's and its dependencies' symbols)
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done < <(tr ':' '\n' < "$AARS/compile.txt")
while IFS= read -r aar; do
  [ -n "$aar" ] || continue
  tr ':' '\n' < "$AARS/compile.txt" | grep -qxF "$aar" || unpack "$aar" "$TARGET/test-classes" >/dev/null
done < <(tr ':' '\n' < "$AARS/test.txt")

assets=(); [ -d "$MAIN/assets" ] && assets=(-A "$MAIN/assets")
rm -rf "$GEN"; mkdir -p "$GEN"
extra=$(IFS=:; echo "${pkgs[*]}")
set -x
aapt package -f -m --auto-add-overlay \
  -M "$MAIN/AndroidManifest.xml" -I "$FRAMEWORK" \
  "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -F "$OUT" -J "$GEN"
set +x
app=$(grep -o 'package="[^"]*"' "$MAIN/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
mkdir -p "$GEN/${app//.//}"
cat > "$GEN/${app//.//}/BuildConfig.java" <<EOF
package $app;

/** Written by android-prepare.sh at build time. */
public final class BuildConfig {
    public static final java.util.Date buildTime = new java.util.Date($(date +%s)000L);
}
EOF
