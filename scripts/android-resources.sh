#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs' classes onto the class path and makes R and
# target/resources.ap_ with Debian's aapt (shared/BUILD.md says why each step is needed).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/android
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p target/classes target/test-classes "$out/gen" "$out/x"
overlays=()
packages=()
unpack() { # aar, class folder
  local aar=$1 dir="$out/x/$(basename "$1" .aar)"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 rejects three forms in these AARs' resources: rewrite them.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"\s+(name="android:)#<attr \1#g' {} +
    find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    overlays+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
}
for aar in "$out"/aar/main/*.aar; do unpack "$aar" target/classes; done
for aar in "$out"/aar/test/*.aar; do [ -f "$aar" ] && unpack "$aar" target/test-classes; done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${overlays[@]}" -J "$out/gen" --extra-packages "$extra" -F target/resources.ap_
# Robolectric builds every manifest receiver before App.onCreate, which Android never does; its
# copy of the manifest leaves them out and AndroidHost registers them once the App has started.
sed -e '/<receiver[^>]*\/>/d' -e '/<receiver/,/<\/receiver>/d' src/main/AndroidManifest.xml > "$out/robolectric-manifest.xml"
