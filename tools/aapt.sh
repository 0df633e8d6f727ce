#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that copy-dependencies left in
# target/aar, puts their classes on the class path, compiles the app's and the AARs' resources
# with Debian's aapt into R classes and target/resources.ap_, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar/x" "$T/res-fix" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/res-fix/values" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

# R classes that the first commit holds itself; generating them too would clash.
OWN_R="androidx.recyclerview androidx.lifecycle.runtime"
res_dirs=()
packages=()
for aar in "$T"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/x/$name"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$T/aar/main/$name.aar" ]; then out="$T/classes"; else out="$T/test-classes"; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    [ -f "$T/aar/main/$name.aar" ] || continue
    if [ -d "$dir/res" ]; then
        # aapt v1 knows no <id name=.../> and no format on android: attributes.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
        res_dirs+=(-S "$dir/res")
    fi
    pkg=$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -s "$dir/R.txt" ] && [[ " $OWN_R " != *" $pkg "* ]]; then
        packages+=("$pkg")
    fi
done

# Some library layouts use @id/x before any @+id/x: declare every such id once.
{
    echo '<resources>'
    grep -rhoE '"@id/[A-Za-z0-9_]+"' "$T"/aar/x/*/res 2>/dev/null | sed -E 's#"@id/(.*)"#\1#' | sort -u |
        sed -E 's#(.*)#    <item type="id" name="\1"/>#'
    echo '</resources>'
} > "$T/res-fix/values/ids.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_dirs[@]}" -S "$T/res-fix" \
    -J "$T/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=prilaNix.trivia_help_hints
EOF
