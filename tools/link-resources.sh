#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AAR libraries' classes into target/classes (Maven
# puts no AAR on a class path), then links the libraries' and the app's resources with Debian's
# aapt2: target/resources.ap_ (read by Robolectric) and the R classes in target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
flat=$target/res-flat
rm -rf "$flat" "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$flat" "$target/aar-unpacked" "$target/classes" "$target/generated-sources/r"

overlays=()
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar-unpacked/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [[ -f $jar ]] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then
        aapt2 compile --dir "$dir/res" -o "$flat/$name.zip"
        overlays+=(-R "$flat/$name.zip")
    fi
    # each library whose classes use an R class gets one with the linked ids
    if [[ -s $dir/R.txt ]]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt2 compile --dir src/main/res -o "$flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$target/resources.ap_" \
    -I "$target/android-link-sdk.jar" \
    --manifest src/main/AndroidManifest.xml \
    --auto-add-overlay "${overlays[@]}" -R "$flat/app.zip" \
    --java "$target/generated-sources/r" --extra-packages "$extra"
