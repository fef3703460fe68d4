#!/usr/bin/env bash
# Unpacks the classes.jar of every AAR that Maven resolved into target/classes (compile and test class path),
# and androidx.test:monitor (which Robolectric needs) into target/test-classes.
set -e
target=$1; repo=$2
mkdir -p "$target/classes" "$target/test-classes" "$target/aar-tmp"
cd "$target/aar-tmp"
for aar in "$target"/aars/*.aar; do
  [ -f "$aar" ] || continue
  stamp="$target/aar-tmp/$(basename "$aar").done"
  [ -f "$stamp" ] && continue
  rm -f classes.jar; jar xf "$aar" classes.jar 2>/dev/null || true
  [ -f classes.jar ] || { touch "$stamp"; continue; }
  case "$aar" in */monitor*) dest="$target/test-classes";; *) dest="$target/classes";; esac
  (cd "$dest" && jar xf "$target/aar-tmp/classes.jar")
  touch "$stamp"
done
