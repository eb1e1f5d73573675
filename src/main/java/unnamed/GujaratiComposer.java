/*
 * Builds one glyph cluster at a time from a stream of input characters and draws it into the
 * inherited children array. compose takes each input character, maps it through inputMap and
 * classTable, and stores it in the ten-slot scratch buffer: slot 0 is the leading slot, slots 1..3
 * hold prefix codes, slot 4 holds the base, and slots 5 onward hold marks. When a character cannot
 * join the cluster, or a slot limit is passed, compose calls flushBuffer. flushBuffer runs the
 * rewrite passes in a fixed order, and emitBuffer then turns the slots into glyphs through
 * outputTable and typeTable. reset clears the per-cluster state before the next cluster starts.
 */
package unnamed;

/**
 * Gujarati (script) character composer.
 */
public final class GujaratiComposer extends CharSource {

    /**
     * Maps an input code to the compact code kept in a prefix slot. 128..153 and 155..163 shift up
     * by 64, so 130 becomes 194; 154 becomes 1, 176 becomes 188, 177 and 178 both become 189, and
     * 179 becomes 191. Any other value yields 0, the empty-slot value.
     */
    private static char encodeSpecial(char value) {
        if (value >= 128 && value <= 153 || value >= 155 && value <= 163) {
            return (char) (value + 64);
        } else if (value == 154) {
            return (char) 1;
        } else if (value == 176) {
            return (char) 188;
        } else if (value == 177 || value == 178) {
            return (char) 189;
        } else if (value == 179) {
            return (char) 191;
        }
        return 0;
    }

    /**
     * Reverses encodeSpecial when emitBuffer redraws a prefix as its input code: 194 returns to
     * 130, 1 to 154 and 189 to 177, so an encoded 178 also comes back as 177. A value it does not
     * list returns 0, which empties the slot.
     */
    private static char decodeSpecial(char value) {
        if ((value >= 192 && value <= 217) || (value >= 219 && value <= 227)) {
            return (char) (value - 64);
        } else if (value == 1) {
            return (char) 154;
        } else if (value == 188) {
            return (char) 176;
        } else if (value == 189) {
            return (char) 177;
        } else if (value == 191) {
            return (char) 179;
        }
        return 0;
    }

    /**
     * Called at the end of each mark step of compose with the mark just stored; its result becomes
     * lastCode, the code the next mark is compared with. By default it returns the mark unchanged.
     * For 0xF9 and USTASH it may fold the newest two buffered marks into one code, which lowers
     * bufferLength by one and clears the freed slot.
     */
    private final int normalizeEnding(char mark) {
        switch (mark) {
            case 0xF9:
                // Fold example: lastCode 12 with marks 12 and 0xF9 in slots 5 and 6 (bufferLength
                // 2) leaves 0x10 in slot 5, slot 6 empty and bufferLength 1, and 0x10 is returned
                // as the new lastCode.
                switch (lastCode) {
                    case 12:
                    case 235:
                        mark = 0x10;
                        bufferLength--;
                        scratch[5 + bufferLength - 1] = 0x10;
                        scratch[5 + bufferLength] = NARROW;
                        break;
                    case 18:
                        mark = 0x13;
                        bufferLength--;
                        scratch[5 + bufferLength - 1] = 0x13;
                        scratch[5 + bufferLength] = NARROW;
                        break;
                    case 29:
                    case 236:
                        mark = 0x11;
                        bufferLength--;
                        scratch[5 + bufferLength - 1] = 0x11;
                        scratch[5 + bufferLength] = NARROW;
                        break;
                    case 218:
                        mark = 0xBE;
                        bufferLength--;
                        scratch[5 + bufferLength - 1] = 0xBE;
                        scratch[5 + bufferLength] = NARROW;
                        break;
                    case 229:
                        mark = 0xFF;
                        bufferLength--;
                        scratch[5 + bufferLength - 1] = 0xFF;
                        scratch[5 + bufferLength] = NARROW;
                        break;
                    case 232:
                        mark = 0xE4;
                        bufferLength--;
                        scratch[5 + bufferLength - 1] = 0xE4;
                        scratch[5 + bufferLength] = NARROW;
                        break;
                    case 244:
                        mark = 0xF5;
                        bufferLength--;
                        scratch[5 + bufferLength - 1] = 0xF5;
                        scratch[5 + bufferLength] = NARROW;
                        break;
                    case 250:
                        mark = 0xFB;
                        bufferLength--;
                        scratch[5 + bufferLength - 1] = 0xFB;
                        scratch[5 + bufferLength] = NARROW;
                        // Only this pairing also clears pendingVirama and hasConsonant. lastCode
                        // 250 is set by the escape path in compose that turns a 0x9A base into a
                        // USTASH mark.
                        pendingVirama = false;
                        hasConsonant = false;
                        break;
                    case 254:
                        mark = 0x14;
                        bufferLength--;
                        scratch[5 + bufferLength - 1] = 0x14;
                        scratch[5 + bufferLength] = NARROW;
                        break;
                    default:
                        break;
                }

                // mark still equals 0xF9 only when no fold happened above. With leading code 0xF0
                // the mark is dropped instead: the trailing entry is removed, slot 0 becomes 0xAE,
                // and 0 is returned, so the next mark matches no fold.
                switch (scratch[0]) {
                    case 0xE7:
                    case 0xF1:
                        if (mark == 0xF9) {
                            hasSpecial = true;
                        }
                        break;
                    case 0xF0:
                        if (mark == 0xF9) {
                            mark = 0;
                            scratch[0] = 0xAE;
                            bufferLength--;
                            scratch[5 + bufferLength] = NARROW;
                            pendingVirama = false;
                        }
                        break;
                    default:
                        break;
                }

                // A base in 167..170 absorbs the trailing mark and is renumbered to 28..31, so 168
                // becomes 29; the new base code is also returned as lastCode.
                if (scratch[4] >= 167 && scratch[4] <= 170) {
                    bufferLength--;
                    scratch[5 + bufferLength] = NARROW;
                    scratch[4] = (char) (scratch[4] - 167 + 28);
                    mark = scratch[4];
                }
                return mark;
            case USTASH:
                // compose appends USTASH after a mark while hasConsonant is set, with lastCode set
                // to that mark. Three marks fold with it into one code and end the consonant
                // state; any other mark leaves the buffer as it is.
                switch (lastCode) {
                    case 232:
                        mark = 0xE5;
                        bufferLength--;
                        scratch[5 + bufferLength - 1] = 0xE5;
                        break;
                    case 235:
                        mark = 0xDA;
                        bufferLength--;
                        scratch[5 + bufferLength - 1] = 0xDA;
                        break;
                    case 236:
                        mark = 0x12;
                        bufferLength--;
                        scratch[5 + bufferLength - 1] = 0x12;
                        break;
                    default:
                        return mark;
                }
                scratch[5 + bufferLength] = NARROW;
                hasConsonant = false;
                return mark;
            default:
                break;
        }
        return mark;
    }

