@echo off
rem Tells the name and the files of a database file of the mounted disks, into result.log. The 32-bit PowerShell runs it, for a 32-bit instance.
%SystemRoot%\SysWOW64\WindowsPowerShell\v1.0\powershell.exe -NoProfile -NonInteractive -ExecutionPolicy Bypass -File "%~dp0getinfo.ps1" %*
exit /b %ERRORLEVEL%
