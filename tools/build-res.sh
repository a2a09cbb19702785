#!/usr/bin/env bash
# Joins the unpacked AARs to the build and compiles the resources with Debian's aapt.
# Called by Maven (pom.xml) with the build folder; the AARs are already copied into it under aars/.
set -euo pipefail
target=$1
top=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res=(-S "$top/src/main/res")
pkgs=com.ixroria.materialhelptutorial
for file in "$target"/aars/*.aar; do
    aar=${file%.aar}/
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    # An AAR's classes.jar is unpacked beside the app's own classes (the test libraries' beside the
    # tests), since Maven puts no AAR on a class path.
    out="$target/classes"
    case "$aar" in */androidx.test*) out="$target/test-classes" ;; esac
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
        res+=(-S "${aar}res")
        pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)
    fi
done

aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" \
    -M "$top/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

# Robolectric finds the compiled resources through this file on the test class path.
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.ixroria.tpms
PROPS
