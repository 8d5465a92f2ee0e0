<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<%-- Shown when the server failed to start; the reason comes from the system state. --%>
<html>
<head>
    <meta charset="UTF-8">
    <title>${applicationCopyright}</title>
    <style>
        body { margin: 0; font-family: sans-serif; text-align: center; background: #f0f0f0; }
        .box { margin-top: 12%; }
    </style>
</head>
<body>
<div class="box">
    <img src="${sourceLogoPath}" alt=""><br>
    <img src="${imgFailSystem}" alt=""><br>
    <h2><img src="${errorIcon}" alt=""> <span id="help"></span></h2>
    <p><a href="${applicationSupportUrl}">${applicationSupportUrl}</a></p>
    <p><img src="${iconEmail}" alt=""> <a href="mailto:${applicationEmail}">${applicationEmail}</a>
        <img src="${iconPhone}" alt=""> ${applicationPhone}</p>
</div>
<script>
    var request = new XMLHttpRequest();
    request.open('POST', '/c/openApi');
    request.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
    request.onload = function () {
        var state = JSON.parse(request.responseText);
        if (state.state !== 'FAILED') {
            window.location.href = '/';
            return;
        }
        document.getElementById('help').textContent = state.help;
    };
    request.send('requestType=GET_SYSTEM_STATE');
</script>
</body>
</html>
