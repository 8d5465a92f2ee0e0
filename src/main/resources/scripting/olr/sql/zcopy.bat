@echo off
rem Copies a file to the path given in restartable mode, so a broken network copy goes on where it stopped.
copy /Z /Y "%~1" "%~2"
exit /b %ERRORLEVEL%
