@echo off
rem Exports tables of a database of the mounted disks to a folder; its parameters are in params.txt.
powershell.exe -NoProfile -NonInteractive -ExecutionPolicy Bypass -File "%~dp0exporttables.ps1" %*
exit /b %ERRORLEVEL%
