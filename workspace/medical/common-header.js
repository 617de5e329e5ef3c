/*
 * 医疗零漫游检测：公共头部。每个会话最先加载（检测任务 MedicalTaskService、脚本测试 MedicalTestService），
 * 之后是登录脚本 driver.js、检测头部 detection-header.js 和检测脚本 medical.js。
 * 绑定：crt（设备会话）、console（输出到脚本测试界面）、user（登录用户名和密码）。
 */

/* 设备提示符（如 AC1#），登录后学习；不赋初值，重复加载时不会被清掉 */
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
