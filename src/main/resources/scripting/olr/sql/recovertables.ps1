# Recovers tables of a database of the mounted disks into a database of the instance. params.txt
# holds a line each: instance, scope, name, target database, overwrite, the database's files, the
# word Tables and the tables ("schema.table"). The files are attached as vendor_olr_<name> unless
# they already are (cleanup.ps1 detaches it); each table is copied into the target database, with
# its rows for SCHEMA_DATA, without them for SCHEMA. A table of that name is replaced (OVERWRITE),
# kept (SKIP, code 1 at the end) or kept beside the recovered one named <table>_<time> (RENAME).
# Code 12: the instance refused, its error in error.log. Each step goes into recovertables.log.
$params = @(Get-Content -LiteralPath (Join-Path $PSScriptRoot 'params.txt'))
$Instance, $Scope, $Name, $Target, $Overwrite = $params[0..4]
$split = [Array]::IndexOf($params, 'Tables')
$files = $params[5..($split - 1)]
$tables = $params[($split + 1)..($params.Count - 1)]
$log = Join-Path $PSScriptRoot 'recovertables.log'
function Invoke-Sql([string]$Query) {
    $out = sqlcmd -S $Instance -E -b -h -1 -W -Q "SET NOCOUNT ON; $Query"
    Add-Content -LiteralPath $log -Value "$Query`r`n$out"
    if ($LASTEXITCODE -ne 0) {
        Set-Content -LiteralPath (Join-Path $PSScriptRoot 'error.log') -Value $out
        exit 12
    }
    $out
}
$temp = "vendor_olr_$Name"
$attach = ($files | ForEach-Object { "(FILENAME = N'$($_.Replace("'", "''"))')" }) -join ', '
Invoke-Sql "IF DB_ID(N'$temp') IS NULL CREATE DATABASE [$temp] ON $attach FOR ATTACH; IF DB_ID(N'$Target') IS NULL CREATE DATABASE [$Target]" | Out-Null
$skipped = $false
foreach ($table in $tables) {
    if (Test-Path -LiteralPath (Join-Path $PSScriptRoot 'stop.signal')) { break }
    $schema, $tableName = $table.Split('.', 2)
    $into = $tableName
    if ("$(Invoke-Sql "SELECT OBJECT_ID(N'[$Target].[$schema].[$tableName]')")" -ne 'NULL') {
        if ($Overwrite -eq 'SKIP') { $skipped = $true; continue }
        if ($Overwrite -eq 'OVERWRITE') { Invoke-Sql "DROP TABLE [$Target].[$schema].[$tableName]" | Out-Null }
        else { $into = "{0}_{1:yyyyMMddHHmmss}" -f $tableName, (Get-Date) }
    }
    $top = if ($Scope -eq 'SCHEMA') { 'TOP 0 ' } else { '' }
    Invoke-Sql "SELECT $top* INTO [$Target].[$schema].[$into] FROM [$temp].[$schema].[$tableName]" | Out-Null
}
if ($skipped) { exit 1 }
