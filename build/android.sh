#!/usr/bin/env bash
# The Android build steps that Maven has no plug-in for here, run by pom.xml in generate-sources:
# the AARs' classes and resources, aapt (resources.ap_ and the libraries' R), aidl, and the engine stand-in libAdeona.so.
# Usage: build/android.sh <target dir> <java.home>
set -euo pipefail
target=$1
java_home=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/android
gen_r=$target/generated-sources/r
rm -rf "$work" "$gen_r"
mkdir -p "$work" "$gen_r" "$target/classes" "$target/generated-sources/aidl" "$target/native" "$target/test-classes/com/android/tools"

# Each AAR: its classes and libs into target/classes; its res, with aapt2's forms made aapt v1's, to aapt.
res_args=()
packages=()
n=0
for aar in $(find "$target/aars" -name '*.aar' | sort); do
    n=$((n + 1))
    dir=$work/aar$n
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
    done
    if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar" *\/>/d' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# aapt's framework (API 29) lacks android:enableOnBackInvokedCallback (API 33): aapt gets the manifest without it,
# and the start (StartApp.startProcess) puts its value into the ApplicationInfo.
sed -e 's/ *android:enableOnBackInvokedCallback="[a-z]*"//' "$base/src/main/AndroidManifest.xml" > "$work/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$work/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen_r" -F "$target/resources.ap_"

# The committed R.java stays: the ids that aapt gave must be its ids.
ids() {
    sed -n -E -e 's/.*class ([a-z]+) *\{.*/class \1/p' -e 's/.*int ([A-Za-z0-9_]+) *= *(0x[0-9a-f]+|[0-9]+);.*/\1 \2/p' "$1" |
        while read -r name value; do
            if [ "$name" = class ]; then type=$value; else echo "$type.$name $((value))"; fi
        done | sort
}
app_r=com/dorderix/otnav/R.java
mismatches=$(join <(ids "$base/src/main/java/$app_r") <(ids "$gen_r/$app_r") | awk '$2 != $3')
if [ -n "$mismatches" ]; then
    echo "aapt gave other ids than R.java (name, R.java, aapt): $mismatches" >&2
    exit 1
fi
rm "$gen_r/$app_r"

# core's ColorStateListItem lost android:lStar (API 31) above: put it back into every R as android.R.attr.lStar.
for r in $(grep -rl 'int\[\] ColorStateListItem' "$gen_r"); do
    perl -0pi -e 's/(int\[\] ColorStateListItem = \{\s*0x010101a5, 0x0101031f), /$1, 0x01010647, /;
        s/(ColorStateListItem_alpha = )2;/${1}3;/; s/(ColorStateListItem_lStar = )3;/${1}4;/;
        s/(\n( *)public static final int ColorStateListItem_android_color = 0;)/$1\n$2public static final int ColorStateListItem_android_lStar = 2;/' "$r"
    grep -q 'ColorStateListItem_android_lStar = 2;' "$r" && grep -q 'ColorStateListItem_lStar = 4;' "$r" &&
        grep -q '0x0101031f, 0x01010647, ' "$r" || {
        echo "the ColorStateListItem correction did not apply to $r" >&2
        exit 1
    }
done

aidl -I"$base/stubs/aidl" -o"$target/generated-sources/aidl" $(find "$base/stubs/aidl" -name '*.aidl')

gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libAdeona.so" "$base/stubs/adeona/Adeona.c" -lpthread

# What Robolectric reads: the app's manifest and the resource package aapt made.
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.dorderix.otnav
PROPERTIES
