#!/bin/sh
# Stand-in for SNX's Linux installer: installs the SNX stand-in as /usr/bin/snx, with /usr/bin/snx_uninstall.
# snx -Z starts it on port 7776, snx -d stops it, snx -h prints its build (ver.ini's 9 digits).
DIR=$(cd "$(dirname "$0")" && pwd)
mkdir -p /usr/lib/snx
cp "$DIR/Snx.java" "$DIR/ver.ini" /usr/lib/snx/
cat > /usr/bin/snx <<'SCRIPT'
#!/bin/sh
# The SNX stand-in (installed by snx_install.sh)
PIDFILE=/tmp/snx.pid
case "$1" in
-h) echo "SSL Network Extender stand-in, build $(head -c 9 /usr/lib/snx/ver.ini)" ;;
-d) [ -f $PIDFILE ] && kill "$(cat $PIDFILE)" 2>/dev/null; rm -f $PIDFILE ;;
-Z) rm -f $PIDFILE
    nohup java /usr/lib/snx/Snx.java 7776 $PIDFILE > /tmp/snx.log 2>&1 &
    for i in $(seq 100); do [ -s $PIDFILE ] && exit 0; sleep 0.1; done; exit 1 ;;
*) echo "usage: snx -Z | -d | -h"; exit 2 ;;
esac
SCRIPT
cat > /usr/bin/snx_uninstall <<'SCRIPT'
#!/bin/sh
# Removes the SNX stand-in
/usr/bin/snx -d
rm -rf /usr/bin/snx /usr/lib/snx /usr/bin/snx_uninstall
SCRIPT
chmod +x /usr/bin/snx /usr/bin/snx_uninstall
