/*
 * Breaks a char range into runs of one script class, converts each run with convertChars and draws
 * it into a shared int pixel buffer. layoutParagraph cuts runs at class changes, before whitespace
 * and at styled-range edges, and applies each range's colour, flags and background. layoutWord
 * picks a cached composer and FontEngine through selectLanguage, composes syllables, wraps lines
 * and stops once the height limit is crossed. State passes between words through the singleton's
 * cursor, wordState, column and currentBreak. setSize must run before any layout, and reset drops
 * the static caches.
 */
package unnamed;

import java.util.Vector;

// Lays out and renders text word by word in several scripts
public final class TextLayouter
{
        
    /**
     * Composer for the current run, chosen by selectLanguage from the run's class.
     */
    private CharSource renderer;
    /**
     * FontEngine for the current class and size bucket; it does the drawing and holds the pen
     * position and metrics.
     */
    public FontEngine currentLine;   
    /**
     * Composer for class 0 and for any class without its own case; unlike the static caches, it
     * survives reset.
     */
    public ByteScanner defaultComposer;
    /**
     * 40 slots indexed by 4 * class + size bucket, which covers classes 0 to 9 with four sizes
     * each.
     */
    private static FontEngine[] lineCache;
    /**
     * Composers indexed by class, 0 to 9.
     */
    private static CharSource[] composerCache;
    public int width;
    public int height;
    public boolean wrap;
    /**
     * Script class of the run being laid out; 24 marks characters that classifyChar does not
     * recognise.
     */
    public int column;
    public static TextLayouter instance;
    /**
     * Raw chars of the current run, ended by '\0'; wordChars holds the converted form. Both are
     * sized to the paragraph length plus one.
     */
    public char[] lineChars;
    public char[] wordChars;
    /**
     * enabled means the height limit was reached and no more words are laid out. dirty means the
     * pen has moved to a new line, so later words keep their vertical position instead of
     * restarting from the paragraph's top.
     */
    public ToggleFlags wordState;
    /**
     * Baseline of the first line: cursor.y at paragraph start minus the font's cap height.
     */
    public int indent;
    /**
     * Shared pixel buffer of width*height ints that every FontEngine draws into.
     */
    public int[] buffer;
    public int bufferLength;
    /**
     * When set, a syllable that does not fit stops layout instead of wrapping, and the pen is not
     * moved to the line start.
     */
    public boolean keepTail;
    /**
     * Styled ranges as Spacing items: left..top is an inclusive char range, right the colour,
     * bottom the flags and gap the background. seekBreak and advanceBreak step through them in
     * vector order.
     */
    public Vector breaks;
    /**
     * The range currently compared against; once advanceBreak runs out of ranges, it stays on the
     * last one.
     */
    public Spacing currentBreak;

    public static TextLayouter getInstance()
    {
        if (TextLayouter.instance == null)
        {
            TextLayouter.instance = new TextLayouter();
        }
        return TextLayouter.instance;
    }
    
    /**
     * Creating the instance also replaces the static font and composer caches.
     */
    private TextLayouter()
    {
        this.keepTail = false;
        this.buffer = null;
        this.bufferLength = 0;
        TextLayouter.lineCache = new FontEngine[40];
        TextLayouter.composerCache = new CharSource[10];
        this.wordState = new ToggleFlags();
    }
    
    /**
     * The pixel buffer only grows and holds width*height ints. layoutWord uses height
     * as the vertical limit.
     */
    public final void setSize(final int width, final int height, final boolean wrap)
    {
        // Example: 50 by 40 allocates 2000 ints; a later 100 by 10 needs only 1000, so the
        // 2000-int buffer is reused and only width and height change.
        if (this.bufferLength < width * height)
        {
            this.buffer = null;
            this.buffer = new int[width * height];
            this.bufferLength = width * height;
        }
        this.width = width;
        this.height = height;
        this.wrap = wrap;
    }
    
