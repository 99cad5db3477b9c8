#!/usr/bin/env bash
# Run by the build in target/: unpacks each aar that copy-dependencies put in aars/, puts its
# classes into classes/ (joining the ServiceLoader files), and has Debian's aapt make R for the
# app and each library package with resources, and the resource apk that carries the assets.
set -e
rm -rf aar classes/META-INF/services generated-sources/aapt
mkdir -p classes/META-INF/services generated-sources/aapt
res=
pkgs=
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar)
  mkdir -p "$d"
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then
      unzip -qo "$j" -d classes -x 'META-INF/*'
      for s in $(unzip -Z1 "$j" 'META-INF/services/*' 2>/dev/null || true); do
        unzip -p "$j" "$s" >> "classes/$s"
        echo >> "classes/$s"
      done
    fi
  done
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  if [ -s "$d/R.txt" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([a-z0-9.]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  --extra-packages "${pkgs#:}" -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/aapt -F resources.ap_
