# File recovery into this machine from the disks of a backup mounted on it. The request names the
# files on the mounted volumes; ORIGINAL puts each back on the volume its mounted volume stands for
# ("mounted=original" pairs of the mapping), CUSTOM into the folder of the request, a CIFS share
# connected with the request's credentials. Code 3: the folder cannot be reached; code 12: some
# files failed, their errors are the warnings.
Import-Module (Join-Path $PSScriptRoot 'logservice.psm1')
Import-Module (Join-Path $PSScriptRoot 'rtsutils.psm1')

$request = Read-Request $PSScriptRoot
Start-Log (Join-Path $PSScriptRoot $request.logFile) $request.debug
Write-Log "Recovering $($request.files.Count) items, $($request.recoveryType), $($request.overwriteBehaviour)"
$warnings = @()
try {
    if ($request.recoveryType -eq 'CUSTOM') {
        if ($request.location -eq 'CIFS') {
            New-PSDrive -Name RtsTarget -PSProvider FileSystem -Root $request.path -Credential (ConvertFrom-Credentials $request.credentials) -ErrorAction Stop | Out-Null
        }
        if (-not (Test-Path -LiteralPath $request.path)) {
            Write-Response $PSScriptRoot 3 "The folder $($request.path) cannot be reached."
            exit 0
        }
    }
    foreach ($file in $request.files) {
        if (Test-StopSignal $PSScriptRoot) {
            Write-Log 'Stopped'
            break
        }
        try {
            if ($request.recoveryType -eq 'ORIGINAL') {
                $pair = @($request.mapping | Where-Object { $file.StartsWith($_.Split('=')[0], [StringComparison]::OrdinalIgnoreCase) })[0]
                if (-not $pair) { throw "No original volume for $file" }
                $mounted, $original = $pair.Split('=', 2)
                $target = Join-Path $original $file.Substring($mounted.Length)
            } else {
                $target = Join-Path $request.path (Split-Path $file -Leaf)
            }
            $written = Copy-Recovered $file $target $request.overwriteBehaviour
            Write-Log "$file -> $written"
        } catch {
            Write-Log "$file failed: $_"
            $warnings += "${file}: $($_.Exception.Message)"
        }
    }
    Write-Response $PSScriptRoot $(if ($warnings.Count -gt 0) { 12 } else { 0 }) '' $warnings
} catch {
    Write-Log "Failed: $_"
    Write-Response $PSScriptRoot 1 $_.Exception.Message $warnings
} finally {
    if (Get-PSDrive -Name RtsTarget -ErrorAction SilentlyContinue) { Remove-PSDrive -Name RtsTarget }
}
