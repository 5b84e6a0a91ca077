#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R and the resource file with Debian's aapt.
# Run by Maven (exec-maven-plugin, phase generate-sources) from the project's root.
set -euo pipefail
framework="$1"
target="$PWD/target"
aars="$target/aars"
rm -rf "$aars"; mkdir -p "$aars" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

tr ':' '\n' < "$target/aars.txt" | sort -u > "$aars/main.list"
tr ':' '\n' < "$target/aars-test.txt" | sort -u | comm -13 "$aars/main.list" - > "$aars/test.list"

res_args=(); packages=()
unpack() {  # aar, classes dir
  local dir="$aars/$(basename "$1" .aar)"
  mkdir -p "$dir"; (cd "$dir" && jar xf "$1")
  if [ -f "$dir/classes.jar" ]; then (cd "$2" && jar xf "$dir/classes.jar" && rm -rf META-INF); fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 10 rejects <id name=".."/> and format= on attrs of the android namespace.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr [^>]*name="android:[^"]*"[^>]*) format="[^"]*"#\1#g' \
      -e 's#<attr( [^>]*)? format="[^"]*"([^>]*name="android:[^"]*")#<attr\1\2#g' {} +
    res_args+=(-S "$dir/res")
  fi
  local pkg; pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
}
while read -r a; do [ -n "$a" ] && unpack "$a" "$target/classes"; done < "$aars/main.list"
while read -r a; do [ -n "$a" ] && unpack "$a" "$target/test-classes"; done < "$aars/test.list"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res_args[@]}" -J "$target/generated-sources/r" \
  --extra-packages "$extra" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=fr.velbelor.sport
PROPS
