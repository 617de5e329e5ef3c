<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<?mso-application progid="Word.Document"?>
<#-- 规则汇总报告，由 ReportService.gernerateSummaryReportByH3C / gernerateRoleSummaryReportByH3C 生成（Word 2003 XML）。
     ruleResultInfos 中的 deviceName 已由 ReportService 做过 XML 转义，这里原样输出；其余文字用 ?xml 转义。
     ruleList1~ruleList5：检查正常的规则，依次为软件状态、硬件状态、运行状态、调试信息、可靠性。 -->
<#macro cell text width><w:tc><w:tcPr><w:tcW w:w="${width?c}" w:type="dxa"/></w:tcPr><w:p><w:r><w:t>${text}</w:t></w:r></w:p></w:tc></#macro>
<#macro headCell text width><w:tc><w:tcPr><w:tcW w:w="${width?c}" w:type="dxa"/><w:shd w:val="clear" w:color="auto" w:fill="D9D9D9"/></w:tcPr><w:p><w:r><w:rPr><w:b/></w:rPr><w:t>${text}</w:t></w:r></w:p></w:tc></#macro>
<#macro tblPr><w:tblPr><w:tblW w:w="0" w:type="auto"/><w:tblBorders><w:top w:val="single" w:sz="4" w:space="0" w:color="000000"/><w:left w:val="single" w:sz="4" w:space="0" w:color="000000"/><w:bottom w:val="single" w:sz="4" w:space="0" w:color="000000"/><w:right w:val="single" w:sz="4" w:space="0" w:color="000000"/><w:insideH w:val="single" w:sz="4" w:space="0" w:color="000000"/><w:insideV w:val="single" w:sz="4" w:space="0" w:color="000000"/></w:tblBorders></w:tblPr></#macro>
<#macro heading text level=2><w:p><w:pPr><w:pStyle w:val="Heading${level}"/></w:pPr><w:r><w:rPr><w:b/></w:rPr><w:t>${text}</w:t></w:r></w:p></#macro>
<#macro para label text><w:p><w:r><w:rPr><w:b/></w:rPr><w:t>${label}</w:t></w:r><w:r><w:t>${text}</w:t></w:r></w:p></#macro>
<#macro okTable title rules>
<@heading title 3/>
<#if rules?has_content>
<w:tbl>
<@tblPr/>
<w:tblGrid><w:gridCol w:w="6070"/><w:gridCol w:w="3000"/></w:tblGrid>
<w:tr><@headCell "规则名称" 6070/><@headCell "正常设备数" 3000/></w:tr>
<#list rules as rule>
<w:tr><@cell (rule.ruleName!"")?xml 6070/><@cell rule.count 3000/></w:tr>
</#list>
</w:tbl>
<#else>
<w:p><w:r><w:t>无</w:t></w:r></w:p>
</#if>
</#macro>
<w:wordDocument xmlns:w="http://schemas.microsoft.com/office/word/2003/wordml" xml:space="preserve">
<w:fonts><w:defaultFonts w:ascii="宋体" w:fareast="宋体" w:h-ansi="宋体" w:cs="宋体"/></w:fonts>
<w:styles>
<w:style w:type="paragraph" w:default="on" w:styleId="Normal"><w:name w:val="Normal"/><w:pPr><w:spacing w:after="60"/></w:pPr><w:rPr><w:sz w:val="21"/></w:rPr></w:style>
<w:style w:type="paragraph" w:styleId="Heading1"><w:name w:val="heading 1"/><w:basedOn w:val="Normal"/><w:next w:val="Normal"/><w:pPr><w:jc w:val="center"/><w:spacing w:before="240" w:after="240"/><w:outlineLvl w:val="0"/></w:pPr><w:rPr><w:b/><w:sz w:val="36"/></w:rPr></w:style>
<w:style w:type="paragraph" w:styleId="Heading2"><w:name w:val="heading 2"/><w:basedOn w:val="Normal"/><w:next w:val="Normal"/><w:pPr><w:keepNext/><w:spacing w:before="240" w:after="120"/><w:outlineLvl w:val="1"/></w:pPr><w:rPr><w:b/><w:sz w:val="28"/></w:rPr></w:style>
<w:style w:type="paragraph" w:styleId="Heading3"><w:name w:val="heading 3"/><w:basedOn w:val="Normal"/><w:next w:val="Normal"/><w:pPr><w:keepNext/><w:spacing w:before="120" w:after="60"/><w:outlineLvl w:val="2"/></w:pPr><w:rPr><w:b/><w:sz w:val="24"/></w:rPr></w:style>
</w:styles>
<w:body>
<w:p><w:pPr><w:pStyle w:val="Heading1"/></w:pPr><w:r><w:rPr><w:b/></w:rPr><w:t>规则汇总报告</w:t></w:r></w:p>

<@heading "巡检设备"/>
<@para label="巡检设备数：" text=deviceCounts/>
<w:tbl>
<@tblPr/>
<w:tblGrid><w:gridCol w:w="6070"/><w:gridCol w:w="3000"/></w:tblGrid>
<w:tr><@headCell "设备型号" 6070/><@headCell "台数" 3000/></w:tr>
<#list (productmodelMap!{}) as model, count>
<w:tr><@cell (model!"")?xml 6070/><@cell count 3000/></w:tr>
</#list>
</w:tbl>

<@heading "风险、问题和待确认的规则（" + H3CruleResult?size + "条）"/>
<#list H3CruleResult as ruleResult>
<@heading (ruleResult?index + 1) + ". " + (ruleResult.ruleName!"")?xml 3/>
<@para label="描述：" text=(ruleResult.description!"")?xml/>
<@para label="建议：" text=(ruleResult.suggestion!"")?xml/>
<w:tbl>
<@tblPr/>
<w:tblGrid><w:gridCol w:w="1800"/><w:gridCol w:w="2000"/><w:gridCol w:w="1700"/><w:gridCol w:w="2170"/><w:gridCol w:w="1400"/></w:tblGrid>
<w:tr><@headCell "设备型号" 1800/><@headCell "设备名称" 2000/><@headCell "设备IP" 1700/><@headCell "软件版本" 2170/><@headCell "检查结果" 1400/></w:tr>
<#list ruleResult.ruleResultInfos as info>
<w:tr><@cell (info.deviceModel!"")?xml 1800/><@cell (info.deviceName!"") 2000/><@cell (info.deviceIp!"")?xml 1700/><@cell (info.softwareVersion!"")?xml 2170/><@cell (info.ruleResultType.text)!"" 1400/></w:tr>
</#list>
</w:tbl>
<#else>
<w:p><w:r><w:t>无</w:t></w:r></w:p>
</#list>

<@heading "检查正常的规则"/>
<@okTable "软件状态" ruleList1/>
<@okTable "硬件状态" ruleList2/>
<@okTable "运行状态" ruleList3/>
<@okTable "调试信息" ruleList4/>
<@okTable "可靠性" ruleList5/>

<w:sectPr><w:pgSz w:w="11906" w:h="16838"/><w:pgMar w:top="1440" w:right="1418" w:bottom="1440" w:left="1418" w:header="851" w:footer="992" w:gutter="0"/></w:sectPr>
</w:body>
</w:wordDocument>
