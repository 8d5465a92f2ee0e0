# Helpers of the recovery scripts: the JSON request beside the script, the JSON response the
# server reads back (code 0 on success, a message, warnings and data), the stop signal, the
# credentials of a request and copies that keep, skip or replace an existing file.

function Read-Request([string]$Folder) {
    Get-Content -LiteralPath (Join-Path $Folder 'request.json') -Raw | ConvertFrom-Json
}

function Write-Response([string]$Folder, [int]$Code, [string]$Message, [string[]]$Warnings = @(), [object[]]$Data = @()) {
    $response = [ordered]@{ code = $Code; message = $Message; warnings = @($Warnings); data = @($Data) }
    $response | ConvertTo-Json -Depth 5 | Set-Content -LiteralPath (Join-Path $Folder 'response.json') -Encoding UTF8
}

function Test-StopSignal([string]$Folder) {
    Test-Path -LiteralPath (Join-Path $Folder 'stop.signal')
}

# The credentials of a request: Base64 of {"user":"...","key":"..."}, a domain user as "DOMAIN/user".
function ConvertFrom-Credentials([string]$Encoded) {
    $json = [Text.Encoding]::UTF8.GetString([Convert]::FromBase64String($Encoded)) | ConvertFrom-Json
    New-Object PSCredential ($json.user.Replace('/', '\'), (ConvertTo-SecureString $json.key -AsPlainText -Force))
}

# Copies a file or folder to the target path. An existing target is replaced (OVERWRITE), left
# (SKIP) or kept beside a copy named "name (n)" (RENAME). Returns the path written, or $null.
function Copy-Recovered([string]$Source, [string]$Target, [string]$Behaviour) {
    if (Test-Path -LiteralPath $Target) {
        switch ($Behaviour) {
            'SKIP' { return $null }
            'OVERWRITE' { Remove-Item -LiteralPath $Target -Recurse -Force }
            default {
                $folder = Split-Path $Target -Parent
                $name = [IO.Path]::GetFileNameWithoutExtension($Target)
                $extension = [IO.Path]::GetExtension($Target)
                $n = 1
                do { $renamed = Join-Path $folder ("{0} ({1}){2}" -f $name, $n++, $extension) } while (Test-Path -LiteralPath $renamed)
                $Target = $renamed
            }
        }
    }
    New-Item -ItemType Directory -Path (Split-Path $Target -Parent) -Force | Out-Null
    Copy-Item -LiteralPath $Source -Destination $Target -Recurse -Force
    $Target
}

Export-ModuleMember -Function Read-Request, Write-Response, Test-StopSignal, ConvertFrom-Credentials, Copy-Recovered
