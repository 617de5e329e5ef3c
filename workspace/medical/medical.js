/*
 * 医疗零漫游检测：检测函数。detection-template.xml 中的每个检测项调用这里的一个函数，
 * 函数返回检测结果的 JSON 字符串（DetectionResultItem）：
 *   acMap          检测结果列表的一行，key 为 ac-field.xml 中的 fieldEnName
 *   apResultList   出现问题的AP，每个AP一个对象，key 为 apFieldXmlName 所指 ap-field-XX.xml 中的 fieldEnName
 *   apFieldXmlName AP详情的字段文件名（不含 .xml）
 * 所有检测结束后 Java 端调用 getReportMap()，返回报告内容的 JSON 字符串（medical-report-template.ftl 使用）。
 */

/* 报告内容：检测项 key -> 该检测项的报告信息；acInfo -> AC信息 */
var REPORT_MAP = {};

/* 信道利用率（%）不低于该值为问题 */
var MAX_CHANNEL_UTILIZATION = 70;
/* 底噪（dBm）高于该值为问题 */
var MAX_NOISE_FLOOR = -85;

/* 记录报告内容并返回检测结果 JSON；aps 为参与检测的AP数，problems 为出现问题的AP */
function detectionResult(key, order, detectionName, standard, apFieldXmlName, aps, problems, result) {
    var names = [];
    for (var i = 0; i < problems.length; i++) {
        names.push(problems[i].apName);
    }
    REPORT_MAP[key] = {
        order: String(order),
        detectionName: detectionName,
        standard: standard,
        acName: acName(),
        apCount: String(aps),
        apProblemCount: String(problems.length),
        problemApNames: names.join("、"),
        content: result,
        apFieldXmlName: apFieldXmlName,
        apList: problems
    };
    var json = JSON.stringify({
        acMap: {
            detectionName: detectionName,
            acName: acName(),
            apCount: String(aps),
            apProblemCount: String(problems.length),
            result: result
        },
        apResultList: problems,
        apFieldXmlName: apFieldXmlName
    });
    console.log(detectionName + "：" + result);
    console.log(json);
    return json;
}

/* AP运行状态：状态不是 Run（离线）的AP为问题 */
function intelligenceUnitDetection() {
    var aps = apList();
    var problems = [];
    for (var i = 0; i < aps.length; i++) {
        var ap = aps[i];
        if (ap.state != "Run") {
            problems.push({
                apName: ap.apName,
                apIp: ap.apIp,
                apMac: ap.apMac,
                state: ap.state,
                suggestion: "AP离线，终端无法漫游到该AP：检查AP供电、上联链路及与AC的连接"
            });
        }
    }
    var result = problems.length == 0 ? "全部" + aps.length + "个AP在线"
            : problems.length + "个AP离线：" + names(problems);
    return detectionResult("apState", 1, "AP运行状态", "AP状态为Run（在线）", "ap-field-01", aps.length, problems, result);
}

/* 信道利用率：不低于 MAX_CHANNEL_UTILIZATION 的射频为问题 */
function channelUtilizationDetection() {
    var radios = radioList();
    var problems = [];
    for (var i = 0; i < radios.length; i++) {
        var r = radios[i];
        if (parseFloat(r.utilization) >= MAX_CHANNEL_UTILIZATION) {
            problems.push({
                apName: r.apName,
                band: r.band,
                channel: r.channel,
                utilization: r.utilization,
                staCount: r.staCount,
                suggestion: "信道繁忙，漫游时易丢包、时延大：调整信道，降低同信道AP密度或限制接入终端数"
            });
        }
    }
    var result = problems.length == 0 ? "全部" + radios.length + "个AP信道利用率正常"
            : problems.length + "个AP信道利用率过高：" + values(problems, "utilization", "%");
    return detectionResult("channelUtilization", 2, "信道利用率", "信道利用率低于" + MAX_CHANNEL_UTILIZATION + "%",
            "ap-field-02", radios.length, problems, result);
}

/* 底噪：高于 MAX_NOISE_FLOOR 的射频为问题 */
function noiseFloorDetection() {
    var radios = radioList();
    var problems = [];
    for (var i = 0; i < radios.length; i++) {
        var r = radios[i];
        if (parseFloat(r.noise) > MAX_NOISE_FLOOR) {
            problems.push({
                apName: r.apName,
                band: r.band,
                channel: r.channel,
                noise: r.noise,
                suggestion: "底噪过高，信噪比低：排查周边干扰源（微波炉、医疗设备、非法AP），更换信道"
            });
        }
    }
    var result = problems.length == 0 ? "全部" + radios.length + "个AP底噪正常"
            : problems.length + "个AP底噪过高：" + values(problems, "noise", "dBm");
    return detectionResult("noiseFloor", 3, "底噪", "底噪不高于" + MAX_NOISE_FLOOR + "dBm", "ap-field-03",
            radios.length, problems, result);
}

/* 报告内容：各检测项的报告信息及AC信息 */
function getReportMap() {
    REPORT_MAP.acInfo = acInfo();
    return JSON.stringify(REPORT_MAP);
}

/* AP名称，以、分隔 */
function names(aps) {
    var list = [];
    for (var i = 0; i < aps.length; i++) {
        list.push(aps[i].apName);
    }
    return list.join("、");
}

/* AP名称及某项的值，如 AP-02(85%) */
function values(aps, key, unit) {
    var list = [];
    for (var i = 0; i < aps.length; i++) {
        list.push(aps[i].apName + "(" + aps[i][key] + unit + ")");
    }
    return list.join("、");
}
