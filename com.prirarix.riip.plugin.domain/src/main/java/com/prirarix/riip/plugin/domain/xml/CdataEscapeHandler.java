/*
 * Escapes text for JAXB output, writing text that begins with a CDATA opener without escaping and
 * passing all other text to JAXB's minimal escaper.
 */
package com.prirarix.riip.plugin.domain.xml;

import com.sun.xml.bind.marshaller.CharacterEscapeHandler;
import com.sun.xml.bind.marshaller.MinimumEscapeHandler;

import java.io.IOException;
import java.io.Writer;

public class CdataEscapeHandler implements CharacterEscapeHandler {

    /**
     * Compared against the whole buffer from index zero, not only the start..len range.
     */
    private static final String CDATA_PREFIX = "<![CDATA[";

    @Override
    public void escape(char[] buf, int start, int len, boolean isAttVal,
            Writer out) throws IOException {
        // CDATA sections are written as-is; everything else gets minimal escaping
        if (new String(buf).startsWith(CDATA_PREFIX)) {
            // Writes only the requested range, leaving any markup in it literal.
            out.write(buf, start, len);
        } else {
            MinimumEscapeHandler.theInstance.escape(buf, start, len, isAttVal,
                    out);
        }

    }

}
