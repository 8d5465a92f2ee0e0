# The SQL Server instances of this machine, from the registry, one name a line: the 64-bit ones into
# listinstances.log, the 32-bit ones into listinstances32.log. Code 2: there is none; code 10:
# PowerShell is older than 3.
if ($PSVersionTable.PSVersion.Major -lt 3) { exit 10 }
$found = $false
foreach ($view in @(@('SOFTWARE', 'listinstances.log'), @('SOFTWARE\WOW6432Node', 'listinstances32.log'))) {
    $key = Get-Item -LiteralPath "HKLM:\$($view[0])\Microsoft\Microsoft SQL Server\Instance Names\SQL" -ErrorAction SilentlyContinue
    if ($key -and $key.Property) {
        [IO.File]::WriteAllText((Join-Path $PSScriptRoot $view[1]), ($key.Property -join "`n"))
        $found = $true
    }
}
if (-not $found) { exit 2 }
