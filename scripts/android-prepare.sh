#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies onto the class paths,
# makes R and the resource apk with aapt, and writes Robolectric's test config.
set -euo pipefail
target=$1
base=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aar" "$target/generated-sources/r"

extract() { # jar-or-zip dest
    (cd "$2" && unzip -qo "$1" -x 'META-INF/MANIFEST.MF' 2>/dev/null || jar xf "$1")
    rm -f "$2/META-INF/MANIFEST.MF"
}

res_args=(-S "$base/src/main/res")
packages=()
for dir in aars test-aars; do
    [ -d "$target/$dir" ] || continue
    for aar in "$target/$dir"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        out="$target/aar/$name"
        dest="$target/classes"
        if [ "$dir" = test-aars ]; then
            [ -e "$target/aars/$name.aar" ] && continue
            dest="$target/test-classes"
        fi
        if [ ! -e "$out/.done" ]; then
            rm -rf "$out" && mkdir -p "$out"
            (cd "$out" && unzip -qo "$aar")
            for jar in "$out/classes.jar" "$out"/libs/*.jar; do
                [ -e "$jar" ] && extract "$jar" "$dest"
            done
            touch "$out/.done"
        fi
        if [ "$dir" = aars ] && [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
            res_args+=(-S "$out/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    "${res_args[@]}" "${assets[@]}" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    ${extra:+--extra-packages "$extra"}

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.renreno.ezmaxandroid
PROPS
