#!/usr/bin/env bash
# Build step (Maven phase initialize): puts the AARs' classes on the class path, compiles the app's and
# the AARs' resources with Debian's aapt 1 against framework-res, generates the libraries' R classes and
# tells Robolectric where the manifest and the resource APK are.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-res
gen=$target/generated-sources/r
rm -rf "$work" "$gen" "$target/r-all"
mkdir -p "$work" "$gen" "$target/r-all" "$target/classes" "$target/generated-test-resources/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    # Some newer AARs have no classes.jar.
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 reads neither aapt2's <id name=".."/> nor android:lStar (API 31, newer than framework-res).
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
        find "$dir/res" -name '*.xml' -exec sed -i -e 's#android:lStar=#app:android_lStar=#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done

# The manifest as a build would merge it: the application id in place of its placeholder.
sed 's/\${applicationId}/com.zallavo.app/g' "$base/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$target/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -F "$target/resources.ap_" -J "$target/r-all" --extra-packages "$extra"

# The app keeps its committed R.java: every id it names that exists must have the same number here.
python3 - "$base/src/main/java/com/zallavo/app/R.java" "$target/r-all/com/zallavo/app/R.java" <<'PY'
import re, sys
committed = open(sys.argv[1]).read()
generated = open(sys.argv[2]).read()
made = {}
for cls, body in re.findall(r'class (\w+) \{(.*?)\n    \}', generated, re.S):
    for name, value in re.findall(r'int (\w+)=(0x[0-9a-f]+);', body):
        made[(cls, name)] = int(value, 16)
wrong = []
for cls, body in re.findall(r'class (\w+) \{(.*?)private \w+\(\)', committed, re.S):
    for name, value in re.findall(r'(\w+) = (\d+);', body):
        if (cls, name) in made and made[(cls, name)] != int(value):
            wrong.append(f'R.{cls}.{name}: {value} committed, {made[(cls, name)]} built')
if wrong:
    sys.exit('Resource ids differ from R.java (res/values/public.xml):\n' + '\n'.join(wrong))
PY
# Library R classes are compiled from here; the app's R.java and androidx/viewpager/R.java are committed.
cp -r "$target/r-all/." "$gen/"
rm -f "$gen/com/zallavo/app/R.java" "$gen/androidx/viewpager/R.java"

cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$target/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zallavo.app
PROPS
