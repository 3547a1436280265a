#!/bin/sh
# Given the build's AARs by the pom: puts their classes into target/classes, makes R with aapt.
set -e
rm -rf target/aar target/r && mkdir -p target/aar target/r target/classes
res= packages=
for aar; do
  d=target/aar/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes -x 'META-INF/*'
  [ -d "$d/res" ] || continue
  # Debian's aapt rejects <id name=...> in values
  find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id /<item type="id" /g; s#</id>#</item>#g' {} +
  res="$res -S $d/res"
  [ -s "$d/R.txt" ] && packages="$packages:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" -M src/main/AndroidManifest.xml \
  -S src/main/res $res -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/textchanger.apk
javac -nowarn -d target/classes $(find target/r -name R.java)
