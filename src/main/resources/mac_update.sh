#!/bin/sh
# Mobile Access Portal Agent updater: installs the package of the dmg given as $1.
MOUNT=$(mktemp -d /tmp/cshell_update.XXXXXX)
hdiutil attach -nobrowse -mountpoint "$MOUNT" "$1" || exit 1
installer -pkg "$(ls -d "$MOUNT"/*.pkg | head -n 1)" -target CurrentUserHomeDirectory
RC=$?
hdiutil detach "$MOUNT"
exit $RC