    /**
     * Walks slots 0..9 in order and writes glyphs through emitChar, starting again at children[0].
     * Some slot values map to fixed glyph sequences and are cleared at once, so the type switch
     * below skips them; other values are drawn by their typeTable type. Types 7 and 8 leave a '$'
     * or '>' owed, which is written before the next type 5 glyph or at the end of the cluster.
     */
    private final void emitBuffer() {
        outputIndex = 0;
        boolean pendingDollar = false;
        boolean pendingGt = false;
        for (int index = 0; index <= 9; index++) {
            if (scratch[index] != NARROW) {
                // A prefix slot that is the last one filled (the next slot is empty, or it is slot
                // 3) is turned back into its input code when the base is one of the listed codes,
                // and UEND is written after the buffered marks.
                if (index == 1 || index == 2 || index == 3) {
                    if (scratch[index + 1] == NARROW || index == 3) {
                        if ((scratch[4] == 0xFF) || (scratch[4] == '!') || (scratch[4] <= '"')
                                || (scratch[4] == '@') || (scratch[4] == 0xB6)
                                || (scratch[4] == '%') || ((scratch[4] >= '\'')
                                && (scratch[4] <= '?') && (scratch[4] != 0xE2))) {
                            scratch[index] = decodeSpecial(scratch[index]);
                            scratch[5 + bufferLength] = UEND;
                        }
                    }
                }
            }
            switch (scratch[index]) {
                // Code 1 is what encodeSpecial gives for 154, so outputTable[154] is its usual
                // glyph; with more than one prefix and base 0x99 a fixed glyph is written instead.
                case 0x01:
                    if (prefixLength > 1 && scratch[4] == 0x99) {
                        emitChar('\u00b1');
                    } else {
                        emitChar(outputTable[154]);
                    }
                    scratch[index] = NARROW;
                    break;
                case 0x03:
                    emitChar(outputTable[125]);
                    emitChar(outputTable[125]);
                    scratch[index] = NARROW;
                    break;
                case '#':
                    emitChar(outputTable[134]);
                    emitChar(outputTable[36]);
                    emitChar('>');
                    scratch[index] = NARROW;
                    break;
                case 'a':
                    emitChar(outputTable[189]);
                    emitChar(outputTable[155]);
                    scratch[index] = NARROW;
                    break;
                case 'd':
                case 'e':
                case 'f':
                case 'g':
                    // Maps 'd'..'g' onto outputTable entries 138..141; for example 'f' (102) gives
                    // 102 - 100 + 138 = 140.
                    emitChar(outputTable[scratch[index] - 100 + 138]);
                    emitChar('$');
                    emitChar(outputTable[180]);
                    scratch[index] = NARROW;
                    break;
                case 0xA6:
                    emitChar(outputTable[138]);
                    emitChar(outputTable[36]);
                    emitChar('>');
                    scratch[index] = NARROW;
                    break;
                case 0xB6:
                    // dollarEmitted survives reset and is cleared only when a cluster's base is
                    // not 0xB6, so a run of 0xB6 clusters writes the leading '$' once.
                    if (!dollarEmitted) {
                        emitChar('$');
                    }
                    dollarEmitted = true;
                    emitChar(outputTable[182]);
                    scratch[index] = NARROW;
                    break;
                case 0xC4:
                case 0xC6:
                case 0xCA:
                case 0xCB:
                case 0xCC:
                case 0xCD:
                case 0xD1:
                    // Each of these compact codes is drawn as the glyph of the code 0x40 below it
                    // (0xC4 uses entry 0x84), followed by outputTable[248]. The typeTable type of
                    // the lower code decides whether a '$' or '>' is written and also owed.
                    emitChar(outputTable[scratch[index] - 0x40]);
                    emitChar(outputTable[248]);
                    switch (typeTable[scratch[index] - 0x40]) {
                        case 7:
                            emitChar('$');
                            pendingDollar = true;
                            break;
                        case 8:
                            emitChar('>');
                            pendingGt = true;
                            break;
                        default:
                            break;
                    }
                    scratch[index] = NARROW;
                    break;
                case 0xD3:
                    if (prefixLength > 1 && scratch[4] == 0x99) {
                        emitChar('\u00bb');
                    } else {
                        emitChar(outputTable[211]);
                    }
                    scratch[index] = NARROW;
                    break;
                default:
                    break;
            }
            // the anusvara is drawn right after the base; its marks are cleared so they are not drawn again
            if (index == 4 && hasAnusvara) {
                hasAnusvara = false;
                emitChar(outputTable[25]);
                for (int m = 5; m <= 8; m++) {
                    if (scratch[m] == 0x19) {
                        scratch[m] = NARROW;
                    }
                }
            }

            // An empty slot counts as type 0 and emits nothing, which is why the slots handled
            // above were set to NARROW.
            switch ((scratch[index] != NARROW)
                    ? typeTable[scratch[index]] : 0) {
                case 7:
                    emitChar(outputTable[scratch[index]]);
                    pendingDollar = true;
                    break;
                case 8:
                    emitChar(outputTable[scratch[index]]);
                    pendingGt = true;
                    break;
                case 2:
                case 6:
                case 3:
                    emitChar(outputTable[scratch[index]]);
                    break;
                case 5:
                    // A type 5 glyph first writes any owed '$' and then '>', so both come before
                    // it.
                    if (pendingDollar == true) {
                        emitChar('$');
                    }
                    if (pendingGt == true) {
                        emitChar('>');
                    }
                    emitChar(outputTable[scratch[index]]);
                    pendingDollar = false;
                    pendingGt = false;
                    break;
                case 4:
                    // An owed '>' is written before a type 4 glyph unless the base is '&' or 0xAF,
                    // the base codes fixLigatures gives when it merges mark 25 into the base.
                    if (pendingGt == true && scratch[4] != '&' && scratch[4] != 0xAF) {
                        emitChar('>');
                        pendingGt = false;
                    }
                    // hasSpecial changes only how 0xF9 is drawn: outputTable[249] after bases 'P',
                    // 'Q', 0xA7 or 0xA8, and the fixed glyph 0xAD after any other base.
                    if (hasSpecial) {
                        switch (scratch[index]) {
                            case 0xF9:
                                switch (scratch[4]) {
                                    case 'P':
                                    case 'Q':
                                    case 0xA7:
                                    case 0xA8:
                                        emitChar(outputTable[249]);
                                        break;
                                    default:
                                        emitChar((char) 0xAD);
                                        break;
                                }
                                break;
                            default:
                                emitChar(outputTable[scratch[index]]);
                                break;
                        }
                    } else {
                        emitChar(outputTable[scratch[index]]);
                    }
                    break;
                default:
                    break;
            }
            // With the 0xE2 placeholder base, a filled slot 3 is followed by glyph 0xB9.
            if (index == 3 && scratch[4] == 0xE2 && scratch[3] != NARROW) {
                emitChar((char) 0xB9);
            }
        }
        if (scratch[4] != 0xB6) {
            dollarEmitted = false;
        }
        // Characters still owed after the last slot are written at the end of the cluster.
        if (pendingDollar == true) {
            emitChar('$');
        }
        if (pendingGt == true) {
            emitChar('>');
        }
        // Sets bit 0 on the last glyph written to mark the end of the cluster, so a count of 0
        // becomes 1 and a count of 2 becomes 3. This relies on at least one glyph having been
        // written.
        children[outputIndex - 1].count |= 1;
    }

