#!/bin/sh
# Restarts the services of this installation; RebootOperation runs it without arguments, waits for it
# and then logs /tmp/nkv-install.log. The onboard transporter (nkv-bhsvc) is restarted when installed.
# The management server is the systemd service its caller (this script's parent) runs in; its restart
# is queued, so the script returns before the server stops.
LOG=/tmp/nkv-install.log
SERVER=$(ps -o unit= -p "$PPID" 2>/dev/null | tr -d ' ')
{
    echo "Restarting the services ($(date))"
    if systemctl cat nkv-bhsvc.service >/dev/null 2>&1; then
        systemctl restart nkv-bhsvc.service
    fi
    case "$SERVER" in
        *.service)
            systemctl --no-block restart "$SERVER" ;;
        *)
            echo "The management server (process $PPID) does not run as a service; restart it by hand."
            exit 1 ;;
    esac
} > "$LOG" 2>&1
