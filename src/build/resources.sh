#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars: their classes go into target/classes and their
# res/ beside them. Then Debian's aapt makes R for the app and for each AAR's package, and the
# resource apk that Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
set -e
t=$1
root=$(cd "$(dirname "$0")/../.." && pwd)
mkdir -p "$t/classes" "$t/generated-sources/r"
res=(-S "$root/src/main/res")
pkgs=
for aar in "$t"/aars/*.aar; do
	d=$t/aar/$(basename "$aar" .aar)
	rm -rf "$d"; mkdir -p "$d"
	unzip -q -o "$aar" -d "$d"
	if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'; fi
	if [ -d "$d/res" ]; then
		# this aapt (framework API 29) takes neither <id name=…/> nor the attr android:lStar
		find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
			-e 's/<id name=/<item type="id" name=/g' \
			-e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
		res+=(-S "$d/res")
		pkgs+=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1):
	fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M "$root/src/main/AndroidManifest.xml" \
	-I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$root/src/main/assets" \
	--extra-packages "${pkgs%:}" -J "$t/generated-sources/r" -F "$t/resources.apk"
