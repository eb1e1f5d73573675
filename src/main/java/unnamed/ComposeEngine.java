/*
 * Turns a stream of input codes into shaped syllables: compose() takes each code from currentChar,
 * maps it through static tables loaded by the constructor, and files it into a ten-slot scratch
 * array (slot 0 a leading code, slots 1 to 3 prefixes, slot 4 the base, slots 5 to 9 trailing
 * marks). When a syllable ends, finishSyllable() rewrites the slots in a fixed order
 * (reorderMarks, mergeSyllable, applyVowelForm, applyUpperMark, applyLowerMark), and emitGlyphs()
 * then writes glyph entries into children while summing their advances in offset. compose()
 * returns that offset after calling reset(), and returns 0 while the syllable stays open. The
 * tables are static, so all instances share them and each constructor reloads them.
 */
package unnamed;

/**
 * scratch, children, advances, offset, currentChar, lastChar and useAltGlyphs are not declared
 * here, so they come from CharSource; every method below reads or writes them.
 */
public final class ComposeEngine extends CharSource {

    /**
     * Set by compose() when a trailing code of the matching kind is stored; finishSyllable() runs
     * the matching rewrite step only when its flag is set.
     */
    private boolean hasFinal;
    private boolean hasNucleus;
    private boolean hasUpper;
    private boolean hasLower;
	/**
	 * Offsets of the recorded codes from scratch[5]. They are 0 after reset, so a step that reads
	 * one without its flag set looks at scratch[5].
	 */
	public int finalPos;
	public int nucleusPos; 
	public int upperPos;
	public int lowerPos;
	/**
	 * Number of glyph entries written to children in the current emitGlyphs() run; emit() writes
	 * at this index and then advances it.
	 */
	public int outputCount;
	/**
	 * Raw input code from the previous compose() call. reset() sets it to 255, which lies outside
	 * every range of the boundary test, so the first code of a syllable never splits it.
	 */
	public int prevInput;
	/**
	 * Prefix slots in use; the next prefix goes to scratch[1 + firstSlot].
	 */
	public int firstSlot;
	/**
	 * Trailing slots in use; the next trailing code goes to scratch[5 + nextSlot].
	 */
	public int nextSlot;
	/**
	 * Results of findMapping(): found tells whether a key matched, and mappedValue holds its
	 * value, or 0 if none matched.
	 */
	public int mappedValue;
	/**
	 * When set, emitGlyphs() draws codes 0x83 and 0x84 with the glyph one above their charTable
	 * entry.
	 */
	public boolean altForm;
	public boolean found;
	/**
	 * Class of the current code from classTable; reset() also uses it as its loop counter and
	 * leaves it at 10.
	 */
	public int charType;
	/**
	 * Class of the previous stored code, read by the new-syllable test in compose(). Escape paths
	 * set it to 1 just before that test in the same call so the test does not fire; it is
	 * overwritten with charType at the end of the call.
	 */
	public int prevType;
	/**
	 * Set after an unescaped 'M'; the next code then goes through the escape switch in compose().
	 */
	public boolean pendingEscape;
	/**
	 * Filled by the constructor: classTable maps an internal code to its kind, codeTable maps a
	 * raw input code to an internal code, and charTable maps an internal code to the glyph code
	 * passed to emit().
	 */
	private static char[] classTable;
	public static char[] codeTable;
	private static char[] charTable;
	/**
	 * For codes drawn as two glyphs, firstPart[c] and secondPart[c] are the charTable indices of
	 * the first and second glyph.
	 */
	private static int[] firstPart;
	private static int[] secondPart;
	/**
	 * rangeStarts[k - 64] is where k's block starts in lookupKeys. That entry holds the block
	 * length and is followed by the keys; the value for each key sits at the same index in
	 * lookupValues.
	 */
	private static int[] rangeStarts;
        private static int[] lookupKeys;
        private static int[] lookupValues;
    

    /**
     * Rewinds the read position and parses the eight tables in field order, so the resource must
     * list them in that order. Any exception, including one from a truncated file, is printed and
     * swallowed. Tables not reached keep their previous contents, or stay null if no instance
     * loaded them.
     */
    public ComposeEngine()
    {
        endReached = false;
        super.position = 0;
        try
        {
            byte data[] = RmsStore.getInstance().readResource("/fontengine/data/banctable.dat");
            // each table is a big-endian 16-bit count followed by that many 16-bit entries
            int pos = 0;
            // Example: the bytes 0x01 0x02 give a count of 1 * 256 + 2 = 258 entries.
            int count = (255 & data[pos]) * 256 + (255 & data[pos + 1]);
            pos += 2;
            classTable = new char[count];
            for(int n = 0; n < count; n++)
            {
                // Masking with 255 undoes Java's sign extension, so a byte 0x81 reads as 129 and
                // not -127.
                int hi = 255 & data[pos];
                int lo = 255 & data[pos + 1];
                classTable[n] = (char)(hi * 256 + lo);
                pos += 2;
            }

            count = (255 & data[pos]) * 256 + (255 & data[pos + 1]);
            pos += 2;
            ComposeEngine.codeTable = new char[count];
            for(int n = 0; n < count; n++)
            {
                int hi = 255 & data[pos];
                int lo = 255 & data[pos + 1];
                ComposeEngine.codeTable[n] = (char)(hi * 256 + lo);
                pos += 2;
            }

            count = (255 & data[pos]) * 256 + (255 & data[pos + 1]);
            pos += 2;
            charTable = new char[count];
            for(int n = 0; n < count; n++)
            {
                int hi = 255 & data[pos];
                int lo = 255 & data[pos + 1];
                charTable[n] = (char)(hi * 256 + lo);
                pos += 2;
            }

            count = (255 & data[pos]) * 256 + (255 & data[pos + 1]);
            pos += 2;
            firstPart = new int[count];
            for(int n = 0; n < count; n++)
            {
                int hi = 255 & data[pos];
                int lo = 255 & data[pos + 1];
                firstPart[n] = hi * 256 + lo;
                pos += 2;
            }

            count = (255 & data[pos]) * 256 + (255 & data[pos + 1]);
            pos += 2;
            secondPart = new int[count];
            for(int n = 0; n < count; n++)
            {
                int hi = 255 & data[pos];
                int lo = 255 & data[pos + 1];
                secondPart[n] = hi * 256 + lo;
                pos += 2;
            }

            count = (255 & data[pos]) * 256 + (255 & data[pos + 1]);
            pos += 2;
            rangeStarts = new int[count];
            for(int n = 0; n < count; n++)
            {
                int hi = 255 & data[pos];
                int lo = 255 & data[pos + 1];
                rangeStarts[n] = hi * 256 + lo;
                pos += 2;
            }

            count = (255 & data[pos]) * 256 + (255 & data[pos + 1]);
            pos += 2;
            lookupKeys = new int[count];
            for(int n = 0; n < count; n++)
            {
                int hi = 255 & data[pos];
                int lo = 255 & data[pos + 1];
                lookupKeys[n] = hi * 256 + lo;
                pos += 2;
            }

            count = (255 & data[pos]) * 256 + (255 & data[pos + 1]);
            pos += 2;
            lookupValues = new int[count];
            for(int n = 0; n < count; n++)
            {
                int hi = 255 & data[pos];
                int lo = 255 & data[pos + 1];
                lookupValues[n] = hi * 256 + lo;
                pos += 2;
            }
        }
        catch(Exception exception)
        {
            System.out.println("LangComposeBan Data Loading" + exception.toString());
        }
    }

