#!/usr/bin/env bash
# Compiles src/main/res with Debian's aapt: R classes for the app and each aar, the resources apk,
# and the test_config.properties through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
fw=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$fw" ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
out=target
# unpack each aar: its classes go into target/classes, where javac and the tests find them
for f in "$out"/aar-files/*.aar; do
  d="$out/aars/$(basename "$f" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" "$out/classes" && (cd "$d" && jar xf "$OLDPWD/$f")
    if [ -f "$d/classes.jar" ]; then (cd "$out/classes" && jar xf "$OLDPWD/$d/classes.jar" && rm -rf META-INF); fi
  fi
done
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools" src/main/assets
args=(-S src/main/res)
pkgs=()
for aar in "$out"/aars/*/; do
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    args+=(-S "$aar/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" -A src/main/assets \
  -I "$fw" -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$extra"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.selvovan.liveweatherradar
PROPS
