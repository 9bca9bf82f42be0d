#!/usr/bin/env bash
# The Android steps that Maven has no plugin for, run in its initialize phase:
# unpacks each AAR's classes onto the class path (test-only AARs onto the test class path),
# links the app's and the libraries' resources with Debian's aapt (the libraries' R classes and
# the resource APK) and writes the test_config.properties through which Robolectric finds them.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
mkdir -p "$t/classes" "$t/test-classes" "$t/aar/x"

res_args=() pkgs=()
for aar in "$t"/aar/all/*.aar; do
  n=$(basename "$aar" .aar)
  x=$t/aar/x/$n
  if [ ! -d "$x" ]; then
    mkdir -p "$x" && unzip -qo "$aar" -d "$x"
    # aapt 1 reads no <id name="x"/>: write those as items.
    find "$x/res" -path '*/values*' -name '*.xml' -exec \
      sed -i 's#<id name="\([^"]*\)"[^/]*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
  fi
  dest=$t/classes
  [ -f "$t/aar/main/$n.aar" ] || dest=$t/test-classes
  if [ ! -f "$dest/.aar-$n" ]; then
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF'
    done
    touch "$dest/.aar-$n"
  fi
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    res_args+=(-S "$x/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n1)")
  fi
done

gen=$t/generated-sources/aapt
rm -rf "$gen" && mkdir -p "$gen"
framework=$t/framework/framework.jar
main=$root/src/main
# Robolectric reads the manifest and the linked resources from here; its test rule's activity is
# declared in a test copy of the manifest, since nothing merges manifests. The APK is linked
# with that copy: Robolectric resolves activities from the APK's manifest.
mkdir -p "$t/test-manifest"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  "$main/AndroidManifest.xml" > "$t/test-manifest/AndroidManifest.xml"
aapt package -f -m --non-constant-id --auto-add-overlay -J "$gen" -M "$t/test-manifest/AndroidManifest.xml" \
  -S "$main/res" "${res_args[@]}" -A "$main/assets" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}" | tr -s ':')" -I "$framework" -F "$t/resources.apk"
rm -f "$gen/com/calrelix/hiddenleaf/R.java"   # the app's own R.java is in src/main/java

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$t/test-manifest/AndroidManifest.xml
android_merged_resources=$main/res
android_merged_assets=$main/assets
android_resource_apk=$t/resources.apk
android_custom_package=com.calrelix.hiddenleaf
PROPS

# The key of the stand-in release host (stubs/releasehost/ReleaseHost.java), with the hosts the
# app's code names as SANs, and a trust store that holds its certificate for the test JVM.
# Made again when the host list changes.
hosts="github.com api.github.com raw.githubusercontent.com cdn.myanimelist.net"
sh=$t/stand-in
if [ "$(cat "$sh/hosts" 2>/dev/null)" != "$hosts" ]; then
  rm -rf "$sh" && mkdir -p "$sh"
  san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
  keytool -genkeypair -keystore "$sh/host.p12" -storetype PKCS12 -storepass standin -alias host \
    -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=release host stand-in" -ext "SAN=${san%,}" 2>/dev/null
  keytool -exportcert -rfc -keystore "$sh/host.p12" -storepass standin -alias host -file "$sh/host.cer" 2>/dev/null
  keytool -importcert -noprompt -keystore "$sh/trust.p12" -storetype PKCS12 -storepass standin \
    -alias host -file "$sh/host.cer" 2>/dev/null
  echo "$hosts" > "$sh/hosts"
fi
