package unnamed;

/**
 * Turns a stream of input codes into glyph runs one syllable at a time, using a 15-slot scratch
 * buffer: 0–2 prefix, 3–5 extra marks, 6 base, 7–14 suffix.
 */
public final class MalayalamComposer extends CharSource {
	public int prefixCount; // number of chars in prefix slots 0–2
	public int suffixCount; // number of chars in suffix slots 7–14
	public int extraCount; // number of chars in slots 3–5
	public int glyphCount;
	public int lastClass;
	public char prevInput;
	public boolean halantSeen;

	public MalayalamComposer() {
		this("mal");
	}

	/**
	 * region names the table file, e.g. "tam" for tamctable.dat: the South Indian blocks share
	 * their layout, so this composer serves each with its own tables.
	 */
	public MalayalamComposer(String region) {
		endReached = false;
		super.position = 0;
		try {
			// read the whole file, to the end of the stream
			byte[] raw = RmsStore.getInstance().readResource("/fontengine/data/" + region + "ctable.dat");
			int n;
			int pos = 0;
			// Each table is a 16-bit big-endian count followed by that many 16-bit big-endian
			// entries; for bytes 0x01 0x02 the count is 1*256+2 = 258.
			n = (raw[0] & 0xff) * 256 + (raw[1] & 0xff);
			pos += 2;
			classTable = new char[n];
			for (int i = 0; i < n; i++) {
				int hi = raw[pos] & 0xff;
				int lo = raw[pos + 1] & 0xff;
				classTable[i] = (char) (hi * 256 + lo);
				pos += 2;
			}
			n = (raw[pos] & 0xff) * 256 + (raw[pos + 1] & 0xff);
			pos += 2;
			glyphTable = new char[n];
			for (int i = 0; i < n; i++) {
				int hi = raw[pos] & 0xff;
				int lo = raw[pos + 1] & 0xff;
				glyphTable[i] = (char) (hi * 256 + lo);
				pos += 2;
			}
			n = (raw[pos] & 0xff) * 256 + (raw[pos + 1] & 0xff);
			pos += 2;
			kindTable = new int[n];
			for (int i = 0; i < n; i++) {
				int hi = raw[pos] & 0xff;
				int lo = raw[pos + 1] & 0xff;
				kindTable[i] = hi * 256 + lo;
				pos += 2;
			}
			n = (raw[pos] & 0xff) * 256 + (raw[pos + 1] & 0xff);
			pos += 2;
			offsetTable = new int[n];
			for (int i = 0; i < n; i++) {
				int hi = raw[pos] & 0xff;
				int lo = raw[pos + 1] & 0xff;
				offsetTable[i] = hi * 256 + lo;
				pos += 2;
			}
			// key table
			n = (raw[pos] & 0xff) * 256 + (raw[pos + 1] & 0xff);
			pos += 2;
			keyTable = new char[n];
			for (int i = 0; i < n; i++) {
				int hi = raw[pos] & 0xff;
				int lo = raw[pos + 1] & 0xff;
				keyTable[i] = (char) (hi * 256 + lo);
				pos += 2;
			}
			// value table
			n = (raw[pos] & 0xff) * 256 + (raw[pos + 1] & 0xff);
			pos += 2;
			valueTable = new char[n];
			for (int i = 0; i < n; i++) {
				int hi = raw[pos] & 0xff;
				int lo = raw[pos + 1] & 0xff;
				valueTable[i] = (char) (hi * 256 + lo);
				pos += 2;
			}
		} catch (Exception e) {
			// A load failure is only printed, so the tables stay null and later lookups
			// throw.
			System.out.println(new StringBuffer().append("LangComposeMal Data Loading").append(e.toString()).toString());
		}
	}

	// ── pair fold ────────────────────────────────────────────────────────
	// shift the 3-slot buffer until a non-empty key appears in position 2
	// then look up the pair in keyTable / valueTable and rewrite
	private final void mapTail() {
		// Loops forever if slots 0–2 are all zero; composeSyllable calls this only when slot 0 is
		// set.
		while (scratch[2] == 0) {
			scratch[2] = scratch[1];
			scratch[1] = scratch[0];
			scratch[0] = 0;
		}
		int row;
		// Row is the key's offset from '@'; codes below '@' give a negative row, which this test
		// does not exclude.
		if ((row = scratch[2] - '@') < 41) {
			int start;
			// end = start + stored length, so the loop checks keys at start+1 … start+length; a
			// match at index k takes its replacement from valueTable[k].
			int end = keyTable[start = offsetTable[row]] + start;
			boolean matched = false;
			while (start != end && !matched) {
				if (keyTable[++start] == scratch[6]) {
					matched = true;
					scratch[6] = valueTable[start];
					scratch[2] = 0;
				}
			}
		}
	}

