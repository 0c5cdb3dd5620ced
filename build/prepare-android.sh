#!/usr/bin/env bash
# Runs in generate-sources: puts the AARs' classes on the class paths, makes R and the resource
# packages with Debian's aapt, builds the native frontend stand-in and the catalog stand-in's
# address and keys.
# Usage: prepare-android.sh BASEDIR TARGET JAVA_HOME
set -euo pipefail
base=$1
target=$2
java_home=$3
unpacked=$target/aars/unpacked
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/native"

res_args=()
packages=()
unpack() { # unpack AAR CLASSES_DIR
  local dir=$unpacked/$(basename "$1" .aar)
  mkdir -p "$dir"
  unzip -qo "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt does not take the <id name="x"/> shorthand.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
  return 0
}
for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do unpack "$aar" "$target/test-classes"; done

extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" "${assets[@]}" -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/app.ap_"

# The tests' resource package adds their own bundled games to the app's assets.
rm -rf "$target/test-assets"
mkdir -p "$target/test-assets"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$target/test-assets/"
[ -d "$base/src/test/assets" ] && cp -r "$base/src/test/assets/." "$target/test-assets/"
aapt package -f --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" -A "$target/test-assets" -I "$framework" --extra-packages "$extra" -F "$target/test.ap_"

gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
  "$base/stubs/emu_frontend/emu_frontend.c" -o "$target/native/libemu_frontend.so"

# The catalog stand-in listens on a loopback address of this build's own, so that builds running
# side by side on one machine do not meet on its ports.
[ -f "$target/stub-hosts" ] || printf '127.0.0.1 localhost\n127.%d.%d.%d cdn.example\n' \
  $((RANDOM % 254 + 1)) $((RANDOM % 254 + 1)) $((RANDOM % 254 + 1)) > "$target/stub-hosts"

# Keys of the catalog stand-in: one certificate the tests trust, one they do not.
certs=$target/stub-certs
if [ ! -f "$certs/truststore.p12" ]; then
  mkdir -p "$certs"
  for name in trusted untrusted; do
    keytool -genkeypair -alias cdn -keyalg RSA -keysize 2048 -validity 3650 -dname CN=cdn.example \
      -ext SAN=dns:cdn.example -storetype PKCS12 -keystore "$certs/$name.p12" -storepass changeit -keypass changeit
  done
  keytool -exportcert -alias cdn -keystore "$certs/trusted.p12" -storepass changeit -file "$certs/trusted.crt"
  keytool -importcert -noprompt -alias cdn -file "$certs/trusted.crt" -storetype PKCS12 \
    -keystore "$certs/truststore.p12" -storepass changeit
fi
