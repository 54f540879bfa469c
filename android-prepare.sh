#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that copy-dependencies put in
# target/aars, puts their classes on the class path, and links the app's and the AARs' resources
# with Debian's aapt into R.java (one per package, same ids) and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/aar-classes $t/generated-sources/r
mkdir -p $t/aar $t/aar-classes $t/classes $t/generated-sources/r
res=()
pkgs=()
for f in $t/aars/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/aar-classes; fi
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
# aapt v1 and the API-29 framework do not read some of the AARs' newer resource forms.
find $t/aar -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's/<id name=/<item type="id" name=/g' \
  -e 's/name="android:lStar"/format="float" name="android_lStar"/g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
find $t/aar -path '*/res/layout*' -name '*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
# kotlinc skips nested classes found in its own output folder: they stay in aar-classes too.
cp -r $t/aar-classes/. $t/classes/
# The API-29 framework does not know foregroundServiceType="specialUse" (API 34): aapt links a copy
# without it, and Robolectric reads the manifest itself.
sed 's/android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
