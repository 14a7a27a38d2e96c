#!/usr/bin/env bash
# Prepares the app's sources: the first commit's sources less build-excludes.txt (the files that
# stay out, see the README), and R (the app's and each AAR package's) with the resource table,
# made by Debian's aapt.
# $1: the app module's target dir, $2: the android-libs target dir, $3: the project root.
set -euo pipefail
target=$1 libs=$2 root=$3
rm -rf "$target/main-src"; mkdir -p "$target/main-src" "$target/generated-sources/r"
tar -C "$root/src/main/java" --no-wildcards --anchored --exclude-from="$root/app/build-excludes.txt" -cf - ir \
  | tar -C "$target/main-src" -xf -
args=()
for res in "$libs"/aar-res/*/; do args+=(-S "$res"); done
# Debian's framework resources (Android 10) predate foregroundServiceType="specialUse", so aapt
# gets the manifest without that value; Robolectric reads the manifest itself, with it.
mkdir -p "$target/aapt"
sed 's/ android:foregroundServiceType="specialUse"//' "$root/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$target/aapt/AndroidManifest.xml" -S "$root/src/main/res" -A "$root/src/main/assets" "${args[@]}" \
  --extra-packages "$(paste -sd: "$libs/aar-res/packages")" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
