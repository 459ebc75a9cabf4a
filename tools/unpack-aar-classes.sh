#!/usr/bin/env bash
# Unpacks the classes.jar (and libs/*.jar) of every AAR in $1 into the class folder $2.
set -euo pipefail
aars=$1; out=$2
mkdir -p "$out"
for aar in "$aars"/*.aar; do
  tmp=$(mktemp -d)
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  rm -rf "$tmp"
done
