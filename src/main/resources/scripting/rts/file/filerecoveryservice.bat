@echo off
rem Runs the file recovery that request.json in this folder asks for; response.json tells its result.
powershell.exe -NoProfile -NonInteractive -ExecutionPolicy Bypass -File "%~dp0filerecoveryservice.ps1" %*
exit /b %ERRORLEVEL%
