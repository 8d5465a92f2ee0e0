@echo off
rem Exports a database of the mounted disks to a folder; its parameters are in params.txt.
powershell.exe -NoProfile -NonInteractive -ExecutionPolicy Bypass -File "%~dp0exportdatabase.ps1" %*
exit /b %ERRORLEVEL%
