#!/usr/bin/env bash
# Build step run by Maven at generate-sources (exec-maven-plugin):
# - unpacks each AAR's classes.jar and libs/*.jar into target/classes (Maven puts no AAR on a class path);
# - compiles each AAR's res/ and the app's src/main/res with aapt2 and links them (app last) into
#   target/resources.ap_, with R classes for the app and every library under target/generated-sources/r.
# Its argument is Maven's build folder (default: target).
set -euo pipefail
cd "$(dirname "$0")/.."
OUT=${1:-target}
AAR_DIR=$OUT/aar
ANDROID_JAR=$OUT/android/android-all.jar
WORK=$OUT/aapt
mkdir -p "$OUT/classes" "$WORK/flat" "$WORK/unpacked" "$OUT/generated-sources/r"

packages=()
flats=()
for aar in "$AAR_DIR"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$WORK/unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  if [ ! -f "$OUT/classes/.aar-$name" ]; then
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qq -o "$jar" -x 'META-INF/*' -d "$OUT/classes" 2>/dev/null || true; fi
    done
    touch "$OUT/classes/.aar-$name"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    flat=$WORK/flat/$name.zip
    if [ ! -f "$flat" ]; then
      # Material's values use <macro>, which this aapt2 doesn't know: inline each macro where it is used.
      if grep -rlq '<macro ' "$dir/res/values" 2>/dev/null; then
        python3 - "$dir/res" <<'EOF'
import os, re, sys
root = sys.argv[1]
macros = {}
pat = re.compile(r'<macro name="([^"]+)">([^<]*)</macro>\s*')
for base, _, files in os.walk(root):
    for f in files:
        if f.endswith('.xml'):
            text = open(os.path.join(base, f), encoding='utf-8').read()
            for m in pat.finditer(text):
                macros[m.group(1)] = m.group(2)
ref = re.compile(r'@macro/([A-Za-z0-9_.]+)')
for base, _, files in os.walk(root):
    for f in files:
        if f.endswith('.xml'):
            path = os.path.join(base, f)
            text = open(path, encoding='utf-8').read()
            new = pat.sub('', text)
            for _ in range(5):
                new = ref.sub(lambda m: macros[m.group(1)], new)
            if new != text:
                open(path, 'w', encoding='utf-8').write(new)
EOF
      fi
      aapt2 compile --dir "$dir/res" -o "$flat"
    fi
    flats+=(-R "$flat")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done

rm -f "$WORK/app.zip"
aapt2 compile --dir src/main/res -o "$WORK/app.zip"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
rm -rf "$OUT/generated-sources/r.new"
mkdir -p "$OUT/generated-sources/r.new"
aapt2 link -I "$ANDROID_JAR" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${flats[@]}" -R "$WORK/app.zip" \
  --java "$OUT/generated-sources/r.new" --extra-packages "$extra" \
  -o "$OUT/resources.ap_"
rm -rf "$OUT/generated-sources/r"
mv "$OUT/generated-sources/r.new" "$OUT/generated-sources/r"
