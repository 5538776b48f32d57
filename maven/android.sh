#!/usr/bin/env bash
# unpack TARGET: unzips TARGET/aar-files/*.aar into TARGET/aar/<name> and their jars into TARGET/classes.
# res TARGET MERGER_CLASSPATH AAR_ROOT...: merged manifest and resources apk in TARGET/android,
#   R classes of the app and of every library in TARGET/generated-sources/r.
set -euo pipefail
shopt -s nullglob
t=$2
case $1 in
unpack)
  for a in "$t"/aar-files/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    [ "$d/.done" -nt "$a" ] && continue
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
    # aapt 1 cannot read <id name="x"/>
    [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$j" -d "$t/classes" -x META-INF/MANIFEST.MF; done
    touch "$d/.done"
  done ;;
res)
  cp=$3; shift 3
  o=$t/android r=$t/generated-sources/r app=$(dirname "$0")/../src/main
  [ -f "$o/resources.ap_" ] && [ -z "$(find "$app/res" "$app/AndroidManifest.xml" "$0" "$@" -newer "$o/resources.ap_" -print -quit)" ] && exit 0
  rm -rf "$o" "$r" && mkdir -p "$o/attrs/res/values" "$r"
  # attributes newer than Debian's framework-res (API 29), with their ids in android-all 35
  echo '<manifest package="android"/>' > "$o/attrs/AndroidManifest.xml"
  echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/>
    <attr name="dataExtractionRules" format="reference"/><public type="attr" name="dataExtractionRules" id="0x0101063e"/></resources>' > "$o/attrs/res/values/attrs.xml"
  aapt package -f -x -M "$o/attrs/AndroidManifest.xml" -S "$o/attrs/res" -F "$o/attrs.apk"
  libs=() res=() pkgs=() dirs=()
  for x; do dirs+=("$x"/*); done
  for d in "${dirs[@]}"; do
    libs+=("$d/AndroidManifest.xml")
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
  java -cp "$cp" com.android.manifmerger.Merger --main "$app/AndroidManifest.xml" --libs "$(IFS=:; echo "${libs[*]}")" \
    --property MIN_SDK_VERSION=26 --property TARGET_SDK_VERSION=34 --property PACKAGE=com.ixderen --out "$o/AndroidManifest.xml"
  aapt package -f -m --auto-add-overlay --non-constant-id -M "$o/AndroidManifest.xml" \
    -I "$o/attrs.apk" -I /usr/share/android-framework-res/framework-res.apk -S "$app/res" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$r" -F "$o/resources.ap_" \
    2>&1 | { grep -v -e 'is beyond type entryCount' -e 'entry count inconsistent' -e 'nothing matches overlay' || true; }
  [ -f "$o/resources.ap_" ] ;;
esac
