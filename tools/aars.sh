#!/usr/bin/env bash
# Maven puts no AAR on a class path. This unzips the jars of the AARs that maven-dependency-plugin
# copied into target/aar, and builds one resources APK from the app's res and theirs with Debian's
# aapt, generating the libraries' R classes. Usage: tools/aars.sh FRAMEWORK_RES_APK
set -euo pipefail
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=() pkgs=()
for a in "$t"/aar/*.aar; do
  n=$(basename "$a" .aar) x="$t/aar-x/$(basename "$a" .aar)"
  mkdir -p "$x"
  unzip -qo "$a" -d "$x"
  # Robolectric's own AAR goes on the test class path only.
  out="$t/classes"; case $n in monitor-*) out="$t/test-classes" ;; esac
  for j in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*'
  done
  if [ -d "$x/res" ] && [ "$out" = "$t/classes" ]; then
    # aapt 1 knows neither <id name=".."/> nor the API 31 attribute android:lStar.
    find "$x/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name=#<item type="id" name=#g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$x/res")
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$1" -F "$t/resources.ap_" -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's R class is kept by hand in src/main/java.
rm -f "$t/generated-sources/r/com/ixdatec/standbystatus/R.java"
