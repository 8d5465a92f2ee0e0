@echo off
rem Detaches the databases of the mounted disks that the other scripts attached to the instance. The 32-bit PowerShell runs it, for a 32-bit instance.
%SystemRoot%\SysWOW64\WindowsPowerShell\v1.0\powershell.exe -NoProfile -NonInteractive -ExecutionPolicy Bypass -File "%~dp0cleanup.ps1" %*
exit /b %ERRORLEVEL%