    /**
     * Per-language composers are created once and cached; Devanagari and Gurmukhi use the
     * Gujarati composer, Kannada, Telugu and Tamil the Malayalam one, each with its own tables.
     * If creation fails, the slot stays null and renderer becomes null. Unlisted languages,
     * including 0, use ByteScanner.
     */
    private void selectLanguage(final int language, final int size, final int flags)
    {
        int fontPointsize;
        String regionCode = null;
        switch (language)
        {
            case 1:
            {
                if (TextLayouter.composerCache[1] == null)
                {
                    try
                    {
                        TextLayouter.composerCache[1] = new GujaratiComposer("dev");
                    } catch (Exception ex)
                    {
                    }
                }
                this.renderer = TextLayouter.composerCache[1];
                regionCode = "dev";
                break;
            }
            case 2:
            {
            	if (TextLayouter.composerCache[2] == null)
                {
                    try
                    {
                        TextLayouter.composerCache[2] = (CharSource) Class.forName("unnamed.GujaratiComposer").newInstance();
                    } catch (Exception e){}
                }
                this.renderer = TextLayouter.composerCache[2];
                regionCode = "guj";
                break;
            }
            case 6:
            {
            	 if (TextLayouter.composerCache[6] == null)
                 {
                     try
                     {
                         TextLayouter.composerCache[6] = new MalayalamComposer("kan");
                     } catch (Exception ex)
                     {
                     }
                 }
                 this.renderer = TextLayouter.composerCache[6];
                 regionCode = "kan";
                 break;
            }
            case 3:
            {
                if (TextLayouter.composerCache[3] == null)
                {
                    try
                    {
                        TextLayouter.composerCache[3] = new GujaratiComposer("pun");
                    } catch (Exception ex2)
                    {
                    }
                }
                this.renderer = TextLayouter.composerCache[3];
                regionCode = "pun";
                break;
            }
            case 4:
            {
                if (TextLayouter.composerCache[4] == null)
                {
                    try
                    {
                        TextLayouter.composerCache[4] = (CharSource) Class.forName("unnamed.ComposeEngine").newInstance();
                    } catch (Exception ex3)
                    {
                    }
                }
                this.renderer = TextLayouter.composerCache[4];
                regionCode = "ban";
                break;
            }

            case 7:
            {
                if (TextLayouter.composerCache[7] == null)
                {
                    try
                    {
                        TextLayouter.composerCache[7] = new MalayalamComposer("tel");
                    } catch (Exception ex4)
                    {
                    }
                }
                this.renderer = TextLayouter.composerCache[7];
                regionCode = "tel";
                break;
            }
            case 8:
            {
                if (TextLayouter.composerCache[8] == null)
                {
                    try
                    {
                        TextLayouter.composerCache[8] = new MalayalamComposer("tam");
                    } catch (Exception ex5)
                    {
                    }
                }
                this.renderer = TextLayouter.composerCache[8];
                regionCode = "tam";
                break;
            }
            case 9:
            {
                if (TextLayouter.composerCache[9] == null)
                {
                    try
                    {
                        TextLayouter.composerCache[9] = (CharSource) Class.forName("unnamed.MalayalamComposer").newInstance();
                    } catch (Exception ex6)
                    {
                    }
                }
                this.renderer = TextLayouter.composerCache[9];
                regionCode = "mal";
                break;
            }
            default:
            {
                if (this.defaultComposer == null)
                {
                    this.defaultComposer = new ByteScanner();
                }
                this.renderer = this.defaultComposer;
                regionCode = "eng";
                break;
            }
        }
        // Sizes are bucketed: up to 14 uses 14 points (bucket 2), up to 17 uses 17 (bucket 0), up
        // to 21 uses 21 (bucket 3), and anything larger uses 26 (bucket 1). Example: class 2 at
        // size 16 gives bucket 0 and cache index 8.
        int fontSize = 0;
        if (size <= 14)
        {
            fontPointsize = 14;
            fontSize = 2;
        } else if (size <= 17)
        {
            fontPointsize = 17;
            fontSize = 0;
        } else if (size <= 21)
        {
            fontPointsize = 21;
            fontSize = 3;
        } else
        {
            fontPointsize = 26;
            fontSize = 1;
        }
        final int cacheIndex = 4 * language + fontSize;
        // Each slot's FontEngine is built once, so setFont receives the flags of the first call
        // for that class and size; later calls reuse the engine.
        if (TextLayouter.lineCache[cacheIndex] == null)
        {
            TextLayouter.lineCache[cacheIndex] = new FontEngine();
            TextLayouter.lineCache[cacheIndex].setFont(language, regionCode, fontPointsize, flags);
        }
        this.currentLine = TextLayouter.lineCache[cacheIndex];
    }

