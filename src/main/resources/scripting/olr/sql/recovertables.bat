@echo off
rem Recovers tables of a database of the mounted disks to an instance; its parameters are in params.txt.
powershell.exe -NoProfile -NonInteractive -ExecutionPolicy Bypass -File "%~dp0recovertables.ps1" %*
exit /b %ERRORLEVEL%