    /**
     * Stores sign in the next child entry and adds its advance to offset, the width that compose
     * returns for the cluster. advances is indexed from code 32, so sign must be 32 or more. The
     * listed glyphs get count 2 and all others get 0.
     */
    private final void emitChar(char sign) {
        children[outputIndex].symbol = sign;
        offset += advances[sign - 32];
        switch (sign) {
            case 0xE9:
            case 0xEA:
            case 0xED:
            case 0xEE:
            case 0xEF:
            case 0xF6:
            case 0xF7:
            case 0xFD:
            case 0xFE:
                children[outputIndex].count = 2;
                break;
            default:
                children[outputIndex].count = 0;
                break;
        }
        outputIndex++;
    }

    /**
     * Turns a compact prefix code into a row of indexTable: 0xC0..0xE3 give 0..35 (0xC2 gives 2),
     * 0xBD gives 36, 0xBF gives 37 and 0xBC gives 38. Any other value, including 1, falls into row
     * 0.
     */
    private static int codeIndex(char value) {
        if (value >= 0xC0 && value <= 0xE3) {
            return (value - 192);
        }
        switch (value) {
            case 0xBC:
                return 38;
            case 0xBD:
                return 36;
            case 0xBF:
                return 37;
            default:
                return 0;
        }
    }

    /**
     * Right-aligns the prefix slots so the last prefix sits in slot 3, then looks up the pair of
     * slot 3 and the base. On a match the base takes the combined code and that prefix is dropped.
     * flushBuffer calls this only when slot 1 is filled, so the shift loop ends within two passes.
     */
    private final void resolveCluster() {
        while (scratch[3] == NARROW) {
            scratch[3] = scratch[2];
            scratch[2] = scratch[1];
            scratch[1] = NARROW;
        }
        boolean flag = false;
        // finished is set by the '~' escape in compose; it skips the pair lookup but not the
        // shift.
        if (finished) {
            return;
        }
        int index = codeIndex(scratch[3]);
        int begin;
        // indexTable gives where a row starts in rangeTable; rangeTable[begin] holds the row's
        // entry count, and the entries follow it. If indexTable[2] is 10 and rangeTable[10] is 3,
        // entries 11..13 are compared with the base, and a match at 12 takes replacementTable[12].
        // A count of 0 means the row has no pairs.
        int end = (begin = indexTable[index])
                + rangeTable[begin];
        if (begin != end) {
            while (begin != end && flag == false) {
                begin++;
                char value = rangeTable[begin];
                if (value == scratch[4]) {
                    flag = true;
                    scratch[4] = replacementTable[begin];
                    scratch[3] = NARROW;
                }
            }
        }
    }

