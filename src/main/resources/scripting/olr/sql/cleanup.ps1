# Detaches from the instance the databases of the mounted disks that the other scripts attached
# (vendor_olr_<name>), so the disks can be unmounted. Each step goes into cleanup.log.
param([string]$Instance)
$names = sqlcmd -S $Instance -E -b -h -1 -W -Q "SET NOCOUNT ON; SELECT name FROM sys.databases WHERE name LIKE 'vendor[_]olr[_]%'"
foreach ($name in $names) {
    sqlcmd -S $Instance -E -b -Q "ALTER DATABASE [$name] SET SINGLE_USER WITH ROLLBACK IMMEDIATE; EXEC sp_detach_db N'$name'" |
        Add-Content -LiteralPath (Join-Path $PSScriptRoot 'cleanup.log')
}
