#!/usr/bin/env bash
# Android's build steps that Maven lacks: Debian's aapt makes R (the app's and each AAR's package)
# and the resource package from 001_app's res/ and the AARs' res/; the AARs' classes go on the
# class paths; Robolectric is told where the resources, manifest and assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd); t=${1:-$root/target}; app=$root/001_app/src/main
x=$t/aar-unpacked; rm -rf "$x" "$t/generated-sources/r"; mkdir -p "$x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(); packages=()
for aar in "$t"/aar/*.aar; do
  d=$x/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
  [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # Debian's aapt (API 29) reads these AARs only after three rewrites.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' \
      -e 's/(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"/\1/g' \
      -e 's/<attr format="[^"]*"[[:space:]]+(name="android:)/<attr \1/g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
  fi
done
for aar in "$t"/aar-test/*.aar; do
  d=$x/test-$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d "$t/test-classes" -x 'META-INF/*'
done
extra=$(IFS=:; echo "${packages[*]}")
# The bundled BIOS can't ship: a blank placeholder of its size (4 MiB) is generated in its place,
# and merged with 001_app's assets.
gen=$t/generated-assets; assets=$t/merged-assets; rm -rf "$gen" "$assets"; mkdir -p "$gen/bios" "$assets"
head -c 4194304 /dev/zero > "$gen/bios/SCPH-90001_BIOS_V18_USA_230.bin"
cp -r "$app/assets/." "$gen/." "$assets/"
aapt package -f -m --auto-add-overlay -M "$app/AndroidManifest.xml" -S "$app/res" "${res[@]}" -A "$assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$extra" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$app/AndroidManifest.xml
android_merged_assets=$assets
android_custom_package=xyz.calvevia.android
PROPS
# The stand-ins' files (stubs/, README): the licence-server stand-in's TLS key for both servers'
# host names, a trust store with its certificate for the Robolectric run, and the security
# properties that add the device keystore stand-in after the JDK's own providers ($2: java.home).
s=$t/stubs; mkdir -p "$s"
if [ ! -f "$s/trust.p12" ]; then
  rm -f "$s/server.p12"
  keytool -genkeypair -keystore "$s/server.p12" -storepass changeit -alias licence-server -keyalg EC -groupname secp256r1 \
    -dname CN=licenses.example -ext SAN=dns:licenses.example,dns:games.example -validity 3650 2>/dev/null
  keytool -exportcert -keystore "$s/server.p12" -storepass changeit -alias licence-server -rfc -file "$s/server.crt" >/dev/null
  keytool -importcert -noprompt -keystore "$s/trust.p12" -storepass changeit -alias licence-server -file "$s/server.crt" >/dev/null
fi
echo "security.provider.$(($(grep -c '^security\.provider\.[0-9]' "$2/conf/security/java.security") + 1))=standin.AndroidKeyStoreProvider" > "$s/keystore.security"
