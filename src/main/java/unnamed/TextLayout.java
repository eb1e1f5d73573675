/*
 * Wraps a char array into lines and paints one page of them inside a rectangle, using the system
 * font in renderMode 0 or a TextRenderer otherwise. layoutText calls findLineBreak repeatedly and
 * stores each line's start offset in lines, with high flag bits telling paint how many separator
 * chars to skip. Font metrics set lineHeight plus leading, which with the bounds give
 * linesPerPage. scrollPage moves firstLine by whole pages. setBounds and setFontStyle recompute
 * page size but do not re-wrap existing lines.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLayout {

	
	/**
	 * In mode 0, bold falls back to plain when both measure the same width for 'E'.
	 */
	public void setFontStyle(int height, int style, int color) {

		textColor = color;
	
		if (renderMode == 0) {
			
			font = Font.getFont(Font.FACE_SYSTEM, style, height);
			if(style == Font.STYLE_BOLD) {
				Font tmpFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, height);
				if(font.charWidth('E') == tmpFont.charWidth('E')) {
					font = tmpFont;
				}
			}
			lineHeight = font.getHeight();
			leading = getFontLeading(font.getSize());
		}
		else {
			customFont.setStyle(height, style, color);
			lineHeight = height;
			leading = getCustomFontLeading(height);
		}
		// Lines per page is the bounds height divided by the advance, e.g. top 0, bottom 99 and
		// advance 20 give 5.
		linesPerPage = (bottom - top + 1) / getLineAdvance();
	}
	
	private int measureChars(char[] ch, int offset, int length) {

		if (renderMode == 0) {
			return font.charsWidth(ch, offset, length);
		}
		return customFont.measureWidth(ch, offset, length);
	}
	
	private final void drawChars(Graphics g, char[] str, int offset, int len, int x, int y, int anchor) {

		if (renderMode == 0) {
			g.drawChars(str, offset, len, x, y, anchor);
		}
		else {
			// The anchor argument is used only on the system-font path; custom text is always
			// placed from its top-left.
			customFont.draw(g, str,offset, len, x, y, Graphics.LEFT | Graphics.TOP);
		}
		
	}
	
    /**
     * textWidth is used as the number of chars to lay out, not pixels. For custom fonts without
     * wide chars, leading drops to 0 and page size is recomputed.
     */
    public final void setText(char[] inputStr, int textWidth) {
        layoutText(inputStr, textWidth, 0);
        cursorSet = false;
        if (!(StringUtil.hasWideChars(new String(inputStr))) && (renderMode != 0))
        {
            leading = 0;
            linesPerPage = (bottom - top + 1) / getLineAdvance();
        }
    }
    
    /**
     * Same as setText but also returns the new line table.
     */
    public final Vector setTextLines(char[] inputStr, int textWidth){
    
    layoutText(inputStr, textWidth, 0);
    cursorSet = false;

    if (!(StringUtil.hasWideChars(new String(inputStr))) && (renderMode != 0)) {
        leading = 0;
        linesPerPage = (bottom - top + 1) / getLineAdvance();
    }
    return lines;
    }
    
    /**
     * Installs a precomputed table without wrapping; paint reads entry i+1 for line i, so aLines
     * needs aLineCount+1 entries in the same encoding.
     */
    public final void setLayout(char[] inputStr, Vector aLines, int aLineCount) {

		text = inputStr;
		lines = aLines;
		lineCount = aLineCount;
			
		if (!(StringUtil.hasWideChars(new String(inputStr))) && (renderMode != 0)) {
			leading = 0;
			linesPerPage = (bottom - top + 1) / getLineAdvance();
		}
	}
	
	//fill the vector with line breaks
	private final void layoutText(char[] inputStr, int width, int newStartLine) {

		// Each lines entry holds an offset in its low 29 bits. Bit 29 (0x20000000) makes paint
		// skip one separator char and bit 30 (0x40000000) two.
		int remaining = width; //number of characters not laid out yet
		text = inputStr; 
		
		lineCount = 0; this.newStartLine = 0; cursorSet = false;
		indent = 0; cursorX = 0;
		lines = new Vector(1, 1);
		int lineBreak = 0; //position in the string where the line breaks
		int lineBegin = 0;
		
		lines.insertElementAt(boxInt(lineBegin), lineCount);
		// A leading space on the first line is flagged so paint skips it; the zero check avoids
		// reading an empty array.
		if ((remaining != 0) && (inputStr[lineBegin] == ' '))
		{
			int val = unboxInt((Integer)lines.elementAt(lineCount)) | 0x20000000;
			lines.setElementAt(boxInt(val), lineCount);
		}
		// Each pass appends one entry; the last equals the text length and marks the end of the
		// final line.
		while (remaining != 0)
		{
			lineBreak = findLineBreak(inputStr, lineBegin, width, newStartLine);
			remaining = width - lineBreak;
			
			lineCount++;
			lines.insertElementAt(boxInt(lineBreak), lineCount);
			if ((remaining != 0) && ((inputStr[lineBreak] == '\n') || (inputStr[lineBreak] == '\r')))
			{
				if (remaining > 1)
				{
					// CR LF or LF CR counts as one break skipping two chars; remaining > 1 makes
					// the lookahead in range.
					if ((inputStr[lineBreak] == '\r') && (inputStr[(lineBreak + 1)] == '\n') || (inputStr[lineBreak] == '\n') && (inputStr[(lineBreak + 1)] == '\r'))
					{
						lineBegin = lineBreak + 2;
						int val = unboxInt((Integer)lines.elementAt(lineCount)) | 0x40000000;
						lines.setElementAt(boxInt(val), lineCount);
					}
					else
					{
						lineBegin = lineBreak + 1;
						int val = unboxInt((Integer)lines.elementAt(lineCount)) | 0x20000000;
						lines.setElementAt(boxInt(val), lineCount);
					}
				}
				else
				{
					lineBegin = lineBreak + 1;
					int val = unboxInt((Integer)lines.elementAt(lineCount)) | 0x20000000;
					lines.setElementAt(boxInt(val), lineCount);
				}
			} else if ((remaining != 0) && (inputStr[lineBreak] == ' '))
			{
				lineBegin = lineBreak + 1;  
				int val = unboxInt((Integer)lines.elementAt(lineCount)) | 0x20000000;
				lines.setElementAt(boxInt(val), lineCount);
			}
			else
			{
				// No separator at the break, so the next line starts at the break char itself, as
				// when a long word was cut.
				lineBegin = lineBreak;
			}
		}
	}
	
	
	/**
	 * Adds word segments from start, each beginning at its preceding space, until a paragraph char
	 * returns its index or the width overflows and adjustBreak picks the break. The first word
	 * ending at or past st records the cursor line and x.
	 */
	private final int findLineBreak(char[] text, int start, int end, int st) {

		int nextStringIndex = start;
		int currentLineFirstIndex = start; //the index that starts current line
		int curLineWidth = 0; // the width of currently concerned line
		
		if (start > end) {
			return -1;
		}
		while (nextStringIndex < end) {
			
			wordFitted: {
				try {
					
					//add word by word until a paragraph break character is reached
					while ((text[nextStringIndex] != '\n') && (text[nextStringIndex] != '\r') && (text[nextStringIndex] != '\u2029')) 
					{
						nextStringIndex++;  
						if (nextStringIndex < end && (text[nextStringIndex] != ' ')) {
							continue;
						}
						// Set Indent if not defined.
		
						if (!cursorSet) {
							indent = curLineWidth;
						}
							// Check if the word fits So add to line width
						curLineWidth += measureChars(text, start, nextStringIndex - start);
						if (curLineWidth > wrapWidth) {	                       
							return adjustBreak(nextStringIndex, start, currentLineFirstIndex, text);
						}
						if (!cursorSet && (nextStringIndex >= st))
						{
							cursorSet = true;
							newStartLine = lineCount + 1;
							cursorX = curLineWidth;
						}
						// The word fits: leave the block so start moves past it and the next word
						// is measured.
						break wordFitted;
					}
					if (!cursorSet) {
						indent = curLineWidth;
					}
					
					curLineWidth += measureChars(text, start, nextStringIndex - start);
					if (curLineWidth > wrapWidth) {	                       
						return adjustBreak(nextStringIndex, start, currentLineFirstIndex, text);
					}

					if (!cursorSet && (nextStringIndex >= st)) {
						cursorSet = true;
						newStartLine = lineCount + 1;
						cursorX = curLineWidth;
					}
					return nextStringIndex;
				}
				catch (Exception ex) {
					
				}
			}
			if (curLineWidth <= wrapWidth) {
				start = nextStringIndex;
			}	
		}

		if (st > end) {
			newStartLine = lineCount + 1;
			cursorX = curLineWidth;
		}

		if (start < end) {
			++start;
		}

		return start;
	}
	
	//if the line has no break point that fits, cut the text at the last character that still fits in the wrap width
	
	private final int adjustBreak(int i, int start, int lineBegin, char[] text)
	{
	if (start == lineBegin)
	{
		if (renderMode == 0) {
			do
			{
				--i;
			} while (measureChars(text, start, i - start) > wrapWidth);
			return i;
		}
		else {
			return start + customFont.fitText(text, start, i - start, wrapWidth, true, false);
		}
 

	    }
	    return start;
	}
	
    public final void paint(Graphics g){
       if (linesPerPage == 0) {
       return;
       }
	    int drawX = left+2;		
	    int drawY = top;
		if (renderMode == 0) g.setFont(font);
		g.setColor(textColor);
		// Page count rounds up, e.g. 12 lines at 5 per page give "1/3".
		pageInfo = pageNumber + "/" + (lineCount + linesPerPage - 1) / linesPerPage;
		
		for (int i = 0; i < linesPerPage; i++) {
			int currentLineIndex = firstLine + i;  //index of current line in Vector lines.
				
			// Off-screen rows are not drawn but still advance drawY.
			if((drawY < 0) || (drawY > MenuScreen.screenHeight)) {
				//don't draw current line
			}
			else if (currentLineIndex < lineCount) {
				int bitMap = unboxInt((Integer)lines.elementAt(currentLineIndex));

				// the flag bits tell how many separator characters to skip at the line start
				int lineFrom = (bitMap & 0x1fffffff) + ((bitMap & 0x60000000) >> 29);
				int length = (unboxInt((Integer)lines.elementAt(currentLineIndex + 1)) & 0x1fffffff) - lineFrom;
				drawChars(g, text, lineFrom, length, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			}
			else break;
			drawY += getLineAdvance();

		}
		// The cursor underline runs from indent to cursorX on the row of newStartLine relative to
		// firstLine.
		if (cursorSet) {
			int y = (newStartLine - firstLine) * getLineAdvance() - leading;
			int startX;
			if ((startX = indent) != 0) {
				startX += 2;
			}
			g.drawLine(startX + 1, top + y, cursorX + 1, top + y);
		}
	}
	     
 
    public final void scrollPage(int pageChange) {
        if (pageChange == 1) {        	
        	if ((lineCount - firstLine) <= linesPerPage) return;
        	firstLine = firstLine + linesPerPage;
			pageNumber++;
		}
		else {
			if (firstLine == 0) return;
			firstLine = firstLine - linesPerPage;
			pageNumber--;
		}
    }
    
    /**
     * wrapWidth leaves 4 pixels, matching paint's left+2 offset, e.g. left 0 and right 239 give
     * 236.
     */
    public final void setBounds(int aLeft, int aTop, int aRight, int aBottom){
    	left = aLeft;
    	top = aTop;
    	right = aRight;
    	bottom = aBottom;
    	wrapWidth = (right - left + 1) - 4;
    	linesPerPage = (bottom - top + 1) / getLineAdvance();
    }

    /**
     * Defaults are bold medium system font or a 17-pixel custom font with leading 2, an advance of
     * 19.
     */
    public TextLayout(int left, int top, int right, int bottom, int rendMode)
    {
    textColor = 0xff000000;
    firstLine = 0;
    pageNumber = 1;
	this.left = left;
	this.top = top;
	this.right = right;
	this.bottom = bottom;
	wrapWidth = (right - left + 1) - 4;
	renderMode = rendMode;
	if (renderMode == 0) {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 0);
		lineHeight = font.getHeight();
		
		leading = getFontLeading(font.getSize());
	}
	else {
		customFont = TextRenderer.create();
		customFont.setStyle(17, 0, 0xff000000);
		lineHeight = 17;
		leading = getCustomFontLeading(17);
	}
	linesPerPage = (this.bottom - this.top + 1) / getLineAdvance();
    }

	private static int unboxInt(Integer b)
	{
	    return b.intValue();
	}
	
	 private static Integer boxInt(int i){
		return new Integer(i);
	    
	}
	 
    public final int getLineAdvance()
    {
        return lineHeight + leading;
    }
    
    /**
     * Leading for custom pixel heights 14, 17, 21 and 26; any other height gets 0.
     */
    public static int getCustomFontLeading(int height) {
		switch (height) {
			case 14:
				return 1;

			case 17:
			case 21:
				return 2;

			case 26:
				return 3;
		}
		return 0;		
	}
    
    /**
     * Keyed by MIDP size constants: SIZE_MEDIUM (0) gets 3, SIZE_SMALL (8) 2 and SIZE_LARGE (16)
     * 5.
     */
    public static int getFontLeading(int fontSize) {
		switch (fontSize) {
			case 0:
				return 3;
				
			case 8:
				return 2;
		
			case 16:
				return 5;
		}
		return 0;
	}
	
    
    public int left;	
    public int right;	
    public int top;	
    public int bottom;
    private int wrapWidth;	
    private final int renderMode;	
    public char[] text;
    /**
     * Line start table from layoutText or setLayout, in the flag encoding described there.
     */
    public Vector lines; 
    public int lineCount;
    public Font font;
    public int lineHeight; //height of size font in use
    private int textColor;
    /**
     * Line index where the cursor underline is drawn, set during wrapping.
     */
    private int newStartLine;
    private boolean cursorSet;
    private int cursorX;
    private int indent;
    /**
     * Index of the first line shown, moved in page steps by scrollPage.
     */
    public int firstLine;
    public int linesPerPage; //How many line can be viewed in one screen page
    public int leading;
    public int pageNumber;
    public String pageInfo; //show page number info: current_page_number/total_page_num
    
    public TextRenderer customFont;
    


}