    /**
     * Rewrites the base and its marks for pairs that are drawn as one form, before anything is
     * emitted. The checks run in the order written, so an earlier rewrite changes what later
     * checks see. The first two cases return at once.
     */
    private final void fixLigatures() {
        int index = 0;
        if (scratch[5] == 0xEF) {
            if (scratch[4] == 0xA0) {
                scratch[5] = NARROW;
                scratch[4] = 'R';
                return;
            }
            if (scratch[4] == 0x91) {
                scratch[5] = NARROW;
                scratch[4] = 'K';
                return;
            }
        }
        if (scratch[4] == 0x87) {
            if (scratch[5] == 0xE8) {
                scratch[4] = '|';
                scratch[5] = NARROW;
            }
            if (scratch[5] == 0xE6) {
                scratch[4] = 'z';
                scratch[5] = NARROW;
            }
        }
        // When hasNukta and pendingVirama are both set, each 0xF9 mark becomes 0xF5 and each 0xF4
        // mark is dropped. pendingVirama is then cleared, so classifyInitial and markVowelSigns do
        // not act on it.
        if (hasNukta && pendingVirama) {
            for (index = 0; index <= 3; index++) {
                if (scratch[5 + index] == 0xF9) {
                    scratch[5 + index] = 0xF5;
                }
                if (scratch[5 + index] == 0xF4) {
                    scratch[5 + index] = NARROW;
                }
                pendingVirama = false;
            }
        }
        // hasMatra means a 0xE9 or 0xEA mark was stored outside the consonant state. For the
        // listed bases those marks become 0xF6 and 0xF7; base 0x9A becomes 'P' if slot 5 held 0xE9
        // and 'Q' otherwise, and slot 5 is cleared.
        if (hasMatra) {
            switch (scratch[4]) {
                case 'B':
                case 'C':
                case 'D':
                case 'E':
                case 'H':
                case 'J':
                case 'L':
                case 'M':
                case 'p':
                case 'q':
                case 'r':
                case 's':
                case 't':
                case 'u':
                case 'v':
                case 'x':
                case 0x95:
                case 0xA0:
                case 0xB8:
                case 0xB9:
                case 0xBA:
                case 0xBB:
                    for (int j = 0; j <= 3; j++) {
                        if (scratch[5 + j] == 0xE9) {
                            scratch[5 + j] = 0xF6;
                        }
                        if (scratch[5 + j] == 0xEA) {
                            scratch[5 + j] = 0xF7;
                        }
                    }
                    break;
                case 0x9A:
                    if (scratch[5] == 0xE9) {
                        scratch[4] = 'P';
                    } else {
                        scratch[4] = 'Q';
                    }
                    scratch[5] = NARROW;
                    break;
                default:
                    break;
            }
        }
        // Bases 0x88 and 0xAF take mark 25 (0x19) into the base code. Clearing hasAnusvara and the
        // 0x19 slots keeps emitBuffer from drawing the mark a second time.
        if (hasAnusvara && scratch[4] == 0x88) {
            hasAnusvara = false;
            scratch[4] = 'k';
            for (int m = 5; m <= 8; m++) {
                if (scratch[m] == 0x19) {
                    scratch[m] = NARROW;
                }
            }
        }
        if (hasAnusvara && scratch[4] == 0xaf) {
            hasAnusvara = false;
            scratch[4] = '&';
            for (int n = 5; n <= 8; n++) {
                if (scratch[n] == 0x19) {
                    scratch[n] = NARROW;
                }
            }
        }
        if (scratch[4] == 0x8E && scratch[5] == 0xE9) {
            scratch[4] = 0x1B;
            scratch[5] = NARROW;
        }
        // Base 0x99 after compact prefix 0xE1 changes that prefix to 0x0C.
        if (scratch[4] == 0x99 && scratch[3] == 0xE1) {
            scratch[3] = 0x0C;
        }
    }

    /**
     * Runs only when hasReph is set, that is, after a 0xF3 mark was stored. It looks for the 0xF3
     * slot among slots 5..7; if none is found, index ends at 3, which is slot 8. For the listed
     * single bases the mark is folded into the base code and its slot is cleared. hasReph is
     * cleared on every path.
     */
    private final void applyMatra() {
        int index = 0;
        for (index = 0; index < 3; index++) {
            if (scratch[5 + index] == 0xF3) {
                break;
            }
        }
        switch (scratch[4]) {
            case 'h':
            case 'i':
            case 0x84:
            case 0x86:
            case 0x8A:
            case 0x8B:
            case 0x8C:
            case 0x8D:
            case 0xA1:
                // For this group without hasMatra, the 0xF3 slot becomes 0xFD and is drawn. With
                // hasMatra, 0xE9 and 0xEA become 0xED and 0xEE, and the 0xF3 slot is cleared
                // below.
                if (!hasMatra) {
                    scratch[5 + index] = 0xFD;
                    hasReph = false;
                    return;
                }
                for (int k = 0; k <= 2; k++) {
                    if (scratch[5 + k] == 0xE9) {
                        scratch[5 + k] = 0xED;
                    }
                    if (scratch[5 + k] == 0xEA) {
                        scratch[5 + k] = 0xEE;
                    }
                }
                break;
            case 0x80:
                scratch[4] = 'w';
                break;
            case 0x81:
                scratch[4] = 0xAD;
                break;
            case 0x87:
                scratch[4] = 'y';
                break;
            case 0x88:
                scratch[4] = 'Z';
                break;
            case 0x91:
                scratch[4] = 'v';
                break;
            case 0x94:
                scratch[4] = 0xAC;
                break;
            case 0x95:
                scratch[4] = 'x';
                break;
            case 0x9F:
                scratch[4] = 0xAB;
                break;
            case 0xA0:
                scratch[4] = 'S';
                break;
            // Any other base keeps the 0xF3 mark as it is.
            default:
                hasReph = false;
                return;
        }
        scratch[5 + index] = NARROW;
        hasReph = false;
    }

