package coldfusion.wddx;

/**
 * How one character below 256 is written: as is, or as the given encoding.
 */
class SpecialCharInfo {
    boolean isSpecialChar;
    /**
     * Replacement text written for the character when isSpecialChar is true.
     */
    String encoding;

    SpecialCharInfo(boolean isSpecialChar, String encoding) {
        this.isSpecialChar = isSpecialChar;
        this.encoding = encoding;
    }
}
