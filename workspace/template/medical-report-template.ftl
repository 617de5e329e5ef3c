<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
<?mso-application progid="Word.Document"?>
<#-- 医疗零漫游（AC无线网络）优化报告，每台AC一份，由 002 ReportService.createReport 生成（Word 2003 XML）。
     数据：deviceName（区域+设备名）、createDate（巡检日期）、apFieldMap（ap-field-XX -> AP字段定义 CustomField），
     以及 detection-report.xml 的内容（workspace/medical/medical.js 的 getReportMap()）：
       acInfo：acName、model、softwareVersion、serialNumber；
       每个检测项一个 hash：order、detectionName、standard、acName、apCount、apProblemCount、problemApNames、content、
       apFieldXmlName、apList（出现问题的AP，key 为 apFieldMap[apFieldXmlName] 中各字段的 fieldEnName）。
     文字都未转义，这里用 ?xml 转义。 -->
<#macro cell text width color="000000"><w:tc><w:tcPr><w:tcW w:w="${width?c}" w:type="dxa"/></w:tcPr><w:p><w:r><w:rPr><w:color w:val="${color}"/></w:rPr><w:t>${text?xml}</w:t></w:r></w:p></w:tc></#macro>
<#macro headCell text width><w:tc><w:tcPr><w:tcW w:w="${width?c}" w:type="dxa"/><w:shd w:val="clear" w:color="auto" w:fill="D9D9D9"/></w:tcPr><w:p><w:r><w:rPr><w:b/></w:rPr><w:t>${text?xml}</w:t></w:r></w:p></w:tc></#macro>
<#macro tblPr><w:tblPr><w:tblW w:w="0" w:type="auto"/><w:tblBorders><w:top w:val="single" w:sz="4" w:space="0" w:color="000000"/><w:left w:val="single" w:sz="4" w:space="0" w:color="000000"/><w:bottom w:val="single" w:sz="4" w:space="0" w:color="000000"/><w:right w:val="single" w:sz="4" w:space="0" w:color="000000"/><w:insideH w:val="single" w:sz="4" w:space="0" w:color="000000"/><w:insideV w:val="single" w:sz="4" w:space="0" w:color="000000"/></w:tblBorders></w:tblPr></#macro>
<#macro heading text level=2><w:p><w:pPr><w:pStyle w:val="Heading${level}"/></w:pPr><w:r><w:rPr><w:b/></w:rPr><w:t>${text?xml}</w:t></w:r></w:p></#macro>
<#macro para text color="000000"><w:p><w:r><w:rPr><w:color w:val="${color}"/></w:rPr><w:t>${text?xml}</w:t></w:r></w:p></#macro>
<#-- 检测项：数据中带 apFieldXmlName 的 hash，按 order 排列 -->
<#assign detections = []>
<#list .data_model?keys as key>
<#assign value = .data_model[key]>
<#if value?is_hash && value.apFieldXmlName??><#assign detections = detections + [value]></#if>
</#list>
<#assign detections = detections?sort_by("order")>
<#assign ac = acInfo!{}>
<w:wordDocument xmlns:w="http://schemas.microsoft.com/office/word/2003/wordml" xml:space="preserve">
<w:fonts><w:defaultFonts w:ascii="宋体" w:fareast="宋体" w:h-ansi="宋体" w:cs="宋体"/></w:fonts>
<w:styles>
<w:style w:type="paragraph" w:default="on" w:styleId="Normal"><w:name w:val="Normal"/><w:pPr><w:spacing w:after="60"/></w:pPr><w:rPr><w:sz w:val="21"/></w:rPr></w:style>
<w:style w:type="paragraph" w:styleId="Heading1"><w:name w:val="heading 1"/><w:basedOn w:val="Normal"/><w:next w:val="Normal"/><w:pPr><w:jc w:val="center"/><w:spacing w:before="240" w:after="240"/><w:outlineLvl w:val="0"/></w:pPr><w:rPr><w:b/><w:sz w:val="36"/></w:rPr></w:style>
<w:style w:type="paragraph" w:styleId="Heading2"><w:name w:val="heading 2"/><w:basedOn w:val="Normal"/><w:next w:val="Normal"/><w:pPr><w:keepNext/><w:spacing w:before="240" w:after="120"/><w:outlineLvl w:val="1"/></w:pPr><w:rPr><w:b/><w:sz w:val="28"/></w:rPr></w:style>
<w:style w:type="paragraph" w:styleId="Heading3"><w:name w:val="heading 3"/><w:basedOn w:val="Normal"/><w:next w:val="Normal"/><w:pPr><w:keepNext/><w:spacing w:before="180" w:after="60"/><w:outlineLvl w:val="2"/></w:pPr><w:rPr><w:b/><w:sz w:val="24"/></w:rPr></w:style>
</w:styles>
<w:body>
<@heading "医疗无线网络（零漫游）优化报告" 1/>

