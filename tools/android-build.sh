#!/usr/bin/env bash
# What the Android build tools would do before compiling, for Maven: unpacks the AARs that
# Maven copied to target/aar and puts their classes beside the app's, links the app's and
# their resources with aapt into R classes and a resource apk for Robolectric, and makes the
# key store whose certificate the meteo server stand-in serves and the tests trust.
# Arguments: the key store's path and password.
set -euo pipefail
cd "$(dirname "$0")/.."
keystore=$1
password=$2
target=target
framework=/usr/share/android-framework-res/framework-res.apk

resources=(-S src/main/res)
packages=()
mkdir -p "$target/classes"
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    [ -d "$dir/res" ] && resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${resources[@]}" -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=ru.evrerex.rakhmanov.meteo
PROPERTIES

rm -f "$keystore"
keytool -genkeypair -keystore "$keystore" -storetype PKCS12 -storepass "$password" \
    -alias meteo-stub -keyalg RSA -keysize 2048 -validity 30 -dname CN=meteo-primary.example \
    -ext SAN=dns:meteo-primary.example,dns:meteo-fallback.example
