#!/usr/bin/env bash
# Run by pom.xml before compiling. Unpacks each AAR in target/aar and its classes.jar into
# target/classes, so that the support libraries' classes reach the class path, and has Debian's
# aapt make R (also for the libraries' own packages) and the resource package that Robolectric loads.
set -e
t=$PWD/target
res=(-S src/main/res)
packages=
for aar in "$t"/aar/*.aar; do
    d=${aar%.aar}
    mkdir -p "$d" "$t/classes"
    (cd "$d" && jar xf "$aar" && cd "$t/classes" && jar xf "$d/classes.jar")
    [ -d "$d/res" ] && res+=(-S "$d/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" \
    > "$t/test-classes/com/android/tools/test_config.properties"
