#!/usr/bin/env bash
# Android build steps Maven has no plugin for, run by exec-maven-plugin in generate-sources:
#  1. unpack each AAR that maven-dependency-plugin copied to <build>/aar/{main,test}/*.aar
#  2. merge every AAR's classes.jar (+ libs/*.jar) into <build>/classes (main AARs) or
#     <build>/test-classes (test-only AARs, e.g. androidx.test:monitor): Maven puts no AAR on a class path
#  3. link src/main/res + every AAR's res/ with Debian's aapt (v1) against framework-res.apk (API 29):
#     R.java for the app package (aapt -J) and, from the app R.txt, one R per AAR package that has resources,
#     holding just the symbols of that AAR's own R.txt (same ids everywhere), plus the resource apk Robolectric loads
#  4. write com/android/tools/test_config.properties (read by Robolectric's DefaultManifestFactory)
# usage: android-res.sh <basedir> <build-dir>
set -euo pipefail
base=$(cd "$1" && pwd); out=$(mkdir -p "$2" && cd "$2" && pwd)
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for t in aapt unzip; do command -v $t >/dev/null || { echo "android-res: '$t' missing (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }; done
[ -f "$fw" ] || { echo "android-res: $fw missing (apt-get install android-framework-res)" >&2; exit 1; }

manifest=$base/src/main/AndroidManifest.xml
gen=$out/generated-sources/r
apk=$out/android/resources.ap_
classes=$out/classes; testclasses=$out/test-classes
mkdir -p "$classes" "$testclasses" "$(dirname "$apk")"

# 1 + 2  (the pom deletes aar/*/*.aar before copy-dependencies, so only current AARs are here;
#         drop unpacked dirs of AARs that are gone, e.g. after a version change)
for d in "$out"/aar/*/*/; do d=${d%/}; [ -e "$d.aar" ] || rm -rf "$d"; done
for scope in main test; do
  dest=$classes; [ $scope = test ] && dest=$testclasses
  for f in "$out"/aar/$scope/*.aar; do
    [ -e "$f" ] || continue
    d=${f%.aar}
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
      # aapt v1 rejects three things that aapt2-era AARs contain; rewrite them to equivalent v1 syntax:
      #  values: <id name="x"/>                              -> <item type="id" name="x"/>
      #  values: <attr format="float" name="android:alpha"/> -> <attr name="android:alpha"/>
      #  layouts etc.: "@id/x" used above the line that creates it -> "@+id/x"
      # (ANDROID_RES_SANITIZE=0 turns this off; android:lStar (API 31, androidx.core >= 1.7) has no such fix)
      if [ -d "$d/res" ] && [ "${ANDROID_RES_SANITIZE:-1}" = 1 ]; then
        find "$d/res" -path '*/values*/*.xml' -type f -exec sed -i -E \
          -e 's#<id ([^>]*)/>#<item type="id" \1/>#g' \
          -e 's#<id ([^>]*)></id>#<item type="id" \1/>#g' \
          -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
          -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
        find "$d/res" -path '*/res/*/*.xml' ! -path '*/values*/*' -type f -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      fi
    fi
    marker="$dest/META-INF/aar-merged/$(basename "$d")"
    if [ ! -e "$marker" ] || [ "$d" -nt "$marker" ]; then
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
      done
      mkdir -p "$(dirname "$marker")"; touch "$marker"
    fi
  done
  rm -f "$dest/module-info.class"
done

# 3
pkg_of() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n1; }
app_pkg=$(pkg_of "$manifest")
res_args=(-S "$base/src/main/res")      # leftmost -S wins: the app overrides library resources
libs=()                                 # "package R.txt" of every library that has resources
for f in "$out"/aar/main/*.aar; do
  [ -e "$f" ] || continue; d=${f%.aar}
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    p=$(pkg_of "$d/AndroidManifest.xml"); [ -n "$p" ] && [ "$p" != "$app_pkg" ] && libs+=("$p $d/R.txt")
  fi
done
rm -rf "$gen" "$out/android/symbols"; mkdir -p "$gen" "$out/android/symbols"
aapt package -f -m --auto-add-overlay \
  -M "$manifest" -I "$fw" "${res_args[@]}" \
  -J "$gen" -F "$apk" --output-text-symbols "$out/android/symbols" \
  2> >(grep -v '^nothing matches overlay file' >&2)
# One R class per library package, holding only the symbols in that library's own R.txt, with the
# final ids from the app's R.txt (what --extra-packages would do, without copying every symbol into
# every package: 50 packages made 128 MB of R.java and 20 s of javac).
printf '%s\n' "${libs[@]+"${libs[@]}"}" | sort -u -k1,1 | while read -r p rtxt; do
  [ -n "$p" ] || continue
  dir="$gen/${p//.//}"; mkdir -p "$dir"
  # every AAR of the same package contributes its R.txt
  files=$(printf '%s\n' "${libs[@]}" | awk -v p="$p" '$1 == p { print $2 }')   # (paths without spaces)
  awk -v pkg="$p" '
    FNR == NR { k = $2 " " $3
                if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); arr[k] = v } else val[k] = $4
                next }
    { k = $2 " " $3; if (seen[k]++) next
      if ($1 == "int[]") { if (k in arr) body[$2] = body[$2] "    public static final int[] " $3 " = " arr[k] ";\n" }
      else if (k in val)  body[$2] = body[$2] "    public static final int " $3 " = " val[k] ";\n" }
    END { print "package " pkg ";\n\npublic final class R {\n  private R() {}"
          for (t in body) printf "  public static final class %s {\n    private %s() {}\n%s  }\n", t, t, body[t]
          print "}" }' "$out/android/symbols/R.txt" $files > "$dir/R.java"
done

# 4
mkdir -p "$testclasses/com/android/tools"
cat > "$testclasses/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$apk
android_custom_package=$app_pkg
PROPS
echo "android-res: $(( ${#res_args[@]} / 2 )) res dirs linked; R for $app_pkg and $(find "$gen" -name R.java | wc -l | tr -d ' ') packages in all"
