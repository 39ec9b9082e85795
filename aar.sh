#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the AARs and jars that Maven copied to target/aar,
# puts their classes where javac and the tests see them, and makes the R classes and the resource
# package (with the assets) with Debian's aapt. Robolectric finds that package and the manifest
# through com/android/tools/test_config.properties.
set -euo pipefail
top=$(cd "$(dirname "$0")" && pwd)
cap=$top/node_modules/@capacitor/android/capacitor/src/main
cd "$top/target"
rm -rf gen assets && mkdir -p classes test-classes/com/android/tools gen assets
res=() packages=()
for lib in aar/*.jar aar/*.aar aar/test/*.aar; do
  out=classes; [[ $lib == aar/test/* ]] && out=test-classes
  if [[ $lib == *.jar ]]; then unzip -qqo "$lib" -d $out; continue; fi
  dir=${lib%.aar}; rm -rf "$dir"; unzip -qqo "$lib" -d "$dir"
  unzip -qqo "$dir/classes.jar" -d $out
  [ $out = classes ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  [ -d "$dir/res" ] || continue
  # Debian's aapt (v1) reads neither of these forms.
  find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
    -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' {} +
  res+=(-S "$dir/res")
done
cp -r "$top/src/main/assets/." "$cap/assets/." assets
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$top/src/main/res" -S "$cap/res" "${res[@]}" \
  -A assets -J gen -F healthy.apk --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$top/src/main/AndroidManifest.xml" \
  "$PWD/healthy.apk" > test-classes/com/android/tools/test_config.properties
