#!/usr/bin/env bash
# Unpacks the aars Maven copied (their classes.jar go on the class paths) and runs Debian's aapt on the
# app's resources and the aars' resources: R for the app and each library package, and the resource
# apk Robolectric loads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

unpack() { # aar, directory its classes go to
    local name dir
    name=$(basename "$1" .aar)
    dir="$T/aar/$name"
    if [ ! -d "$dir" ]; then
        unzip -q -o "$1" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    true
}

res_args=()
for aar in "$T"/aars/main/*.aar; do
    unpack "$aar" "$T/classes"
    [ -d "$T/aar/$(basename "$aar" .aar)/res" ] && res_args+=(-S "$T/aar/$(basename "$aar" .aar)/res")
done
for aar in "$T"/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

if ! out=$(aapt package -f -m --auto-add-overlay \
        -I /usr/share/android-framework-res/framework-res.apk \
        -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
        --extra-packages android.support.compat:android.support.mediacompat:android.support.design:android.support.v7.appcompat:android.support.v7.recyclerview:android.support.v7.cardview:android.support.transition:com.rey.material:cn.pedant.SweetAlert:com.pnikosis.materialishprogress:com.github.clans.fab \
        -J "$T/generated-sources/r" -F "$T/resources.ap_" 2>&1); then
    echo "aapt failed:" >&2
    echo "$out" >&2
    exit 1
fi
