#!/bin/sh
# Run by Maven before compiling. Unpacks the androidx libraries that Maven copied into target/aar,
# puts their classes into target/classes, where javac and the tests find them (Maven puts no AAR on
# a class path), and links the resources with Debian's aapt (v1), which writes R for this SDK and
# for each androidx package.
set -e
cd "$(dirname "$0")"
A=target/aar
for f in $A/*.aar; do
    d=${f%.aar}
    rm -rf "$d" && mkdir -p "$d"
    (cd "$d" && jar xf "../$(basename "$f")")
done
# aapt v1 rejects <id name="x"/>; it reads the long form.
for m in lifecycle-runtime lifecycle-viewmodel savedstate; do
    sed -i 's/<id name=/<item type="id" name=/' "$A/$m/res/values/values.xml"
done

mkdir -p target/classes
for j in $A/*.jar $A/*/classes.jar; do
    (cd target/classes && jar xf "../../$j")
done
rm -rf target/classes/META-INF

mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
    -S $A/appcompat/res -S $A/appcompat-resources/res -S $A/constraintlayout/res -S $A/core/res \
    -S $A/fragment/res -S $A/lifecycle-runtime/res -S $A/lifecycle-viewmodel/res -S $A/savedstate/res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_ \
    --extra-packages com.ralnevio.common:androidx.appcompat:androidx.appcompat.resources:androidx.constraintlayout.widget:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
