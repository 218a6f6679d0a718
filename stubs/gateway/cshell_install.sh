#!/bin/sh
# Stand-in for the agent's installer that the gateway serves: it only records that it ran, and with which file.
echo "cshell_install.sh ran: $0 $*" >> "${TMPDIR:-/tmp}/cshell_install.record"
