#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin) after it copies each AAR into target/aar/.
# Unpacks the AARs and puts their classes on the class path, links their resources with the app's
# by Debian's aapt into target/resources.apk, generates R for the app and each AAR's package, and
# tells Robolectric where the linked resources are.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
res=(-S src/main/res)
packages=()
for file in "$target"/aar/*.aar; do
    aar=${file%.aar}
    mkdir -p "$aar"
    (cd "$aar" && jar xf "$file")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    packages+=("$package")
    # androidx.test's AARs come with Robolectric: their classes go with the tests.
    classes=$target/classes
    [[ $package == androidx.test* ]] && classes=$target/test-classes
    mkdir -p "$classes"
    [ -f "$aar/classes.jar" ] && (cd "$classes" && jar xf "$aar/classes.jar")
    if [ -d "$aar/res" ]; then
        # aapt 1 wants <item type="id" name="…"/> where newer AARs write <id name="…"/>.
        find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        res+=(-S "$aar/res")
    fi
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.apk" \
    --extra-packages "$extra"
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.dalrozo.mandala
EOF
