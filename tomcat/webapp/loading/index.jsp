<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<%-- Shown while the server starts or updates; asks for the system state every 3 seconds at the
     open API address, which this application and then the application itself answer, and reloads
     once it is RUNNING and the application is served. --%>
<html>
<head>
    <meta charset="UTF-8">
    <title>${startingText}</title>
    <style>
        body { margin: 0; font-family: sans-serif; color: #fff; text-align: center;
               background: #1d2b3a url('${pageBackgroundStarting}') center / cover no-repeat; }
        .box { margin-top: 15%; }
        .footer { position: fixed; bottom: 10px; width: 100%; font-size: 12px; }
        .footer a { color: #fff; }
    </style>
</head>
<body>
<div class="box">
    <img src="${sourceLogoPath}" alt=""><br>
    <img src="${iconLoading}" alt=""><br>
    <h2 id="text">${startingText}</h2>
    <div id="help"></div>
</div>
<div class="footer">
    <img src="${iconEmail}" alt=""> <a href="mailto:${applicationEmail}">${applicationEmail}</a>
    <img src="${iconPhone}" alt=""> ${applicationPhone}
    | <a href="${applicationUrl}">${applicationUrl}</a> | <a href="${applicationPolicyLink}">${applicationPolicyLink}</a>
    <br>${applicationCopyright}
</div>
<script>
    var updatingText = '${updatingText}';
    function poll() {
        var request = new XMLHttpRequest();
        request.open('POST', '/c/openApi');
        request.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
        request.onload = function () {
            if (request.status !== 200) {
                // no application is served while one replaces the other
                setTimeout(poll, 3000);
                return;
            }
            var state = JSON.parse(request.responseText);
            if (state.state === 'RUNNING') {
                reloadOnceServed();
                return;
            }
            if (state.state === 'FAILED') {
                window.location.href = '/jsp/systemError.jsp';
                return;
            }
            if (state.state === 'UPDATING') {
                document.getElementById('text').textContent = updatingText;
            }
            document.getElementById('help').textContent = state.help;
            setTimeout(poll, 3000);
        };
        request.onerror = function () {
            setTimeout(poll, 3000);
        };
        request.send('requestType=GET_SYSTEM_STATE');
    }
    // The application is served once its login page answers at its own address: until the switch
    // this one sends every other address to "/", and while one replaces the other nothing answers.
    function reloadOnceServed() {
        var request = new XMLHttpRequest();
        request.open('GET', '/c/login');
        request.onload = function () {
            if (request.status === 200 && /\/c\/login$/.test(request.responseURL)) {
                window.location.reload();
            } else {
                setTimeout(reloadOnceServed, 500);
            }
        };
        request.onerror = function () {
            setTimeout(reloadOnceServed, 500);
        };
        request.send();
    }
    poll();
</script>
</body>
</html>
