#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go on the class path
# (target/classes, or target/test-libs for Robolectric's own), their res/ and assets/ are
# merged by Debian's aapt with the app's into target/resources.ap_, and R is generated.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-libs $T/aar-x $T/generated-sources/r $T/merged-assets
extra=()
resdirs=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  x=$T/aar-x/$name
  if [ ! -f "$x/.done" ]; then
    rm -rf "$x"; mkdir -p "$x"
    unzip -q -o "$aar" -d "$x"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    case "$pkg" in androidx.test*) dest=$T/test-libs ;; *) dest=$T/classes ;; esac
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
    done
    if [ -d "$x/res" ]; then
      # aapt 1 reads an older resource syntax: rewrite what it rejects.
      find "$x/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
        -e 's#="@id/#="@+id/#g'
    fi
    uses=no
    if [ -f "$x/classes.jar" ] && [ "$(unzip -p "$x/classes.jar" | grep -ac "${pkg//.//}/R\\$")" != 0 ]; then uses=yes; fi
    case "$name" in *typeface*) uses=yes ;; esac
    echo "$pkg $uses" > "$x/.pkg"
    touch "$x/.done"
  fi
  read -r pkg uses < "$x/.pkg"
  [ -d "$x/res" ] && resdirs+=(-S "$x/res")
  [ "$uses" = yes ] && extra+=("$pkg")
  [ -d "$x/assets" ] && cp -r "$x/assets/." $T/merged-assets/
done
[ -d src/main/assets ] && cp -r src/main/assets/. $T/merged-assets/
appres=()
[ -d src/main/res ] && appres=(-S src/main/res)
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${appres[@]}" "${resdirs[@]}" -A $T/merged-assets \
  -I $FW -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" -F $T/resources.ap_