    /**
     * This drops the cached fonts and composers so they are rebuilt on next use. defaultComposer
     * is kept.
     */
    public static void reset()
    {
        TextLayouter.lineCache = new FontEngine[40];
        TextLayouter.composerCache = new CharSource[10];
    }
    
    private int layoutWord(final char[] wordChars, final int length, final Cursor cursor, final int size, final int flags,
            final ToggleFlags wordState, final int indent, final boolean clipped, final int color, final int backgroundColor)
    {
        int renderedChars = 0;
        // Unclassified runs (24) are laid out as class 0; without this, 4 * 24 would index past
        // the 40-slot font cache.
        if (this.column == 24)
        {
            this.column = 0;
        }
        this.selectLanguage(this.column, size, flags);
        // Every engine draws into the same buffer, within the limits given to setSize.
        this.currentLine.setPixelBuffer(this.buffer, this.height, this.width);
        this.currentLine.attachCursor(cursor);
        this.currentLine.color = color;
        this.currentLine.flags = flags;
        this.currentLine.backgroundColor = backgroundColor;
        // Scanning state is reset for each word because one composer is shared by all words of its
        // class.
        this.renderer.endReached = false;
        this.renderer.ready = true;
        this.renderer.position = 0;
        this.currentLine.clipped = clipped;
        // The pen is placed from the paragraph's cursor.y only before the first line break; after
        // a break, penY stays where the break put it. Example: cursor.y 30 and cap height 12 put
        // the pen at 18.
        if (!wordState.dirty)
        {
            this.indent = indent - this.currentLine.capHeight;
            this.currentLine.penY = this.indent;
        }
        // The composer measures with the current engine's metric arrays, so it must be re-pointed
        // after selectLanguage may have switched engines.
        this.renderer.advances = this.currentLine.advances;
        this.renderer.glyphWidths = this.currentLine.glyphWidths;
        this.renderer.children = this.currentLine.assemblyItems;        
        this.renderer.reset();
        this.renderer.source = wordChars;
        this.renderer.length = length;
        // Primes the first character before the loop, and the engine keeps it in currentChar.
        this.renderer.advance();
        this.currentLine.currentChar = this.renderer.currentChar;
        this.currentLine.savePosition();
        while (!this.renderer.endReached)
        {
           // compose returns the width of the next syllable; 0 means there is nothing to draw and
           // the loop only advances.
           int syllableWidth = this.renderer.compose();
            // Spaces are special only in class 0 runs: drawUnderline is called, the pen moves by
            // the engine's advance, and the space counts as rendered.
            if (this.column == 0 && this.renderer.currentChar == ' ')
            {
                this.renderer.ready = true;
                this.currentLine.drawUnderline();
                this.currentLine.penX += this.currentLine.advance;
                cursor.x = this.currentLine.penX;
                renderedChars = this.renderer.position;
                this.renderer.advance();
                this.currentLine.currentChar = this.renderer.currentChar;
            }
            else if ((this.column == 0 && this.renderer.currentChar == '\r')
                    || (this.column == 0 && this.renderer.currentChar == '\n'))
            {
                this.renderer.ready = true;
                // height is the vertical limit here. Crossing it sets enabled, which makes
                // layoutParagraph stop.
                if (this.currentLine.penY + this.currentLine.assistGap + this.currentLine.lineCount * 2 >= this.height)
                {
                    wordState.enabled = true;
                    if (!this.wrap && this.renderer.position != 0)
                    {
                        this.currentLine.eraseWord();
                        return 0;
                    }                    
                    return this.renderer.position - 1;
                }
                // Otherwise the pen drops one line. A second CR or LF right after is skipped, so a
                // CR LF pair, or two LFs, count as one break.
                this.currentLine.penY += this.currentLine.assistGap + this.currentLine.lineCount;
                this.currentLine.savePosition();
                wordState.dirty = true;
                this.renderer.advance();
                if ((this.column == 0 && this.renderer.currentChar == '\r')
                        || (this.column == 0 && this.renderer.currentChar == '\n'))
                {
                    this.renderer.advance();
                }
                this.currentLine.currentChar = this.renderer.currentChar;
            }
            else
            {
                // Wrap check. Example: width 120, pen at 100, syllable 30: only 20 pixels remain,
                // so the pen goes to the start of the next line, or layout stops if that line
                // would reach height. With clipped set and keepTail clear there is no wrap, and
                // the syllable is drawn where the pen is.
                if (syllableWidth != 0)
                {
                    this.renderer.ready = false;
                    if (this.width - this.currentLine.penX < syllableWidth && (!clipped || this.keepTail))
                    {
                        if (!this.keepTail)
                        {
                            this.currentLine.glyphLeft = 0;
                            this.currentLine.penX = 0;
                        }
                        // keepTail ends layout here even when there is room below.
                        if (this.keepTail || this.currentLine.penY + this.currentLine.assistGap + this.currentLine.lineCount * 2 >= this.height)
                        {
                            wordState.enabled = true;
                            if (!this.wrap && this.renderer.position != 0)
                            {
                                this.currentLine.eraseWord();
                                return 0;
                            }
                            return renderedChars - 1;
                        }
                        this.currentLine.penY += this.currentLine.assistGap + this.currentLine.lineCount;
                        wordState.dirty = true;
                        // Without wrap, a word broken partway is erased and restarted from its
                        // first char on the new line, so it moves as a whole.
                        if (!this.wrap && this.renderer.position != 0)
                        {
                            this.currentLine.eraseWord();
                            this.renderer.position = 0;
                            this.renderer.advance();
                            this.currentLine.currentChar = this.renderer.currentChar;
                            continue;
                        }
                        this.currentLine.savePosition();
                    }
                    // The flag is true once the composer has read past the word's length.
                    this.currentLine.drawText(this.renderer.position > this.renderer.length);
                    renderedChars = this.renderer.position;
                    // Only class 0 advances the renderer here after a drawn syllable.
                    if (this.column == 0)
                    {
                        this.renderer.advance();
                        this.currentLine.currentChar = this.renderer.currentChar;
                    }
                }
                else
                {
                    this.renderer.advance();
                    this.currentLine.currentChar = this.renderer.currentChar;
                }
            }
        }
        // layoutParagraph adds up this value and stops at the first word returning 0 or less.
        return this.renderer.position - 1;
    }
    