    /**
     * Rewrites trailing slots 5 to 8 and the base before any merging; slot 9 is not scanned. A
     * 0x89 code turns a 0x82 or 0x88 mark into 'y' or 'z', or a leading 0x81 into 'i', and clears
     * its own slot in each case. It is also swapped ahead of an earlier 0x80. A 0x8B is swapped
     * ahead of any earlier 0x80, 0x82 or 0x88.
     */
    private final void reorderMarks()
    {
        for(int i = 5; i <= 8; i++)
        {
            if(scratch[i] == '\u0089')
            {
                for(int k = 5; k <= 8; k++)
                {
                    if(scratch[k] == '\u0082')
                    {
                        scratch[k] = 'y';
                        scratch[i] = '\0';
                    }
                    if(scratch[k] == '\u0088')
                    {
                        scratch[k] = 'z';
                        scratch[i] = '\0';
                    }
                    // Example: slot 5 = 0x80 and slot 6 = 0x89, with i = 6 and k = 5, leave slot 5
                    // = 0x89 and slot 6 = 0x80. The outer loop has already passed slot 5, so the
                    // moved 0x89 is not handled again.
                    if(scratch[k] == '\u0080' && k < i)
                    {
                        scratch[i] = scratch[k];
                        scratch[k] = '\u0089';
                    }
                }
                if(scratch[0] == '\u0081')
                {
                    scratch[0] = 'i';
                    scratch[i] = '\0';
                }
            }
            // The 0x89 step may have swapped a new value into slot i, so this test sees the
            // updated slot.
            if(scratch[i] == '\u008B')
            {
                for(int l = 5; l <= 8; l++)
                {
                    switch(scratch[l])
                    {
                    default:
                        break;

                    case 128:
                    case 130:
                    case 136:
                        if(l < i)
                        {
                            // Example: slot 5 = 0x82 and slot 7 = 0x8B become slot 5 = 0x8B and
                            // slot 7 = 0x82.
                            scratch[i] = scratch[l];
                            scratch[l] = '\u008B';
                        }
                        break;
                    }
                }

            }
        }

        // A '`' base with a recorded final code becomes 0x17B, and the final code's slot is
        // cleared so it is not drawn on its own.
        if(scratch[4] == '`' && hasFinal)
        {
            scratch[4] = '\u017B';
            scratch[5 + finalPos] = '\0';
        }
        // The remaining rules apply only to a 'V' base. A listed pair in prefix slots 1 and 2
        // becomes one new base and both slots are cleared, so at most one pair can match; slot 3
        // is not examined. Example: prefixes 'Q', 'R' give base 0x14B.
        if(scratch[4] != 'V')
            return;
        if(scratch[1] == 'G' && scratch[2] == 'G')
        {
            scratch[1] = '\0';
            scratch[2] = '\0';
            scratch[4] = '\u00AD';
        }
        if(scratch[1] == 'Q' && scratch[2] == 'Q')
        {
            scratch[1] = '\0';
            scratch[2] = '\0';
            scratch[4] = '\u014A';
        }
        if(scratch[1] == 'Q' && scratch[2] == 'R')
        {
            scratch[1] = '\0';
            scratch[2] = '\0';
            scratch[4] = '\u014B';
        }
        if(scratch[1] == 'O' && scratch[2] == 'O')
        {
            scratch[1] = '\0';
            scratch[2] = '\0';
            scratch[4] = '\u0148';
        }
        if(scratch[1] == 'S' && scratch[2] == 'O')
        {
            scratch[1] = '\0';
            scratch[2] = '\0';
            scratch[4] = '\u0153';
        }
        if(scratch[1] == 'E' && scratch[2] == 'F')
        {
            scratch[1] = '\0';
            scratch[2] = '\0';
            scratch[4] = '\u016F';
        }
        if(scratch[1] == '@' && scratch[2] == 'O')
        {
            scratch[1] = '\0';
            scratch[2] = '\0';
            scratch[4] = '\u0142';
        }
        if(scratch[1] == '_' && scratch[2] == 'O')
        {
            scratch[1] = '\0';
            scratch[2] = '\0';
            scratch[4] = '\u0178';
        }
        if(scratch[1] == 'S' && scratch[2] == 'Q')
        {
            scratch[1] = '\0';
            scratch[2] = '\0';
            scratch[4] = '\u0154';
        }
    }

