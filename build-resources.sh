#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the androidx aars that copy-dependencies left in
# target/aars and target/test-aars, compiles the app's resources with theirs through Debian's
# aapt, and writes the R classes of the libraries and the test_config.properties Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aapt
gen=target/generated-sources/aapt
rm -rf "$out" "$gen"
mkdir -p "$out/aars" "$gen" target/classes target/test-classes/com/android/tools

res=() packages=()
for aar in target/aars/*.aar target/test-aars/*.aar; do
    dir=$out/aars/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    # Kotlin needs each library's classes together with its META-INF/*.kotlin_module.
    case $aar in
        target/test-aars/*) classes=target/test-classes ;;
        *) classes=target/classes ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/res" ] && [ "$classes" = target/classes ]; then
        # Debian's aapt reads an id declared in values only in its <item type="id"> form.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# Debian's framework-res is Android 10 and lacks android:lStar (SDK 31), which androidx.core
# names; a tiny package declares it under its SDK 35 id.
mkdir -p "$out/lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
    > "$out/lstar/AndroidManifest.xml"
cat > "$out/lstar/res/values/values.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$out/lstar/AndroidManifest.xml" -S "$out/lstar/res" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/lstar.apk"

extra=$(IFS=:; echo "${packages[*]}")
# Its warnings, on the lStar entry past the end of framework-res's attrs, are shown only on failure.
aapt package -f --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -I "$out/lstar.apk" \
    --extra-packages "$extra" -m -J "$gen" -F "$out/resources.ap_" \
    2> "$out/aapt.log" || { cat "$out/aapt.log" >&2; exit 1; }
# The committed R.java is the app's own R.
rm "$gen/br/com/galralix/R.java"

cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=br.com.galralix
EOF
