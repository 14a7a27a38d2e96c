#!/usr/bin/env bash
# Prepares the app's sources: the first commit's sources less build-excludes.txt (the files that
# stay out, see the README), and R (the app's and each AAR package's) with the resource table,
# made by Debian's aapt.
# $1: the app module's target dir, $2: the android-libs target dir, $3: the project root.
set -euo pipefail
target=$1 libs=$2 root=$3
rm -rf "$target/main-src"; mkdir -p "$target/main-src" "$target/generated-sources/r" "$target/aapt"
tar -C "$root/src/main/java" --no-wildcards --anchored --exclude-from="$root/app/build-excludes.txt" -cf - ir \
  | tar -C "$target/main-src" -xf -
args=()
for res in "$libs"/aar-res/*/; do args+=(-S "$res"); done
# Debian's framework resources are Android 10's, whose foregroundServiceType knows no microphone,
# camera or specialUse: aapt gets the manifest without that attribute. Robolectric reads the
# manifest itself (test_config.properties), attribute and all.
sed -E 's/ android:foregroundServiceType="[^"]*"//' "$root/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$target/aapt/AndroidManifest.xml" -S "$root/src/main/res" -A "$root/src/main/assets" "${args[@]}" \
  --extra-packages "$(paste -sd: "$libs/aar-res/packages")" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
