#!/usr/bin/env bash
# Android resource step for a plain-Maven build (no Android Gradle Plugin).
#  1. unpacks every AAR copied to <build>/aar-files into <build>/aar/<name>/
#  2. merges the manifest: app manifest + the <activity> entries of ui-test-manifest (for tests)
#  3. runs aapt (1) to generate R.java for the app package and, with --extra-packages, for every
#     library that has resources (their classes.jar reference their own R classes at run time),
#     and packs the resources into <build>/resources.ap_ for Robolectric
#  0. copies src/main/java into <build>/build-src, leaving out the files named in build-exclude.txt
#     (files that do not compile yet; the README says why each is out)
#  4. writes <build>/aar-classpath.txt (classes.jar + libs/*.jar of every AAR) and
#     <build>/test-classes/com/android/tools/test_config.properties for Robolectric
# usage: android-prep.sh <basedir> <builddir> <framework-res.apk> <app-package>
set -euo pipefail
base=$1; build=$2; fw=$3; app_pkg=$4
aars=$build/aar-files; out=$build/aar; gen=$build/generated-sources/r; merged=$build/merged
rm -rf "$out" "$gen" "$merged"; mkdir -p "$out" "$gen" "$merged"
src=$build/build-src; rm -rf "$src"; mkdir -p "$src"
(cd "$base/src/main/java" && find . -name '*.kt' -o -name '*.java') | sed 's#^\./##' \
  | grep -vxFf <(sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' -e 's#^#chat/inorivoice/android/#' "$base/build-exclude.txt") \
  | tar -C "$base/src/main/java" -cf - -T - | tar -C "$src" -xf -
for f in "$aars"/*.aar; do
  n=$(basename "$f" .aar)
  mkdir -p "$out/$n"
  # exit code 11 = some pattern matched nothing (e.g. an AAR without res/ or libs/)
  unzip -qq -o "$f" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$out/$n" || [ $? -eq 11 ]
done

# merged manifest: activities declared by ui-test-manifest (ComponentActivity) go into <application>
acts=""
for m in "$out"/ui-test-manifest*/AndroidManifest.xml; do
  [ -f "$m" ] || continue
  acts+=$(python3 - "$m" <<'PY'
import re, sys
t = open(sys.argv[1]).read()
print(''.join(re.findall(r'<activity\b.*?(?:/>|</activity>)', t, re.S)))
PY
)
done
python3 - "$base/src/main/AndroidManifest.xml" "$merged/AndroidManifest.xml" "$acts" <<'PY'
import sys
src, dst, acts = sys.argv[1:4]
t = open(src).read()
t = t.replace('</application>', acts + '\n    </application>', 1)
open(dst, 'w').write(t)
PY

res_args=(); pkgs=()
for d in "$out"/*; do
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ ! -d "$d/res" ]; then
    # older AARs without resources of their own but with a (transitive) R.txt still get an R class
    [ -s "$d/R.txt" ] && pkgs+=("$pkg")
    continue
  fi
  # aapt 1 (Android 10) + framework-res of API 29 cannot resolve attributes newer than API 29
  # (android:lStar etc.), so resource configurations for v30+ are dropped.
  find "$d/res" -maxdepth 1 -type d -regex '.*-v3[0-9].*' -exec rm -rf {} +
  [ -n "$(ls -A "$d/res")" ] || continue
  # ... nor android:lStar (API 31), used by androidx.core's ColorStateListItem styleable
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
  # aapt 1 does not know the aapt2 shorthand <id name="x"/>
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
  res_args+=(-S "$d/res"); pkgs+=("$pkg")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$app_pkg" | paste -sd:)
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$merged/AndroidManifest.xml" -S "$base/src/main/res" "${assets[@]}" "${res_args[@]}" \
  -I "$fw" -J "$gen" --extra-packages "$extra" -F "$build/resources.ap_"
find "$gen" -name R.java | wc -l | xargs echo "R.java files generated:"

find "$out" -name classes.jar -o -path '*/libs/*.jar' | grep -v javadoc | sort | paste -sd: > "$build/aar-classpath.txt"
mkdir -p "$build/test-classes/com/android/tools"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$merged/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=$app_pkg
PROPS
