#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}: their classes go
# to target/classes (test-only ones to target/test-classes), and one aapt run makes every R and
# target/resources.ap_ from the manifest, src/main/res and each AAR's res.
set -euo pipefail
cd target
res=()
for scope in main test; do
    out=classes; [ "$scope" = test ] && out=test-classes
    mkdir -p "$out"
    for aar in aar/$scope/*.aar; do
        name=$(basename "$aar" .aar)
        if [ "$scope" = test ] && [ -f "aar/main/$name.aar" ]; then continue; fi
        rm -rf "aar/x/$name"
        mkdir -p "aar/x/$name"
        unzip -qo "$aar" -d "aar/x/$name"
        if [ -f "aar/x/$name/classes.jar" ]; then
            unzip -qo "aar/x/$name/classes.jar" -d "$out"
        fi
        if [ "$scope" = main ] && [ -d "aar/x/$name/res" ]; then res+=(-S "target/aar/x/$name/res"); fi
    done
done
cd ..
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages android.support.compat:android.support.mediacompat:android.support.coordinatorlayout:com.edmodo.cropper \
    -J target/generated-sources/r -F target/resources.ap_
