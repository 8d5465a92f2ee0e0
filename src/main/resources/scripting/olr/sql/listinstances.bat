@echo off
rem Lists the SQL Server instances of this machine into listinstances.log (64-bit) and listinstances32.log (32-bit).
powershell.exe -NoProfile -NonInteractive -ExecutionPolicy Bypass -File "%~dp0listinstances.ps1" %*
exit /b %ERRORLEVEL%
