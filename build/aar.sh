#!/usr/bin/env bash
# Unpacks each AAR that Maven copied: its classes go beside the project's own (Robolectric's androidx.test:monitor
# beside the tests'), its res/ to aapt. Then aapt makes R with constant ids for the app and for every package that
# reads its own R, and the resource apk that Robolectric reads.
# Usage: build/aar.sh <dir of the copied AARs> <framework-res.apk> <build dir>
set -euo pipefail
aars=$1 framework=$2 out=$3
args=() packages=com.torbezo.lib:com.ralromex.air
mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r"
for file in "$aars"/*.aar; do
  dir=${file%.aar}
  if [ ! -d "$dir" ] || [ "$file" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$file")
    classes=$out/classes
    [ "$(basename "$dir")" = monitor ] && classes=$out/test-classes
    (cd "$classes" && jar xf "$dir/classes.jar")
  fi
  [ -d "$dir/res" ] || continue
  args+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${args[@]}" \
  -I "$framework" -J "$out/generated-sources/r" -F "$out/zimly.apk" --extra-packages "$packages"
