@echo off
rem Code 0 when the folder can be reached, 1 when not.
if exist "%~1\" (exit /b 0) else (exit /b 1)
