#!/bin/sh
# Android's resource step for the Maven build (see pom.xml), with Debian's aapt (apt packages aapt and
# android-framework-res): unpacks each AAR that Maven copied, unzips its classes into the class folders, makes R.java for the app and
# for every AAR's package, compiles them, and writes the resource package and the test_config.properties through
# which Robolectric finds the manifest and resources. Argument: the build directory (target).
set -e
T=$(cd "$1" && pwd)
BASE=$(pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes/com/android/tools" "$T/test-classes"
rm -rf "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aar-res" "$T/generated-sources/r"

SOURCES=""
PACKAGES=""
for kind in main test; do
    [ "$kind" = main ] && OUT="$T/classes" || OUT="$T/test-classes"
    for a in "$T"/aar/$kind/*.aar; do
        name=$(basename "$a" .aar)
        d="$T/aar/$kind/$name"
        [ -d "$d" ] || unzip -qo "$a" -d "$d"
        # META-INF keeps the .kotlin_module files through which Kotlin finds top-level functions.
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$OUT"
        done
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
        [ -n "$pkg" ] && PACKAGES="$PACKAGES:$pkg"
        if [ -d "$d/res" ]; then
            # aapt1 knows neither <id name=.../> nor android:lStar, and framework-res.apk is API 29: folders for
            # API 30 and newer are left out.
            for sub in "$d"/res/*; do
                [ -d "$sub" ] || continue
                case $(basename "$sub") in *-v3[0-9]*|*-v[4-9][0-9]*) continue ;; esac
                mkdir -p "$T/aar-res/$name/$(basename "$sub")"
                for f in "$sub"/*; do
                    [ -f "$f" ] || continue
                    case "$f" in
                        *.xml) sed -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' "$f" > "$T/aar-res/$name/$(basename "$sub")/$(basename "$f")" ;;
                        *) cp "$f" "$T/aar-res/$name/$(basename "$sub")/" ;;
                    esac
                done
            done
            [ -d "$T/aar-res/$name" ] && SOURCES="$SOURCES -S $T/aar-res/$name"
        fi
    done
done

# aapt reads a copy of the manifest without foregroundServiceType, whose value specialUse is newer than API 29;
# Robolectric reads the manifest itself.
mkdir -p "$T/aapt"
sed '/android:foregroundServiceType=/d' "$BASE/src/main/AndroidManifest.xml" > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M "$T/aapt/AndroidManifest.xml" \
    -S "$BASE/src/main/res" $SOURCES -I "$FRAMEWORK" --extra-packages "${PACKAGES#:}" -F "$T/resources.ap_"
javac -nowarn -d "$T/classes" $(find "$T/generated-sources/r" -name '*.java')

cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.example.bondvpn
PROPS
