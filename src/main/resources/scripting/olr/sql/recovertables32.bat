@echo off
rem Recovers tables of a database of the mounted disks to an instance; its parameters are in params.txt. The 32-bit PowerShell runs it, for a 32-bit instance.
%SystemRoot%\SysWOW64\WindowsPowerShell\v1.0\powershell.exe -NoProfile -NonInteractive -ExecutionPolicy Bypass -File "%~dp0recovertables.ps1" %*
exit /b %ERRORLEVEL%
