#!/usr/bin/env bash
# Runs at generate-sources (pom.xml). Unpacks the AARs that Maven copied under target/, puts their
# classes beside the compiled ones (library AARs in target/classes, test AARs in target/test-classes),
# compiles src/main/res with the libraries' resources into target/resources.ap_ with Debian's aapt,
# writes the libraries' R classes, and tells Robolectric where the resources and the manifest are.
# The app's own R is the committed src/main/java/com/belbevio/ocrutility/R.java (its ids are pinned
# in src/main/res/values/public.xml), so the R that aapt writes for the app is dropped.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
GEN=$T/generated-sources/aapt
rm -rf "$T/aar-unpacked" "$GEN"
mkdir -p "$T/aar-unpacked" "$GEN" "$T/classes" "$T/test-classes/com/android/tools" "$T/assets"

res_args=()
packages=()
unpack() { # $1: folder of .aar files, $2: where their classes go
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$T/aar-unpacked/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -q -o "$dir/classes.jar" -d "$2"
        fi
        if [ "$2" = "$T/classes" ]; then
            if [ -d "$dir/res" ]; then
                # aapt v1 lacks aapt2's <id name="x"/> in library values.
                { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g'
                res_args+=(-S "$dir/res")
            fi
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}
unpack "$T/aars" "$T/classes"
unpack "$T/test-aars" "$T/test-classes"

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$GEN" -F "$T/resources.ap_"
rm -f "$GEN/com/belbevio/ocrutility/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=com.belbevio.ocrutility
PROPS
