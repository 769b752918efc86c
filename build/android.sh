#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the AARs onto the class paths,
# links the resources with Debian's aapt, writes Robolectric's test_config.properties, builds the
# stand-in engine (stubs/engine.c) and the email and Sheets stand-ins' certificate and hosts file.
set -euo pipefail
JAVA_HOME=$1
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/native $T/stubs

# AARs: classes.jar and libs/*.jar onto the class path, res/ and the package name kept for aapt.
RES_ARGS=()
PACKAGES=com.caldavo.gui
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    [ $scope = test ] && [ -e $T/aar/main/$(basename "$aar") ] && continue
    dir=$T/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && "$JAVA_HOME/bin/jar" xf "$OLDPWD/$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && (cd $dest && "$JAVA_HOME/bin/jar" xf "$OLDPWD/$jar")
    done
    rm -rf $dest/META-INF/*.SF $dest/META-INF/*.RSA
    if [ $scope = main ] && [ -d "$dir/res" ]; then
      # Two forms that aapt v1 rejects.
      find "$dir/res" -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
      RES_ARGS+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
      fi
    fi
  done
done

# Resources: R classes for the app, com.caldavo.gui and the AARs, and the resource apk.
rm -rf $T/generated-sources/r/*
aapt package -f --no-crunch --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res "${RES_ARGS[@]}" -A src/main/assets --extra-packages "$PACKAGES" \
  -m -J $T/generated-sources/r -F $T/resources.ap_
# The committed R keeps its numbers: aapt's copy must agree with it, then gives way to it.
GEN=$T/generated-sources/r/com/dalmevik/caldavo/Spark/R.java
for id in $(grep -o '[A-Za-z_0-9]* = [0-9]*' src/main/java/com/dalmevik/caldavo/Spark/R.java | tr -d ' '); do
  name=${id%%=*}; value=$(printf '0x%x' "${id#*=}")
  grep -q "int $name=$value;" $GEN || { echo "R.$name drifted from $value" >&2; exit 1; }
done
rm $GEN

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.dalmevik.caldavo.Spark
PROPS

# The stand-in engine, in place of the app's native library.
gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o $T/native/libspark.so stubs/engine.c
gcc -shared -fPIC -o $T/native/libc++_shared.so -x c /dev/null

# The email and Sheets stand-ins' names and certificate: transfer.example and sheets.googleapis.com
# are this machine.
echo "127.0.0.1 transfer.example sheets.googleapis.com" > $T/stubs/hosts
if [ ! -e $T/stubs/server.p12 ]; then
  "$JAVA_HOME/bin/keytool" -genkeypair -alias transfer -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=transfer.example -ext SAN=dns:transfer.example,dns:sheets.googleapis.com -storetype PKCS12 \
    -keystore $T/stubs/server.p12 -storepass changeit -keypass changeit
  "$JAVA_HOME/bin/keytool" -exportcert -alias transfer -keystore $T/stubs/server.p12 \
    -storepass changeit -file $T/stubs/server.cer
  "$JAVA_HOME/bin/keytool" -importcert -noprompt -alias transfer -file $T/stubs/server.cer \
    -storetype PKCS12 -keystore $T/stubs/truststore.p12 -storepass changeit
fi