    /**
     * Looks up key l in the block for code k, which must be at least 64. Example: rangeStarts[k -
     * 64] = 10 and lookupKeys[10] = 3 check the keys at 11, 12 and 13 and stop at the first match.
     * A block length of 0 leaves found false and mappedValue 0.
     */
    private final void findMapping(int k, int l)
    {
        found = false;
        mappedValue = 0;
        int j = rangeStarts[k - 64];
        for(int i1 = j + lookupKeys[j]; j != i1 && !found;)
        {
            j++;
            if(lookupKeys[j] == l)
            {
                found = true;
                mappedValue = lookupValues[j];
            }
        }

    }

    /**
     * Called only with a prefix in slot 1. Rewrites an '@', '^' prefix pair to 'd', right-aligns
     * the prefixes so the last one sits in slot 3, and looks up that slot with the base. A hit
     * replaces the base with the mapped code and clears slot 3.
     */
    private final void mergeSyllable()
    {
        // '@', '^' in slots 1 and 2 collapse to 'd' in slot 1, and the prefix in slot 3 slides
        // down to slot 2.
        if(scratch[1] == '@' && scratch[2] == '^')
        {
            scratch[1] = 'd';
            scratch[2] = scratch[3];
            scratch[3] = '\0';
        }

        char ac[] = null;
        int i = 0;
        boolean flag;
        
		// The same pair in slots 2 and 3 becomes 'd' in slot 2. The loop's first pass clears slot
		// 3 through ac[i], and the shift that follows then moves 'd' into slot 3.
		if(scratch[2] == '@' && scratch[3] == '^')
        {
            scratch[2] = 'd';
            ac = scratch;
            i = 3;
            flag = false;
        } else {
            flag = true;
		}

        // Each pass that finds slot 3 empty moves slots 1 and 2 up by one and clears slot 1. Slot
        // 1 starts non-empty, so at most two shifts put a code in slot 3. Example: a lone prefix X
        // in slot 1 moves to slot 2, then to slot 3.
        while(true) 
        {
            if(flag)
            {
                if(scratch[3] == '\0')
                {
                    scratch[3] = scratch[2];
                    scratch[2] = scratch[1];
                    ac = scratch;
                    i = 1;
                    flag = false;
                } else {
                    // The prefix in slot 3 must be at least 64 here, since findMapping indexes
                    // rangeStarts with it minus 64.
                    findMapping(scratch[3], scratch[4]);
                    if(found)
                    {
                        scratch[4] = (char)mappedValue;
                        scratch[3] = '\0';
                    }
                    // The test runs on the base as it stands after any mapping, so a listed base
                    // sets altForm even when no mapping was found.
                    switch(scratch[4])
                    {
                    case '\u00A3':
                    case '\u00AD':
                    case '\u00CD':
                    case '\u00EC':
                    case '\u00FE':
                    case '\u0142':
                    case '\u0148':
                    case '\u014C':
                    case '\u0153':
                    case '\u016F':
                    case '\u0178':
                    case '\u017C':
                    case '\u017D':
                    case '\u017F':
                        altForm = true;
                        break;

                    default:
                    	break;
                    }
                    return;
                }
            }
             ac[i] = '\0';
             flag = true;
        }
    }

    /**
     * Handles the recorded nucleus code against the base. The nucleus slot is cleared and altForm
     * is set first. Bases with a combined form absorb the nucleus into a new base code. One group
     * of bases keeps it as 0x1F with altForm cleared, 'F', '`' and 0xA9 turn it into 0x124, and
     * any other base gets 0x8D back.
     */
    private final void applyVowelForm()
    {
        altForm = true;
        scratch[5 + nucleusPos] = '\0';
        switch(scratch[4])
        {
        default:
            scratch[5 + nucleusPos] = '\u008D';
            break;

        case '@':
            scratch[4] = '\u0097';
            break;

        case 'A':
        case 'B':
        case 'C':
        case 'N':
        case 'P':
        case 'R':
        case 'S':
        case 'T':
        case 'V':
        case 'Y':
        case 'Z':
        case '[':
        case '\\':
        case ']':
        case '^':
        case 'f':
            // 0x1F in the nucleus slot is what applyUpperMark and applyLowerMark test for. 'U' and
            // 'X' below also clear altForm, but they absorb the nucleus into the base.
            scratch[5 + nucleusPos] = '\037';
            altForm = false;
            break;

        case 'F':
        case '`':
        case '\u00A9':
            scratch[5 + nucleusPos] = '\u0124';
            break;

        case 'G':
            scratch[4] = '\u0195';
            break;

        case 'L':
            scratch[4] = '\u0197';
            break;

        case 'O':
            scratch[4] = '\u00C3';
            break;

        case 'Q':
            scratch[4] = '\u0198';
            break;

        case 'U':
            scratch[4] = '\u019F';
            altForm = false;
            break;

        case 'W':
            scratch[4] = '\u019E';
            break;

        case 'X':
            scratch[4] = '\u01A4';
            altForm = false;
            break;

        case '_':
            scratch[4] = '\u01AB';
            break;

        case '\u00D1':
            scratch[4] = '\u0180';
            break;

        case '\u00D4':
            scratch[4] = '\u0175';
            break;

        case '\u00D5':
            scratch[4] = '\u00D6';
            break;

        case '\u00DA':
            scratch[4] = '\u00DD';
            break;

        case '\u00DF':
            scratch[4] = '\u019C';
            break;

        case '\u00E1':
            scratch[4] = '\u00E6';
            break;

        case '\u015C':
            scratch[4] = '\u015A';
            break;

        case '\u016B':
            scratch[4] = '\u016C';
            break;
        }
    }

