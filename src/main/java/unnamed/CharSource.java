package unnamed;

/**
 * Base of the per-script glyph composers: feeds the word's characters one by one and collects the
 * glyphs of a syllable.
 */
public abstract class CharSource {
    public char[] scratch = new char[16];
    /**
     * Character read before currentChar.
     */
    public char lastChar;
    public char currentChar;
    /** sum of the glyph advances of the syllable */
    public int offset;
    public TextCursor[] children;
    /** glyph advances of the font */
    public byte[] advances;
    /** glyph bitmap widths of the font */
    public byte[] glyphWidths;
    /** the word, ended by a '\0' */
    public char[] source;
    public int length;
    public int position;
    public boolean endReached;
    public boolean ready;
    public boolean useAltGlyphs;

    /**
     * Takes currentChar. Returns the width of the glyphs now ready in children, or 0 while a
     * syllable is still open.
     */
    public abstract int compose();

    public abstract void reset();

    /**
     * Reads the next character of the word, the '\0' terminator included.
     */
    public final void advance() {
        // Index length is also read: it holds the '\0'. With length 3, indices 0 to 3 are read,
        // and the next call sets endReached.
        if (position > length) {
            endReached = true;
            return;
        }
        currentChar = source[position++];
    }
}
