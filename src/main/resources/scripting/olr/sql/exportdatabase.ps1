# Exports a database of the mounted disks to a folder as a backup file <name>.bak. params.txt
# holds a line each: instance, scope, name, overwrite, export type (LOCAL or CIFS), folder, the
# volume its files had on the source, for CIFS the user and password of the share, and the
# database's files. The files are attached as vendor_olr_<name> unless they already are
# (cleanup.ps1 detaches it); SCHEMA backs up a clone of its schema instead. The backup is made
# beside this script, then copied into the folder. An existing file is replaced (OVERWRITE), kept
# (SKIP, code 1) or kept beside the new one named <name>_<time>.bak (RENAME). Code 5: the folder
# cannot be reached; code 12: the instance refused, its error in error.log.
$params = @(Get-Content -LiteralPath (Join-Path $PSScriptRoot 'params.txt'))
$Instance, $Scope, $Name, $Overwrite, $Type, $Folder = $params[0..5]
$files = $params[$(if ($Type -eq 'CIFS') { 9 } else { 7 })..($params.Count - 1)]
$log = Join-Path $PSScriptRoot 'exportdatabase.log'
& (Join-Path $PSScriptRoot 'testpath.bat') $Folder
if ($LASTEXITCODE -ne 0) { exit 5 }
$target = Join-Path $Folder "$Name.bak"
if (Test-Path -LiteralPath $target) {
    switch ($Overwrite) {
        'SKIP' { exit 1 }
        'RENAME' { $target = Join-Path $Folder ("{0}_{1:yyyyMMddHHmmss}.bak" -f $Name, (Get-Date)) }
    }
}
$temp = "vendor_olr_$Name"
$backup = Join-Path $PSScriptRoot "$Name.bak"
$attach = ($files | ForEach-Object { "(FILENAME = N'$($_.Replace("'", "''"))')" }) -join ', '
$query = "IF DB_ID(N'$temp') IS NULL CREATE DATABASE [$temp] ON $attach FOR ATTACH; "
if ($Scope -eq 'SCHEMA') {
    $query += "DBCC CLONEDATABASE ([$temp], [${temp}_schema]); BACKUP DATABASE [${temp}_schema] TO DISK = N'$backup' WITH INIT; DROP DATABASE [${temp}_schema]"
} else {
    $query += "BACKUP DATABASE [$temp] TO DISK = N'$backup' WITH INIT"
}
$out = sqlcmd -S $Instance -E -b -Q $query
Add-Content -LiteralPath $log -Value "$query`r`n$out"
if ($LASTEXITCODE -ne 0) { Set-Content -LiteralPath (Join-Path $PSScriptRoot 'error.log') -Value $out; exit 12 }
& (Join-Path $PSScriptRoot 'zcopy.bat') $backup $target | Add-Content -LiteralPath $log