    /**
     * Converts one run into the codes the composers read and writes a '\0' after it, so dest needs
     * length + 1 slots.
     */
    private static void convertChars(final char[] dest, final char[] source, final int language, final int length)
    {
        int u = 0;
        for (int i = 0; i < length; ++i)
        {
            switch (language)
            {
                case 0: {
                    // Class 0 covers 0x0000 to 0x00FF and 0x2000 to 0x20FF. The first range passes
                    // through unchanged, e.g. 'A' stays 0x41. The second is mapped by its low byte
                    // through the table below, and a low byte not listed gives 0.
                    if ((source[i] & '\uff00') >> 8 != ' ')
                    {
                        dest[u++] = (char) (source[i] & '\u00ff');
                        break;
                    }
                    switch (source[i] & '\u00ff')
                    {
                        case 26:
                        {
                            dest[u++] = '\u0082';
                            break;
                        }
                        case 30:
                        {
                            dest[u++] = '\u0084';
                            break;
                        }
                        case 38:
                        {
                            dest[u++] = '\u0085';
                            break;
                        }
                        case 32:
                        {
                            dest[u++] = '\u0086';
                            break;
                        }
                        case 33:
                        {
                            dest[u++] = '\u0087';
                            break;
                        }
                        case 12:
                        {
                            dest[u++] = '|';
                            break;
                        }
                        case 172:
                        {
                            dest[u++] = '\u0080';
                            break;
                        }
                        case 19:
                        {
                            dest[u++] = '\u0096';
                            break;
                        }
                        case 20:
                        {
                            dest[u++] = '\u0097';
                            break;
                        }
                        case 24:
                        {
                            dest[u++] = '\u0091';
                            break;
                        }
                        case 25:
                        {
                            dest[u++] = '\u0092';
                            break;
                        }
                        case 28:
                        {
                            dest[u++] = '\u0093';
                            break;
                        }
                        case 29:
                        {
                            dest[u++] = '\u0094';
                            break;
                        }
                        case 57:
                        {
                            dest[u++] = '\u009a';
                            break;
                        }
                        case 58:
                        {
                            dest[u++] = '\u009b';
                            break;
                        }
                        case 2:
                        {
                            dest[u++] = '\u00c0';
                            break;
                        }
                        case 3:
                        {
                            dest[u++] = '\u00c1';
                            break;
                        }
                        case 13:
                        {
                            dest[u++] = '\u0089';
                            break;
                        }
                        case 48:
                        {
                            dest[u++] = '\u0089';
                            break;
                        }
                        default:
                        {
                            dest[u++] = (char) (source[i] & '\0');
                            break;
                        }
                    }
                    break;
                }
                case 1:
                case 2:                    
                case 3:
                case 4:
                case 6:
                case 7:
                case 8:
                case 9: {
                    // Joiners, which layoutParagraph keeps inside Indic runs, become '}' and '~';
                    // other chars keep their low 7 bits, e.g. 0x0915 becomes 0x15.
                    switch (source[i])
                    {
                        case '\u200c':
                        {
                            dest[u++] = '}';
                            break;
                        }
                        case '\u200d':
                        {
                            dest[u++] = '~';
                            break;
                        }
                        default:
                        {
                            dest[u++] = (char) (source[i] & '\u007f');
                            break;
                        }
                    }
                    break;
                }
                // Any other class, including the unrecognised 24, turns every char into 0x7F;
                // layoutWord then draws the run as class 0.
                default: {
                    dest[u++] = '\u007f';
                    break;
                }
            }
        }
        dest[u] = '\0';
    }            
    
