#!/usr/bin/env bash
# Runs Debian's aapt once: R.java for the app and for every AAR package with resources, and the
# resource apk (assets included) that Robolectric loads (src/test/resources/.../test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aar-res
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/generated-sources/r
res=(); packages=()
for aar in target/aars/*.aar; do
  dir="$out/$(basename "$aar" .aar)"
  unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" \
  -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J target/generated-sources/r \
  -F target/resources.ap_
