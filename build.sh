#!/usr/bin/env bash
# Builds what Maven can't alone (the AARs' classes, the Android resources and R), then runs Maven
# with the given arguments, e.g. `bash build.sh test`.
set -euo pipefail
cd "$(dirname "$0")"
repo=$HOME/.m2/repository
command -v aapt >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ] || {
  apt-get update -q && apt-get install -y -q aapt android-framework-res maven; }

# A Maven extension that hands AndroidX's `aar` dependencies to the classpath as jars.
handler=$repo/dallavio/build/aar-handler/1
if [ ! -f "$handler/aar-handler-1.jar" ]; then
  mkdir -p target/handler/META-INF/plexus "$handler"
  cat > target/handler/META-INF/plexus/components.xml <<'XML'
<component-set><components><component>
  <role>org.apache.maven.artifact.handler.ArtifactHandler</role><role-hint>aar</role-hint>
  <implementation>org.apache.maven.artifact.handler.DefaultArtifactHandler</implementation>
  <configuration><type>aar</type><extension>jar</extension><language>java</language><addedToClasspath>true</addedToClasspath></configuration>
</component></components></component-set>
XML
  jar cf "$handler/aar-handler-1.jar" -C target/handler META-INF
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>dallavio.build</groupId><artifactId>aar-handler</artifactId><version>1</version></project>' > "$handler/aar-handler-1.pom"
fi

# Every AAR that Maven misses as a jar: its classes.jar stands in the local repository as its jar;
# its resources and manifest package go to aapt.
resolve() { mvn -B dependency:resolve -DoutputFile=target/deps.txt -DoutputAbsoluteArtifactFilename=true "$@"; }
missing=$(resolve | grep -o 'could not be resolved: .*' | grep -oE '[a-zA-Z0-9_.-]+:[a-zA-Z0-9_.-]+:jar:[^:, ]+' || true)
mkdir -p target/aars
if [ -n "$missing" ]; then
  deps=""
  for gav in $missing; do
    IFS=: read -r g a _ v <<< "$gav"
    deps+="<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>$deps</dependencies></project>" > target/aars/pom.xml
  mvn -B -q -f target/aars/pom.xml dependency:resolve
  for gav in $missing; do
    IFS=: read -r g a _ v <<< "$gav"
    dir=$repo/${g//.//}/$a/$v
    unzip -q -o -d "$dir" "$dir/$a-$v.aar" classes.jar && mv "$dir/classes.jar" "$dir/$a-$v.jar"
    echo "$a-$v.jar>=" >> "$dir/_remote.repositories"
  done
  resolve -q
fi
for jar in $(grep -oE '/[^ ]+\.jar' target/deps.txt); do
  name=$(basename "$jar" .jar)
  [ -f "${jar%.jar}.aar" ] && [ ! -d "target/aars/$name" ] && unzip -q -o "${jar%.jar}.aar" 'res/*' AndroidManifest.xml -d "target/aars/$name" 2>/dev/null || true
done

# aapt (v1) reads neither API 31's android:lStar nor the <id name=""/> shorthand.
args=(); pkgs=()
for m in target/aars/*/AndroidManifest.xml; do
  d=$(dirname "$m")
  pkgs+=("$(grep -oE 'package="[^"]+"' "$m" | head -1 | cut -d'"' -f2)")
  [ -d "$d/res" ] || continue
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="lStar"/>#' \
    -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
  args+=(-S "$d/res")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/app.apk

mvn -B "$@"
