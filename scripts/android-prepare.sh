#!/usr/bin/env bash
# What Maven can't do alone for this Android build: put each AAR's classes on the class paths,
# make the R classes with Debian's aapt, and tell Robolectric where the app's resources are; and
# the TMDB stand-in's certificate with the trust store that the TMDB tests and the host use (README).
set -euo pipefail
target=$1
root=$(pwd)
work=$target/android
rm -rf "$work" && mkdir -p "$work/res" "$work/gen" "$target/classes" "$target/test-classes"

# AAR classes: main AARs into target/classes, test-only AARs into target/test-classes.
unpack() { # dir of AARs, destination of classes
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar)
    mkdir -p "$work/aar/$name"
    unzip -qo "$aar" -d "$work/aar/$name"
    for jar in "$work/aar/$name/classes.jar" "$work/aar/$name"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/versions/*'
    done
    echo "$name" >> "$work/$(basename "$1").list"
  done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

# Library resources as overlays (aapt v1 fixes), their packages as extra R packages.
res_args=(-S src/main/res)
packages=()
while read -r name; do
  dir=$work/aar/$name
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$work/res/$name"
    find "$work/res/$name" -name '*.xml' -path '*/values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"/d' {} +
    res_args+=(-S "$work/res/$name")
  fi
done < "$work/main.list"
extra=$(IFS=:; echo "${packages[*]}")
mkdir -p src/main/assets
aapt package -f -m -J "$work/gen" -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay --extra-packages "$extra" \
  -F "$target/resources.ap_"
find "$work/gen" -name R.java > "$work/r-sources"
javac -nowarn -d "$target/classes" @"$work/r-sources"

# Robolectric finds the manifest, resources and assets here.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$root/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.brirotix.player
PROPS

# The README's command for the TMDB stand-in's certificate, run once per target/.
[ -f "$target/tmdb-trust.jks" ] || { openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=127.0.0.1 \
  -addext subjectAltName=IP:127.0.0.1 -keyout "$target/tmdb-key.pem" -out "$target/tmdb-cert.pem" &&
  keytool -importcert -noprompt -alias tmdb -file "$target/tmdb-cert.pem" -keystore "$target/tmdb-trust.jks" -storetype jks -storepass changeit; }
