#!/usr/bin/env bash
# Compiles every source of src/main/java, the left-out ones included, and prints the number of
# Kotlin errors of each file (most first); the whole log is target/all/kotlinc.log.
# Usage: [BUILD_DIR=target/x] build/compile-all.sh [-v]   (-v prints the errors themselves too)
cd "$(dirname "$0")/.."
BUILD=${BUILD_DIR:-target/all}
mvn -B -q -Pall -Dbuild.dir="$PWD/$BUILD" process-classes > /dev/null 2>&1
LOG=$BUILD/kotlinc.log
grep -oE '^src/main/java/[^:]+(:[0-9]+)+: error' "$LOG" | cut -d: -f1 | sort | uniq -c | sort -rn
echo "$(grep -c ': error:' "$LOG") errors in $(grep -oE '^src/main/java/[^:]+: error|^src/main/java/[^:]+:[0-9]+:[0-9]+: error' "$LOG" | cut -d: -f1 | sort -u | wc -l) files"
[ "${1:-}" = -v ] && grep ': error:' "$LOG"
true
