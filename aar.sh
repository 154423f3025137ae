#!/bin/bash
# Run by Maven (generate-sources) after maven-dependency-plugin copied every AAR to target/aar.
# classes.jar and libs/*.jar of each AAR -> target/classes (so javac, kotlinc and surefire see them);
# app res + every AAR's res -> aapt (Debian's aapt 1, framework-res API 29): R.java for the app and for
# each AAR package into target/generated-sources/r, and the resources APK target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
T=target
# the first commit's sources, less those that excluded-sources.txt keeps out of the build for now (README says why)
rm -rf $T/src && mkdir -p $T/src && cp -r src/main/java/. $T/src/
shopt -s extglob
grep -v -e '^#' -e '^$' excluded-sources.txt | while read -r p _; do rm -rf $T/src/team/uplink/app/$p; done
rm -rf $T/aar-x $T/generated-sources/r && mkdir -p $T/aar-x $T/classes $T/generated-sources/r
res=() libs=()
# AARs built on the support library -> AndroidX (classes, layouts, manifest; android.support.percent becomes
# androidx.percentlayout.widget), by jetifier-processor, which the pom puts on the classpath given as $1
java -cp "$1" jetify.java $T/aar-x $T/aar/{com.afollestad.material-dialogs,me.zhanghai,com.vanniktech,com.android.support.percent}*.aar
for aar in $T/aar/*.aar; do
  [ -f $T/aar-x/${aar##*/} ] && aar=$T/aar-x/${aar##*/}
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -q "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done
  if [ -d "$d/res" ]; then
    # aapt2 syntax that aapt 1 rejects: <id name=".."/>, a format on a framework attr in a styleable,
    # and references to ids declared later (@id/x before @+id/x)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's|<id name=|<item type="id" name=|g' \
      -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's|"@id/|"@+id/|g' {} +
    res+=(-S "$d/res")
  fi
  # an AAR whose R.txt is non-empty has code that reads its own R class
  [ -s "$d/R.txt" ] && libs+=("$d")
done
aapt package -f -m --auto-add-overlay --no-crunch \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --output-text-symbols $T/aar-x -J $T/generated-sources/r -F $T/resources.ap_
# an R class per AAR package, holding only the symbols of that AAR's R.txt, with the app's final values
for d in "${libs[@]}"; do
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  mkdir -p $T/generated-sources/r/${p//.//}
  awk 'NR==FNR {k[$2" "$3]; next} ($2" "$3) in k' "$d/R.txt" $T/aar-x/R.txt | sort -s -k2,2 | awk -v p="$p" '
    BEGIN { print "package " p ";\npublic final class R {" }
    $2 != t { if (t) print "}"; t = $2; print "public static final class " t " {" }
    $1 == "int" { print "public static final int " $3 " = " $4 ";" }
    $1 == "int[]" { v = $0; sub(/^[^{]*/, "", v); print "public static final int[] " $3 " = " v ";" }
    END { if (t) print "}"; print "}" }' > $T/generated-sources/r/${p//.//}/R.java
done