    /**
     * Runs after applyVowelForm and sees the base and nucleus slot it leaves. Bases with a
     * combined form absorb the upper mark and clear its slot. 'B' and ']' do this only when the
     * nucleus slot does not hold 0x1F; otherwise the mark becomes 0x1FE. Example: base 'O' with a
     * nucleus is 0xC3 after applyVowelForm and becomes 0x1B0 here.
     */
    private final void applyUpperMark()
    {
        switch(scratch[4])
        {
        default:
        	break;

        case 'B':
            // Without a recorded nucleus, nucleusPos is 0 and this test reads scratch[5].
            if(scratch[5 + nucleusPos] != '\037')
            {
                scratch[4] = '\u009A';
                scratch[5 + upperPos] = 0;
                break;
            }
            scratch[5 + upperPos] = '\u01FE';
            break;

        // The mark becomes 0x1FE only when the nucleus slot holds 0x1F or 0x8D; otherwise it is
        // left as stored.
        case 'P':
        case 'R':
        case 'T':
            if(scratch[5 + nucleusPos] != '\037' && scratch[5 + nucleusPos] != '\u008D')
            {
                break;
            }
            scratch[5 + upperPos] = '\u01FE';
            break;

        case 'Z':
            scratch[4] = '\u00B2';
            scratch[5 + upperPos] = 0;
            break;

        case ']':
            if(scratch[5 + nucleusPos] != '\037')
            {
                scratch[4] = '\u009F';
                scratch[5 + upperPos] = 0;
                break;
            }
            scratch[5 + upperPos] = '\u01FE';
            break;

        case '`':
            scratch[4] = '\u017A';
            scratch[5 + upperPos] = 0;
            break;

        case 'e':
            scratch[4] = '\u00D7';
            scratch[5 + upperPos] = 0;
            break;

        case 'f':
            scratch[4] = '\u00E7';
            scratch[5 + upperPos] = 0;
            break;

        case '\u00C3':
            scratch[4] = '\u01B0';
            scratch[5 + upperPos] = 0;
            break;

        case '\u00D5':
            scratch[4] = '\u0177';
            scratch[5 + upperPos] = 0;
            break;

        case '\u00DA':
            scratch[4] = '\u0152';
            scratch[5 + upperPos] = 0;
            break;

        case '\u0198':
            scratch[4] = '\u01B1';
            scratch[5 + upperPos] = 0;
            break;

        case '\u019E':
            scratch[4] = '\u01B3';
            scratch[5 + upperPos] = 0;
            break;

        case '\u01AB':
            scratch[5 + upperPos] = '\u01FE';
            break;
        }
    }

    /**
     * Works like applyUpperMark for the lower mark, which becomes 0x1FF where it is kept. It runs
     * after applyUpperMark, so a base already changed there, such as 0xC3 turned into 0x1B0, no
     * longer matches this switch and its lower mark stays as stored.
     */
    private final void applyLowerMark()
    {
        switch(scratch[4])
        {
        default:
        	break;

        case 'B':
        case 'P':
        case 'R':
        case 'T':
        case ']':
		    if(scratch[5 + nucleusPos] != '\037' && scratch[5 + nucleusPos] != '\u008D')
			{
				break;
			}
            scratch[5 + lowerPos] = '\u01FF';
            break;

        case 'Z':
            scratch[4] = '\u00B3';
            scratch[5 + lowerPos] = 0;
            break;

        case 'e':
            scratch[4] = '\u00C6';
            scratch[5 + lowerPos] = 0;
            break;

        case 'f':
            scratch[4] = '\u00D9';
            scratch[5 + lowerPos] = 0;
            break;

        case '\u00C3':
            scratch[4] = '\u01C0';
            scratch[5 + lowerPos] = 0;
            break;

        case '\u0198':
            scratch[4] = '\u01C1';
            scratch[5 + lowerPos] = 0;
            break;

        case '\u019E':
            scratch[4] = '\u01C3';
            scratch[5 + lowerPos] = 0;
            break;

        case '\u01AB':
            scratch[5 + lowerPos] = '\u01FF';
            break;
        }
    }

    /**
     * Appends one glyph to children and adds advances[c - 32] to offset, so c must be at least 32.
     * count is 0 for the listed glyphs and 2 for all others. children must have a free entry at
     * outputCount.
     */
    private final void emit(char c) {
        children[outputCount].symbol = c;
        // offset is zeroed by finishSyllable() before drawing, so it ends as this syllable's total
        // advance, which compose() returns.
        super.offset += advances[c - 32];
        switch(c)
        {
        default:
            children[outputCount].count = 2;
            break;

        case '#':
        case '$':
        case '\'':
        case '+':
        case 'C':
        case 'i':
        case 'k':
        case 'q':
        case '\u00CA':
        case '\u00CB':
        case '\u00D0':
        case '\u00E1':
        case '\u00E2':
        case '\u00E3':
        case '\u00E4':
        case '\u00ED':
        case '\u00EE':
        case '\u00EF':
        case '\u00F0':
        case '\u00F2':
        case '\u00F3':
        case '\u00FC':
            children[outputCount].count = 0;
            break;
        }
        outputCount++;
    }

