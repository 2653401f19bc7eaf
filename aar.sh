#!/bin/bash
# Build step run by Maven (generate-sources): Maven puts no AAR on a class path, so this unpacks
# each AAR that dependency:list found, puts its classes.jar into the class output (test-only AARs
# into the test class output) and runs Debian's aapt once over the app's and the AARs' resources,
# which writes R for every package and the resource apk that Robolectric reads.
set -e
cd "$(dirname "$0")"
target=target
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=()
packages=()
# Lines look like "group:artifact:aar:version:scope:/path/to.aar".
unpack() {
    local list=$1 classes=$2
    grep ':aar:' "$list" | sed 's/^ *//; s/ .*$//' | while IFS=: read -r group artifact type version scope path; do
        local dir="$target/aar/$group.$artifact"
        [ -d "$dir" ] && continue
        mkdir -p "$dir"
        unzip -q -o "$path" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]  # 11: nothing to leave out
        fi
        echo "$dir"
    done
}
unpack "$target/aars-main.txt" "$target/classes" > "$target/aar/main-dirs.txt"
unpack "$target/aars-test.txt" "$target/test-classes" > /dev/null
while read -r dir; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done < "$target/aar/main-dirs.txt"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
