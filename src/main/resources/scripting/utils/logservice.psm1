# Logging of the recovery scripts: lines with a time stamp into the log file of the request, kept
# only when the request asks for debug output.

$script:LogFile = $null

function Start-Log([string]$Path, [bool]$Enabled) {
    $script:LogFile = if ($Enabled) { $Path } else { $null }
}

function Write-Log([string]$Text) {
    if ($script:LogFile) {
        Add-Content -LiteralPath $script:LogFile -Value ("{0:yyyy-MM-dd HH:mm:ss} {1}" -f (Get-Date), $Text)
    }
}

Export-ModuleMember -Function Start-Log, Write-Log
