#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the
# class paths (target/classes) and links every resource with Debian's aapt into target/resources.ap_.
# The library R classes go to target/generated-sources/r; the app's own R is the committed R.java.
set -euo pipefail
framework_res=$1
cd "$(dirname "$0")"
out=target
rm -rf "$out/aar-exploded" "$out/generated-sources/r"
mkdir -p "$out/aar-exploded" "$out/generated-sources/r" "$out/classes"
res_dirs=()
packages=()
for aar in "$out"/aars/*.aar; do
  dir="$out/aar-exploded/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$out/classes"
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # Debian's aapt (v1) takes <item type="id"> where newer AARs write <id>.
    find "$dir/res" -name 'values*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_dirs+=(-S "$dir/res")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  -I "$framework_res" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages "$extra"
rm -f "$out/generated-sources/r/com/velvonex/speedtest/R.java"
