/*
 * 规则头部：检查结果常量和取命令结果的函数。
 * 常量的值就是 RuleResultType 的 value，规则的 run() 只返回这些常量。
 * 顶层不访问 $、commandResultMap、console：离线读取设备信息时也会加载本头部，那里没有这些变量。
 */
var OK = 1;
var RISK = 2;
var PROBLEM = 3;
var TO_BE_CONFIRMED = 4;

function _result(map, cmd) {
    var v = map.get(cmd);
    return v == null ? "" : String(v);
}

/* 命令的结果（巡检；状态对比时为第二次采集的结果） */
function out(cmd) {
    return _result(typeof $ !== "undefined" ? $ : commandResultMap, cmd);
}

/* 状态对比：第一次采集的结果 */
function out1(cmd) {
    return _result(commandResultMap1, cmd);
}

/* 状态对比：第二次采集的结果 */
function out2(cmd) {
    return _result(commandResultMap2, cmd);
}

/* text 中 re 的第一个分组转成数字，找不到时抛出异常（规则记为执行出错） */
function num(re, text) {
    var m = re.exec(text);
    if (!m) {
        throw "命令结果中找不到 " + re;
    }
    return parseFloat(m[1]);
}

/* "名称 : 值" 形式的行中的值，找不到时为空串 */
function field(name, text) {
    var m = new RegExp(name + "\\s*:\\s*(.*)").exec(text);
    return m ? m[1].replace(/\s+$/, "") : "";
}

/* 按行去掉行尾空白和空行，比较两次采集的结果时使用 */
function lines(text) {
    var result = [];
    var all = String(text).split(/\r\n|\n|\r/);
    for (var i = 0; i < all.length; i++) {
        var line = all[i].replace(/\s+$/, "");
        if (line != "") {
            result.push(line);
        }
    }
    return result.join("\n");
}

/* 版本号中的数字，如 S29_RGOS 11.4(1)B12P8 -> [11, 4, 1, 12, 8]（只取最后一个空格之后的部分） */
function versionNumbers(version) {
    var v = String(version).replace(/\s+$/, "");
    var parts = v.substring(v.lastIndexOf(" ") + 1).match(/\d+/g);
    var result = [];
    for (var i = 0; parts && i < parts.length; i++) {
        result.push(parseInt(parts[i], 10));
    }
    return result;
}

/* 比较两个版本：a 较旧返回负数，相同返回 0，a 较新返回正数 */
function compareVersion(a, b) {
    var x = versionNumbers(a), y = versionNumbers(b);
    for (var i = 0; i < Math.max(x.length, y.length); i++) {
        var d = (i < x.length ? x[i] : 0) - (i < y.length ? y[i] : 0);
        if (d != 0) {
            return d;
        }
    }
    return 0;
}
