# Recovers a database of the mounted disks to the instance: recoverdatabase.ps1 instance scope name
# overwrite folder file... SCHEMA_DATA copies its files (the last arguments) into the folder and
# attaches them; SCHEMA attaches the mounted files as vendor_olr_<name> and clones its schema.
# A database of that name is replaced (OVERWRITE), kept (SKIP, code 1) or kept beside the
# recovered one named <name>_<time> (RENAME). Code 5: the folder cannot be reached; code 12: the
# instance refused, its error in error.log. Each step goes into recoverdatabase.log.
param([string]$Instance, [string]$Scope, [string]$Name, [string]$Overwrite, [string]$Folder)
$files = $args
$log = Join-Path $PSScriptRoot 'recoverdatabase.log'
function Invoke-Sql([string]$Query) {
    $out = sqlcmd -S $Instance -E -b -h -1 -W -Q "SET NOCOUNT ON; $Query"
    Add-Content -LiteralPath $log -Value "$Query`r`n$out"
    if ($LASTEXITCODE -ne 0) {
        Set-Content -LiteralPath (Join-Path $PSScriptRoot 'error.log') -Value $out
        exit 12
    }
    $out
}
$target = $Name
if ("$(Invoke-Sql "SELECT DB_ID(N'$Name')")" -ne 'NULL') {
    switch ($Overwrite) {
        'SKIP' { exit 1 }
        'OVERWRITE' { Invoke-Sql "ALTER DATABASE [$Name] SET SINGLE_USER WITH ROLLBACK IMMEDIATE; DROP DATABASE [$Name]" | Out-Null }
        default { $target = "{0}_{1:yyyyMMddHHmmss}" -f $Name, (Get-Date) }
    }
}
if ($Scope -eq 'SCHEMA') {
    $temp = "vendor_olr_$Name"
    $attach = ($files | ForEach-Object { "(FILENAME = N'$($_.Replace("'", "''"))')" }) -join ', '
    Invoke-Sql "IF DB_ID(N'$temp') IS NULL CREATE DATABASE [$temp] ON $attach FOR ATTACH; DBCC CLONEDATABASE ([$temp], [$target]) WITH NO_STATISTICS, NO_QUERYSTORE; ALTER DATABASE [$target] SET READ_WRITE" | Out-Null
    exit 0
}
& (Join-Path $PSScriptRoot 'testpath.bat') $Folder
if ($LASTEXITCODE -ne 0) { exit 5 }
$copies = foreach ($file in $files) {
    $copy = Join-Path $Folder (Split-Path $file -Leaf)
    if (Test-Path -LiteralPath $copy) { $copy = Join-Path $Folder ("{0}_{1}" -f $target, (Split-Path $file -Leaf)) }
    & (Join-Path $PSScriptRoot 'zcopy.bat') $file $copy | Add-Content -LiteralPath $log
    "(FILENAME = N'$($copy.Replace("'", "''"))')"
}
Invoke-Sql "CREATE DATABASE [$target] ON $($copies -join ', ') FOR ATTACH" | Out-Null
