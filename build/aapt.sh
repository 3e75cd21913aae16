#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/, and runs aapt: R for the app and ActionBarSherlock, and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$(realpath -m "${1:-target}")
mkdir -p $t/abs $t/monitor $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
(cd $t/abs && jar xf ../actionbarsherlock-4.4.0.aar && cd $t/classes && jar xf $t/abs/classes.jar)
(cd $t/monitor && jar xf ../monitor-1.8.0.aar && cd $t/test-classes && jar xf $t/monitor/classes.jar)
rm -rf $t/classes/META-INF $t/test-classes/META-INF
aapt package -f -m --auto-add-overlay --extra-packages com.actionbarsherlock -M src/main/AndroidManifest.xml \
  -S src/main/res -S $t/abs/res -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.salesforce.crm
P
# The stand-in sync server's key and a trust store holding its certificate (made here, never committed)
if [ ! -f $t/stubserver-trust.p12 ]; then
  keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 \
    -validity 3650 -storetype PKCS12 -keystore $t/stubserver.p12 -storepass changeit -keypass changeit
  keytool -exportcert -alias stubserver -keystore $t/stubserver.p12 -storepass changeit -file $t/stubserver.cer
  keytool -importcert -noprompt -alias stubserver -file $t/stubserver.cer -storetype PKCS12 -keystore $t/stubserver-trust.p12 -storepass changeit
fi
