#!/usr/bin/env bash
# Does for Maven what the Android build tools would: called by pom.xml (generate-sources) with the project's
# base and build directories. It copies src/main/java less the files of build/excluded-sources.txt, puts the classes of every
# AAR on the class paths, makes R (the app's and each library's) and BuildConfig with Debian's aapt, and writes
# the resource APK and test_config.properties that Robolectric reads.
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/android

# Sources: src/main/java less the excluded list (one path or glob a line, relative to src/main/java).
rm -rf "$target/src-main" && mkdir -p "$target" && cp -r "$base/src/main/java" "$target/src-main"
shopt -s globstar nullglob
while read -r pattern; do
  [[ -z $pattern || $pattern == \#* ]] && continue
  (cd "$target/src-main" && rm -rf -- $pattern)
done < "$base/build/excluded-sources.txt"

# AARs: classes.jar and libs/*.jar unpacked onto the main or the test class path; res and package kept for aapt.
unpack() { # aar, classes dir
  local name dir
  name=$(basename "$1" .aar)
  dir=$target/aar-unpacked/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [[ -f $jar ]]; then unzip -qq -o "$jar" -d "$2" || (( $? == 1 )); fi # 1: a warning (an empty jar)
  done
  rm -rf "$2/META-INF/MANIFEST.MF" "$2/META-INF/versions" "$2/module-info.class"
  if [[ -d $dir/res ]]; then
    # Debian's framework-res.apk is API 29: no <id name/> shorthand, no android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; s/ android:lStar="[^"]*"//g; /<attr name="android:lStar"[^>]*\/>/d' {} +
  fi
}
if [[ ! -f $target/aar-unpacked/.done ]]; then
  mkdir -p "$target/classes" "$target/test-classes"
  for aar in "$target"/aar/main/*.aar; do unpack "$aar" "$target/classes"; done
  for aar in "$target"/aar/all/*.aar; do
    [[ -f $target/aar/main/$(basename "$aar") ]] || unpack "$aar" "$target/test-classes"
  done
  touch "$target/aar-unpacked/.done"
fi

# R for the app and for every library package, from one resource table, as the Android build links them.
resdirs=() packages=()
for dir in "$target"/aar-unpacked/*/; do
  [[ -d $dir/res ]] && resdirs+=(-S "$dir/res")
  packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
rm -rf "$gen" && mkdir -p "$gen/com/lorranex/android"
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd: -)
# The resource APK is only read by Robolectric: its manifest adds the test activity of ui-test-manifest.
mkdir -p "$target/test-manifest"
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' \
  "$base/src/main/AndroidManifest.xml" > "$target/test-manifest/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -J "$gen" -M "$target/test-manifest/AndroidManifest.xml" -S "$base/src/main/res" \
  "${resdirs[@]}" -I "$framework" --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$gen/com/lorranex/android/BuildConfig.java" <<EOF
package com.lorranex.android;

public final class BuildConfig {
  public static final String BACKEND_URL = "https://api.vask.example";
}
EOF

# Robolectric: the manifest with the test activity of ui-test-manifest, the resource APK, the app package.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$target/test-manifest/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.lorranex.android
EOF