    /**
     * Sets hasSpecial if any of slots 5..8 holds 0xE8, 0xEB, 0xEC or 0xF2; emitBuffer uses
     * hasSpecial to choose how 0xF9 is drawn.
     */
    private final void markSpecial() {
        for (int index = 0; index <= 3; index++) {
            switch (scratch[5 + index]) {
                case 0xE8:
                case 0xEB:
                case 0xEC:
                case 0xF2:
                    hasSpecial = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Replaces the leading slot with a class code. With no prefix filled (slots 1..3 all 0), the
     * listed bases give 0xE7 or 0xF1 and any other base gives 0xF0. With a prefix present the code
     * is always 0xF1.
     */
    private final void classifyInitial() {
        if (scratch[1] == 0 && scratch[2] == 0 && scratch[3] == 0) {
            switch (scratch[4]) {
                case 'B':
                case 'C':
                case 'D':
                case 'E':
                case '^':
                case 'l':
                case 'p':
                case 'q':
                case 'r':
                case 's':
                case 't':
                case 0x80:
                case 0x84:
                case 0x8A:
                case 0x8B:
                case 0x8C:
                case 0x8D:
                case 0x91:
                case 0x95:
                case 0x9A:
                case 0xA0:
                    scratch[0] = 0xE7;
                    break;
                case 'd':
                case 'e':
                case 'f':
                case 'g':
                    scratch[0] = 0xF1;
                    break;
                default:
                    scratch[0] = 0xF0;
                    break;
            }
        } else {
            scratch[0] = 0xF1;
        }
        // 0xF0 with pendingVirama becomes 0xAE and drops the 0xF9 marks. pendingVirama is then
        // false, so flushBuffer skips markVowelSigns.
        if (scratch[0] == 0xF0 && pendingVirama) {
            scratch[0] = 0xAE;
            for (int p = 5; p <= 8; p++) {
                if (scratch[p] == 0xF9) {
                    scratch[p] = NARROW;
                    pendingVirama = false;
                }
            }
        }

    }

    /**
     * Does the same scan as markSpecial, except that a filled leading slot also sets hasSpecial;
     * flushBuffer calls it only while pendingVirama is set.
     */
    private final void markVowelSigns() {
        if (scratch[0] != NARROW) {
            hasSpecial = true;
        }
        for (int index = 0; index <= 3; index++) {
            switch (scratch[5 + index]) {
                case 0xE8:
                case 0xEB:
                case 0xEC:
                case 0xF2:
                    hasSpecial = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * lastInput is set to 0xff so that none of the adjacency rules in compose match the first
     * character of a new cluster.
     */
    public final void reset() {
        // Clears only the per-cluster state. dollarEmitted is kept so it can carry from one
        // cluster to the next, and emitBuffer resets outputIndex itself.
        pendingVirama = false;
        hasSpecial = false;
        hasConsonant = false;
        hasReph = false;
        hasMatra = false;
        hasNukta = false;
        hasAnusvara = false;
        bufferLength = 0;
        prefixLength = 0;
        finished = false;
        lastCode = 0;
        phase = 0;
        lastInput = 0xff;
        pendingEscape = false;
        int value;
        for (value = 0; value <= 9; value++) {
            scratch[value] = NARROW;
        }
    }

    /**
     * The passes run in a fixed order before emitBuffer draws the cluster. resolveCluster may
     * replace the base before fixLigatures inspects it, and fixLigatures or classifyInitial may
     * clear pendingVirama before markVowelSigns is tested. offset is zeroed so it holds only this
     * cluster's width.
     */
    private final void flushBuffer() { //no more to concat
        if (scratch[1] != NARROW) {
            resolveCluster();
        }
        fixLigatures();
        if (hasConsonant) {
            markSpecial();
        }
        if (hasReph) {
            applyMatra();
        }
        if (scratch[0] != NARROW) {
            classifyInitial();
        }
        if (pendingVirama) {
            markVowelSigns();
        }
        offset = 0;
        emitBuffer();
    }
    /**
     * Start positions in rangeTable, one for each codeIndex row 0..38.
     */
    private int[] indexTable;
    private char[] rangeTable;
    /**
     * Parallel to rangeTable: entry i is the base code used when rangeTable[i] matched.
     */
    private char[] replacementTable;
    /**
     * Maps internal codes to the glyphs emitBuffer writes.
     */
    private char[] outputTable;
    /**
     * Maps each raw input character to the internal code compose works with.
     */
    public char[] inputMap;
    /**
     * Maps an internal code to its class: compose stores class 1 as a prefix, 4 as the base, 5 as
     * a mark and 9 in the leading slot. Any other class only updates phase.
     */
    private char[] classTable;
    /**
     * Maps an internal code to the draw type emitBuffer switches on.
     */
    private char[] typeTable;
    /**
     * Terminator written after the last mark when an escape or a redrawn prefix ends the cluster.
     */
    private static final char UEND = 0xf8;
    /**
     * Trailing mark kept at the end of the mark buffer while hasConsonant is set; the next mark
     * step lowers bufferLength so that the new mark overwrites it.
     */
    private static final char USTASH = 0xfa;
    /**
     * Empty-slot value; reset fills slots 0..9 with it.
     */
    private static final char NARROW = 0x0;

    public GujaratiComposer() {
        // Uses the "guj" table set, read from /fontengine/data/gujctable.dat.
        this("guj");
    }

    /**
     * region names the table file, e.g. "dev" for devctable.dat: the North Indian blocks share
     * their layout, so this composer serves each with its own tables.
     */
    public GujaratiComposer(String region) {
        endReached = false;
        position = 0;

        try {
            // Loads seven tables in a fixed order: indexTable, rangeTable, replacementTable,
            // outputTable, inputMap, classTable, typeTable. Each is a two-byte big-endian count
            // followed by that many big-endian 16-bit values, so bytes 0x01 0x2C give a count of
            // 300. The order here must match the resource file.
            // The whole resource is read into one buffer, to the end of the stream. Any exception
            // while loading is only printed, which leaves the tables unset.
            byte[] buf = RmsStore.getInstance().readResource("/fontengine/data/" + region + "ctable.dat");
            // A local read cursor that hides the inherited offset field inside this block.
            int offset = 0;

            int size = (buf[0] & 0xFF) * 256 + (buf[1] & 0xFF);
            offset = offset + 2;
            indexTable = new int[size];
            // The ++offset reads the low byte and the trailing offset++ steps past it, so each
            // value moves the cursor by 2 and leaves it on the next block's count.
            for (int i = 0; i < size; i++) {
                int offset_high = 0xFF & buf[offset];
                int offset_low = 0xFF & buf[++offset];
                indexTable[i] = offset_high * 256 + offset_low;
                offset++;
            }

            size = (buf[offset] & 0xFF) * 256 + (buf[offset + 1] & 0xFF);
            offset = offset + 2;
            rangeTable = new char[size];
            for (int i = 0; i < size; i++) {
                int offset_high = 0xFF & buf[offset];
                int offset_low = 0xFF & buf[++offset];
                rangeTable[i] = (char) (offset_high * 256 + offset_low);
                offset++;
            }

            size = (buf[offset] & 0xFF) * 256 + (buf[offset + 1] & 0xFF);
            offset = offset + 2;
            replacementTable = new char[size];
            for (int i = 0; i < size; i++) {
                int offset_high = 0xFF & buf[offset];
                int offset_low = 0xFF & buf[++offset];
                replacementTable[i] = (char) (offset_high * 256 + offset_low);
                offset++;
            }

            size = (buf[offset] & 0xFF) * 256 + (buf[offset + 1] & 0xFF);
            offset = offset + 2;
            outputTable = new char[size];
            for (int i = 0; i < size; i++) {
                int offset_high = 0xFF & buf[offset];
                int offset_low = 0xFF & buf[++offset];
                outputTable[i] = (char) (offset_high * 256 + offset_low);
                offset++;
            }

            size = (buf[offset] & 0xFF) * 256 + (buf[offset + 1] & 0xFF);
            offset = offset + 2;
            inputMap = new char[size];
            for (int i = 0; i < size; i++) {
                int offset_high = 0xFF & buf[offset];
                int offset_low = 0xFF & buf[++offset];
                inputMap[i] = (char) (offset_high * 256 + offset_low);
                offset++;
            }

            size = (buf[offset] & 0xFF) * 256 + (buf[offset + 1] & 0xFF);
            offset = offset + 2;
            classTable = new char[size];
            for (int i = 0; i < size; i++) {
                int offset_high = 0xFF & buf[offset];
                int offset_low = 0xFF & buf[++offset];
                classTable[i] = (char) (offset_high * 256 + offset_low);
                offset++;
            }

            size = (buf[offset] & 0xFF) * 256 + (buf[offset + 1] & 0xFF);
            offset = offset + 2;
            typeTable = new char[size];
            for (int i = 0; i < size; i++) {
                int offset_high = 0xFF & buf[offset];
                int offset_low = 0xFF & buf[++offset];
                typeTable[i] = (char) (offset_high * 256 + offset_low);
                offset++;
            }
        } catch (Exception e) {
            System.out.println("LangComposeDev Data Loading" + e.toString());
        }
    }

    /**
     * Set by the '~' escape; it makes resolveCluster skip its pair lookup.
     */
    public boolean finished;
    /**
     * Set when an input maps to 0x10; the next character is then read by the escape branch of
     * compose.
     */
    public boolean pendingEscape;
    public boolean hasSpecial;
    /**
     * Number of prefix codes stored: class 1 fills slots downward from 3, while the escape path
     * fills them upward from slot 1 + prefixLength.
     */
    public int prefixLength;
    /**
     * Number of mark slots in use from slot 5 onward, counting a trailing USTASH.
     */
    public int bufferLength;
    public int outputIndex;
    public boolean pendingVirama;
    public boolean hasConsonant;
    public boolean hasNukta;
    public boolean hasMatra;
    public boolean hasAnusvara;
    public boolean hasReph;
    public boolean dollarEmitted;
    /**
     * Previous raw input character, used by the adjacency rules at the top of compose.
     */
    public char lastInput;
    /**
     * Previous mark code, compared by normalizeEnding when it folds marks.
     */
    private int lastCode;
    /**
     * Class of the previous character: 4 or more means a base, mark or leading character is
     * already in place.
     */
    private int phase;

    /**
     * Takes one input character, currentChar, into the cluster and returns 0 if it was absorbed.
     * When the character ends the cluster, compose flushes, draws and resets, then returns the
     * cluster's width from offset without storing that character's code in the new cluster.
     */
    public final int compose() {
        // The 0xE2 placeholder base means a standalone mark or leading character is already in
        // place, so the cluster is closed before the new input is read.
        if (scratch[4] == 0xE2) {
            flushBuffer();
            reset();
            return offset;
        }
        // Raw-code rules that end the cluster: two codes in a row from 0x3D..0x4C (for example
        // 0x40 then 0x41), a code 1..3 followed by 0x3C..0x4D or 1..3, or two 0x3C in a row.
        if ((((lastInput >= 0x3D) && (lastInput <= 0x4C)) && ((currentChar >= 0x3D) && (currentChar <= 0x4C)))
                || (((lastInput >= 0x01) && (lastInput <= 0x03)) && (((currentChar >= 0x3C) && (currentChar <= 0x4D)) || ((currentChar >= 0x01) && (currentChar <= 0x03))))
                || ((lastInput == 0x3C) && (currentChar == 0x3C))) {
            flushBuffer();
            reset();
            return offset;
        }
        lastChar = inputMap[currentChar];
        // A code that maps to 0x10 is consumed as an escape, and the next call decides what it
        // modifies.
        if (lastChar == 0x10 && !pendingEscape) {
            pendingEscape = true;
            return 0;
        }
        if (pendingEscape) {
            pendingEscape = false;
            switch (currentChar) {
                // '~' moves the base into compact prefix form via encodeSpecial, then lets it pass
                // to the class switch below.
                case '~':
                    finished = true;
                    lastChar = encodeSpecial(scratch[4]);
                    if (lastChar == 0xE5) {
                        lastChar = 0xDD;
                    }
                    scratch[4] = NARROW;
                    phase = 1;
                    break;
                case '}':
                    lastChar = UEND;
                    break;
                case 0x01:
                case 0x02:
                case 0x03:
                case 0x3C:
                case 0x3D:
                case 0x3E:
                case 0x3F:
                case 0x40:
                case 0x41:
                case 0x42:
                case 0x43:
                case 0x47:
                case 0x48:
                case 0x4B:
                case 0x4C:
                case 0xE4:
                case 0xE0:
                case 0xE3:
                case 0xE7:
                    // These follow-up codes push the current base into the next prefix slot;
                    // lastChar stays 0x10 and is then classified as itself.
                    scratch[prefixLength + 1] = scratch[4];
                    scratch[4] = NARROW;
                    prefixLength = prefixLength + 1;
                    break;
                default:
                    // An escape with no base becomes a standalone cluster on the 0xE2 placeholder.
                    if (scratch[4] == NARROW) {
                        scratch[4] = 0xE2;
                        scratch[5 + bufferLength] = UEND;
                        bufferLength++;
                        flushBuffer();
                        reset();
                        return offset;
                    } else if (currentChar == NARROW) {
                        lastChar = UEND;
                        scratch[5 + bufferLength] = lastChar;
                        bufferLength++;
                        flushBuffer();
                        reset();
                        return offset;
                    } else if (scratch[4] == 0x9A) {
                        scratch[4] = NARROW;
                        scratch[5] = USTASH;
                        hasConsonant = true;
                        bufferLength = 1;
                        lastCode = 250;
                        phase = 1;
                    } else if (inputMap[currentChar] == 0x9A) {
                        switch (scratch[4]) {
                            case 0x8F:
                                scratch[4] = 0xB0;
                                lastChar = NARROW;
                                return 0;
                            case 0x9D:
                                scratch[4] = 0xB1;
                                lastChar = NARROW;
                                return 0;
                            default:
                                lastChar = 0xF3;
                                break;
                        }
                        break;
                    } else if ((inputMap[currentChar] == 0x8F) && (scratch[4] == 0x8F)) {
                        scratch[4] = 0xB3;
                        lastChar = NARROW;
                        return 0;
                    } else if ((inputMap[currentChar] == 0x9E) && (scratch[4] == 0x80)) {
                        scratch[4] = 0xA2;
                        lastChar = NARROW;
                        return 0;
                    } else if ((inputMap[currentChar] == 0x89) && (scratch[4] == 0x87)) {
                        scratch[4] = 0xA3;
                        lastChar = NARROW;
                        return 0;
                    } else if ((inputMap[currentChar] == 0x93) && (scratch[4] == 0x82)) {
                        scratch[4] = 0x6F;
                        lastChar = NARROW;
                        return 0;
                    } else if ((inputMap[currentChar] == 0x87) && (scratch[4] == 0x87)) {
                        scratch[4] = 0x15;
                        lastChar = NARROW;
                        return 0;
                    } else if (((bufferLength < 1)) && (currentChar != 'M')) {
                        lastChar = encodeSpecial(scratch[4]);
                        scratch[4] = NARROW;
                        phase = 1;
                        scratch[1 + prefixLength] = lastChar;
                        prefixLength++;
                        if (prefixLength > 2) {
                            flushBuffer();
                            reset();
                            return offset;
                        }
                    } else {
                        scratch[5 + bufferLength] = UEND;
                        flushBuffer();
                        reset();
                        return offset;
                    }
                    // The escaped character itself is then classified from its own map code.
                    lastChar = inputMap[currentChar];
                    break;
            }
        }
        lastInput = currentChar;
        // Example: after a mark (phase 5), a class 1 or class 4 character closes the cluster, so a
        // new base always begins a new cluster.
        char cls = classTable[lastChar];
        if ((phase >= 4) && (cls <= 4)) {
            flushBuffer();
            reset();
            return offset;
        }
        switch (cls) {
            case 1:
                // The first prefix goes to slot 3 and the second to slot 2; a third is stored in
                // slot 1 and immediately flushes.
                scratch[3 - prefixLength] = lastChar;
                prefixLength++;
                if (prefixLength > 2) {
                    flushBuffer();
                    reset();
                    return offset;
                }
                break;
            case 4:
                // Some base codes expand into base 0xA5 plus one or two marks and are then treated
                // as class 5; for example code 8 gives marks 0xE6 and 0xEB with bufferLength 2.
                switch (lastChar) {
                    case 2:
                        scratch[4] = 0xA5;
                        scratch[5] = 0xFE;
                        bufferLength = 1;
                        cls = 5;
                        break;
                    case 4:
                        scratch[4] = 0xA5;
                        scratch[5] = 0xEC;
                        bufferLength = 1;
                        cls = 5;
                        break;
                    case 5:
                        scratch[4] = 0xA5;
                        scratch[5] = 0xE6;
                        bufferLength = 1;
                        cls = 5;
                        break;
                    case 6:
                        scratch[4] = 0xA5;
                        scratch[5] = 0xEB;
                        bufferLength = 1;
                        cls = 5;
                        break;
                    case 7:
                        scratch[4] = 0xA5;
                        scratch[5] = 0xF4;
                        bufferLength = 1;
                        cls = 5;
                        break;
                    case 8:
                        scratch[4] = 0xA5;
                        scratch[5] = 0xE6;
                        scratch[6] = 0xEB;
                        bufferLength = 2;
                        cls = 5;
                        break;
                    case 10:
                        scratch[4] = 0xA5;
                        scratch[5] = 0xE6;
                        scratch[6] = 0xEC;
                        bufferLength = 2;
                        cls = 5;
                        break;
                    case 11:
                        scratch[4] = 0xA5;
                        scratch[5] = 0xE6;
                        scratch[6] = 0xF4;
                        bufferLength = 2;
                        cls = 5;
                        break;
                    case 30:
                        scratch[4] = 0xA5;
                        scratch[5] = 0xE6;
                        scratch[6] = 0xFE;
                        bufferLength = 2;
                        cls = 5;
                        break;
                    default:
                        scratch[4] = lastChar;
                        break;
                }
                break;
            case 5:
                // A mark with no base gets the 0xE2 placeholder so that a later input closes the
                // cluster.
                if (scratch[4] == NARROW) {
                    scratch[4] = 0xE2;
                }
                // Steps back over the trailing USTASH so the new mark takes its slot; USTASH is
                // appended again below.
                if (hasConsonant) {
                    bufferLength--;
                }
                switch (lastChar) {
                    // Codes 3, 12, 27 and 29 split into 0xE6 plus a second mark. Example:
                    // bufferLength 1 puts 0xE6 in slot 6 and the second code in slot 7, leaving
                    // bufferLength 3.
                    case 3:
                    case 12:
                    case 27:
                    case 29:
                        scratch[5 + bufferLength] = 0xE6;
                        if (bufferLength > 3) {
                            flushBuffer();
                            reset();
                            return offset;
                        }
                        switch (lastChar) {
                            case 3:
                                scratch[5 + bufferLength + 1] = 0xFE;
                                break;
                            case 12:
                                scratch[5 + bufferLength + 1] = 0xEB;
                                break;
                            case 27:
                                scratch[5 + bufferLength + 1] = 0xF4;
                                break;
                            case 29:
                                scratch[5 + bufferLength + 1] = 0xEC;
                                break;
                            default:
                                break;
                        }
                        bufferLength += 2;
                        break;
                    case 25:
                        // A merge writes over the previous entry without adding a slot and, for
                        // 0xF5, changes the class to 4, so phase becomes 4.
                        if (bufferLength > 0) {
                            // merges with the preceding mark where possible
                            switch (scratch[5 + bufferLength - 1]) {
                                case 0xEF:
                                    scratch[5 + bufferLength - 1] = 0x17;
                                    lastChar = 0x17;
                                    break;
                                case 0xF5:
                                    if (scratch[4] == NARROW) {
                                        scratch[4] = 0xA4;
                                        scratch[5 + bufferLength - 1] = NARROW;
                                    } else {
                                        scratch[5 + bufferLength - 1] = 0xA4;
                                    }
                                    cls = 4;
                                    lastChar = 0xA4;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        scratch[5 + bufferLength] = lastChar;
                        bufferLength++;
                        if (bufferLength > 4) {
                            flushBuffer();
                            reset();
                            return offset;
                        }
                        break;
                    default:
                        scratch[5 + bufferLength] = lastChar;
                        bufferLength++;
                        if (bufferLength > 4) {
                            flushBuffer();
                            reset();
                            return offset;
                        }
                        break;
                }
                // With the consonant state, 0xF9 goes after USTASH: the new entry is overwritten
                // by USTASH and 0xF9 is re-appended. Any other mark gets USTASH behind it, and
                // lastChar becomes USTASH, so the flag switch below records USTASH rather than the
                // mark.
                if (lastChar == 0xF9) {
                    if (hasConsonant) {
                        scratch[5 + bufferLength - 1] = USTASH;
                        scratch[5 + bufferLength] = 0xF9;
                        bufferLength++;
                    }
                } else {
                    if (hasConsonant) {
                        scratch[5 + bufferLength] = USTASH;
                        bufferLength++;
                        lastCode = scratch[5 + bufferLength - 2];
                        lastChar = USTASH;
                    }
                }
                switch (lastChar) {
                    case 25:
                        hasAnusvara = true;
                        break;
                    case 0xE9:
                    case 0xEA:
                        hasMatra = true;
                        break;
                    case 0xF3:
                        hasReph = true;
                        break;
                    case 0xF4:
                        hasNukta = true;
                        break;
                    case 0xF9:
                        pendingVirama = true;
                        break;
                    case USTASH:
                        hasConsonant = true;
                        break;
                    default:
                        break;
                }
                // normalizeEnding may fold the newest entries; its result is the code the next
                // mark is compared with.
                lastCode = normalizeEnding(lastChar);
                break;
            case 9:
                // A class 9 character fills the leading slot that classifyInitial later rewrites.
                scratch[0] = lastChar;
                if (scratch[4] == NARROW) {
                    scratch[4] = 0xE2;
                }
                break;
            default:
                break;
        }
        // Recorded so the next call can tell whether this cluster already has a base or a mark.
        phase = cls;
        return 0;
    }
}
