/*
 * RIIP 公共脚本头（com/prirarix/riip/core/common-header.js）
 * 每个脚本引擎最先加载它：采集（CollectService，绑定 crt、console、user）、
 * 规则（RuleService，绑定 $、commandResultMap、console）、离线设备信息（OfflineDeviceInfoService）。
 * 之后加载插件的 collect-header.js / rule-header.js，插件中的同名函数会覆盖这里的定义。
 * 顶层不要访问 crt、user、$、commandResultMap：规则和离线引擎中没有 crt、user。
 */

/*
 * 发送命令（加回车）并读取到结束符 endStr 或超时（秒），返回读到的文本。
 * 批量配置、固件升级直接调用，例如 execute('show cpu', '#', 2)
 */
function execute(cmd, endStr, timeout) {
    crt.screen.Send(cmd + "\r");
    return crt.screen.ReadString(endStr, timeout);
}
