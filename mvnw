#!/usr/bin/env bash
# Runs Maven 3.9.16 (Tycho 4 needs Maven 3.9). The first run fetches it as the Maven artifact
# org.apache.maven:apache-maven:3.9.16:tar.gz:bin through the installed mvn and unpacks it under ~/.m2.
set -euo pipefail
version=3.9.16
home="$HOME/.m2/wrapper/apache-maven-$version"
if [ ! -x "$home/bin/mvn" ]; then
    scratch=$(mktemp -d)
    (cd "$scratch" && mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
        -Dartifact=org.apache.maven:apache-maven:$version:tar.gz:bin -DoutputDirectory="$scratch")
    mkdir -p "$(dirname "$home")"
    tar -xzf "$scratch/apache-maven-$version-bin.tar.gz" -C "$(dirname "$home")"
    rm -rf "$scratch"
fi
exec "$home/bin/mvn" "$@"
