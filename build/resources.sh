#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes the app's resources with Debian's aapt:
# the resources APK that Robolectric reads (with the merged assets) and the R class of every
# library package. The app's own com/dormevo/aireader/R.java is hand-written and stays.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res_args=() packages=com.getcapacitor.android
for aar in "$T"/test-aars/*.aar; do
  name=$(basename "$aar" .aar) dir="$T/aar/$(basename "$aar" .aar)"
  # AARs that only the tests bring (androidx.test) go to the test class path.
  classes="$T/test-classes"; [ -f "$T/aars/$name.aar" ] && classes="$T/classes"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"; done
  [ "$classes" = "$T/classes" ] || continue
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$T/assets/"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 (API 29 framework) knows neither android:lStar nor the short <id name=".."/> form.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' \
      -e 's/android:lStar"/android_lStar"/' \
      -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$dir/res")
    packages+=":$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  fi
done
cp -r "$CAP/assets/." src/main/assets/. "$T/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S "$CAP/res" "${res_args[@]}" -A "$T/assets" \
  --extra-packages "$packages" -J "$T/generated-sources/r" -F "$T/resources.ap_"
rm -f "$T/generated-sources/r/com/dormevo/aireader/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.dormevo.aireader
PROPS
