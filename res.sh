#!/bin/bash
# Run by Maven: unpacks the resolved AARs (classes into target/classes, test-only ones into
# target/test-classes), makes R and the resources with Debian's aapt, and tells Robolectric.
set -e
cd "$(dirname "$0")"
T=target FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/android $T/generated-sources/aapt $T/lstar/res/values
res=() pkgs=()
unpack() { # $1: class path file of AARs, $2: where their classes go
  for a in $(tr ':' ' ' < $1); do
    d=$T/aar/$(basename $a .aar)
    rm -rf $d && unzip -qo $a -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $2 -x "META-INF/*" 2>/dev/null; done
    [ $2 = $T/classes ] || continue
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
    if [ -d $d/res ]; then
      grep -rl '<id name=' $d/res | xargs -r sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g'
      res+=(-S $d/res)
    fi
  done
}
unpack $T/aars.txt $T/classes
unpack $T/test-aars.txt $T/test-classes
# android:lStar (API 31) is missing from Debian's framework-res, and androidx.core uses it.
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/lstar/res/values/attrs.xml
echo '<manifest package="android"/>' > $T/lstar/AndroidManifest.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -I $FW -F $T/lstar/lstar.apk
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -I $FW -I $T/lstar/lstar.apk \
  -J $T/generated-sources/aapt -F $T/android/resources.ap_ -A src/main/assets -S src/main/res "${res[@]}" \
  --extra-packages $(IFS=:; echo "${pkgs[*]}") 2>$T/aapt.log || { cat $T/aapt.log; exit 1; }
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=is_app.rjupuvaktin\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/android/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
