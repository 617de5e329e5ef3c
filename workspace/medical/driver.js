/*
 * 医疗零漫游检测：登录AC。Java 端按连接协议调用 telnetLogin()、sshLogin() 或 serialLogin()，
 * 返回 true 表示登录成功（用户名、密码 -> enable -> terminal length 0）。
 * 只定义函数，顶层没有语句；execute()、learnPrompt() 在公共头部 common-header.js 中。
 */
function _login() {
    var s = crt.screen;
    var i = s.WaitForStrings(["Username:", "Password:", ">", "#"], 15);
    if (i == 1) {
        s.Send(user.username + "\r");
        i = s.WaitForStrings(["Password:"], 10) == 1 ? 2 : 0;
    }
    if (i == 2) {
        s.Send(user.password + "\r");
        i = s.WaitForStrings(["Username:", "Password:", ">", "#"], 10);
        if (i < 3) {
            return false;
        }
    }
    if (i == 3) {
        s.Send("enable\r");
        var j = s.WaitForStrings(["Password:", "#", ">"], 10);
        if (j == 1) {
            s.Send(user.superPassword + "\r");
            j = s.WaitForStrings(["#", "Password:", ">"], 10) == 1 ? 2 : 0;
        }
        if (j != 2) {
            return false;
        }
        i = 4;
    }
    if (i != 4) {
        return false;
    }
    learnPrompt();
    execute("terminal length 0", PROMPT, 5);
    return true;
}

function telnetLogin() {
    return _login();
}

function sshLogin() {
    return _login();
}

function serialLogin() {
    return _login();
}
