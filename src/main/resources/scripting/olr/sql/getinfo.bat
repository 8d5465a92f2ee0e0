@echo off
rem Tells the name and the files of a database file of the mounted disks, into result.log.
powershell.exe -NoProfile -NonInteractive -ExecutionPolicy Bypass -File "%~dp0getinfo.ps1" %*
exit /b %ERRORLEVEL%