<@heading "一、基本信息"/>
<w:tbl>
<@tblPr/>
<w:tblGrid><w:gridCol w:w="2000"/><w:gridCol w:w="7070"/></w:tblGrid>
<w:tr><@headCell "设备" 2000/><@cell (deviceName!"") 7070/></w:tr>
<w:tr><@headCell "AC名称" 2000/><@cell (ac.acName!"") 7070/></w:tr>
<w:tr><@headCell "AC型号" 2000/><@cell (ac.model!"") 7070/></w:tr>
<w:tr><@headCell "软件版本" 2000/><@cell (ac.softwareVersion!"") 7070/></w:tr>
<w:tr><@headCell "序列号" 2000/><@cell (ac.serialNumber!"") 7070/></w:tr>
<w:tr><@headCell "巡检日期" 2000/><@cell (createDate!"") 7070/></w:tr>
</w:tbl>

<@heading "二、检测结果汇总"/>
<w:tbl>
<@tblPr/>
<w:tblGrid><w:gridCol w:w="1600"/><w:gridCol w:w="2200"/><w:gridCol w:w="900"/><w:gridCol w:w="1100"/><w:gridCol w:w="3270"/></w:tblGrid>
<w:tr><@headCell "检测项" 1600/><@headCell "判定标准" 2200/><@headCell "AP数" 900/><@headCell "问题AP数" 1100/><@headCell "检测结果" 3270/></w:tr>
<#list detections as d>
<#assign color = ((d.apProblemCount!"0") == "0")?then("000000", "FF0000")>
<w:tr><@cell (d.detectionName!"") 1600/><@cell (d.standard!"") 2200/><@cell (d.apCount!"") 900/><@cell (d.apProblemCount!"") 1100 color/><@cell (d.content!"") 3270 color/></w:tr>
</#list>
</w:tbl>

<@heading "三、问题AP详情"/>
<#list detections as d>
<@heading (d?counter + ". " + (d.detectionName!"")) 3/>
<#assign color = ((d.apProblemCount!"0") == "0")?then("000000", "FF0000")>
<@para (d.content!"") color/>
<#assign fields = (apFieldMap[d.apFieldXmlName].customFieldItemList)![]>
<#if (d.apList!)?has_content && fields?has_content>
<w:tbl>
<@tblPr/>
<w:tblGrid><#list fields as f><w:gridCol w:w="${(f.fieldWidth * 90.7)?round?c}"/></#list></w:tblGrid>
<w:tr><#list fields as f><#assign width = (f.fieldWidth * 90.7)?round><@headCell (f.fieldName!"") width/></#list></w:tr>
<#list d.apList as ap>
<w:tr><#list fields as f><#assign width = (f.fieldWidth * 90.7)?round><@cell (ap[f.fieldEnName]!"") width color/></#list></w:tr>
</#list>
</w:tbl>
<#else>
<@para "无问题AP"/>
</#if>
</#list>

<w:sectPr><w:pgSz w:w="11906" w:h="16838"/><w:pgMar w:top="1440" w:right="1418" w:bottom="1440" w:left="1418" w:header="851" w:footer="992" w:gutter="0"/></w:sectPr>
</w:body>
</w:wordDocument>
