#!/bin/sh
# aar.sh TARGET_DIR: unpack the AARs that dependency:copy put in TARGET/aars (main) and TARGET/aars-test,
# put their classes on the class paths (TARGET/classes, TARGET/test-classes), link app + library
# resources with aapt into TARGET/resources.ap_, compile the library R classes and point Robolectric at it.
set -e
T=$1; B=$(dirname "$0"); FW=/usr/share/android-framework-res/framework-res.apk
M=$B/src/main/AndroidManifest.xml; APP=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$M" 2>/dev/null || true)
rm -rf "$T/aar" "$T/r-gen"; mkdir -p "$T/aar" "$T/r-gen" "$T/classes" "$T/test-classes/com/android/tools"
S=""; P=""
for kind in aars aars-test; do
  out=$T/classes; [ $kind = aars-test ] && out=$T/test-classes
  for f in "$T/$kind"/*.aar; do
    [ -f "$f" ] || continue
    d=$T/aar/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    [ -d "$d/res" ] && S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  done
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
# aapt 1 (Debian, v10) reads neither aapt2's <id name=".."/> shorthand nor attrs newer than its
# framework-res.apk (Android 10, API 29): rewrite the first, drop android:lStar (API 31, androidx.core)
find "$T/aar" -path '*/res/values*/*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g' -e '/"android:lStar"/d' {} +
[ -f "$M" ] || { echo "aar.sh: no $M, classes only (no resources, no library R)"; exit 0; }
[ -d "$B/src/main/res" ] && S="-S $B/src/main/res $S"
# likewise the manifest's android:dataExtractionRules and android:usesPermissionFlags (API 31): aapt reads a copy without them
mkdir -p "$T/aapt"; sed -e 's/ *android:dataExtractionRules="[^"]*"//' -e 's/ *android:usesPermissionFlags="[^"]*"//' "$M" > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/aapt/AndroidManifest.xml" $S -I $FW -J "$T/r-gen" -F "$T/resources.ap_" \
  --extra-packages "$(echo "$P" | tr ':' '\n' | grep . | sort -u | grep -vx "$APP" | paste -sd:)"
# the app's own R stays hand-written (src/main/java): compile only the library R classes
find "$T/r-gen" -name R.java | grep -v "/$(echo "$APP" | tr . /)/R.java" > "$T/r-gen/list"
javac -nowarn -encoding UTF-8 -d "$T/classes" @"$T/r-gen/list"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$(realpath "$M")" "$(realpath "$T/resources.ap_")" "$APP" > "$T/test-classes/com/android/tools/test_config.properties"
