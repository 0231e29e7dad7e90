#!/usr/bin/env bash
# Makes what Gradle's Android plugin would: unpacks each AAR's classes.jar (and libs/*.jar) into
# target/classes for both class paths, compiles each AAR's and Capacitor's res with Debian's aapt2
# and links them with the manifest and the assets into target/app.ap_, which Robolectric reads
# through com/android/tools/test_config.properties. R classes are written for Capacitor and each
# library, none for com.ralsalin.quote: its R.java is its own.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar-x $T/flat $T/lstar $T/generated-sources/r
mkdir -p $T/aar-x $T/flat $T/lstar/res/values $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
pkgs=""
for aar in $T/aar/*.aar; do
  n=$(basename "$aar" .aar) d=$T/aar-x/$n
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d $T/classes; done
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  [ ! -d "$d/res" ] || aapt2 compile --dir "$d/res" -o $T/flat/$n.zip
done
aapt2 compile --dir $CAP/res -o $T/flat/capacitor.zip

# android:attr/lStar (API 31), used by androidx.core 1.15, is missing from Debian's framework-res (API 29).
echo '<manifest package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $T/lstar/res/values/attrs.xml
aapt2 compile --dir $T/lstar/res -o $T/lstar/res.zip
aapt2 link -o $T/lstar/lstar.apk --manifest $T/lstar/AndroidManifest.xml $T/lstar/res.zip

FW=/usr/share/android-framework-res/framework-res.apk
aapt2 link -o $T/app.ap_ -I $FW -I $T/lstar/lstar.apk --manifest src/main/AndroidManifest.xml \
  -A $CAP/assets -A src/main/assets --auto-add-overlay $(printf -- '-R %s ' $T/flat/*.zip) \
  --java $T/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/app.ap_" \
  > $T/test-classes/com/android/tools/test_config.properties