	// ── glyph emitter ────────────────────────────────────────────────────
	// places one character into children[] and adds its width to offset
	// sets count=2 for codes 0x90–0x95
	private final void emitGlyph(char c) {
		children[glyphCount].symbol = c;
		// Width comes from advances[], indexed from ' ', so c must be at least 0x20.
		super.offset += advances[c - ' '];
		switch (c) {
			case '\u0090':
			case '\u0091':
			case '\u0092':
			case '\u0093':
			case '\u0094':
			case '\u0095':
				// Codes 0x90–0x95 are marked with count 2; flushBuffer later ORs 1 into the last
				// glyph's count.
				children[glyphCount].count = 2;
				break;
			default:
				children[glyphCount].count = 0;
				break;
		}
		glyphCount++;
	}

	// emits a leading glyph for some codes, then the glyph looked up
	// for the (possibly replaced) code
	private void emitSymbol(char c) {
		// Some codes first emit a leading glyph, then are replaced by a second code whose glyph
		// follows, so one input code yields two glyphs.
		switch (c) {
			case 163:	// £  (U+00A3)
				emitGlyph(glyphTable[69]);
				c = '\u00ff';
				break;
			case 176:	// °  (U+00B0)
				emitGlyph(glyphTable[92]);
				c = '\u00ff';
				break;
			case 177:	// ±  (U+00B1)
				emitGlyph(glyphTable[91]);
				c = '\u00f5';
				break;
			case 178:	// ²  (U+00B2)
				emitGlyph(glyphTable[64]);
				c = '\u00f5';
				break;
			case 179:	// ³  (U+00B3)
				emitGlyph(glyphTable[66]);
				c = '\u00f5';
				break;
			case 180:	// ´  (U+00B4)
				emitGlyph(glyphTable[84]);
				c = '\u00f5';
				break;
			case 182:	// ¶  (U+00B6)
				emitGlyph(glyphTable[86]);
				c = '\u00f5';
				break;
			case 184:	// ¸  (U+00B8)
				emitGlyph(glyphTable[93]);
				c = '\u00f5';
				break;
			case 185:	// ¹  (U+00B9)
				emitGlyph(glyphTable[95]);
				c = '\u00f5';
				break;
			case 186:	// º  (U+00BA)
				emitGlyph(glyphTable[96]);
				c = '\u00f5';
				break;
			case 220:	// Ü  (U+00DC)
				emitGlyph(glyphTable[95]);
				c = '\u00f2';
				break;
			case 224:	// à  (U+00E0)
				emitGlyph(glyphTable[86]);
				c = '\u00e6';
				break;
			case 225:	// á  (U+00E1)
				emitGlyph(glyphTable[86]);
				c = '\u00f1';
				break;
			case 226:	// â  (U+00E2)
				emitGlyph(glyphTable[64]);
				c = '\u00e7';
				break;
			case 197:	// Å  (U+00C5)
				emitGlyph(glyphTable[86]);
				c = '\u00ff';
				break;
			default:
				break;
		}
		// c is used as a glyphTable index, so every code reaching here must be below
		// glyphTable.length.
		emitGlyph(glyphTable[c]);
	}

	// ── syllable flush ───────────────────────────────────────────────────
	// renders each active buffer slot
	// slots 0–2: prefix chars, each followed by a 0x96 glyph
	// slots 3–5: looked up directly in glyphTable
	// slots 6–14: via emitSymbol
	// ORs 1 into the count of the last glyph
	private void flushBuffer() {
		glyphCount = 0;
		// slots 0–2: prefix chars, with special case: 0xB1 → ± glyph
		for (int i = 0; i <= 2; i++) {
			if (scratch[i] == 0) {
			} else {
				// 0xB1 in a prefix slot emits glyphs 91 and 245 in place of the usual symbol plus
				// 0x96 pair.
				if (scratch[i] == '\u00b1') {
					emitGlyph(glyphTable[91]);
					emitGlyph(glyphTable[245]);
				} else {
					emitSymbol(scratch[i]);
					emitGlyph(glyphTable[150]);
				}
			}
		}

		// slots 3–5: via glyphTable
		for (int i = 3; i <= 5; i++) {
			if (scratch[i] == 0) {
			} else {
				emitGlyph(glyphTable[scratch[i]]);
			}
		}

		// slots 6–14: base and suffix chars, via emitSymbol
		for (int i = 6; i <= 14; i++) {
			if (scratch[i] != 0) {
				emitSymbol(scratch[i]);
			}
		}
		// Assumes at least one glyph was emitted; an all-empty buffer makes glyphCount-1 equal -1
		// and throws.
		children[glyphCount - 1].count |= 1;
	}

