# What a primary database file on the mounted disks holds, into result.log: the database's name,
# its version, the files it had on its source, an empty line, and where those files are on the
# mounted volumes, whose mount paths follow the file as arguments. Each step goes into getinfo.log.
# Code 4: no rights on the instance; code 5: the instance does not answer.
param([string]$Instance, [string]$File)
$mounts = $args
$log = Join-Path $PSScriptRoot 'getinfo.log'
function Read-PrimaryFile([int]$Option) {
    $rows = sqlcmd -S $Instance -E -b -h -1 -W -s '|' -Q "SET NOCOUNT ON; DBCC CHECKPRIMARYFILE (N'$($File.Replace("'", "''"))', $Option) WITH NO_INFOMSGS"
    Add-Content -LiteralPath $log -Value $rows
    if ($LASTEXITCODE -ne 0) { exit $(if ("$rows" -match 'Login failed|permission') { 4 } else { 5 }) }
    $rows | ForEach-Object { , $_.Split('|') }
}
$properties = @{}
Read-PrimaryFile 2 | ForEach-Object { $properties[$_[0].Trim()] = $_[1].Trim() }
$files = @(Read-PrimaryFile 3 | ForEach-Object { $_[3].Trim() })
$mounted = foreach ($original in $files) {
    # the volume of the file itself first, then the other mounted volumes
    $below = $original.Substring(3)
    @((Split-Path $File -Qualifier) + '\') + $mounts | ForEach-Object { Join-Path $_ $below } |
        Where-Object { Test-Path -LiteralPath $_ } | Select-Object -First 1
}
$lines = @($properties['Database name'], $properties['Database version']) + $files + @('') + $mounted
[IO.File]::WriteAllText((Join-Path $PSScriptRoot 'result.log'), ($lines -join "`n"))
