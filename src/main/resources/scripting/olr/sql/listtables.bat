@echo off
rem Lists the tables of a database of the mounted disks into listtables.log.
powershell.exe -NoProfile -NonInteractive -ExecutionPolicy Bypass -File "%~dp0listtables.ps1" %*
exit /b %ERRORLEVEL%
