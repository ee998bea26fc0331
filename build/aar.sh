#!/usr/bin/env bash
# Called by the build (pom.xml, antrun) with the target folder, the framework apk for aapt and the
# AAR files that Maven resolved, one a line. Maven puts no AAR on a class path, so each one's
# classes.jar is unpacked into target/classes; aapt packages the app's res with every AAR's res
# into the apk that Robolectric reads, and writes the libraries' R classes. The app's own R is
# src/main/java/br/com/garmero/app/R.java, whose numbers res/values/public.xml pins.
set -euo pipefail
target=$1 framework=$2 aars=$3
here=$(cd "$(dirname "$0")/.." && pwd)
out=$target/aar gen=$target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" "$target/classes" "$target/assets"
res=() packages=()
while IFS= read -r aar; do
  [ -n "$aar" ] || continue
  dir=$out/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 10 knows neither <id name="x"/> nor the attr android:lStar (newer than its framework).
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e '/<attr name="android:lStar"/d' -e 's/ *android:lStar="[^"]*"//g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done <<< "$aars"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$here/src/main/AndroidManifest.xml" -S "$here/src/main/res" \
  "${res[@]}" -I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/app.ap_"
rm -f "$gen/br/com/garmero/app/R.java"
