#!/usr/bin/env bash
# Maven can't take AARs: this resolves build/deps.txt as listed, unzips the classes onto the class paths,
# builds the resource table with aapt, checks R.java's numbers against it and tells Robolectric of it.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/deps" "$T/tmp" "$T/classes" "$T/test-classes/com/android/tools"

if [ ! -f "$T/deps/done" ] || [ build/deps.txt -nt "$T/deps/done" ]; then
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId>'
    echo '<version>1</version><packaging>pom</packaging><dependencies>'
    # Each line: group:version:type[:test] artifact...
    awk '{ split($1, c, ":"); for (i = 2; i <= NF; i++) printf "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type><scope>%s</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n", c[1], $i, c[2], c[3], (c[4] == "test" ? "test" : "compile") }' build/deps.txt
    echo '</dependencies><build><plugins><plugin><groupId>org.apache.maven.plugins</groupId>'
    echo '<artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><executions>'
    echo '<execution><id>main</id><phase>validate</phase><goals><goal>copy-dependencies</goal></goals>'
    echo '<configuration><outputDirectory>main</outputDirectory><includeScope>compile</includeScope></configuration></execution>'
    echo '<execution><id>test</id><phase>validate</phase><goals><goal>copy-dependencies</goal></goals>'
    echo '<configuration><outputDirectory>test</outputDirectory><excludeScope>compile</excludeScope></configuration></execution>'
    echo '</executions></plugin></plugins></build></project>'
  } > "$T/deps/pom.xml"
  rm -rf "$T/deps/main" "$T/deps/test" "$T/aar"
  (cd "$T/deps" && mvn -B -q validate)
  touch "$T/deps/done"
fi

# Classes: each jar, and each AAR's classes.jar and libs/*.jar, unzipped onto the class path.
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p "$T/aar/$scope"
  for f in "$T/deps/$scope"/*; do
    name=$(basename "$f"); dir=$T/aar/$scope/${name%.*}
    if [ "${f##*.}" = aar ]; then
      [ -d "$dir" ] || unzip -q -o "$f" -d "$dir"
      jars=$(find "$dir" -name '*.jar')
    else
      jars=$f
    fi
    for j in $jars; do unzip -q -o "$j" -d "$out"; done
  done
  rm -rf "$out/module-info.class" "$out/META-INF/versions"
done

# Resources: aapt v1 knows neither <id name=".."/> nor android:lStar (API 31).
res=() packages=()
for dir in "$T"/aar/main/*; do
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"/d' -e 's# android:lStar="[^"]*"##g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res \
  "${res[@]}" -I "$FRAMEWORK" -J "$T/generated-sources/r" --output-text-symbols "$T" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/resources.ap_"
rm "$T/generated-sources/r/ch/jalnoro/screenmirror/R.java"

# R.java's numbers must be the table's.
awk '/static final class/ { type = $5 } /public static int/ { sub(";", ""); print "int " type " " $4 " " $6 }' \
  src/main/java/ch/jalnoro/screenmirror/R.java > "$T/R.expected"
if grep -vxFf "$T/R.txt" "$T/R.expected"; then
  echo "R.java differs from the resource table at the lines above (see res/values/public.xml)" >&2
  exit 1
fi

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=ch.jalnoro.screenmirror
EOF

# The relay's and update server's stand-in (stubs/relay) serves both names over HTTPS with a certificate
# made here; the tests' JVM trusts it and finds both names on this machine (surefire's argLine).
S=$T/stub
if [ ! -f "$S/truststore.p12" ]; then
  mkdir -p "$S"
  openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=screen-relay.example -keyout "$S/key.pem" \
    -out "$S/cert.pem" -addext "subjectAltName=DNS:screen-relay.example,DNS:updates.example" 2> /dev/null
  keytool -importcert -noprompt -alias stub -file "$S/cert.pem" -keystore "$S/truststore.p12" -storepass changeit
  echo "127.0.0.1 localhost screen-relay.example updates.example" > "$S/hosts"
fi
[ -d stubs/relay/node_modules ] || npm ci --prefix stubs/relay --no-audit --no-fund
