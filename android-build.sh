#!/bin/bash
# Unpacks the support library AARs that Maven copied to target/aar (and Robolectric's test AARs
# in target/aar-test) onto the class path, then makes R and the resource APK with aapt.
set -e
T="$1"
B="$(cd "$(dirname "$0")" && pwd)"
RES=""
PKGS=""
for a in $(find "$T/aar" "$T/aar-test" -name '*.aar' 2>/dev/null | sort); do
    d="$(echo "$a" | sed 's/\.aar$//')"
    case "$a" in "$T/aar-test/"*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
    mkdir -p "$d" "$out"
    (cd "$d" && jar xf "$a")
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$j" ]; then (cd "$out" && jar xf "$j"); fi
    done
    if [ "$out" = "$T/classes" ] && [ -d "$d/res" ]; then
        RES="$RES -S $d/res"
        PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
rm -rf "$T/classes/META-INF" "$T/test-classes/META-INF"
mkdir -p "$T/generated-sources/r" "$T/robolectric" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --extra-packages "${PKGS#:}" \
    -M "$B/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
    -S "$B/src/main/res" $RES -J "$T/generated-sources/r" -F "$T/robolectric/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/robolectric/resources.ap_
PROPS
