<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%-- Login through the router. A fresh installation first registers the product or sets the
     administrator credentials; a user with two-factor login then enters the key code. --%>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title><c:out value="${layoutPageTitle}"/></title>
    <script src="<c:out value='${pageContext.request.contextPath}${applicationApi}'/>"></script>
    <script src="<c:out value='${pageContext.request.contextPath}'/>/js/router.js"></script>
    <style>
        body { font-family: sans-serif; margin: 20px; }
        form { display: none; max-width: 320px; }
        label, input, button { display: block; margin: 6px 0; }
        #message { color: #b00; }
    </style>
</head>
<body data-credentials-configured="${fn:escapeXml(credentialsConfigured)}" data-must-register-product="${fn:escapeXml(mustRegisterProduct)}"
      data-eula-must-agree="${fn:escapeXml(eulaMustAgree)}" data-validate-aws-ec2-instance="${fn:escapeXml(validateAwsEc2Instance)}"
      data-two-fa-login-pending="${fn:escapeXml(twoFaLoginPending)}" data-can-login="${fn:escapeXml(canLogin)}"
      data-mode="${fn:escapeXml(mode)}" data-mpwd="${fn:escapeXml(mpwd)}" data-infos="${fn:escapeXml(infos)}"
      data-endpoints="${fn:escapeXml(applicationEndpoints)}">
<h1><c:out value="${layoutPageTitle}"/> <small><c:out value="${applicationVersion}"/></small></h1>

<form id="register">
    <h2>Register the product</h2>
    <label>Full name <input name="fullname" required></label>
    <label>User name <input name="username" required></label>
    <label>Email <input name="email" type="email" required></label>
    <label>Password <input name="password" type="password" required></label>
    <label class="ec2">EC2 instance id <input name="ec2InstanceId"></label>
    <button>Register</button>
</form>

<form id="credentials">
    <h2>Set the administrator credentials</h2>
    <label>User name <input name="username" required></label>
    <label>Password <input name="password" type="password" required></label>
    <button>Save</button>
</form>

<form id="login">
    <h2>Log in</h2>
    <label>User name <input name="username" required></label>
    <label>Password <input name="password" type="password"></label>
    <label><input name="rememberMe" type="checkbox" style="display: inline"> Remember me</label>
    <label class="eula"><input name="eula" type="checkbox" style="display: inline"> I agree to the license agreement</label>
    <button>Log in</button>
</form>

<form id="twoFa">
    <h2>Two-factor login</h2>
    <label>Key code <input name="keyCode" required autocomplete="one-time-code"></label>
    <button>Log in</button>
    <button type="button" id="sendKeyCode">Send the key code by email</button>
</form>

<form id="twoFaSetup">
    <h2>Two-factor login is not set up yet</h2>
    <button>Continue</button>
</form>

<p id="message"></p>

<script>
    var model = document.body.dataset;
    var endpoints = JSON.parse(model.endpoints);
    var userEmail = null;

    function show(id) {
        ['register', 'credentials', 'login', 'twoFa', 'twoFaSetup'].forEach(function (name) {
            document.getElementById(name).style.display = name === id ? 'block' : 'none';
        });
    }

    function message(text) {
        document.getElementById('message').textContent = text || '';
    }

    function enter() {
        window.location = model.mode === 'bmr'
            ? endpoints.bmrPoint + '?mode=bmr&mpwd=' + encodeURIComponent(model.mpwd) + '&infos=' + encodeURIComponent(model.infos)
            : endpoints.entryPoint;
    }

    function handleLogin(response) {
        if (response.userInfo && response.userInfo.email) {
            userEmail = response.userInfo.email;
        }
        switch (response.result) {
            case 'OK':
                enter();
                break;
            case 'REQUEST_LOGIN_TWO_FA':
                show('twoFa');
                break;
            case 'REQUEST_SETUP_TWO_FA':
                show('twoFaSetup');
                break;
            default:
                message(response.reason || response.result);
        }
    }

    function login(username, password, rememberMe) {
        var agreed = model.eulaMustAgree === 'true'
            ? Router.call('LicensingManagement', 'agreeToEula', [])
            : Promise.resolve();
        return agreed.then(function () {
            return Router.call('AuthenticationManagement', 'login', [username, password, rememberMe]);
        }).then(handleLogin);
    }

    function submit(id, action) {
        document.getElementById(id).onsubmit = function (event) {
            event.preventDefault();
            message('');
            action(event.target.elements).catch(function (error) {
                message(error.message);
            });
        };
    }

    submit('register', function (f) {
        return Router.call('RegistrationManagement', 'register',
            [f.fullname.value, f.username.value, f.email.value, f.password.value, f.ec2InstanceId.value || null])
            .then(function () { return login(f.username.value, f.password.value, false); });
    });
    submit('credentials', function (f) {
        return Router.call('AuthenticationManagement', 'configureDefaultCredentials', [{username: f.username.value, password: f.password.value}])
            .then(function () { return login(f.username.value, f.password.value, false); });
    });
    submit('login', function (f) {
        if (model.eulaMustAgree === 'true' && !f.eula.checked) {
            return Promise.reject(new Error('Please agree to the license agreement.'));
        }
        return login(f.username.value, f.password.value, f.rememberMe.checked);
    });
    submit('twoFa', function (f) {
        return Router.call('AuthenticationManagement', 'loginTwoFa', [{keyCode: f.keyCode.value}]).then(handleLogin);
    });
    submit('twoFaSetup', function () {
        return Router.call('AuthenticationManagement', 'loginWithoutTwoFa', []).then(handleLogin);
    });
    document.getElementById('sendKeyCode').onclick = function () {
        Router.call('AuthenticationManagement', 'sendKeyCodeToLogin', [userEmail]).then(function () {
            message('');
        }, function (error) {
            message(error.message);
        });
    };

    document.querySelector('#register .ec2').style.display = model.validateAwsEc2Instance === 'true' ? 'block' : 'none';
    document.querySelector('#login .eula').style.display = model.eulaMustAgree === 'true' ? 'block' : 'none';

    if (model.twoFaLoginPending === 'true') {
        show('twoFa');
    } else if (model.mustRegisterProduct === 'true' && model.credentialsConfigured !== 'true') {
        show('register');
    } else if (model.credentialsConfigured !== 'true') {
        show('credentials');
    } else {
        show('login');
        var canLogin = model.canLogin ? JSON.parse(model.canLogin) : {};
        if (canLogin.isPossible === false) {
            message('Too many failed attempts, wait ' + canLogin.waitTimeLeft + ' s.');
        }
    }
</script>
</body>
</html>
