#!/usr/bin/env bash
# Build step for Maven (no Android SDK here): `unpack` puts every AAR's classes into the libs jar;
# `link` links the app's res and the AARs' res with Debian's aapt into a resource apk and R classes
# for Robolectric.
set -euo pipefail
case "$1" in
unpack) # $2: libs/target
  cd "$2"; rm -rf aars classes; mkdir -p aars classes
  for f in aar/*.aar; do
    n=$(basename "$f" .aar); mkdir -p "aars/$n"; (cd "aars/$n" && jar xf "../../$f")
    for j in "aars/$n"/classes.jar "aars/$n"/libs/*.jar; do [ -f "$j" ] && (cd classes && jar xf "../$j"); done
  done
  rm -f classes/META-INF/MANIFEST.MF ;;
link) # $2: project root, $3: libs/target, $4: app/target
  root=$2; aars=$3/aars; out=$4; rm -rf "$out/aar-res" "$out/generated-sources/aapt"
  mkdir -p "$out/aar-res" "$out/generated-sources/aapt"
  args=(); pkgs=()
  for d in "$aars"/*/; do
    n=$(basename "$d"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] || continue
    cp -r "$d/res" "$out/aar-res/$n"; args+=(-S "$out/aar-res/$n")
  done
  # aapt v1 against API 29 knows neither android:lStar nor android:windowSplashScreen*, nor aapt2's bare <id/>.
  find "$out/aar-res" -name '*.xml' -exec perl -0pi -e 's/\s+android:lStar="[^"]*"//g; s/\s*<item name="android:(lStar|windowSplashScreen\w+)"[^>]*>.*?<\/item>//gs; s/\s*<attr name="android:lStar"\/>//g; s/<id name="([^"]+)"\s*\/>/<item name="$1" type="id"\/>/g' {} +
  # The manifest for the tests also names the host activity of Compose's test rules.
  sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity"/></application>#' \
    "$root/src/main/AndroidManifest.xml" > "$out/AndroidManifest.xml"
  aapt package -f -m --auto-add-overlay --no-version-vectors -M "$out/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S "$root/src/main/res" "${args[@]}" \
    -J "$out/generated-sources/aapt" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'ru.alsator.streams' | paste -sd:)" \
    -F "$out/resources.ap_"
  # The project's own R.java keeps its ids; aapt's copy of it is dropped.
  rm "$out/generated-sources/aapt/ru/alsator/streams/R.java"
  mkdir -p "$out/test-classes/com/android/tools"
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ru.alsator.streams\n' \
    "$out/AndroidManifest.xml" "$out/resources.ap_" > "$out/test-classes/com/android/tools/test_config.properties" ;;
esac
