#!/bin/sh
# Called by the pom: unpacks each AAR, puts its classes into the class output, and packages the app's
# resources with every AAR's resources through aapt v1 (R is generated for library packages only).
set -e
B=$1; FW=$2
cd "$(dirname "$0")/.."
A=$B/aar
rm -rf "$A"; mkdir -p "$A" "$B/classes"
S=""; P=""
for f in "$B"/aars/*.aar; do
    d=$A/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$B/classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$B/classes"; done
    if [ -d "$d/res" ]; then
        # aapt v1 reads <id name="x"/> only as <item type="id" name="x"/>.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g' {} +
        # android:lStar is API 31, past framework-res 29: androidx.core's colour-state-list styleable drops it,
        # and its index is aliased below to the library's own lStar attribute.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
        S="$S -S $d/res"
        P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
done
R=$B/generated-sources/r
rm -rf "$R"; mkdir -p "$R"
ASSETS=""; [ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -I "$FW" \
    -S src/main/res $S $ASSETS -J "$R" --custom-package androidx.appcompat --extra-packages "${P#:}" \
    -F "$B/resources.ap_"
sed -i -E 's/^( *public static final int ColorStateListItem_)lStar( *= *[0-9]+;)$/&\n\1android_lStar\2/' "$R/androidx/core/R.java"
