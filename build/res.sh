#!/usr/bin/env bash
# Unpacks the library AARs (classes onto the class path, res for aapt) and runs Debian's aapt, which writes the R
# classes and the resources apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aars $T/classes $T/test-classes $T/generated-sources/r
for dir in aar aar-test; do
  [ -d $T/$dir ] || continue
  out=$T/classes; [ $dir = aar-test ] && out=$T/test-classes
  for f in $T/$dir/*.aar; do
    n=$(basename "$f" .aar); d=$T/aars/$n
    if [ ! -f $d/.done ] || [ "$f" -nt $d/.done ]; then
      rm -rf $d; mkdir -p $d; unzip -q -o "$f" -d $d
      [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $out
      for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $out; done
      if [ -d $d/res ]; then
        # aapt v1 can't read some newer library resources: rewrite the unpacked copies.
        rm -rf $d/res/*-v3[0-9]*
        find $d/res -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
          s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
          s/(<attr) format="[^"]*" (name="android:[^"]+")/$1 $2/g;
          s/<dimen name="([^"]+)">([0-9.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;'
        find $d/res -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e 's/"\@id\//"\@+id\//g'
      fi
      touch $d/.done
    fi
  done
done
S=(-S src/main/res); P=com.sylemex.everoulibrary
for d in $T/aars/*; do
  [ -f $d/AndroidManifest.xml ] || continue
  [ -d $d/res ] && [ -n "$(ls -A $d/res)" ] || continue
  S+=(-S $d/res)
  P+=:$(perl -ne 'print $1 if /package="([^"]+)"/' $d/AndroidManifest.xml)
done
A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" "${A[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -J $T/generated-sources/r \
  --extra-packages "$P"
