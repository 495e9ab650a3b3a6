#!/bin/bash
# Unpacks the AARs' classes into target/classes, makes R.java and the resource apk with aapt,
# and builds the engine's native stand-in (stubs/native) with gcc.
set -e
shopt -s nullglob
T=target; mkdir -p $T/classes $T/generated-sources/r $T/native
args=(); pk=()
for a in $T/aar/*.aar; do d=${a%.aar}; [ -d $d ] || unzip -qo $a -d $d; done
for d in $T/aar/*/; do
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo ../../$d/classes.jar)
  [ -d $d/res ] && [ -n "$(ls -A $d/res)" ] && args+=(-S $d/res)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); [ -n "$p" ] && pk+=($p)
done
extra=$(IFS=:; echo "${pk[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
for c in stubs/native/*.c; do
  jh=$(dirname $(dirname $(readlink -f $(which javac))))
  gcc -shared -fPIC -I$jh/include -I$jh/include/linux $c -o $T/native/lib$(basename ${c%.c}).so
done
