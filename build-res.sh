#!/bin/sh
# Unpacks the androidx AARs and makes their R classes and the app's resource table with aapt
# (run by the build in generate-sources; see PLAN.md's build recipe).
set -e
T=target
rm -rf $T/aar $T/generated-sources/r; mkdir -p $T/aar $T/generated-sources/r
S="-S src/main/res"; P=""
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar); mkdir -p $T/aar/$n
  (cd $T/aar/$n && jar xf ../../aars/$n.aar)
  v=$T/aar/$n/res/values/values.xml
  if [ -f "$v" ]; then sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' "$v"; fi
  [ -d $T/aar/$n/res ] && S="$S -S $T/aar/$n/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/$n/AndroidManifest.xml | head -1)
  [ -n "$p" ] && P="$P:$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $S --extra-packages "${P#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
rm -f $T/generated-sources/r/com/zenmevo/ent/R.java