    /**
     * Walks slots 0 to 9 in order. Most codes map through charTable to one glyph, two-part codes
     * emit charTable[firstPart[c]] and then charTable[secondPart[c]], and a few emit fixed glyphs.
     * needsSpacer records that the last glyph wants glyph 161 before certain marks, or at the end
     * if no mark uses it.
     */
    private final void emitGlyphs()
    {
        // set after a glyph that needs a spacer before certain following glyphs
        int needsSpacer = 0;
        // Drawing restarts at children[0] and overwrites the previous syllable's entries.
        outputCount = 0;
        for(int i = 0; i <= 9; i++)
        {
            // Prefix 'O' is drawn as 'm', which also suppresses the extra charTable[140] glyph
            // that other prefixes get below.
            if(i >= 1 && i <= 3)
            {
                if(scratch[i] != 0 && scratch[i] == 'O')
                    scratch[i] = 'm';
            }
            char c;
            // The 255 placeholder base is drawn through charTable, so charTable needs at least 256
            // entries. The switch below has no case for 255 or for the two ranges that follow, so
            // each code is drawn by one branch only.
            if((c = scratch[i]) == '\377')
            {
                emit(charTable[c]);
            }
            if(c >= ' ' && c <= '?')
            {
                emit(charTable[c]);
            }
            if(c >= 'W' && (c <= '`' || c == 'c'))
            {
                emit(charTable[c]);
            }
            if(c != 0)
            {
                switch(c)
                {
                case '\u001F':
                case 'A':
                case 'B':
                case 'C':
                case 'F':
                case 'G':
                case 'N':
                case 'O':
                case 'P':
                case 'Q':
                case 'R':
                case 'S':
                case 'T':
                case 'V':
                case 'e':
                case 'f':
                case 'g':
                case 'i':
                case 'm':
                case 'p':
                case 'r':
                case 't':
                case 'u':
                case 'v':
                case 'w':
                case 'x':
                case '\u0081':
                case '\u0087':
                case '\u008A':
                case '\u0091':
                case '\u0094':
                case '\u0095':
                case '\u009E':
                case '\u00A3':
                case '\u00A4':
                case '\u00AB':
                case '\u00AC':
                case '\u00AD':
                case '\u00B7':
                case '\u00BF':
                case '\u00C0':
                case '\u00C1':
                case '\u00C3':
                case '\u00C7':
                case '\u00C8':
                case '\u00C9':
                case '\u00D0':
                case '\u00DE':
                case '\u00E0':
                case '\u00E2':
                case '\u00E5':
                case '\u00E8':
                case '\u00E9':
                case '\u00EC':
                case '\u00ED':
                case '\u00F3':
                case '\u00F7':
                case '\u00F9':
                case '\u00FE':
                case '\u0124':
                case '\u0140':
                case '\u0148':
                case '\u014A':
                case '\u014C':
                case '\u014E':
                case '\u0150':
                case '\u0154':
                case '\u0162':
                case '\u0163':
                case '\u0164':
                case '\u0169':
                case '\u016F':
                case '\u0176':
                case '\u0179':
                case '\u017A':
                case '\u017C':
                case '\u017D':
                case '\u017F':
                case '\u0195':
                case '\u0198':
                case '\u019C':
                case '\u019D':
                case '\u019E':
                    emit(charTable[c]);
                    break;

                case '@':
                case 'E':
                case 'H':
                case 'I':
                case 'J':
                case 'K':
                case 'L':
                case 'M':
                case 'U':
                case 'a':
                case 'b':
                case 'd':
                case '~':
                case '\u0090':
                case '\u0092':
                case '\u0099':
                case '\u009A':
                case '\u009F':
                case '\u00AF':
                case '\u00B0':
                case '\u00B1':
                case '\u00B5':
                case '\u00BB':
                case '\u00CB':
                case '\u00CD':
                case '\u00EE':
                case '\u00F0':
                case '\u00F4':
                case '\u00F5':
                case '\u00F6':
                case '\u00FB':
                case '\u00FC':
                case '\u0110':
                case '\u0111':
                case '\u0142':
                case '\u0145':
                case '\u014B':
                case '\u0161':
                    emit(charTable[c]);
                    needsSpacer = 1;
                    break;

                case 'D':
                    emit(charTable[c]);
                    needsSpacer = 1;
                    break;

                case 'l':
                    emit(charTable[c]);
                    break;

                // These marks take a pending spacer before them and use it up. Example: base '@'
                // sets needsSpacer, so a following 'y' is drawn as glyph 161 and then
                // charTable['y'].
                case 'n':
                case 'o':
                case 'y':
                case 'z':
                case '\u0080':
                case '\u0082':
                case '\u0088':
                case '\u008F':
                    if(needsSpacer == 1)
                        emit('\241');
                    needsSpacer = 0;
                    emit(charTable[c]);
                    break;

                case 'q':
                case '\u00B3':
                case '\u00B4':
                    // These draw two glyphs and leave needsSpacer as it was.
                    emit(charTable[firstPart[c]]);
                    emit(charTable[secondPart[c]]);
                    break;

                // 's' puts glyph 161 between its two parts.
                case 's':
                    emit(charTable[firstPart[c]]);
                    emit('\241');
                    emit(charTable[secondPart[c]]);
                    break;

                case '{':
                    emit('-');
                    emit('\377');
                    emit('-');
                    emit('\377');
                    emit('-');
                    break;

                case '}':
                    emit('-');
                    emit('\377');
                    emit('-');
                    break;

                case '\u007F':
                case '\u00A2':
                case '\u00AE':
                case '\u00BC':
                case '\u0170':
                    emit(charTable[c]);
                    break;

                // Bases 'a' and 'b', which compose() makes from 'L' and 'M', get charTable[38]
                // before the mark. altForm picks the glyph one above the mark's entry.
                case '\u0083':
                case '\u0084':
                    switch(scratch[4])
                    {
                    default:
                        break;

                    case 'a':
                    case 'b':
                        emit(charTable[38]);
                        break;
                    }
                    if(!altForm)
                    {
                        emit(charTable[c]);
                        break;
                    }
                    emit((char)(charTable[c] + 1));
                    break;

                case '\u0085':
                    // useAltGlyphs switches these two marks to fixed charTable entries.
                    if(useAltGlyphs)
                    {
                        emit(charTable[135]);
                        break;
                    }
                    emit(charTable[c]);
                    break;

                case '\u0086':
                    if(useAltGlyphs)
                    {
                        emit(charTable[127]);
                        break;
                    }
                    emit(charTable[c]);
                    break;

                case '\u0089':
                    emit(charTable[c]);
                    break;

                case '\u008B':
                case '\u008C':
                case '\u008E':
                case '\u0121':
                    emit(charTable[c]);
                    break;

                // 0x8D takes a pending spacer only after the listed bases; after other bases
                // needsSpacer stays set for later marks.
                case '\u008D':
                    if(needsSpacer == 1)
                    {
                        switch(scratch[4])
                        {
                        default:
                            break;

                        case 'E':
                        case 'J':
                        case 'K':
                        case 'M':
                        case '\u00BA':
                        case '\u00BB':
                        case '\u00CB':
                        case '\u00D8':
                        case '\u00EA':
                        case '\u00F1':
                        case '\u00F7':
                        case '\u00FD':
                        case '\u0179':
                            emit('\241');
                            needsSpacer = 0;
                            break;
                        }
                    }
                    emit(charTable[c]);
                    break;

                case '\u0093':
                case '\u0097':
                case '\u0098':
                case '\u009B':
                case '\u00A7':
                case '\u00A8':
                case '\u00B2':
                case '\u00C5':
                case '\u00C6':
                case '\u00CA':
                case '\u00D7':
                case '\u00D9':
                case '\u00E7':
                    emit(charTable[firstPart[c]]);
                    emit(charTable[secondPart[c]]);
                    needsSpacer = 1;
                    break;

                case '\u0096':
                case '\u00BA':
                case '\u00D8':
                case '\u00EA':
                case '\u00F1':
                case '\u00FD':
                case '\u016C':
                case '\u0175':
                case '\u01B0':
                case '\u01B1':
                case '\u01B2':
                case '\u01B3':
                case '\u01C0':
                case '\u01C1':
                case '\u01C2':
                case '\u01C3':
                    emit(charTable[firstPart[c]]);
                    emit(charTable[secondPart[c]]);
                    needsSpacer = 1;
                    break;

                case '\u009C':
                case '\u009D':
                case '\u00A0':
                case '\u00A1':
                case '\u00A5':
                case '\u00A6':
                case '\u00A9':
                case '\u00AA':
                case '\u00B8':
                case '\u00B9':
                case '\u00BD':
                case '\u00BE':
                case '\u00C2':
                case '\u00C4':
                case '\u00CC':
                case '\u00D1':
                case '\u00D2':
                case '\u00D3':
                case '\u00D5':
                case '\u00D6':
                case '\u00DA':
                case '\u00DB':
                case '\u00DC':
                case '\u00DD':
                case '\u00DF':
                case '\u00E3':
                case '\u00E4':
                case '\u00EB':
                case '\u00F2':
                case '\u00F8':
                case '\u00FA':
                case '\u0157':
                case '\u015A':
                case '\u015C':
                case '\u0178':
                case '\u017B':
                case '\u0180':
                case '\u0181':
                    emit(charTable[firstPart[c]]);
                    emit(charTable[secondPart[c]]);
                    break;

                case '\u00B6':
                    emit(',');
                    break;

                case '\u00CE':
                    emit('(');
                    break;

                case '\u00CF':
                    emit(')');
                    break;

                case '\u00D4':
                case '\u016B':
                    emit(charTable[firstPart[c]]);
                    emit(charTable[secondPart[c]]);
                    break;

                case '\u00E1':
                case '\u01A4':
                case '\u01AB':
                    emit(charTable[firstPart[c]]);
                    emit(charTable[secondPart[c]]);
                    break;

                // 0xE6 puts charTable[31] between its two parts and sets needsSpacer.
                case '\u00E6':
                    emit(charTable[firstPart[c]]);
                    emit(charTable[31]);
                    emit(charTable[secondPart[c]]);
                    needsSpacer = 1;
                    break;

                case '\u00EF':
                    emit('\u007F');
                    break;

                case '\u0141':
                case '\u0156':
                case '\u015E':
                case '\u0166':
                case '\u0174':
                case '\u017E':
                    emit(charTable[firstPart[c]]);
                    emit(charTable[secondPart[c]]);
                    needsSpacer = 1;
                    break;

                case '\u0143':
                case '\u0144':
                case '\u0146':
                case '\u0149':
                case '\u014D':
                case '\u0152':
                case '\u0153':
                case '\u0155':
                case '\u015B':
                case '\u015D':
                case '\u015F':
                case '\u0160':
                case '\u0165':
                case '\u016A':
                case '\u016D':
                case '\u0172':
                case '\u0173':
                case '\u0177':
                    emit(charTable[firstPart[c]]);
                    emit(charTable[secondPart[c]]);
                    break;

                case '\u014F':
                    emit('-');
                    break;

                case '\u016E':
                    emit(charTable[firstPart[c]]);
                    emit(charTable[secondPart[c]]);
                    needsSpacer = 1;
                    break;

                case '\u0191':
                    emit(charTable[firstPart[c]]);
                    emit(charTable[secondPart[c]]);
                    break;

                case '\u0197':
                    emit(charTable[firstPart[c]]);
                    emit('\241');
                    emit(charTable[secondPart[c]]);
                    break;

                case '\u019F':
                    emit(charTable[firstPart[c]]);
                    emit(charTable[secondPart[c]]);
                    needsSpacer = 1;
                    break;

                case '\u01A5':
                case '\u01A9':
                case '\u01AC':
                    emit(charTable[firstPart[c]]);
                    emit(charTable[secondPart[c]]);
                    break;

                // The codes written by applyUpperMark and applyLowerMark draw charTable[272] and
                // charTable[273], so charTable needs at least 274 entries.
                case '\u01FE':
                    emit(charTable[272]);
                    needsSpacer = 1;
                    break;

                case '\u01FF':
                    emit(charTable[273]);
                    needsSpacer = 1;
                    break;

                default:
                    break;
                }
            }
            // Each non-empty prefix slot other than 'm' is followed by charTable[140].
            if(i >= 1 && i <= 3 && scratch[i] != 0 && scratch[i] != 'm')
                emit(charTable[140]);
        }

        // A spacer still pending after slot 9 is drawn at the end.
        if(needsSpacer == 1)
            emit('\241');
        // Sets bit 0 of the last glyph's count. At least one glyph must have been emitted, since
        // outputCount - 1 is used as an index.
        children[outputCount - 1].count |= 1;
    }

