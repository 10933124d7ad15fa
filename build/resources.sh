#!/usr/bin/env bash
# Links the app's resources with the unpacked AARs' resources through Debian's aapt 1 (shared/BUILD.md),
# and puts the AARs' classes into target/classes. Run by Maven (generate-sources) from the project root.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/aar" "$T/aar-res" "$T/generated-sources/r"

# 1. unpack the AARs that Maven copied, then classes of every AAR (and of the jars some of them carry) onto the class path
for f in "$T"/aar-files/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
done
for d in "$T"/aar/*/; do
  [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d "$T/classes"; done
done
# compact-calendar-view is pre-AndroidX: it needs android.support's GestureDetectorCompat at run time
unzip -p "$T"/aar-files/support/support-compat-*.aar classes.jar > "$T/support-compat.jar"
unzip -qo "$T/support-compat.jar" 'android/support/v4/view/GestureDetectorCompat*' -d "$T/classes"

# 2. copies of the AARs' resources, rewritten where aapt 1 can't read them
res_args=() packages=()
for d in "$T"/aar/*/; do
  name=$(basename "$d")
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  out="$T/aar-res/$name"
  if [ ! -d "$out" ]; then
    cp -r "$d/res" "$out"
    find "$out" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
      s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
      s/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g;
      s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;
      s/<attr name="(android:[^"]+)" format="[^"]*"/<attr name="$1"/g;' {} +
    find "$out" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
  fi
  res_args+=(-S "$out")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

# 3. one resource table for the app and the libraries; R.java for every library package
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_"
# the committed R.java stays the app's R (res/values/public.xml pins its ids)
rm -f "$T/generated-sources/r/com/belreno/alertstar/R.java"
# aapt 1 puts attr at type 1; R.java has anim there and attr at 4 (see SwapTypes.java)
java build/SwapTypes.java "$T/resources.ap_" "$T/generated-sources/r" 1 4
