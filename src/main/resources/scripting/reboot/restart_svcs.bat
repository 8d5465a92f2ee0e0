@echo off
rem Restarts the services of this installation; RebootOperation runs it without arguments and waits
rem for it. The onboard transporter (bhsvc) is restarted first; the management server (backup_replication)
rem is restarted by a detached command, so this script returns before the server stops.
net stop bhsvc
net start bhsvc
start "" /b cmd /c "net stop backup_replication & net start backup_replication"
