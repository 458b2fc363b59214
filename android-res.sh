#!/bin/bash
# Run by the pom (generate-sources, cwd = project dir) with $1 = target dir, after maven-dependency-plugin wrote
# target/aars.txt: every AAR file, ':'-separated, in Maven's resolution order.
# Needs: apt-get install -y aapt android-framework-res unzip   (Debian's aapt v1; no Android SDK, no aapt2)
set -euo pipefail
T=$1; GEN=$T/generated-sources/r; OUT=$T/resources.ap_; STAMP=$T/classes/META-INF/aar-classes.stamp
# up to date? (nothing in res/, the manifest, this script or the AAR list is newer than the last output)
if [ -f "$OUT" ] && [ -f "$STAMP" ] && [ -d "$GEN" ] && \
   [ -z "$(find src/main/res src/main/AndroidManifest.xml "$0" "$T/aars.txt" -newer "$OUT" | head -1)" ]; then exit 0; fi
S=(); P=()
rm -rf "$T/aars" "$GEN"; mkdir -p "$T/aars" "$T/classes/META-INF" "$GEN"
IFS=: read -ra AARS < "$T/aars.txt" || true   # (the file has no newline at its end)
for aar in "${AARS[@]}"; do
  d=$T/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || [ $? -eq 11 ]
  # the AAR's classes go into target/classes, which is on every compile and test class path
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi; done
  P+=("$(grep -o '[[:space:]]package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  [ -d "$d/res" ] || continue
  # What Debian's aapt (v1) does not take from newer AARs, rewritten: a forward @id/x in a layout (wants @+id/x),
  # <id name=".."/>, a format= on an android: attr in a declare-styleable, a dimen holding a fraction (30%)
  find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:\([^"]*\)"#<attr name="android:\1"#g' \
    -e 's#<attr name="android:\([^"]*\)" format="[^"]*"#<attr name="android:\1"#g' \
    -e 's#<dimen name="\([^"]*\)">\([-0-9.]*%\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
  S+=(-S "$d/res")
done
rm -f "$T/classes/META-INF/MANIFEST.MF"
# One aapt run: the app's res first (it wins), then each library's as an overlay, in Maven's order; -v30+ folders are
# skipped (the framework here is API 29). It writes the app's R.java and resources.ap_, which Robolectric loads
# (see src/test/resources/com/android/tools/test_config.properties).
aapt package -f -m --auto-add-overlay --max-res-version 29 -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$GEN" -F "$OUT" \
  2> >(grep -vE '^(nothing matches overlay file|max res 29, skipping)' >&2)
# Each library package gets an R whose nested classes extend the app's (same ids; the JVM finds a static field in a
# superclass): much less to compile than aapt's --extra-packages, which repeats the whole R for every package.
APP=$(grep -o '[[:space:]]package="[^"]*"' src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2); R=$GEN/${APP//.//}/R.java
sed -i 's/public static final class /public static class /' "$R"
for p in $(printf '%s\n' "${P[@]}" | sort -u | grep -vx "$APP"); do
  mkdir -p "$GEN/${p//.//}"
  { echo "package $p;"; echo "public final class R {"
    grep -o 'public static class [a-z_]*' "$R" | while read -r _ _ _ c; do echo "  public static final class $c extends $APP.R.$c {}"; done
    echo "}"; } > "$GEN/${p//.//}/R.java"
done
touch "$STAMP"
