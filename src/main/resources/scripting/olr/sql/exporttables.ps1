# Exports tables of a database of the mounted disks to a folder, a CSV file each. params.txt holds
# a line each: instance, scope, name, overwrite, export type (LOCAL or CIFS), folder, for CIFS the
# user and password of the share, the database's files, the word Tables and the tables
# ("schema.table"). The files are attached as vendor_olr_<name> unless they already are
# (cleanup.ps1 detaches it); each table is written with its rows for SCHEMA_DATA, its header only
# for SCHEMA, then copied into the folder. An existing file is replaced (OVERWRITE), kept (SKIP,
# code 1 at the end) or kept beside the new one named <table>_<time>.csv (RENAME). Code 5: the
# folder cannot be reached; code 12: the instance refused, its error in error.log.
$params = @(Get-Content -LiteralPath (Join-Path $PSScriptRoot 'params.txt'))
$Instance, $Scope, $Name, $Overwrite, $Type, $Folder = $params[0..5]
$first = if ($Type -eq 'CIFS') { 8 } else { 6 }
$split = [Array]::IndexOf($params, 'Tables')
$files = $params[$first..($split - 1)]
$tables = $params[($split + 1)..($params.Count - 1)]
$log = Join-Path $PSScriptRoot 'exporttables.log'
& (Join-Path $PSScriptRoot 'testpath.bat') $Folder
if ($LASTEXITCODE -ne 0) { exit 5 }
$temp = "vendor_olr_$Name"
$attach = ($files | ForEach-Object { "(FILENAME = N'$($_.Replace("'", "''"))')" }) -join ', '
$out = sqlcmd -S $Instance -E -b -Q "IF DB_ID(N'$temp') IS NULL CREATE DATABASE [$temp] ON $attach FOR ATTACH"
if ($LASTEXITCODE -ne 0) { Set-Content -LiteralPath (Join-Path $PSScriptRoot 'error.log') -Value $out; exit 12 }
$skipped = $false
foreach ($table in $tables) {
    if (Test-Path -LiteralPath (Join-Path $PSScriptRoot 'stop.signal')) { break }
    $target = Join-Path $Folder "$table.csv"
    if (Test-Path -LiteralPath $target) {
        if ($Overwrite -eq 'SKIP') { $skipped = $true; continue }
        if ($Overwrite -eq 'RENAME') { $target = Join-Path $Folder ("{0}_{1:yyyyMMddHHmmss}.csv" -f $table, (Get-Date)) }
    }
    $csv = Join-Path $PSScriptRoot "$table.csv"
    $top = if ($Scope -eq 'SCHEMA') { 'TOP 0 ' } else { '' }
    $schema, $tableName = $table.Split('.', 2)
    $out = sqlcmd -S $Instance -E -b -W -s ',' -o $csv -Q "SET NOCOUNT ON; SELECT $top* FROM [$temp].[$schema].[$tableName]"
    if ($LASTEXITCODE -ne 0) { Set-Content -LiteralPath (Join-Path $PSScriptRoot 'error.log') -Value (Get-Content $csv); exit 12 }
    & (Join-Path $PSScriptRoot 'zcopy.bat') $csv $target | Add-Content -LiteralPath $log
}
if ($skipped) { exit 1 }
