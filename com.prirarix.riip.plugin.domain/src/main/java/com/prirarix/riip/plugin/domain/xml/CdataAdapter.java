/*
 * Wraps a field's text in a CDATA section when JAXB writes XML and returns it unchanged when
 * reading. The markers survive only if the marshaller's escape handler passes text starting with
 * "<![CDATA[" through unescaped, as MyCharacterEscapeHandler does.
 */
package com.prirarix.riip.plugin.domain.xml;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * 将字段内容包在 CDATA 中输出（脚本等含特殊字符的文本），需配合 CdataEscapeHandler 使用
 */
public class CdataAdapter extends XmlAdapter<String, String> {

    private static final String CDATA_PREFIX = "<![CDATA[";
    private static final String CDATA_SUFFIX = "]]>";

    @Override
    public String unmarshal(String v) throws Exception {
        // The XML parser has already removed the CDATA markers, so the text arrives as plain
        // content.
        return v;
    }

    /**
     * Example: "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>", which a parser reads as the
     * sections "a]]" and ">b", giving back the original text; null stays null.
     */
    @Override
    public String marshal(String v) throws Exception {
        if (v == null) {
            return null;
        }
        // 内容中的 "]]>" 会提前结束 CDATA，拆成两段
        return CDATA_PREFIX + v.replace(CDATA_SUFFIX, "]]" + CDATA_SUFFIX + CDATA_PREFIX + ">") + CDATA_SUFFIX;
    }
}
