#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): Maven puts no AAR on a class path, so this unpacks
# each AAR that copy-dependencies left in target/aars: its classes go into target/classes, and
# Debian's aapt links all their res/ folders with the plugin's own into target/resources.apk and
# the R classes (target/generated-sources/r). Robolectric finds both through
# com/android/tools/test_config.properties on the test class path.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # Android 10's aapt knows neither the <id> tag, android:lStar nor the attributes of API 30+
    find "$d/res" -maxdepth 1 -type d -regex '.*-v[3-9][0-9].*' -exec rm -rf {} +
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' -e 's/ ?android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $t/generated-sources/r -F $t/resources.apk
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$t/resources.apk
android_custom_package=com.quasalio.mediaplayerplugin
PROPS
