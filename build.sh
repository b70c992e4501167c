#!/usr/bin/env bash
# Run by Maven in `initialize`: puts the libraries of libs.txt on the class path and makes R with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
T=target
if [ ! -d $T/libs ]; then
  mkdir -p $T
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>libs</artifactId><version>1</version><dependencies>'
    grep -v '^#' libs.txt | while read -r gvt arts; do IFS=: read -r g v t <<<"$gvt"
      for a in $arts; do echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"; done
    done
    echo '</dependencies></project>'; } > $T/libs.pom
  mvn -q -f $T/libs.pom dependency:copy-dependencies -DoutputDirectory=libs
fi
if [ ! -f $T/app.ap_ ]; then
  mkdir -p $T/classes $T/r
  pkgs=() res=()
  for f in $T/libs/*; do n=$(basename "$f"); n=${n%.*}
    case $f in
      */android-all-*) ;;
      *.jar) unzip -qo "$f" -d $T/classes ;;
      *.aar) d=$T/aar/$n; mkdir -p $d; unzip -qo "$f" 'classes.jar' 'res/*' AndroidManifest.xml -d $d 2>/dev/null || true
        [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
        if [ -d $d/res ]; then
          find $d/res -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' {} +
          pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"); res+=(-S $d/res)
        fi ;;
    esac
  done
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/r -F $T/app.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
  javac -nowarn -d $T/classes -cp $T/libs/android-all-*.jar $(find $T/r -name R.java)
  mkdir -p $T/classes/com/android/tools
  printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.norneza.web\n' \
    "$PWD/$T/app.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/classes/com/android/tools/test_config.properties
fi
