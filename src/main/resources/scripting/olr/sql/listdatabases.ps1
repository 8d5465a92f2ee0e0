# The databases of the instance, one name a line, into listdatabases.log. Code 4: the instance
# cannot be reached with the rights of the agent.
param([string]$Instance)
$names = sqlcmd -S $Instance -E -b -h -1 -W -Q "SET NOCOUNT ON; SELECT name FROM sys.databases WHERE database_id > 4 ORDER BY name"
if ($LASTEXITCODE -ne 0) { exit 4 }
[IO.File]::WriteAllText((Join-Path $PSScriptRoot 'listdatabases.log'), ($names -join "`n"))
