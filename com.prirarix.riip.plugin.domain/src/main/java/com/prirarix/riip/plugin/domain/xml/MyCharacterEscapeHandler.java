/*
 * JAXB escape handler that writes text starting with "<![CDATA[" exactly as given and hands every
 * other chunk to the standard minimum escaping. It pairs with CdataAdapter, whose CDATA markers
 * would otherwise be escaped into literal text.
 */
package com.prirarix.riip.plugin.domain.xml;

import com.sun.xml.bind.marshaller.CharacterEscapeHandler;
import com.sun.xml.bind.marshaller.MinimumEscapeHandler;

import java.io.IOException;
import java.io.Writer;

/**
 * 转义处理：CDATA 段原样输出，其余文本只做最小转义（&amp;、&lt;、&gt;，属性值中再加 &quot;）
 */
public class MyCharacterEscapeHandler implements CharacterEscapeHandler {

    private static final String CDATA_PREFIX = "<![CDATA[";

    @Override
    public void escape(char[] buf, int start, int len, boolean isAttVal,
            Writer out) throws IOException {
        // The check covers only element text and only the start of the chunk, so attribute values
        // are always escaped.
        if (!isAttVal && new String(buf, start, len).startsWith(CDATA_PREFIX)) {
            out.write(buf, start, len);
        } else {
            MinimumEscapeHandler.theInstance.escape(buf, start, len, isAttVal,
                    out);
        }
    }

}