    /**
     * Returns the sum of layoutWord results for the words drawn. It stops at the first word that
     * returns 0 or less, or once wordState.enabled is set. flags and color apply outside styled
     * ranges.
     */
    public final int layoutParagraph(final char[] characters, int offset, int length, final Cursor cursor, final int size, int flags,
            final boolean clipped, int color)
    {
        int wordColor = color;
        int wordFlags = flags;
        int totalCharsRendered = 0;
        int backgroundColor = 0;
        // Both run buffers are reallocated on each call, sized so that a run covering the whole
        // range, plus its terminator, fits.
        this.lineChars = new char[length + 1];
        this.wordChars = new char[length + 1];
        int wordLength = 0;
        int charIndex = 0;
        int charsRendered = 0;
        // Clearing both flags keeps a height stop or line break from the previous paragraph from
        // carrying over; cursor.y becomes the first line's reference.
        this.wordState.reset();
        final int indent = cursor.y;
        // Moves currentBreak to the range containing offset, or to the first range after it.
        if(breaks!=null)
        	seekBreak(offset);
        
        charIndex = 0;
        while (charIndex < length) {
        	wordLength=0;
        	// A styled range covers left..top inclusive and overrides the colour, flags and
        	// background. backgroundColor is not reset outside a range.
        	if(breaks!=null && currentBreak!=null)
        	{
	        	if(charIndex+offset >= currentBreak.left && charIndex+offset <= currentBreak.top)
	        	{
	        		wordColor=currentBreak.right;
	        		wordFlags=currentBreak.bottom;
	        		backgroundColor=currentBreak.gap;
	        	}
	        	else
	        	{
	        		wordColor=color;
	        		wordFlags=flags;        		
	        	}
        	}
        		
             // U+FEFF chars are dropped and never reach a run.
             if (characters[offset + charIndex] == '\ufeff') {
            	if(charIndex<length)
            		charIndex++;
            	if(charIndex == length) //end of paragraph reached
            		break;
            	else //continue after zero width space char
            		continue;
            }
             // The first char fixes the run's class in column; later chars join while their class
             // matches.
             int charClass = classifyChar(characters[offset + charIndex]);
             this.column = charClass;
            while (true) {
            	if (charClass == this.column) {
                // Example: " hello world" yields " hello" and then " world". A space starts a run,
                // the letters after it share its class 0, and the next space ends it. An Indic
                // word after a space forms a separate run because its class differs.
                this.lineChars[wordLength] = characters[offset + charIndex];
                ++wordLength;
                if (charIndex < length)
                    ++charIndex;
                if (charIndex != length) {
                if(breaks!=null && currentBreak!=null)
                {
                    // A range's last char (top) is pulled into this run, then currentBreak moves
                    // to the next range, so the run ends at the range edge.
                    if(currentBreak.top==offset+charIndex)
                    {
                    	this.lineChars[wordLength] = characters[offset + charIndex];
                        ++wordLength;
                        if (charIndex < length)
                            ++charIndex;  
                        advanceBreak();
                        break;
                   }
                    else if(currentBreak.left==offset+charIndex)
                    {
                    	break;
                    }
                }
                // joiners keep the class of the preceding character
                if ((characters[offset+charIndex] != '\u200c') && (characters[offset+charIndex] != '\u200d'))
                    charClass = classifyChar(characters[offset+charIndex]);
                // Whitespace ends the run before it and then opens the next run.
                if(characters[offset+charIndex] != ' ' && characters[offset+charIndex] != '\r' && characters[offset+charIndex] != '\n' && characters[offset+charIndex] != '\t')
                	continue;
                }
            	}
                break;
            }
            this.lineChars[wordLength] = '\0';
            // Conversion uses the class of the run's first char, before layoutWord maps 24 to 0.
            TextLayouter.convertChars(this.wordChars, this.lineChars, this.column, wordLength);
            // Once the height limit sets enabled, the rest of the text is left undrawn and the
            // count so far is returned.
            if (!this.wordState.enabled) {
            	try{
            		charsRendered = this.layoutWord(this.wordChars, wordLength, cursor, size, wordFlags, this.wordState,
                        indent, clipped, wordColor, backgroundColor);
            	}catch(Exception e){
            		System.out.println("Unable to render word :"+new String(characters,(offset+charIndex)-wordLength,wordLength));
            		e.printStackTrace();
            		charsRendered = 0;
            	}
                if (charsRendered > 0) {
                    totalCharsRendered += charsRendered;
                    continue;
                }
                return totalCharsRendered;
            }
            return totalCharsRendered;
        }
        return totalCharsRendered;
    }
    
