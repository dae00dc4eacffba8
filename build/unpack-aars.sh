#!/bin/sh
# Maven puts no AAR's classes on a class path, and resolves every dependency before a build's first
# step: run this before the build. It copies the AARs that pom.xml names into target/aar and unpacks
# each one's classes.jar and R.txt into a folder of its name.
set -e
cd "$(dirname "$0")/.."
mvn -B -q dependency:copy@aars
for aar in target/aar/*.aar; do
  dir="${aar%.aar}"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "../$(basename "$aar")" classes.jar R.txt)
done
