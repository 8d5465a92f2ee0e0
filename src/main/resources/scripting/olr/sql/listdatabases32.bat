@echo off
rem Lists the databases of the instance into listdatabases.log. The 32-bit PowerShell runs it, for a 32-bit instance.
%SystemRoot%\SysWOW64\WindowsPowerShell\v1.0\powershell.exe -NoProfile -NonInteractive -ExecutionPolicy Bypass -File "%~dp0listdatabases.ps1" %*
exit /b %ERRORLEVEL%
