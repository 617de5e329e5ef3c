<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<?mso-application progid="Word.Document"?>
<#-- 任务包巡检汇总报告，由 ReportService.gernerateSummaryReport 生成（Word 2003 XML）。
     dataList 中每台设备的 deviceName 和各列表项的 ruleCode、name、type、suggest 已由 ReportService 做过 XML 转义，这里原样输出；其余文字用 ?xml 转义。 -->
<#macro cell text width><w:tc><w:tcPr><w:tcW w:w="${width?c}" w:type="dxa"/></w:tcPr><w:p><w:r><w:t>${text}</w:t></w:r></w:p></w:tc></#macro>
<#macro headCell text width><w:tc><w:tcPr><w:tcW w:w="${width?c}" w:type="dxa"/><w:shd w:val="clear" w:color="auto" w:fill="D9D9D9"/></w:tcPr><w:p><w:r><w:rPr><w:b/></w:rPr><w:t>${text}</w:t></w:r></w:p></w:tc></#macro>
<#macro tblPr><w:tblPr><w:tblW w:w="0" w:type="auto"/><w:tblBorders><w:top w:val="single" w:sz="4" w:space="0" w:color="000000"/><w:left w:val="single" w:sz="4" w:space="0" w:color="000000"/><w:bottom w:val="single" w:sz="4" w:space="0" w:color="000000"/><w:right w:val="single" w:sz="4" w:space="0" w:color="000000"/><w:insideH w:val="single" w:sz="4" w:space="0" w:color="000000"/><w:insideV w:val="single" w:sz="4" w:space="0" w:color="000000"/></w:tblBorders></w:tblPr></#macro>
<#macro heading text level=2><w:p><w:pPr><w:pStyle w:val="Heading${level}"/></w:pPr><w:r><w:rPr><w:b/></w:rPr><w:t>${text}</w:t></w:r></w:p></#macro>
<#macro itemTable title items>
<@heading title + "（" + items?size + "项）" 3/>
<#if items?has_content>
<w:tbl>
<@tblPr/>
<w:tblGrid><w:gridCol w:w="1200"/><w:gridCol w:w="2000"/><w:gridCol w:w="1300"/><w:gridCol w:w="800"/><w:gridCol w:w="3770"/></w:tblGrid>
<w:tr><@headCell "规则编号" 1200/><@headCell "规则名称" 2000/><@headCell "规则类型" 1300/><@headCell "扣分" 800/><@headCell "建议" 3770/></w:tr>
<#list items as item>
<w:tr><@cell (item.ruleCode!"") 1200/><@cell (item.name!"") 2000/><@cell (item.type!"") 1300/><@cell item.riskScore 800/><@cell (item.suggest!"") 3770/></w:tr>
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
<w:p><w:pPr><w:pStyle w:val="Heading1"/></w:pPr><w:r><w:rPr><w:b/></w:rPr><w:t>巡检汇总报告</w:t></w:r></w:p>

<@heading "汇总"/>
<w:tbl>
<@tblPr/>
<w:tblGrid><w:gridCol w:w="1295"/><w:gridCol w:w="1295"/><w:gridCol w:w="1296"/><w:gridCol w:w="1296"/><w:gridCol w:w="1296"/><w:gridCol w:w="1296"/><w:gridCol w:w="1296"/></w:tblGrid>
<w:tr><@headCell "设备数" 1295/><@headCell "平均得分" 1295/><@headCell "规则总数" 1296/><@headCell "正常" 1296/><@headCell "风险" 1296/><@headCell "问题" 1296/><@headCell "待确认" 1296/></w:tr>
<w:tr><@cell dataList?size 1295/><@cell scoreAvg 1295/><@cell ruleTotalSum 1296/><@cell normalNumberSum 1296/><@cell riskNumberSum 1296/><@cell questionNumberSum 1296/><@cell confirmNumberSum 1296/></w:tr>
</w:tbl>

<@heading "设备一览"/>
<w:tbl>
<@tblPr/>
<w:tblGrid><w:gridCol w:w="1700"/><w:gridCol w:w="1100"/><w:gridCol w:w="1700"/><w:gridCol w:w="760"/><w:gridCol w:w="762"/><w:gridCol w:w="762"/><w:gridCol w:w="762"/><w:gridCol w:w="762"/><w:gridCol w:w="762"/></w:tblGrid>
<w:tr><@headCell "设备名称" 1700/><@headCell "设备类型" 1100/><@headCell "巡检日期" 1700/><@headCell "得分" 760/><@headCell "规则数" 762/><@headCell "正常" 762/><@headCell "风险" 762/><@headCell "问题" 762/><@headCell "待确认" 762/></w:tr>
<#list dataList as data>
<w:tr><@cell (data.deviceName!"") 1700/><@cell (data.deviceType!"")?xml 1100/><@cell (data.year!"")?xml 1700/><@cell data.score 760/><@cell data.ruleTotal 762/><@cell data.normalNumber 762/><@cell data.riskNumber 762/><@cell data.questionNumber 762/><@cell data.confirmNumber 762/></w:tr>
</#list>
</w:tbl>

<#list dataList as data>
<@heading "设备：" + (data.deviceName!"") + "（得分：" + data.score + "分）"/>
<@itemTable "问题项" data.questionList/>
<@itemTable "风险项" data.riskList/>
<@itemTable "待确认项" data.confirmList/>
<@itemTable "正常项" data.normalList/>
</#list>

<w:sectPr><w:pgSz w:w="11906" w:h="16838"/><w:pgMar w:top="1440" w:right="1418" w:bottom="1440" w:left="1418" w:header="851" w:footer="992" w:gutter="0"/></w:sectPr>
</w:body>
</w:wordDocument>
