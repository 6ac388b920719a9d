#!/usr/bin/env bash
# Maven runs this before compiling (pom.xml): it puts the classes of each AAR in target/aar on the
# class path and links the app's resources with theirs through Debian's aapt, giving R.java for the
# app and each library, and target/resources.ap_ for Robolectric (test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
libs=() packages=()
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt 10 does not know the short <id name=".."/>.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        libs+=(-S "$dir/res")
    fi
done
mkdir -p target/generated-sources/r
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res "${libs[@]}" --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" --non-constant-id -m \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_
