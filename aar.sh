#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class paths, links the app's and the
# libraries' resources with Debian's aapt into target/resources.ap_ for Robolectric, and writes the
# libraries' R classes. target/aar and target/aar-test are filled by maven-dependency-plugin.
set -e
cd "$(dirname "$0")"
t=$PWD/target; u=$t/aar-unpacked
rm -rf "$u" "$t/generated-sources/r"; mkdir -p "$u" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=(); pkgs=()
for a in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
  d=$u/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  case $a in */aar-test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  if [ "$out" = "$t/classes" ] && [ -s "$d/R.txt" ]; then
    # aapt v1 reads neither aapt2's <id name=".."/> nor android:lStar (API 31).
    [ -d "$d/res" ] && res+=(-S "$d/res") && find "$d/res" -name '*.xml' -path '*values*' \
      -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g; /"android:lStar"/d' {} +
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" -J "$t/generated-sources/r" \
  --custom-package "${pkgs[0]}" --extra-packages "$extra"
# core's classes read the lStar index under the name the dropped attribute would have had.
find "$t/generated-sources/r" -name R.java -exec sed -i -E 's/(int ColorStateListItem_)lStar=([0-9]+);/&\1android_lStar=\2;/' {} +
mkdir -p "$t/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.evsaren.bawtv\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
