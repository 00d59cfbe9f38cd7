#!/usr/bin/env bash
# The Android build steps Maven lacks, run by pom.xml at generate-sources: unpacks the AARs that
# copy-dependencies left in target/dependency/<scope>, puts their classes on the class paths,
# makes R with aapt and tells Robolectric where the manifest and the resources are.
set -euo pipefail
t=target
res=(-S src/main/res)
packages=()
mkdir -p $t/aar $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
for aar in $t/dependency/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir=$t/aar/$(basename "$aar" .aar)
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ "$scope" = test ]; then classes=$t/test-classes; else classes=$t/classes; fi
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes"; fi
    if [ "$scope" != test ]; then
        if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/generated-sources/r -name R.java)
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.belvelin.knitandcount
EOF
