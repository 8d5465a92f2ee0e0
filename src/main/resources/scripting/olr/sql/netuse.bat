@echo off
rem Connects the share with the user and password given: netuse.bat \\host\share user password
net use %1 %3 /user:%2 /persistent:no
exit /b %ERRORLEVEL%
