#!/usr/bin/env bash
# Compiles the app's resources with Debian's aapt against framework-res.apk and the unpacked AARs:
# one R.java per library package (the app's own R.java is committed; public.xml keeps its ids), the
# resource APK, and the configuration Robolectric reads to load them.
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd)
root=$app/..
target=$app/target
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
manifest=$root/src/main/AndroidManifest.xml
res=(-S "$root/src/main/res")
packages=()
for d in "$root"/aar/target/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && packages+=("$p")
done
rm -rf "$gen" && mkdir -p "$gen" "$target/test-classes/com/android/tools"
for p in $(printf '%s\n' "${packages[@]}" | sort -u); do
  aapt package -f -m --auto-add-overlay --non-constant-id -M "$manifest" "${res[@]}" -I "$framework" \
    --custom-package "$p" -J "$gen"
done
aapt package -f --auto-add-overlay -M "$manifest" "${res[@]}" -I "$framework" -F "$target/resources.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$manifest
android_custom_package=com.calralor.rfidbridge
PROPS
