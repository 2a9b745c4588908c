#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied into target/aar, puts their classes
# on the compile (or test) class path, then runs aapt over the app's res/ and each AAR's res/:
# R.java for the app package and every extra package, and the resource apk Robolectric loads.
# Arguments: basedir target framework-res.apk
set -e
base=$1; target=$2; framework=$3
aars=$target/aar; rdir=$target/generated-sources/r
mkdir -p "$rdir" "$target/classes" "$target/test-classes"
res="-S $base/src/main/res"
packages="callara.client.android.uilibrary:callara.client.android.sharelib:yourpet.client.android:com.daimajia.easing"
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar); dir=$aars/$name
  rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && jar xf "$aar")
  case $name in test-*) out=$target/test-classes ;; *) out=$target/classes ;; esac
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$out" && jar xf "$j" && rm -rf META-INF)
  done
  if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
    res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" $res \
  -A "$base/src/main/assets" -I "$framework" -J "$rdir" --extra-packages "$packages" \
  -F "$target/resources.ap_"
