@echo off
rem Lists the tables of a database of the mounted disks into listtables.log. The 32-bit PowerShell runs it, for a 32-bit instance.
%SystemRoot%\SysWOW64\WindowsPowerShell\v1.0\powershell.exe -NoProfile -NonInteractive -ExecutionPolicy Bypass -File "%~dp0listtables.ps1" %*
exit /b %ERRORLEVEL%
