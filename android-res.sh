#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied to target/aar, puts their classes on the class
# paths, runs Debian's aapt over the app's, the stubs' and the libraries' resources, compiles the
# R classes and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=target
STAMP=$T/test-classes/com/android/tools/test_config.properties
if [ -f "$STAMP" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml stubs pom.xml -newer "$STAMP" | head -1)" ]; then
  exit 0
fi
mkdir -p $T/classes $T/test-classes $T/unpacked $T/generated-sources/r
RES=(); PKGS=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/unpacked/$(basename "$aar" .aar)
    rm -rf "$d"; unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d $out -x 'META-INF/MANIFEST.MF' 'module-info.class' >/dev/null
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 knows neither the <id> shorthand nor android:lStar (API 31)
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
      RES+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
PKGS+=(es.dmoral.toasty)
EXTRA=$(IFS=:; echo "${PKGS[*]}")
rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S stubs/toasty/res \
  "${RES[@]}" -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$EXTRA" \
  -J $T/generated-sources/r -F $T/resources.ap_
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/generated-sources/r -name R.java)
mkdir -p "$(dirname "$STAMP")"
cat > "$STAMP" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.calrotor.cell
PROPS
