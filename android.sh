#!/bin/sh
# Run by Maven (exec-maven-plugin) after it copied the AARs to target/aar: puts their classes on the
# class path, links the app's and their resources with aapt into target/resources.ap_, compiles the
# libraries' R classes and tells Robolectric where the manifest and resources are.
set -e
t=target
mkdir -p $t/gen $t/classes $t/test-classes/com/android/tools
res= pkgs=
for a in $t/aar/*.aar; do
  d=$t/aar/$(basename $a .aar)
  rm -rf $d && unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d $t/classes
  [ ! -f $d/libs/repackaged.jar ] || unzip -qo $d/libs/repackaged.jar -d $t/classes
  [ -d $d/res ] || continue
  # aapt v1 knows neither the <id/> shorthand nor API 31's android:lStar
  [ ! -f $d/res/values/values.xml ] || sed -i 's/<id name=/<item type="id" name=/; /android:lStar/d' $d/res/values/values.xml
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/resources.ap_ --extra-packages ${pkgs#:}
# The committed R.java is the app's own
rm -r $t/gen/com/dradazo
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf 'android_merged_manifest=%s/src/main/AndroidManifest.xml\nandroid_resource_apk=%s/%s/resources.ap_\n' \
  "$PWD" "$PWD" $t > $t/test-classes/com/android/tools/test_config.properties
