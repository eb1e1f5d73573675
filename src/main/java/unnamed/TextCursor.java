package unnamed;

/**
 * Holds a count and a character.
 */
public final class TextCursor
{
	public int count;
	public char symbol;

	public TextCursor()
	{
		count = 0;
		symbol = '\u0000';
	}
}
