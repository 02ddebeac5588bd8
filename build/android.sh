#!/usr/bin/env bash
# Run by Maven at generate-sources: fetches the Android libraries of build/android-libs.txt, unpacks
# their classes into target/classes, and compiles the app's resources with theirs through Debian's
# aapt into the resource package, the R classes and BuildConfig that the code and Robolectric use.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/android
gen=target/generated-sources/android
mkdir -p $out/aar $gen target/classes target/test-classes/com/android/tools

if [ ! -f $out/libs.done ] || [ build/android-libs.txt -nt $out/libs.done ]; then
  rm -rf $out/libs $out/aar/*
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>libs</groupId><artifactId>libs</artifactId><version>1</version><dependencies>'
    grep -v '^#' build/android-libs.txt | while IFS=: read -r g a v t; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-jar}</type>"
      echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
    done
    echo '</dependencies></project>'
  } > $out/pom.xml
  mvn -q -B -f $out/pom.xml dependency:copy-dependencies -DoutputDirectory=libs
  for f in $out/libs/*; do
    if [[ $f == *.aar ]]; then
      d=$out/aar/$(basename "$f" .aar)
      unzip -q -o "$f" classes.jar 'libs/*' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -x module-info.class 'META-INF/versions/*' -d target/classes 2>/dev/null || true
      done
    else
      unzip -q -o "$f" -x module-info.class 'META-INF/versions/*' -d target/classes 2>/dev/null || true
    fi
  done
  # aapt 10 (API 29) reads neither <id name="x"/> in values nor the API 31 attribute android:lStar.
  find $out/aar -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[^>]*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
  touch $out/libs.done
fi

res=(-S src/main/res)
packages=()
for d in $out/aar/*; do
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $gen -F $out/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# androidx.core reads the attribute it was built with; it stands at the index of lStar.
find $gen -name R.java -exec sed -i -E \
  's/(public static (final )?int ColorStateListItem_lStar ?= ?([0-9]+);)/\1 public static int ColorStateListItem_android_lStar=\3;/' {} +

version=$(sed -n 's/.*android:versionCode="\([0-9]*\)".*/\1/p' src/main/AndroidManifest.xml)
echo "package com.example.eosystemmobile; public final class BuildConfig { public static final int VERSION_CODE = $version; }" \
  > $gen/com/example/eosystemmobile/BuildConfig.java
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.example.eosystemmobile\n' \
  "$PWD/$out/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > target/test-classes/com/android/tools/test_config.properties