	// ── syllable composer ────────────────────────────────────────────────
	// folds prefix pairs, reorders a Y or \ base, remaps the halant forms,
	// then flushes the buffer into glyphs
	private final void composeSyllable() {
		char c;
		int pos = 0;
		int state;

		// if slot 0 is set, fold the tail pair via mapTail
		if (scratch[0] != 0) {
			mapTail();
		}

		// find the first non-empty prefix slot from the left
		c = 0;
		int n = 0;
		// After the loop, state is 3 minus the number of slots read; a first non-zero in slot 0
		// leaves state 2 and in slot 1 leaves state 1.
		for (state = 3; n < 3 && c == 0; state--) {
			c = scratch[pos + n];
			n++;
		}

		// fold the first prefix char with the next one through keyTable / valueTable
		if (state <= 2 && state > 0) {
			int row;
			char key;
			if (state == 2) {
				row = scratch[0] - '@';
				key = scratch[1];
			} else {
				row = scratch[1] - '@';
				key = scratch[2];
			}
			// n = 3 moves the later pos+n-1 index to slot 2 after a fold, where the folded char
			// now sits.
			n = 3;
			int start;
			int end = keyTable[start = offsetTable[row]] + start;
			boolean matched = false;
			while (start != end && !matched) {
				if (keyTable[++start] == key) {
					matched = true;
					if (state == 2) {
						scratch[1] = valueTable[start];
						scratch[0] = 0;
					} else {
						scratch[2] = valueTable[start];
						scratch[1] = 0;
					}
				}
			}
		}

		// Y or \ in slot 6 with a prefix char: shift the suffix slots right,
		// put 0x93 / 0x95 into slot 7 and move a prefix char into slot 6
		if ((scratch[6] == '\\' || scratch[6] == 'Y') && c != 0) {
			// Shifting right by one makes room at slot 7; with suffixCount at 8 this writes to
			// slot 15, past the 15 slots reset() clears.
			for (int i = suffixCount; i > 0; i--) {
				scratch[7 + i] = scratch[7 + i - 1];
			}
			if (scratch[6] == 'Y') {
				scratch[7] = '\u0093';
			} else {
				scratch[7] = '\u0095';
			}
			scratch[6] = scratch[pos + n - 1];
			scratch[pos + n - 1] = 0;
			// prefixCount drops even if the fold above already emptied a prefix slot.
			prefixCount--;
		}

		// 0x96 in slot 7 after halantSeen → remap slot 6 and clear slot 7
		if (scratch[7] == '\u0096' && halantSeen) {
			switch (scratch[6]) {
				case 78:	// N
					scratch[6] = 104;
					scratch[7] = 0;
					break;
				case 83:	// S
					scratch[6] = 101;
					scratch[7] = 0;
					break;
				case 90:	// Z
					scratch[6] = 100;
					scratch[7] = 0;
					break;
				case 91:	// [
					scratch[6] = 102;
					scratch[7] = 0;
					break;
				case 97:	// a
					scratch[6] = 103;
					scratch[7] = 0;
					break;
			}
		}

		// offset restarts from 0 so the returned value is the width of this syllable alone.
		super.offset = 0;
		flushBuffer();
	}

	// ── reset ────────────────────────────────────────────────────────────
	// clears all composition state for the next syllable
	public final void reset() {
		// This resets the private state field, not composeSyllable's local of the same name.
		state = 3;         // 3 = fresh start (no prior state)
		halantSeen = false;
		suffixCount = 0;
		prefixCount = 0;
		extraCount = 0;
		for (int i = 0; i <= 14; i++) {
			scratch[i] = 0;
		}
		pendingLead = false;
		// 0xFF is outside every range tested at the start of compose, so the first char of a
		// syllable never triggers the pair flush.
		prevInput = '\u00ff';
	}

