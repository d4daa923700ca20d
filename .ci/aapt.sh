#!/bin/sh
# Called by the pom: unpacks each AAR, puts its classes into the class output, and packages the app's
# resources with every AAR's resources through aapt v1 (R is generated for library packages only).
set -e
BUILD=$1; FRAMEWORK_RES=$2
cd "$(dirname "$0")/.."
UNPACKED=$BUILD/aar
rm -rf "$UNPACKED"; mkdir -p "$UNPACKED" "$BUILD/classes"
RES_ARGS=""; PACKAGES=""
for f in "$BUILD"/aars/*.aar; do
    d=$UNPACKED/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$BUILD/classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$BUILD/classes"; done
    if [ -d "$d/res" ]; then
        # aapt v1 reads <id name="x"/> only as <item type="id" name="x"/>.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g' {} +
        # android:lStar is API 31, past framework-res 29: androidx.core's colour-state-list styleable drops it,
        # and its index is aliased below to the library's own lStar attribute.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
        RES_ARGS="$RES_ARGS -S $d/res"
        PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
done
R_DIR=$BUILD/generated-sources/r
rm -rf "$R_DIR"; mkdir -p "$R_DIR"
ASSETS=""; [ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
    -S src/main/res $RES_ARGS $ASSETS -J "$R_DIR" --custom-package androidx.appcompat --extra-packages "${PACKAGES#:}" \
    -F "$BUILD/resources.ap_"
sed -i -E 's/^( *public static final int ColorStateListItem_)lStar( *= *[0-9]+;)$/&\n\1android_lStar\2/' "$R_DIR/androidx/core/R.java"
