#!/usr/bin/env bash
# Runs in Maven's generate-sources phase. Unpacks the classes of the AARs that Maven copied to
# target/aars into target/classes (so they are on the compile and test class paths), stages their
# resources for Debian's aapt (API 29 framework), links the app's and the libraries' resources
# into target/resources.ap_ with an R class for every library package, and writes the
# test_config.properties through which Robolectric finds the manifest and resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
STAGE=$T/aar-res
GEN=$T/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if [ ! -f $T/aars.stamp ] || [ pom.xml -nt $T/aars.stamp ]; then
  rm -rf "$STAGE"
  mkdir -p "$STAGE" $T/classes
  for aar in $T/aars/*.aar; do
    d=$STAGE/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d" classes.jar 'libs/*' 'res/*' AndroidManifest.xml 2>/dev/null || true
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
    # pdf-viewer is there for two classes of pdf-document-service; its resources name Material
    # Components, which the app doesn't have.
    [ "$(basename "$d")" = pdf-viewer-1.0.0-beta01 ] && rm -rf "$d/res"
    if [ -d "$d/res" ]; then
      # aapt 1 reads only the long form of ids, knows no attribute past API 29 and so no
      # folder qualified -v30 or above, and no android:lStar.
      find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\).*' -exec rm -rf {} +
      find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    fi
  done
  touch $T/aars.stamp
fi

newest=$(find src/main/res src/main/AndroidManifest.xml $T/aars.stamp -newer $T/resources.ap_ 2>/dev/null | head -1 || true)
if [ ! -f $T/resources.ap_ ] || [ -n "$newest" ]; then
  res=() pkgs=()
  for d in "$STAGE"/*; do
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] && res+=(-S "$d/res")
  done
  rm -rf "$GEN"
  mkdir -p "$GEN" $T/aapt
  # The resources serve only Robolectric, so they are linked with the tests' manifest: it adds the
  # empty ComponentActivity that Compose's ui-test-manifest library contributes to test builds
  # (createComposeRule starts it) and drops android:dataExtractionRules, which API 29 lacks.
  sed -e '/android:dataExtractionRules/d' \
    -e 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>|' \
    src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
  aapt package -f -m --auto-add-overlay -M $T/aapt/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I $FRAMEWORK -J "$GEN" -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
  # The checked-in R.java stays the app's R.
  rm -f "$GEN/com/ralmelin/anyreader/R.java"
fi

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$T/aapt/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.ralmelin.anyreader
PROPS
