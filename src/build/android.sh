#!/usr/bin/env bash
# Android build step for Maven (no Gradle here): unpacks the AARs that Maven copied to
# target/aars, puts their classes on the class path (target/classes) and links the app's,
# Capacitor's and the AARs' resources with Debian's aapt (v1) into target/resources.ap_,
# writing the libraries' R classes and Robolectric's test_config.properties.
set -euo pipefail
target=$1
capacitor=$2
main=$(cd "$(dirname "$0")/../main" && pwd)
work=$target/aar
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res=()
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects the <id name="x"/> shorthand; only .xml files are filtered.
        find "$dir/res" -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)" *\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
        packages=$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    fi
done

# Framework resources to link against: android-all 14's resources.arsc and manifest.
rm -rf "$work/framework" && mkdir -p "$work/framework"
unzip -q -o "$target/android-all-14.jar" resources.arsc AndroidManifest.xml -d "$work/framework"
jar cfM "$work/android.jar" -C "$work/framework" .

aapt package -f -m --auto-add-overlay \
    -M "$main/AndroidManifest.xml" \
    -S "$main/res" -S "$capacitor/res" "${res[@]}" \
    -A "$main/assets" -A "$capacitor/assets" \
    -I "$work/android.jar" \
    -F "$target/resources.ap_" \
    -J "$target/generated-sources/r" \
    --custom-package com.getcapacitor.android \
    --extra-packages "$packages"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.teldaVia.App
PROPS
