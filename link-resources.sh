#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs it resolved (classes into target/classes),
# links the app's, Capacitor's and the AARs' resources with aapt2 into R classes and a resource
# APK, and tells Robolectric where the APK, manifest and assets are.
set -euo pipefail
t=$PWD/target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar" "$t/flat" "$t/assets"
mkdir -p "$t/aar" "$t/flat" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools" "$t/assets"
res=(src/main/res "$cap/res") pkgs=com.getcapacitor.android
for a in "$t"/aar-files/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d "$t/classes"
  if [ -d "$d/res" ]; then res+=("$d/res"); fi
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
overlays=()
for i in "${!res[@]}"; do
  aapt2 compile --dir "${res[$i]}" -o "$t/flat/$i.zip"
  overlays+=(-R "$t/flat/$i.zip")
done
cp -r src/main/assets/. "$cap/assets/." "$t/assets"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${overlays[@]}" -A "$t/assets" --java "$t/generated-sources/r" \
  --extra-packages "$pkgs" -o "$t/app.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$t/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
END
