/*
 * 采集头部：驱动和采集项共用的函数，Java 端按名字调用 execute() 和 initHostName()。
 * 与各采集项一起合并成 collect.js，所以保持 ES5 写法。
 */
var PLUGIN_ID = "prirarix_DEMO_SWITCH";
var SPLITTER = "!---cmd";
/* 设备提示符（如 SW1#），登录后学习；不赋初值，头部重复加载时不会被清掉 */
var PROMPT;

/* 发送一条命令，读取回显直到出现 endStr，timeout 单位为秒 */
function execute(cmd, endStr, timeout) {
    crt.screen.Send(cmd + "\r");
    return crt.screen.ReadString(endStr, timeout ? timeout : 10);
}

/* 发送空行，取回显的最后一行作为提示符 */
function learnPrompt() {
    var lines = String(execute("", "#", 5)).split(/\r\n|\n|\r/);
    PROMPT = lines[lines.length - 1].replace(/\s+$/, "");
    return PROMPT;
}

/* 巡检登录后调用：学习提示符并关闭分屏 */
function initHostName() {
    learnPrompt();
    execute("terminal length 0", PROMPT, 5);
}

/* 第一个采集项：写入插件标识和命令分隔符（以 ! 开头的行设备不执行） */
function begin() {
    if (PROMPT) {
        execute("", PROMPT, 5);
    } else {
        learnPrompt();
    }
    execute("!---mark _pluginId_:" + PLUGIN_ID, PROMPT, 5);
    execute("!splitter:" + SPLITTER, PROMPT, 5);
}

/* 特权模式下执行一条命令，命令前先写一行分隔符，结果读到提示符为止 */
function executeWithEnable(cmd, timeout) {
    execute(SPLITTER + " " + cmd, PROMPT, 5);
    return execute(cmd, PROMPT, timeout ? timeout : 30);
}
