<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title>登录</title>
</head>
<body>
<form id="login">
    <p><label>用户名 <input name="username" autofocus></label></p>
    <p><label>密码 <input name="password" type="password"></label></p>
    <p><button type="submit">登录</button> <a href="${pageContext.request.contextPath}/test?oauth=1">单点登录</a></p>
</form>
<p id="answer"></p>
<script>
    // 以JSON提交用户信息，并显示认证接口的回答
    document.getElementById('login').onsubmit = function (event) {
        event.preventDefault();
        var xhr = new XMLHttpRequest();
        xhr.open('POST', '${pageContext.request.contextPath}/authenticate');
        xhr.setRequestHeader('Content-Type', 'application/json;charset=UTF-8');
        xhr.onload = function () {
            document.getElementById('answer').textContent = xhr.status + ' ' + xhr.responseText;
        };
        xhr.send(JSON.stringify({username: this.username.value, password: this.password.value}));
    };
</script>
</body>
</html>
