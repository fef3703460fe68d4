#!/usr/bin/env bash
# Unpacks the classes.jar of every AAR that Maven resolved into target/aar-classes and copies them into target/classes
# (compile and test class path); androidx.test:monitor (which Robolectric needs) goes into target/test-classes.
set -e
target=$1
mkdir -p "$target/classes" "$target/test-classes" "$target/aar-tmp" "$target/aar-classes" "$target/aar-test-classes"
cd "$target/aar-tmp"
for aar in "$target"/aars/*.aar; do
  [ -f "$aar" ] || continue
  stamp="$target/aar-tmp/$(basename "$aar").done"
  [ -f "$stamp" ] && continue
  rm -f classes.jar; jar xf "$aar" classes.jar 2>/dev/null || true
  [ -f classes.jar ] || { touch "$stamp"; continue; }
  case "$aar" in */*monitor*) dest="$target/aar-test-classes";; *) dest="$target/aar-classes";; esac
  (cd "$dest" && jar xf "$target/aar-tmp/classes.jar")
  touch "$stamp"
done
cp -r "$target/aar-classes/." "$target/classes/"
cp -r "$target/aar-test-classes/." "$target/test-classes/"
