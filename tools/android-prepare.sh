#!/usr/bin/env bash
# Android's part of the build that Maven has no plugin for here: unpacks the AARs that Maven copied
# (classes for the class paths, res for aapt), makes R for the app and every library with Debian's
# aapt, the resources apk, and the config Robolectric reads to load them.
# Usage: android-prepare.sh <project dir> <build dir>
set -euo pipefail
base=$1
out=$2
framework=/usr/share/android-framework-res/framework-res.apk
app_packages=com.ixritec.android.wt:me.gld4.offerwalls:com.tapr

rm -rf "$out/aar" "$out/aar-classes" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/aar-classes/main" "$out/aar-classes/test" "$out/generated-sources/r" \
    "$out/test-classes/com/android/tools"

res_args=(-S "$base/src/main/res")
packages=$app_packages
for scope in main test; do
    for aar in "$out/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir="$out/aar/$name"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
            if [ -d "$dir/res" ]; then
                # aapt 1 refuses some newer forms: rewrite them to ones it reads
                find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
                    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
                    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
                find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
            fi
        fi
        [ -f "$dir/classes.jar" ] && (cd "$out/aar-classes/$scope" && unzip -q -o "$dir/classes.jar" -x 'META-INF/*.MF')
        for lib in "$dir"/libs/*.jar; do
            [ -e "$lib" ] && (cd "$out/aar-classes/$scope" && unzip -q -o "$lib" -x 'META-INF/*.MF')
        done
        if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
            packages="$packages:$pkg"
        fi
    done
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    "${res_args[@]}" -A "$base/src/main/assets" \
    -J "$out/generated-sources/r" --custom-package com.ixritec.common --extra-packages "$packages" \
    -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.ixritec.common
EOF
