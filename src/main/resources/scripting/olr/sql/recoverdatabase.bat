@echo off
rem Recovers a database of the mounted disks to an instance of this machine.
powershell.exe -NoProfile -NonInteractive -ExecutionPolicy Bypass -File "%~dp0recoverdatabase.ps1" %*
exit /b %ERRORLEVEL%
