#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go to target/classes, and their
# res are linked by Debian's aapt together with the app's own into target/resources.ap_, with R
# for com.pelvelin.cfaexam and for each library package in target/generated-sources/aapt.
set -euo pipefail
cd target
rm -rf aar generated-sources/aapt
mkdir -p aar classes generated-sources/aapt
res=() assets=() pkgs=()
for f in aars/*.aar; do
  n=$(basename "$f" .aar)
  unzip -qo "$f" -d "aar/$n"
  for j in "aar/$n/classes.jar" aar/"$n"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d classes -x 'META-INF/*'; fi
  done
  if [ -d "aar/$n/res" ]; then res+=(-S "aar/$n/res"); fi
  if [ -d "aar/$n/assets" ]; then assets+=(-A "aar/$n/assets"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$n/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  -A ../src/main/assets "${assets[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J generated-sources/aapt -F resources.ap_
