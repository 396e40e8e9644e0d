#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class path and links the app's res/ with theirs through
# Debian's aapt (R classes for the app and each library package, and the resource APK Robolectric reads).
set -euo pipefail
FRAMEWORK=$1
T=target
mkdir -p $T/classes $T/test-classes $T/aar $T/android $T/generated-sources/aapt $T/ids/values

unpack() { # $1 = list file, $2 = classes dir
  { tr ":" "\n" < "$1"; echo; } | while read -r aar; do
    [ -n "$aar" ] || continue
    d=$T/aar/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && (cd "$d" && jar xf "$aar")
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && (cd "$2" && jar xf "$OLDPWD/$j")
      done
      rm -rf "$2/META-INF"
      if [ -d "$d/res" ]; then
        find "$d/res" -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
          -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
      fi
    fi
    echo "$d"
  done
}
main=$(unpack $T/aar-main.txt $T/classes)
unpack $T/aar-test.txt $T/test-classes > /dev/null

res_args=(-S src/main/res -S $T/ids)
pkgs=()
for d in $main; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
done

{ echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_]+' src/main/res $(for d in $main; do [ -d "$d/res" ] && echo "$d/res"; done) 2>/dev/null \
    | sed -E 's#@\+?id/##' | sort -u | sed 's#.*#<item type="id" name="&"/>#'
  echo '</resources>'; } > $T/ids/values/ids.xml

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  "${res_args[@]}" --extra-packages "$extra" \
  -J $T/generated-sources/aapt -F $T/android/resources.ap_
