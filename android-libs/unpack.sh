#!/usr/bin/env bash
# Unpacks each AAR copied to $1/aars: classes into $1/classes (this module's jar),
# res/ into $1/aar-res/<name> for aapt, and the packages aapt must make R for into $1/aar-res/packages.
# The AARs in $1/test-aars go to $1/test-libs, for the app's test class path.
set -euo pipefail
target=$1
mkdir -p "$target/classes" "$target/test-libs" "$target/aar-res"
: > "$target/aar-res/packages"
unpack() {
  local aar=$1 classes=$2 name tmp
  name=$(basename "$aar" .aar)
  tmp="$target/aar-unpacked/$name"
  rm -rf "$tmp"; mkdir -p "$tmp"
  unzip -q -o "$aar" -d "$tmp"
  [ -f "$tmp/classes.jar" ] && unzip -q -o "$tmp/classes.jar" -d "$classes" -x 'META-INF/*'
  # Kotlin finds top-level functions (core-ktx's SharedPreferences.edit, …) through these files.
  [ -f "$tmp/classes.jar" ] && { unzip -q -o "$tmp/classes.jar" 'META-INF/*.kotlin_module' -d "$classes" || [ $? = 11 ]; }
  for jar in "$tmp"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'; done
  if [ "$classes" = "$target/classes" ] && [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    rm -rf "$target/aar-res/$name"; cp -r "$tmp/res" "$target/aar-res/$name"
    # aapt 1 does not read <id name="…"/> in values, and its framework (API 29) lacks android:lStar.
    find "$target/aar-res/$name" -path '*/values*' -name '*.xml' \
      -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/"android:lStar"/d' {} +
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1 >> "$target/aar-res/packages"
  fi
}
for aar in "$target"/aars/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/test-aars/*.aar; do unpack "$aar" "$target/test-libs"; done
