package coldfusion.wddx;

/**
 * Escaping tables for the 256 lowest characters. In element text, control characters become
 * WDDX char elements; in attribute values they become character references. Characters from
 * 0x7F up are written as character references in both, so the output is plain ASCII.
 */
class UTF8Converter {
    private static final SpecialCharInfo[] charInfo = new SpecialCharInfo[256];
    private static final SpecialCharInfo[] attrCharInfo = new SpecialCharInfo[256];

    static {
        for (int c = 0; c < 256; c++) {
            // Always two lowercase hex digits: 13 gives "0d", 200 gives "c8".
            String hex = (c < 16 ? "0" : "") + Integer.toHexString(c);
            boolean special = c < 0x20 || c >= 0x7F;
            // In element text a control character becomes a char element (13 gives <char
            // code='0d'/>); from 0x7F up it becomes a reference.
            charInfo[c] = new SpecialCharInfo(special, c < 0x20 ? "<char code='" + hex + "'/>" : "&#x" + hex + ";");
            attrCharInfo[c] = new SpecialCharInfo(special, "&#x" + hex + ";");
        }
        // These run after the loop so they replace the defaults it set for the markup characters.
        charInfo['<'] = attrCharInfo['<'] = new SpecialCharInfo(true, "&lt;");
        charInfo['>'] = attrCharInfo['>'] = new SpecialCharInfo(true, "&gt;");
        charInfo['&'] = attrCharInfo['&'] = new SpecialCharInfo(true, "&amp;");
        // Quotes are escaped only in attribute values; element text keeps them as they are.
        attrCharInfo['\''] = new SpecialCharInfo(true, "&apos;");
        attrCharInfo['"'] = new SpecialCharInfo(true, "&quot;");
    }

    static SpecialCharInfo[] getCharInfo() {
        return charInfo;
    }

    static SpecialCharInfo[] getAttrCharInfo() {
        return attrCharInfo;
    }
}
