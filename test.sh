#!/usr/bin/env bash
# Builds the plug-ins and runs their tests (extra arguments go to Maven, e.g. -Dtest=Example).
# It first installs what the build and the tests need from Debian: aapt and the framework
# resources (Robolectric's manifest apk), Samba and minidlna (the storage tests' servers).
set -euo pipefail
cd "$(dirname "$0")"
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v smbd >/dev/null || need+=(samba)
command -v minidlnad >/dev/null || need+=(minidlna)
if [ ${#need[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi
exec mvn -B test "$@"
