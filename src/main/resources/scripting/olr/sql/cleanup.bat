@echo off
rem Detaches the databases of the mounted disks that the other scripts attached to the instance.
powershell.exe -NoProfile -NonInteractive -ExecutionPolicy Bypass -File "%~dp0cleanup.ps1" %*
exit /b %ERRORLEVEL%