	// ── main composition loop ────────────────────────────────────────────
	// handles currentChar
	// returns super.offset when a syllable was flushed, 0 otherwise
	public final int compose() {

		// flush immediately if slot 6 holds the 'p' placeholder
		if (scratch[6] == 'p') {
			composeSyllable();
			reset();
			return super.offset;
		}

		// flush when the previous and the current char fall in these ranges
		if (prevInput >= 61 && prevInput <= 76 && currentChar >= 61 && currentChar <= 76 || prevInput >= 1 && prevInput <= 3 && (currentChar >= 60 && currentChar <= 77 || currentChar >= 1 && currentChar <= 3) || prevInput == 60 && currentChar == 60) {
			composeSyllable();
			reset();
			return super.offset;
		}

		lastChar = classTable[currentChar];

		// class 16 with no pending lead: remember it and wait for the next char
		if (lastChar == 16 && !pendingLead) {
			pendingLead = true;
			prevInput = currentChar;
			return 0;
		}

		// pending lead followed by chars 5–20: add 0x96 and flush
		if (pendingLead && currentChar >= 5 && currentChar <= 20) {
			lastChar = '\u0096';
			scratch[7 + suffixCount] = lastChar;
			suffixCount++;
			composeSyllable();
			reset();
			return super.offset;
		}

		if (pendingLead) {
			pendingLead = false;
			switch (currentChar) {
				case '}':	// U+007D
					lastChar = '\u0096';
					break;
				case '~':	// U+007E: also sets halantSeen
					lastChar = '\u0096';
					halantSeen = true;
					break;

				// these chars add 0x96 and end the syllable
				case 1:
				case 2:
				case 3:
				case 62:
				case 63:
				case 64:
				case 65:
				case 66:
				case 67:
				case 71:
				case 72:
				case 75:
				case 76:
				case 224:
				case 227:
				case 228:
				case 231:
					lastChar = '\u0096';
					scratch[7 + suffixCount] = lastChar;
					suffixCount++;
					composeSyllable();
					reset();
					return super.offset;

				default:
					// slot 6 empty: put the placeholder there, add 0x96 and flush
					if (scratch[6] == 0) {
						// 'p' marks a base without a real consonant; the next call flushes it at
						// once.
						scratch[6] = 'p';	// placeholder base
						scratch[7 + suffixCount] = '\u0096';
						suffixCount++;
						composeSyllable();
						reset();
						return super.offset;
					}
					// char 0: add 0x96 and flush
					if (currentChar == 0) {
						lastChar = '\u0096';
						scratch[7 + suffixCount] = lastChar;
						suffixCount++;
						composeSyllable();
						reset();
						return super.offset;
					}
					// class 'Z': ']' in slot 6 becomes 0xD0, otherwise continue with 0x94
					if (classTable[currentChar] == 'Z') {
						if (scratch[6] == ']') {
							scratch[6] = '\u00d0';
							return 0;
						}
						lastChar = '\u0094';
					} else {
						// no suffix yet: move slot 6 into the prefix slots,
						// otherwise add 0x96 and flush
						if (suffixCount < 1 && currentChar != 77) {
							// move the current base char into the prefix slots; with all three
							// full it stays the base, takes 0x96 and the syllable is flushed
							state = 0;
							if (prefixCount > 2) {
								scratch[7] = '\u0096';
								composeSyllable();
								reset();
								return super.offset;
							}
							scratch[0 + prefixCount] = scratch[6];
							scratch[6] = 0;
							prefixCount++;
							lastChar = classTable[currentChar];
							break;
						}
						lastChar = '\u0096';
						scratch[7 + suffixCount] = lastChar;
						suffixCount++;
						composeSyllable();
						reset();
						return super.offset;
					}
					break;
			}
		}

		// remember this char and look up the kind of its class
		prevInput = currentChar;
		lastClass = kindTable[lastChar];

		// Char 49 after halantSeen replaces the base and removes the last suffix, once.
		if (halantSeen && currentChar == 49) {
			scratch[6] = '\u00dd';
			suffixCount--;
			scratch[7 + suffixCount] = 0;
			halantSeen = false;
			return 0;
		}

		// class ' ' with slot 6 empty and a pending prefix:
		// move the last prefix char back into slot 6 and flush
		if (lastChar == ' ' && scratch[6] == 0 && prefixCount != 0) {
			prefixCount--;
			scratch[6] = scratch[0 + prefixCount];
			scratch[0 + prefixCount] = 0;
			// suffixCount is not incremented here, which is harmless only because reset() follows
			// at once.
			scratch[7 + suffixCount] = '\u0096';
			composeSyllable();
			reset();
			return super.offset;
		}

		// previous kind >= 6 and current kind <= 6: flush
		if (state >= 6 && lastClass <= 6) {
			composeSyllable();
			reset();
			return super.offset;
		}

		// place the character based on its character kind
		switch (lastClass) {
			case 0:
				// prefix char: if slot 6 is empty, put the 'p' placeholder there
				if (scratch[6] == 0) {
					scratch[6] = 'p';
				}
				scratch[0 + prefixCount] = lastChar;
				prefixCount++;
				break;
			case 6:
				// base char; classes 17–21 set a replacement base and add a mark
				switch (lastChar) {
					case 17:
						scratch[6] = '\u0082';
						scratch[7 + suffixCount] = '\u008a';
						suffixCount++;
						break;
					case 18:
						scratch[6] = '\u0083';
						scratch[7 + suffixCount] = '\u008a';
						suffixCount++;
						break;
					case 19:
						scratch[6] = '\u0085';
						scratch[3 + extraCount] = '\u008b';
						extraCount++;
						break;
					case 20:
						scratch[6] = '\u0087';
						scratch[7 + suffixCount] = '\u008c';
						suffixCount++;
						break;
					case 21:
						scratch[6] = '\u0087';
						scratch[7 + suffixCount] = '\u008a';
						suffixCount++;
						break;
					default:
						scratch[6] = lastChar;
						break;
				}
				break;
			case 7:
				if (scratch[6] == 0) {
					scratch[6] = 'p';
				}
				switch (lastChar) {
					case 23:
						scratch[3 + extraCount] = '\u008b';
						extraCount++;
						scratch[7 + suffixCount] = '\u008c';
						suffixCount++;
						break;
					case 24:
						scratch[3 + extraCount] = '\u008f';
						extraCount++;
						scratch[7 + suffixCount] = '\u008c';
						suffixCount++;
						break;
					case 25:
						scratch[3 + extraCount] = '\u008b';
						extraCount++;
						scratch[7 + suffixCount] = '\u008a';
						suffixCount++;
						break;
					default:
						scratch[7 + suffixCount] = lastChar;
						suffixCount++;
						break;
				}
				break;
			case 15:
				if (scratch[6] == 0) {
					scratch[6] = 'p';
				}
				if (lastChar == 22) {
					scratch[3 + extraCount] = '\u008b';
					extraCount++;
					scratch[3 + extraCount] = '\u008b';
					extraCount++;
				} else if (lastChar == '\u0094') {
					// The 0x94 mark always goes to slot 5, overwriting whatever is there, and does
					// not change extraCount.
					scratch[5] = lastChar;
				} else {
					scratch[3 + extraCount] = lastChar;
					extraCount++;
				}
				break;
			default:
				break;
		}
		state = lastClass;

		// These checks run after each placement and merge a two-prefix-plus-base sequence into one
		// combined base code.
		if (scratch[0] == '_' && scratch[1] == 'c' && scratch[6] == 'c') {
			scratch[6] = '\u00de';
			scratch[0] = 0;
			scratch[1] = 0;
		}

		if (scratch[0] == 'Y' && scratch[1] == '@' && scratch[6] == '@') {
			scratch[6] = '\u00f7';
			scratch[0] = 0;
			scratch[1] = 0;
		}

		if (scratch[0] == '[' && scratch[1] == '@' && scratch[6] == '@') {
			scratch[0] = 0;
			scratch[1] = 0;
			scratch[6] = '\u00f8';
		}

		if (scratch[0] == 'e' && scratch[6] == 'c') {
			scratch[0] = 0;
			scratch[6] = '\u00dd';
		}

		return 0;
	}

	public char[] classTable;
	private char[] glyphTable;
	private int[] kindTable;
	private int[] offsetTable;
	private char[] keyTable;
	private char[] valueTable;
	public boolean pendingLead;
	private int state;
}
