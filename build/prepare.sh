#!/usr/bin/env bash
# Generate-sources step of the Maven build: unpacks the AARs onto the class path, patches their
# res/ for Debian's aapt (v1), compiles the resources, writes the R and BuildConfig classes, the
# Robolectric test config, a Kotlin-readable copy of android-all and the lists of sources to compile.
# Usage: prepare.sh BUILD_DIR ANDROID_ALL_JAR [EXCLUDED_LIST|none]
set -euo pipefail
BUILD=$1
ANDROID_ALL=$2
EXCLUDED=${3:-}
ROOT=$(cd "$(dirname "$0")/.." && pwd)
[ -n "$EXCLUDED" ] || EXCLUDED=$ROOT/build/excluded.txt
PKG=com.cylaren.asatrader
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$BUILD/generated-sources/aapt
mkdir -p "$BUILD/classes" "$BUILD/test-classes" "$GEN" "$BUILD/aar-x"

# 1. AARs: classes onto the class path, res/ patched for aapt v1.
RES_ARGS=()
unpack() { # aar, classes dir, files to leave out
  local aar=$1 out=$2 skip=$3 name dir
  name=$(basename "$aar" .aar)
  dir=$BUILD/aar-x/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -qqo "$jar" -d "$out" -x "$skip" >/dev/null 2>&1 || [ $? = 11 ]; }
    done
    if [ -d "$dir/res" ]; then
      find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\).*' -exec rm -rf {} +
      find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi "$ROOT/build/patch-values.pl" {} +
      find "$dir/res" -name '*.xml' -not -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    fi
    touch "$dir/.done"
  fi
}
for aar in "$BUILD"/aar/*.aar; do unpack "$aar" "$BUILD/classes" 'META-INF/MANIFEST.MF'; done
for aar in "$BUILD"/aar-test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$BUILD/test-classes" 'META-INF/*.kotlin_module'; done
LIB_PKGS=()
for aar in "$BUILD"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir=$BUILD/aar-x/$name
  case "$name" in support-*) continue;; esac
  [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
  p=$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")
  [ -n "$p" ] && LIB_PKGS+=("$p")
done

# 2. Ids of app/context/ViewIds.java pinned at their values.
IDRES=$BUILD/id-res/values
mkdir -p "$IDRES"
perl -ne 'BEGIN{print "<resources>\n"} print "  <item type=\"id\" name=\"$1\"/>\n" if /int (\w+) = 0x/; END{print "</resources>\n"}' \
  "$ROOT/src/main/java/app/context/ViewIds.java" > "$IDRES/ids.xml"
perl -ne 'BEGIN{print "<resources>\n"} printf "  <public type=\"id\" name=\"%s\" id=\"%s\"/>\n", $1, lc $2 if /int (\w+) = (0x\w+);/; END{print "</resources>\n"}' \
  "$ROOT/src/main/java/app/context/ViewIds.java" > "$IDRES/public.xml"

# 3. aapt
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$ROOT/src/main/AndroidManifest.xml" \
  -S "$ROOT/src/main/res" -S "$BUILD/id-res" "${RES_ARGS[@]}" -I "$FRAMEWORK" -J "$GEN" -F "$BUILD/resources.ap_"
R=$GEN/${PKG//.//}/R.java
perl -0pi -e 's{/\*\*.*?\*/}{}gs; s/static final class/static class/g; s/^\s*\n//gm;
  s/(public static final int ColorStateListItem_lStar\s*=\s*\w+;)/$1\n        public static final int ColorStateListItem_android_lStar=ColorStateListItem_lStar;/' "$R"
CLASSES=$(perl -ne 'print "$1 " if /public static class (\w+)/' "$R")
for p in "${LIB_PKGS[@]}" app.media co.dalvevel.ekyc co.belnetro.helper; do
  [ "$p" = "$PKG" ] && continue
  d=$GEN/${p//.//}; mkdir -p "$d"
  { echo "package $p;"; echo "public final class R {"
    for c in $CLASSES; do echo "  public static class $c extends $PKG.R.$c {}"; done
    echo "}"; } > "$d/R.java"
done
cat > "$GEN/${PKG//.//}/BuildConfig.java" <<EOF
package $PKG;
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "$PKG";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3670073;
  public static final String VERSION_NAME = "3.67.0.73";
}
EOF

# 4. Robolectric reads the manifest and the resources from here.
mkdir -p "$BUILD/test-classes/com/android/tools"
cat > "$BUILD/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$BUILD/resources.ap_
android_custom_package=$PKG
EOF

# 5. android-all without its Kotlin 1.9 module files, for kotlinc 1.7 only.
if [ ! -f "$BUILD/android-all-kt.jar" ]; then
  cp "$ANDROID_ALL" "$BUILD/android-all-kt.jar.tmp"
  zip -qd "$BUILD/android-all-kt.jar.tmp" 'META-INF/*.kotlin_module' || true
  mv "$BUILD/android-all-kt.jar.tmp" "$BUILD/android-all-kt.jar"
fi

# 6. The sources to compile: all of src/main/java but those the excluded list names.
cd "$ROOT/src/main/java"
find . -name '*.kt' -o -name '*.java' | sed 's|^\./||' | sort > "$BUILD/all-sources.txt"
if [ "$EXCLUDED" = none ]; then cp "$BUILD/all-sources.txt" "$BUILD/included.txt"
else
  perl -e 'open F, shift; my @p = grep { !/^\s*(#|$)/ } map { chomp; s/\s+$//; $_ } <F>;
    while (<STDIN>) { chomp; my $f = $_; print "$f\n" unless grep { $f eq $_ or (m{/$} and index($f, $_) == 0) } @p }' \
    "$EXCLUDED" < "$BUILD/all-sources.txt" > "$BUILD/included.txt"
fi
{ sed "s|^|$ROOT/src/main/java/|" "$BUILD/included.txt"; echo "$GEN"; [ -d "$ROOT/stubs/java" ] && echo "$ROOT/stubs/java"; true; } > "$BUILD/kotlin-sources.txt"
{ grep '\.java$' "$BUILD/included.txt" || true; (cd "$GEN" && find . -name '*.java' | sed 's|^\./||')
  [ -d "$ROOT/stubs/java" ] && (cd "$ROOT/stubs/java" && find . -name '*.java' | sed 's|^\./||'); true; } > "$BUILD/java-sources.txt"
echo "prepare: $(wc -l < "$BUILD/included.txt") of $(wc -l < "$BUILD/all-sources.txt") sources in the build"
