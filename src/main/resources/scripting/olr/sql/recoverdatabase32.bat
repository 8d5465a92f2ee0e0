@echo off
rem Recovers a database of the mounted disks to an instance of this machine. The 32-bit PowerShell runs it, for a 32-bit instance.
%SystemRoot%\SysWOW64\WindowsPowerShell\v1.0\powershell.exe -NoProfile -NonInteractive -ExecutionPolicy Bypass -File "%~dp0recoverdatabase.ps1" %*
exit /b %ERRORLEVEL%
