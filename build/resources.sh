#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied to target/aar, puts their classes
# into target/classes and links the app's and the libraries' res with Debian's aapt. Writes
# target/app.apk (read by Robolectric) and the libraries' R classes to target/generated-sources/r.
set -euo pipefail
t=target
gen=$t/generated-sources/r
rm -rf "$t/aar-unpacked" "$gen"
mkdir -p "$gen" "$t/classes" "$t/aar-unpacked"
res=()
packages=()
for aar in "$t"/aar/*.aar; do
    dir=$t/aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes"; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 knows no <id name="X"/>; android:lStar (API 31) is missing from the API 29 framework.
        { grep -rlE '<id name=|android:lStar' "$dir/res" || true; } | xargs -r sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g'
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -m -J "$gen" -F "$t/app.apk"

# The committed R.java is the app's: aapt's must match it and is not compiled beside it.
fields() { awk '/class [a-z]+ /{c=$5} /static.*int [A-Za-z_]+ ?= ?0x/{gsub(/[ ;]/,""); sub(/.*int/,""); print c"."$0}' "$1" | sort; }
wrong=$(join -t= <(fields src/main/java/com/elriren/apptv/R.java) <(fields "$gen/com/elriren/apptv/R.java") | awk -F= '$2 != $3')
rm "$gen/com/elriren/apptv/R.java"
if [ -n "$wrong" ]; then echo "aapt gave other ids than R.java: $wrong" >&2; exit 1; fi
