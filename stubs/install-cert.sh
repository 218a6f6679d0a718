#!/bin/sh
# Stand-in for the CShell installer's certificate step on Linux: a PKCS12 keystore for localhost at
# the keystore path, protected by a fresh one-time password written to first.elg.
set -e
KEYSTORE=/etc/ssl/certs/CShell_Certificate.p12
OTP_FILE=/usr/bin/cshell/cert/first.elg
OTP=$(head -c 18 /dev/urandom | base64 | tr -d '/+=')
mkdir -p "$(dirname "$KEYSTORE")" "$(dirname "$OTP_FILE")"
rm -f "$KEYSTORE"
keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$KEYSTORE" \
    -storepass "$OTP" -keypass "$OTP" 2>/dev/null
printf '%s' "$OTP" > "$OTP_FILE"
echo "Keystore $KEYSTORE with its one-time password in $OTP_FILE"