    /**
     * character >> 7 is the index of the char's 128-char block. Example: 0x0915 >> 7 is 18, giving
     * class 1, which selectLanguage loads with region code dev; 'A' (0x41) is in block 0 and
     * 0x2013 in block 64, both class 0. Blocks not listed give 24.
     */
    private static int classifyChar(final int character)
    {
        switch (character >> 7)
        {
            case 18:
            {
                return 1;
            }
            case 20:
            {
                return 3;
            }
            case 21:
            {
                return 2;
            }
            case 19:
            {
                return 4;
            }
            case 24:
            {
                return 7;
            }
            case 25:
            {
                return 6;
            }
            case 23:
            {
                return 8;
            }
            case 26:
            {
                return 9;
            }
            case 0: 
            case 1:
            case 64:
            case 65: {
                return 0;
            }
            default: {
                return 24;
            }
        }
    }
    
    /**
     * Scans in vector order and stops at the first range that contains offset or starts at or
     * after it. Example: ranges 5..9 and 20..25 with offset 12 stop on 20..25. If every range ends
     * before offset, currentBreak is left on the last one, which then matches no later char; with
     * an empty vector it keeps its previous value.
     */
    private void seekBreak(final int offset)
    {
    	for (int i = 0; i < this.breaks.size(); ++i)
        {
            this.currentBreak = (Spacing)this.breaks.elementAt(i);
            if (offset >= this.currentBreak.left && offset <= this.currentBreak.top)
            {
                break;
            }
            if (offset <= this.currentBreak.left)
            {
                break;
            }
        }
    }
    
    /**
     * On the last range currentBreak stays put, so chars after it fall back to the default colour
     * and flags.
     */
    private void advanceBreak()
    {
        final int currentBreakIndex = this.breaks.indexOf(this.currentBreak);
        if (currentBreakIndex < this.breaks.size() - 1)
        {
            this.currentBreak = (Spacing)this.breaks.elementAt(currentBreakIndex+1);
        }
    }
}
