package unnamed;

/**
 * Character source that looks up a value for the current character in a table
 * indexed by the character code minus 32.
 */
public final class ByteScanner extends CharSource
{
    public ByteScanner()
    {
        endReached = false;
        position = 0;
    }

    /**
     * Values come from glyphWidths at index currentChar minus 32; a code of 32 or below yields 0, so
     * index 0 of the table is never read.
     */
    public final int compose()
    {
        if (currentChar - 32 <= 0)
        {
            return 0;
        }
        else
        {
            return glyphWidths[currentChar - 32];
        }
    }

    public final void reset()
    {
    }
}
