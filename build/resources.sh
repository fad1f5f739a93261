#!/usr/bin/env bash
# Unpacks the support AARs, makes R with aapt and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
PKG=com.quanetix.android
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-x
res=()
for a in $T/aar/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar-x/$n
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  case "$n" in androidx.test*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
rm -rf $T/classes/META-INF $T/test-classes/META-INF
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.v7.appcompat:android.support.v7.cardview:android.support.coordinatorlayout:android.support.design:android.support.v7.recyclerview:android.support.compat:android.support.mediacompat:android.support.transition \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$PKG
P
