#!/usr/bin/env bash
# Run by the build in generate-sources: unpacks the AAR and apklib libraries that Maven copied to
# target/android-libs, then lets aapt make R.java and the resource package Robolectric reads.
set -e
cd "$(dirname "$0")/.."
root=$(pwd)
libs=$root/target/android-libs
mkdir -p target/classes target/generated-sources/r target/test-classes/com/android/tools
for aar in "$libs"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    case $(basename "$dir") in
        androidx.test.*) ;;
        *) [ -f "$dir/classes.jar" ] && (cd target/classes && jar xf "$dir/classes.jar" && rm -rf META-INF) ;;
    esac
done
vpi=$libs/viewpagerindicator
rm -rf "$vpi" && mkdir -p "$vpi"
(cd "$vpi" && jar xf "$libs"/com.viewpagerindicator.library-2.4.1.apklib)
# LinearLayout gained a protected hasDividerBeforeChildAt after the library was written.
sed -i "s/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/" "$vpi"/src/com/viewpagerindicator/IcsLinearLayout.java
aapt package -f -m --auto-add-overlay \
    --extra-packages net.simonvt.menudrawer:com.viewpagerindicator \
    -J target/generated-sources/r \
    -M src/main/AndroidManifest.xml \
    -S src/main/res -S "$libs"/net.simonvt.menudrawer.menudrawer-3.0.6/res -S "$vpi"/res \
    -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$root/target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.drasavik.flashshare
PROPS
