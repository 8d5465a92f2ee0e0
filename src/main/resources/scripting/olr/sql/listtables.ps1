# The tables of a database of the mounted disks, "schema.table" a line, into listtables.log. Its
# files, the arguments after its name, are attached to the instance as the database
# vendor_olr_<name> unless they already are; cleanup.ps1 detaches it. Code 4: no rights on the
# instance, its error in error.log.
param([string]$Instance, [string]$Name)
$temp = "vendor_olr_$Name"
$files = ($args | ForEach-Object { "(FILENAME = N'$($_.Replace("'", "''"))')" }) -join ', '
$tables = sqlcmd -S $Instance -E -b -h -1 -W -Q ("SET NOCOUNT ON; IF DB_ID(N'$temp') IS NULL CREATE DATABASE [$temp] ON $files FOR ATTACH; " +
    "SELECT s.name + '.' + t.name FROM [$temp].sys.tables t JOIN [$temp].sys.schemas s ON s.schema_id = t.schema_id ORDER BY 1")
if ($LASTEXITCODE -ne 0) {
    Set-Content -LiteralPath (Join-Path $PSScriptRoot 'error.log') -Value $tables
    exit 4
}
[IO.File]::WriteAllText((Join-Path $PSScriptRoot 'listtables.log'), ($tables -join "`n"))
