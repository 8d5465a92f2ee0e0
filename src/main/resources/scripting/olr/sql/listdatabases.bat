@echo off
rem Lists the databases of the instance into listdatabases.log.
powershell.exe -NoProfile -NonInteractive -ExecutionPolicy Bypass -File "%~dp0listdatabases.ps1" %*
exit /b %ERRORLEVEL%
