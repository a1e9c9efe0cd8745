#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources) as: android-build.sh TARGET_DIR CAPACITOR_VERSION
# Fetches Capacitor's Android runtime from the npm registry, unpacks the AARs that maven-dependency-plugin
# copied (their classes onto Maven's class paths, their res for aapt) and links every resource with
# Debian's aapt into TARGET_DIR/resources.ap_ and the libraries' R classes.
set -euo pipefail
cd "$1"
base=$(cd .. && pwd)
if [ ! -d capacitor/package ]; then
  mkdir -p capacitor
  (cd capacitor && npm pack --silent "@capacitor/android@$2" >/dev/null && tar xzf "capacitor-android-$2.tgz")
fi

unpack() { # $1: folder of AARs; $2: where their classes go
  for aar in aar/"$1"/*.aar; do
    d=aar/x/$1/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" "$2"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*'; fi
    done
  done
}
unpack main classes
unpack test test-classes

# aapt v1 does not read AAPT2's <id name="x"/>.
find aar/x/main -path '*/res/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +

res=(-S "$base/src/main/res" -S capacitor/package/capacitor/src/main/res)
packages=com.getcapacitor.android
for d in aar/x/main/*; do
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
done
rm -rf generated-sources/r && mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -A "$base/src/main/assets" -A capacitor/package/capacitor/src/main/assets "${res[@]}" \
  --extra-packages "$packages" -J generated-sources/r -F resources.ap_
# The app's R is src/main/java/dalrezo/pl/app/R.java, whose ids res/values/public.xml keeps.
rm generated-sources/r/dalrezo/pl/app/R.java