    /**
     * The order matters: marks are reordered before prefixes merge into the base, and the vowel
     * form runs before the mark steps, which test the base and nucleus slot it leaves.
     */
    private final void finishSyllable()
    {
        reorderMarks();
        if(scratch[1] != 0)
            mergeSyllable();
        if(hasNucleus)
            applyVowelForm();
        if(hasUpper)
            applyUpperMark();
        if(hasLower)
            applyLowerMark();
        super.offset = 0;
        emitGlyphs();
    }

    /**
     * Clears all per-syllable state and the ten scratch slots. offset and the children entries are
     * left as they are, so compose() can return offset after this call.
     */
    public final void reset()
    {
        hasUpper = false;
        hasLower = false;
        hasNucleus = false;
        hasFinal = false;
        altForm = false;
        pendingEscape = false;
        lowerPos = 0;
        upperPos = 0;
        nucleusPos = 0;
        finalPos = 0;
        found = false;
        altForm = false;
        nextSlot = 0;
        firstSlot = 0;
        outputCount = 0;
        prevType = 0;
        prevInput = 255;
        for(charType = 0; charType <= 9;)
        {
            scratch[charType] = 0;
            charType++;
        }

    }

    /**
     * Handles the code in currentChar. Returns 0 while the syllable stays open, or the drawn
     * syllable's total advance once it has been finished and reset. A syllable ends at a
     * placeholder base, at a boundary pair of raw codes, when a prefix or base follows a base or
     * mark, on some escaped codes, or when the prefix or trailing slots are full.
     */
    public final int compose()
    {
        // A base of 255 is the placeholder stored when a code other than a base arrived with slot
        // 4 empty. The next call finishes the syllable without using its new code.
        if(scratch[4] == '\377')
        {
            finishSyllable();
            reset();
            return super.offset;
        }
        // Boundary pairs of raw codes end the syllable before the new code is stored: both in
        // 61..76, a previous 1..3 followed by 60..77 or 1..3, or two 60s. Example: previous 61 and
        // current 62 finish the syllable.
        if(prevInput >= 61 && prevInput <= 76 && currentChar >= '=' && currentChar <= 'L' || prevInput >= 1 && prevInput <= 3 && (currentChar >= '<' && currentChar <= 'M' || currentChar >= '\001' && currentChar <= '\003') || prevInput == 60 && currentChar == '<')
        {
            finishSyllable();
            reset();
            return super.offset;
        }
        prevInput = currentChar;
        // An unescaped 'M' is not stored; it only marks the next code for the escape switch. A
        // second 'M' while an escape is pending reaches that switch as an ordinary code.
        if(currentChar == 'M' && !pendingEscape)
        {
            pendingEscape = true;
            return 0;
        }
        // codeTable must have an entry for every raw input value that reaches this line.
        lastChar = codeTable[currentChar];
        if(pendingEscape)
        {
            pendingEscape = false;
            switch(currentChar)
            {
            case '\001':
            case '\002':
            case '\003':
            case '<':
            case '=':
            case '>':
            case '@':
            case 'A':
            case 'B':
            case 'C':
            case 'H':
            case 'K':
            case 'L':
            case '\u00E0':
            case '\u00E3':
            case '\u00E4':
            case '\u00E7':
                // The current base becomes the next prefix and slot 4 is emptied; the escaped code
                // itself is then classified below as usual.
                scratch[1 + firstSlot] = scratch[4];
                scratch[4] = '\0';
                firstSlot++;
                break;

            case 'G':
            // Same move into a prefix slot, but the syllable ends at once and the code is not
            // classified. With no base yet the 255 placeholder is moved, so the escape is drawn.
            case '?':
                if(scratch[4] == 0)
                    scratch[4] = '\377';
                scratch[1 + firstSlot] = scratch[4];
                scratch[4] = '\0';
                firstSlot++;
                finishSyllable();
                reset();
                return super.offset;

            // Escaped '}' is classified through code 0x8C in place of its codeTable entry.
            case '}':
                lastChar = '\214';
                break;
            
            // Escaped '~' turns an 'O' base into 'm'. With any other base the escape stays pending
            // for the next code. Nothing is stored in either case.
            case '~':
			    if(scratch[4] == 'O')
			    {
			        scratch[4] = 'm';
			    } else {
			        pendingEscape = true;
			    }
			    return 0;

            default:
                // With no base, the syllable becomes the placeholder plus a trailing 0x8C and is
                // finished at once.
                if(scratch[4] == 0)
                {
                    scratch[4] = '\377';
                    scratch[5 + nextSlot] = '\214';
                    nextSlot++;
                    finishSyllable();
                    reset();
                    return super.offset;
                }
                // Escaped code 0 appends 0x8C as a trailing code and ends the syllable.
                if(currentChar == 0)
                {
                    lastChar = '\214';
                    scratch[5 + nextSlot] = lastChar;
                    nextSlot++;
                    finishSyllable();
                    reset();
                    return super.offset;
                }
                // A 'Z' base is dropped and 0x8B is put straight into slot 8.
                if(scratch[4] == 'Z')
                {
                    scratch[4] = '\0';
                    scratch[8] = '\213';
                    prevType = 1;
                    lastChar = codeTable[currentChar];
                    break;
                }
                switch(currentChar)    
                {
                // Escaped '/' and '0' are classified through 0x8F and 0x8D.
                case '/':
                    lastChar = '\217';
                    break;

                case '0':
                    lastChar = '\215';
                    break;

                default:
                    // Once trailing codes exist, an escaped code ends the syllable: 0x8C goes into
                    // the next trailing slot without advancing nextSlot.
                    if(nextSlot >= 1)
                    {
                        scratch[5 + nextSlot] = '\214';
                        finishSyllable();
                        reset();
                        return super.offset;
                    }
                    prevType = 1;
                    scratch[1 + firstSlot] = scratch[4];
                    firstSlot++;
                    scratch[4] = '\0';
                    // A third prefix fills slot 3, the last prefix slot, so the syllable is
                    // finished.
                    if(firstSlot > 2)
                    {
                        finishSyllable();
                        reset();
                        return super.offset;
                    }
                    break;
                }
                break;
            }
        }
        // classTable sorts codes into the kinds handled below: 1 prefix, 4 base, 5 trailing code,
        // 9 leading code in slot 0. Any other kind stores nothing beyond the base placeholder.
        charType = classTable[lastChar];
        // A prefix or base arriving after a base or mark starts a new syllable. The current code
        // is not stored; it comes again with prevInput 255 from reset, so it can't split the empty
        // syllable.
        if(prevType >= 4 && charType <= 4)
        {
            finishSyllable();
            reset();
            return super.offset;
        }
        // Any code that arrives with no base sets the 255 placeholder. A base overwrites it; for
        // other kinds, the next call finishes the syllable at the check on entry.
        if(scratch[4] == 0)
        {
            scratch[4] = '\377';
        }
        switch(charType)
        {
        case 1: 
            scratch[1 + firstSlot] = lastChar;
            firstSlot++;
            // A third prefix fills slot 3; this prefix is stored before the syllable is finished.
            if(firstSlot > 2)
            {
                finishSyllable();
                reset();
                return super.offset;
            }
            break;

        case 4: 
            // Base code 17 is stored as base 'p' with 0x80 already in the first trailing slot, and
            // it counts as kind 5 for prevType.
            if(lastChar == 17)
            {
                scratch[4] = 'p';
                scratch[5] = '\200';
                charType = 5;
                nextSlot = 1;
                break;
            }
            scratch[4] = lastChar;
            break;

        case 5: 
            if(scratch[4] == 0)
            {
                scratch[4] = '\377';
            }
            switch(lastChar)
            {
            // Codes 18 and 19 put 0x85 in slot 0 and 0x80 or 0x88 into the trailing slots. A write
            // with nextSlot at 4 fills slot 9, the last one, and finishes the syllable.
            case 18: // '\022'
			    scratch[0] = '\205';
			    scratch[5 + nextSlot] = '\200';
			    if(nextSlot > 3)
			    {
			        finishSyllable();
			        reset();
			        return super.offset;
			    }
			    nextSlot++;
			    break;

            case 19: 
                scratch[0] = '\205';
			    scratch[5 + nextSlot] = '\210';
			    if(nextSlot > 3)
			    {
			        finishSyllable();
			        reset();
			        return super.offset;
			    }
			    nextSlot++;
			    break;

            // Code 20 writes 'g' at the next trailing slot without advancing nextSlot, so a later
            // trailing code overwrites it. With an 'L' or 'M' base nothing is written.
            case 20: 
                if(scratch[4] == 'L' || scratch[4] == 'M')
                    break;
                scratch[5 + nextSlot] = 'g';
                break;

            // Other codes are appended. After a fifth code fills slot 9 the syllable is finished
            // before the position flags below are recorded, so that code sets no flag.
            default:
                scratch[5 + nextSlot] = lastChar;
			    nextSlot++;
			    if(nextSlot > 4)
			    {
			        finishSyllable();
			        reset();
			        return super.offset;
			    }
                break;
            }
            // Positions are nextSlot - 1 because the code has just been appended. Example: a first
            // mark 0x83 goes to slot 5, nextSlot becomes 1, and upperPos is 0.
            switch(lastChar)
            {
            // After code 20, a preceding 0x89 becomes 'w' followed by a new 0x89 that replaces the
            // 'g', and a preceding 0x8E becomes '|'. With no trailing code yet, an 'L' or 'M' base
            // becomes 'a' or 'b'.
            case 20: // '\024'
			    if(nextSlot > 0)
			    {
			        switch(scratch[5 + nextSlot - 1])
					{
					case '\u0089':
			            scratch[5 + nextSlot - 1] = 'w';
			            scratch[5 + nextSlot] = '\211';
			            nextSlot++;
			            charType = 4;
			            break;

					case '\u008E':
			            scratch[5 + nextSlot - 1] = '|';
			            break;
			        }
			        break;
			    }
                if(scratch[4] == 'L')
                {
                    scratch[4] = 'a';
                } else if(scratch[4] == 'M')
                {
                    scratch[4] = 'b';
                }
                charType = 4;
                break;

            case '\u0083':
			    hasUpper = true;
			    upperPos = nextSlot - 1;
			    break;

            case '\u0084':
			    hasLower = true;
			    lowerPos = nextSlot - 1;
			    break;

            case '\u008D':
			    hasNucleus = true;
			    nucleusPos = nextSlot - 1;
			    break;

            case '\u008E':
			    hasFinal = true;
			    finalPos = nextSlot - 1;
			    break;

            default:
			    break;
            }
            break;

        // Kind 9 codes go to slot 0 and replace any 0x85 put there by codes 18 or 19.
        case 9: // '\t'
            if(scratch[4] == 0)
            {
                scratch[4] = '\377';
            }
            scratch[0] = lastChar;
            break;
        }
        // The stored kind is what the next call's new-syllable test compares against; returning 0
        // tells the caller the syllable is still open.
        prevType = charType;
        return 0;
    }
}
