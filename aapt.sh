#!/usr/bin/env bash
# Maven runs this before compiling (see pom.xml): it unpacks the AARs that copy-dependencies put in
# $1, puts their classes into target/aar-classes, has Debian's aapt make R and the resources file from
# the app's res and theirs, and tells Robolectric where to find them.
set -euo pipefail
aars=$1 target=$2
mkdir -p "$target/classes/com/android/tools" "$target/aar-classes" "$target/generated-sources/r"
res=() packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  if [ -f "$dir/classes.jar" ]; then (cd "$target/aar-classes" && jar xf "$dir/classes.jar"); fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"); fi
done
rm -f "$target"/aar-classes/META-INF/*.kotlin_module # newer Kotlin than this build reads; none is called
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$target/classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.selrivia.torletro
END
