#!/usr/bin/env bash
# Turns the copied AARs into what a JVM build can use (see ../shared/NOTES.md, "Build facts"):
# their classes into target/classes (test AARs into target/test-classes), their res linked with the
# app's by Debian's aapt into target/resources.ap_ and R classes for every package, and the
# test_config.properties through which Robolectric finds that APK.
# Usage: build/prepare.sh <target dir> (run by Maven in generate-sources).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$(realpath -m "${1:-target}")
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/gen" "$T/assets"

# Classes: skipped when the AARs have not changed since the last run.
stamp="$T/aar/.unpacked"
if [ ! -f "$stamp" ] || [ -n "$(find "$T/aar" -name '*.aar' -newer "$stamp")" ]; then
  rm -rf "$T/aar/x"
  for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
    name=$(basename "$aar" .aar); x="$T/aar/x/$(basename "$(dirname "$aar")")/$name"
    mkdir -p "$x" && unzip -q -o "$aar" -d "$x"
    out="$T/classes"; [[ "$aar" == */test/* ]] && out="$T/test-classes"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      # META-INF/*.kotlin_module stays: Kotlin finds top-level functions through it.
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" 
    done
    # aapt 1 (API 29) can't read two newer forms in the library res: <id name="x"/> and android:lStar.
    if [ -d "$x/res" ]; then
      find "$x/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
        -e 's# android:lStar="[^"]*"##g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android:identifier"/>#g' {} +
    fi
  done
  touch "$stamp"
fi

# The manifest the app and its tests run with: ${applicationId} filled in, and the plain ComponentActivity
# that Compose UI tests host their content in (what ui-test-manifest declares).
sed -e 's/\${applicationId}/com.teltania.pachinko/g' \
    -e 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false" />\n    </application>#' \
    src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"

res=(-S src/main/res); pkgs=()
for x in "$T"/aar/x/*/*; do
  [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ] && res+=(-S "$x/res")
  p=$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
done
rm -rf "$T/gen" && mkdir -p "$T/gen"
aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" -I "$FW" "${res[@]}" -J "$T/gen" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -F "$T/resources.ap_"
# Link android:lStar (0x01010647, API 31) back under its own name and id.
find "$T/gen" -name R.java -exec sed -i -e 's/ColorStateListItem_android_identifier/ColorStateListItem_android_lStar/' \
  -e 's/0x01010606/0x01010647/g' {} +
find "$T/gen" -name R.java > "$T/gen/sources.txt"
javac -nowarn -encoding UTF-8 -d "$T/classes" @"$T/gen/sources.txt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.teltania.pachinko
PROPS
