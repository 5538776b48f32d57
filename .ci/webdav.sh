#!/bin/sh
# The Unraid server for tests and runs by hand: a private Apache httpd (Debian's apache2 and
# apache2-utils) serving one folder over WebDAV with basic authentication, user family / vault-test.
#   .ci/webdav.sh [share folder]   starts it on http://127.0.0.1:${WEBDAV_PORT:-8089}/ (default share:
#                                  target/webdav-share); put recipe documents (.docx, .pdf, .txt, .md)
#                                  in the share, the app keeps its own data in "Family Recipe Vault Data"
#   .ci/webdav.sh stop             stops it
# Started as root, the server runs as www-data, and the share and the run folder are given to www-data.
set -e
PORT=${WEBDAV_PORT:-8089}
RUN=${WEBDAV_RUN_DIR:-/tmp/ixderen-webdav-$PORT}
CONF=$RUN/httpd.conf
if [ "$1" = stop ]; then
    [ -f "$CONF" ] && [ -f "$RUN/httpd.pid" ] && apache2 -f "$CONF" -k stop || true
    exit 0
fi
if [ -f "$RUN/httpd.pid" ] && kill -0 "$(cat "$RUN/httpd.pid")" 2>/dev/null; then
    echo "WebDAV server already running on http://127.0.0.1:$PORT/"; exit 0
fi
SHARE=${1:-$(cd "$(dirname "$0")/.." && pwd)/target/webdav-share}
mkdir -p "$SHARE" "$RUN"
SHARE=$(cd "$SHARE" && pwd)
rm -f "$RUN/httpd.pid"
htpasswd -bc "$RUN/htpasswd" family vault-test 2>/dev/null
M=/usr/lib/apache2/modules
{
    for m in mpm_event authn_core authn_file authz_core authz_user auth_basic mime dav dav_fs; do
        echo "LoadModule ${m}_module $M/mod_$m.so"
    done
    if [ "$(id -u)" = 0 ]; then
        chown -R www-data:www-data "$SHARE" "$RUN"
        echo "User www-data"; echo "Group www-data"
    fi
    cat <<EOF
ServerName 127.0.0.1
Listen 127.0.0.1:$PORT
DefaultRuntimeDir $RUN
PidFile $RUN/httpd.pid
ErrorLog $RUN/error.log
TypesConfig /etc/mime.types
DAVLockDB $RUN/davlock
DocumentRoot "$SHARE"
<Directory "$SHARE">
    DAV On
    # Strong content ETags: by default Apache marks an ETag weak for a second after each write, and
    # If-Match then refuses every write in that second.
    FileETag Digest
    Options None
    AllowOverride None
    AuthType Basic
    AuthName "Unraid recipes"
    AuthUserFile $RUN/htpasswd
    Require valid-user
</Directory>
EOF
} > "$CONF"
apache2 -f "$CONF" -k start
i=0
while [ ! -s "$RUN/httpd.pid" ] && [ $i -lt 50 ]; do sleep 0.1; i=$((i + 1)); done
[ -s "$RUN/httpd.pid" ] || { cat "$RUN/error.log" >&2; exit 1; }
echo "WebDAV server on http://127.0.0.1:$PORT/ (user family, password vault-test), share $SHARE"
