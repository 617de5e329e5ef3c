/*
 * 医疗零漫游检测：检测头部，登录后加载。读取AC上的信息（AC本身、AP列表、AP射频），供 medical.js 中的检测函数使用。
 * 命令：show version、show ap-config summary、show ap-config radio。
 */

/* 执行一条命令，读到提示符为止，返回命令的输出 */
function show(cmd, timeout) {
    return String(execute(cmd, PROMPT, timeout ? timeout : 30));
}

/* AC名称：提示符去掉末尾的 # 或 > */
function acName() {
    return String(PROMPT ? PROMPT : "").replace(/[#>]$/, "");
}

/* "名称 : 值" 形式的行中的值 */
function field(name, text) {
    var m = new RegExp(name + "\\s*:\\s*(.*)").exec(text);
    return m ? m[1].replace(/\s+$/, "") : "";
}

/* 表格的数据行：分隔线（---）之后、提示符之前的非空行，按空白拆成列 */
function tableRows(text) {
    var rows = [];
    var started = false;
    var lines = text.split(/\r\n|\n|\r/);
    for (var i = 0; i < lines.length; i++) {
        var line = lines[i].replace(/\s+$/, "");
        if (/^-{3,}/.test(line)) {
            started = true;
            continue;
        }
        if (!started || line == "" || line == PROMPT) {
            continue;
        }
        rows.push(line.split(/\s+/));
    }
    return rows;
}

/* AC的型号、软件版本、序列号（show version） */
function acInfo() {
    var text = show("show version");
    var desc = field("System description", text);
    var m = /\(([^()]+)\)[^()]*$/.exec(desc);
    return {
        acName: acName(),
        model: m ? m[1] : desc,
        softwareVersion: field("System software version", text),
        serialNumber: field("System serial number", text)
    };
}

/* AP列表（show ap-config summary）：AP名称、IP、MAC、状态（Run 为在线）、接入终端数 */
function apList() {
    var rows = tableRows(show("show ap-config summary"));
    var aps = [];
    for (var i = 0; i < rows.length; i++) {
        var r = rows[i];
        aps.push({ apName: r[0], apIp: r[1], apMac: r[2], state: r[3], staCount: r[4] });
    }
    return aps;
}

/* 在线AP的射频（show ap-config radio）：射频、频段、信道、信道利用率(%)、底噪(dBm)、接入终端数 */
function radioList() {
    var rows = tableRows(show("show ap-config radio"));
    var radios = [];
    for (var i = 0; i < rows.length; i++) {
        var r = rows[i];
        radios.push({ apName: r[0], radio: r[1], band: r[2], channel: r[3], utilization: r[4], noise: r[5], staCount: r[6] });
    }
    return radios;
}
