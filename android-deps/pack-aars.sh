#!/usr/bin/env bash
# Unpacks the AARs in $1/aars into $1/classes, makes their R classes and a resources apk with
# Debian's aapt, and writes the test_config.properties through which Robolectric finds that apk.
# $2 is the library's manifest.
set -euo pipefail
target=$1 manifest=$2
rm -rf "$target/aar" "$target/gen"
mkdir -p "$target/gen" "$target/classes/com/android/tools"
res=() packages=()
package_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1"; }
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then packages+=("$(package_of "$dir/AndroidManifest.xml")"); fi
done
# aapt v1 reads an id declared as <item type="id">, not as <id>.
find "$target/aar" -path '*/res/values*' -name '*.xml' \
    -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
aapt package -f -m --auto-add-overlay -M "$manifest" -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" -J "$target/gen" -F "$target/resources.apk" --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d "$target/classes" $(find "$target/gen" -name '*.java')
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.apk
android_custom_package=$(package_of "$manifest")
PROPS
