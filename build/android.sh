#!/usr/bin/env bash
# Puts the androidx AARs on Maven's class paths and makes R and the resource APK with aapt.
# Arguments: the build folder (target) and Debian's framework-res.apk.
set -euo pipefail
target=$1; framework=$2; root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/aapt"
res=(); packages=()
unpack() { # unpack AAR into-folder classes-folder
  local into=$1/$(basename "${2%.aar}")
  rm -rf "$into"; mkdir -p "$into"; unzip -q -o "$2" -d "$into"
  for jar in "$into"/classes.jar "$into"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$3"; done
  echo "$into"
}
for aar in $(find "$target/aar/main" -name '*.aar' | sort); do
  dir=$(unpack "$target/aar-x/main" "$aar" "$target/classes")
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects <id name="X"/> and the lStar attribute, which is newer than framework-res.apk.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for aar in $(find "$target/aar/test" -name '*.aar' | sort); do
  [ -n "$(find "$target/aar/main" -name "$(basename "$aar")")" ] || unpack "$target/aar-x/test" "$aar" "$target/test-classes" >/dev/null
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$root/src/main/res" "${res[@]}" -J "$target/generated-sources/aapt" -F "$target/resources.ap_" --extra-packages "$extra"
