#!/usr/bin/env bash
# Builds and runs the app under Robolectric against the stand-in site in stubs/.
#   bash app.sh test    build, start the stand-in site, run every test, stop the site
#   bash app.sh start   build, start the site, launch the app as a phone would and show its Home tab
set -euo pipefail
cd "$(dirname "$0")"
trap 'bash stubs/site.sh stop' EXIT
bash stubs/site.sh start
case "${1:-test}" in
  test)  mvn -B test ;;
  start) mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false ;;
  *)     echo "usage: bash app.sh test|start" >&2; exit 2 ;;
esac
