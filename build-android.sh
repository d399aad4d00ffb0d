#!/bin/bash
# Unpacks the Android libraries that Maven copied (AARs and jars) onto the class path, then
# packages the app's resources together with those of the AARs into one resource APK for
# Robolectric and writes the R classes of the AARs' packages, with the same ids as in that APK.
# The app's own R stays src/main/java/com/example/doomscroller/R.java (ids pinned in public.xml).
# Usage: build-android.sh <libraries dir> <classes dir> <test classes dir> <R source dir> <resource APK> <framework-res.apk>
set -e
libs=$1 classes=$2 test_classes=$3 gen=$4 apk=$5 framework=$6
res=(-S src/main/res) packages=()
classes_of() { unzip -qn "$1" -d "$2"; }
for scope in main test; do
    out=$classes; [ $scope = test ] && out=$test_classes
    mkdir -p "$out"
    for file in "$libs/$scope"/*.jar "$libs/$scope"/*.aar; do
        [ -e "$file" ] || continue
        if [ "${file%.aar}" = "$file" ]; then classes_of "$file" "$out"; continue; fi
        dir=${file%.aar}
        if [ ! -d "$dir" ]; then
            unzip -qo "$file" -d "$dir"
            # aapt (version 1) knows ids only in the form <item type="id">, and the framework it
            # links against (Android 10) has no android:lStar.
            [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/"android:lStar"/d' {} +
        fi
        [ -f "$dir/classes.jar" ] && classes_of "$dir/classes.jar" "$out"
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    done
done
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I "$framework" -J "$gen" -F "$apk" --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -f "$gen/com/example/doomscroller/R.java"
