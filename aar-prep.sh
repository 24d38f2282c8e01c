#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin copied
# every AAR into target/aar/ (compile/runtime scope) and target/aar-test/ (test-only AARs). It
#  1. unzips each X.aar into X/ and its classes.jar (+ libs/*.jar) into target/classes or target/test-classes,
#  2. runs aapt over our res + every non-empty AAR res dir -> R.java for every package + target/resources.ap_,
#  3. writes Robolectric's test_config.properties (binary resources; Robolectric 4.18.1 reads only
#     android_merged_manifest, android_resource_apk and android_custom_package from it).
set -euo pipefail
cd "$(dirname "$0")"
t=target
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
pkg_of() { sed -n "s/.*package=[\"']\([^\"']*\)[\"'].*/\1/p" "$1" | head -n1; }

for f in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
  [ -f "$f" ] || continue
  d=${f%.aar}; rm -rf "$d"; unzip -q "$f" -d "$d"
  case "$f" in "$t"/aar-test/*) out="$t/test-classes" ;; *) out="$t/classes" ;; esac
  mkdir -p "$out"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
done

res=(); pkgs=()
for d in "$t"/aar/*/; do
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then
    res+=(-S "${d}res"); pkgs+=("$(pkg_of "${d}AndroidManifest.xml")")
  fi
done
assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$fw" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=$(pkg_of src/main/AndroidManifest.xml)
EOF
