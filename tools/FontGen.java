import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Writes a bitmap font .dat file for FontEngine (layout: gaps/text-engine.md 2.1) from a TrueType font.
 *
 *   java tools/FontGen.java FONT.ttf LINES CODES OUT.dat [PIXELSIZE [BASELINE]]
 *
 * LINES   glyph height in rows (17 uses the 2-bytes-per-column + row-16 layout, others ceil(H/8) bytes per column)
 * CODES   comma list of glyph codes (>= 32; glyph i is code 32+i), or @FILE with one item a line:
 *           N        code N drawn from char N (N in 0x80..0x9F taken as windows-1252)
 *           N-M      each code of the range, as above
 *           N=U      code N drawn from Unicode char U
 *           N=box    code N is the placeholder box
 *         numbers are decimal or 0x hex; a later item overrides an earlier one.
 * PIXELSIZE font size in pixels (default: the largest whose ascent and descent fit the rows)
 * BASELINE  row of the baseline (default LINES - 5: 12 for 17 lines, 16 for 21)
 *
 *   java tools/FontGen.java --indic REGION FONT.ttf OUTDIR
 *
 * writes REGION17.dat, REGION21.dat and the composer table REGIONctable.dat (gaps/text-engine.md 2.2) for
 * one script of the SCRIPTS list below, in the plainest form: each character of the Unicode block is
 * classed by its role (base, mark, pre-base sign, two-part sign, virama, joiner) and drawn as its own
 * glyph, 32 + its offset in the block; the conjunct tables are empty. Glyphs keep the font's own
 * advance, so marks (advance 0, ink left of the pen) fall on the glyph before them.
 */
public class FontGen {
    /**
     * Marker in a code's char list for the placeholder box; no code point is negative, so it never
     * clashes with a real char.
     */
    static final int BOX = -1;
    /** glyph codes past the block's 32..159: dotted circle, empty, box, then virama+RA, virama+YA, NA+virama+RRA */
    static final int CIRCLE = 160, EMPTY = 161, BOXG = 162, RAPHALA = 163, YAPHALA = 164, NTA = 165;
    /**
     * region, Unicode block, composer (B ComposeEngine, G GujaratiComposer, M MalayalamComposer),
     * pre-base vowel signs, flags: split (o/au, B: 4B,4C; M: 4A,4B,4C, into e + aa / au length mark),
     * chillu (7D/7E are the chillus L/LL, not the joiners ZWNJ/ZWJ that TextLayouter folds onto them).
     */
    static final String[][] SCRIPTS = {
        {"dev", "0900", "G", "3F", ""}, {"pun", "0A00", "G", "3F", ""}, {"guj", "0A80", "G", "3F", ""},
        {"ban", "0980", "B", "3F,47,48", "split"}, {"mal", "0D00", "M", "46,47,48", "split,chillu"},
        {"tam", "0B80", "M", "46,47,48", "split"}, {"tel", "0C00", "M", "", ""}, {"kan", "0C80", "M", "", ""}};
    /**
     * Set only by indic; then render keeps the font's advance, so marks can advance 0, instead of
     * at least one column past the ink.
     */
    static boolean fontAdvance;

    public static void main(String[] a) throws Exception {
        // Lets fonts be rasterised without a display.
        System.setProperty("java.awt.headless", "true");
        if (a.length == 4 && a[0].equals("--indic")) {
            indic(a[1], a[2], a[3]);
            return;
        }
        if (a.length < 4) {
            System.err.println("usage: java tools/FontGen.java FONT.ttf LINES CODES OUT.dat [PIXELSIZE [BASELINE]]");
            System.exit(2);
        }
        int lines = Integer.parseInt(a[1]);
        // The baseline is read before the pixel size because the automatic size is chosen to fit
        // around it.
        int base = a.length > 5 ? Integer.parseInt(a[5]) : lines - 5;
        Font ttf = Font.createFont(Font.TRUETYPE_FONT, new File(a[0]));
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        int px = a.length > 4 ? Integer.parseInt(a[4]) : 0;
        if (px == 0) {
            // Tries sizes from LINES down to 5; if none fits, the loop ends with px 4. With 17
            // lines and baseline 12, ascent must be at most 13 and descent at most 5.
            for (px = lines; px > 4; px--) {
                FontMetrics fm = probe.getFontMetrics(ttf.deriveFont((float) px));
                if (fm.getAscent() <= base + 1 && fm.getDescent() <= lines - base) break;
            }
        }

        TreeMap<Integer, int[]> codes = new TreeMap<Integer, int[]>();
        String spec = a[2];
        if (spec.startsWith("@")) {
            StringBuilder sb = new StringBuilder();
            BufferedReader r = new BufferedReader(new FileReader(spec.substring(1)));
            // Joins the file's lines into one comma list. A '#' counts only in the first column,
            // before trimming.
            for (String l; (l = r.readLine()) != null; ) if (l.trim().length() > 0 && !l.startsWith("#")) sb.append(l.trim()).append(',');
            r.close();
            spec = sb.toString();
        }
        for (String item : spec.split(",")) {
            if (item.isEmpty()) continue;
            // The dash is searched from index 1, so a dash in the first position does not make a
            // range. '=' is tested first, so N=U is never read as a range.
            int eq = item.indexOf('='), dash = item.indexOf('-', 1);
            if (eq > 0) {
                String v = item.substring(eq + 1);
                codes.put(num(item.substring(0, eq)), new int[]{v.equals("box") ? BOX : num(v)});
            } else if (dash > 0) {
                // The range includes both ends. TreeMap.put lets a later item replace an earlier
                // one.
                for (int c = num(item.substring(0, dash)); c <= num(item.substring(dash + 1)); c++) codes.put(c, new int[]{defaultChar(c)});
            } else {
                codes.put(num(item), new int[]{defaultChar(num(item))});
            }
        }
        writeFont(ttf, px, lines, base, codes, a[3]);
    }

    static void writeFont(Font ttf, int px, int lines, int base, TreeMap<Integer, int[]> codes, String file) throws IOException {
        Font font = ttf.deriveFont((float) px);
        // Records run from code 32 to the highest code, and codes in between with no entry get
        // empty records. An empty map makes lastKey throw NoSuchElementException. count goes out
        // as a single byte, so a highest code of 286 gives the maximum of 255.
        int count = codes.lastKey() - 31;
        if (codes.firstKey() < 32 || count > 255) throw new IllegalArgumentException("codes must lie in 32..286");

        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(count);
        for (int code = 32; code < 32 + count; code++) {
            int[] u = codes.get(code);
            // Only the first code point decides the box: it is used for BOX, for a char the font
            // cannot display and for a control char. An empty list goes to render, which returns
            // an empty glyph.
            int[] g = u == null ? new int[0] : u.length > 0 && (u[0] == BOX || !font.canDisplay(u[0]) || Character.isISOControl(u[0])) ? box(lines, base, px) : render(font, u, lines, base);
            writeGlyph(t, lines, g);
        }
        t.write(0); // a pad byte after the last record, which FontEngine skips
        byte[] table = t.toByteArray();
        FileOutputStream out = new FileOutputStream(file);
        // The file starts with the table length as a big-endian 16-bit value. The table holds the
        // count byte, the records and the pad byte.
        out.write(table.length >> 8);
        out.write(table.length & 255);
        out.write(table);
        out.close();
        System.out.println(file + ": " + count + " glyphs, " + lines + " lines, " + px + " px, baseline row " + base + ", " + (table.length + 2) + " bytes");
    }

    static final int BASE = 0, MARK = 1, PRE = 2, SPLIT = 3, VIRAMA = 4, JOINER = 5;

    static void indic(String region, String ttfFile, String dir) throws Exception {
        // An unknown REGION leaves s null, and the line after this throws NullPointerException.
        String[] s = null;
        for (String[] x : SCRIPTS) if (x[0].equals(region)) s = x;
        int block = Integer.parseInt(s[1], 16);
        char composer = s[2].charAt(0);
        Font ttf = Font.createFont(Font.TRUETYPE_FONT, new File(ttfFile));
        fontAdvance = true;
        TreeMap<Integer, int[]> codes = new TreeMap<Integer, int[]>();
        // Codes 33..159 draw block offsets 1..127. Offset 0 gets no entry, so code 32 is written
        // as an empty record.
        for (int c = 1; c < 128; c++) codes.put(32 + c, new int[]{block + c});
        codes.put(CIRCLE, new int[]{0x25CC});
        codes.put(EMPTY, new int[0]);
        codes.put(BOXG, new int[]{BOX});
        codes.put(RAPHALA, new int[]{block + 0x4D, block + 0x30});
        codes.put(YAPHALA, new int[]{block + 0x4D, block + 0x2F});
        codes.put(NTA, new int[]{block + 0x28, block + 0x4D, block + 0x31});
        // Both heights use the same codes, but fit picks a pixel size and baseline for each.
        for (int lines : new int[]{17, 21}) {
            int[] fit = fit(ttf, lines, codes);
            writeFont(ttf, fit[0], lines, fit[1], codes, dir + "/" + region + lines + ".dat");
        }

        // each character's role; the terminator '\0' (and so offset 0) must be a base
        int[] role = new int[128], glyph = new int[128];
        boolean[] known = new boolean[128];
        for (int c = 0; c < 128; c++) {
            int t = Character.getType(block + c);
            // Offset 0 is never known. Bases the font cannot draw are mapped to the box below.
            known[c] = c > 0 && ttf.canDisplay(block + c);
            glyph[c] = c == 0 ? BOXG : 32 + c;
            // The first matching role wins. The pre-base list is matched as comma-delimited
            // two-digit uppercase hex, so SCRIPTS must use uppercase, and an empty list matches
            // nothing. Offset 4A splits only for the M composer.
            role[c] = c == 0 ? BASE : c == 0x4D ? VIRAMA : (c == 0x7D || c == 0x7E) && !s[4].contains("chillu") ? JOINER
                    : ("," + s[3] + ",").contains(String.format(",%02X,", c)) ? PRE
                    : s[4].contains("split") && (c == 0x4B || c == 0x4C || c == 0x4A && composer == 'M') ? SPLIT
                    : t == Character.NON_SPACING_MARK || t == Character.COMBINING_SPACING_MARK || t == Character.ENCLOSING_MARK ? MARK : BASE;
            // Joiners draw nothing and do not advance.
            if (role[c] == JOINER) glyph[c] = EMPTY;
        }
        List<char[]> tables = new ArrayList<char[]>();
        if (composer == 'B') { // ComposeEngine: classTable, codeTable, charTable, firstPart, secondPart, rangeStarts, lookupKeys, lookupValues
            // codes ComposeEngine draws as one glyph with no rule attached; bases must be >= 64 (prefix lookup)
            int[] pool = {'c', 'e', 'g', 'i', 'l', 'n', 'o', 'p', 'r', 't', 'u', 'v', 'w', 'x', 'y', 'z', 0x7F, 0x81, 0x82, 0x87, 0x8A, 0x91, 0x94,
                0x95, 0x9E, 0xA2, 0xA3, 0xA4, 0xAB, 0xAC, 0xAD, 0xAE, 0xB7, 0xBC, 0xBF, 0xC0, 0xC1, 0xC3, 0xC7, 0xC8, 0xC9, 0xD0, 0xDE, 0xE0, 0xE2,
                0xE5, 0xE8, 0xE9, 0xEC, 0xED, 0xF3, 0xF7, 0xF9, 0xFE, 0x121, 0x124, 0x140, 0x148, 0x14A, 0x14C, 0x14E, 0x150, 0x154, 0x162, 0x163,
                0x164, 0x169, 0x16F, 0x170, 0x176, 0x179, 0x17A, 0x17C, 0x17D, 0x17F, 0x195, 0x198, 0x19C, 0x19D, 0x19E};
            char[] cls = new char[0x1A0], code = new char[128], chr = new char[0x1A0];
            // The first pool entry becomes the box code. Marks and pre-base signs take 0x20..0x3F
            // and then further pool entries. Running out of pool entries throws
            // ArrayIndexOutOfBoundsException.
            int next = 0, mark = 0x20, box = pool[next++];
            cls[box] = 4;
            chr[box] = BOXG;
            for (int c = 0; c < 128; c++) {
                // Offset 4B becomes 18 and 4C becomes 19. Every base the font cannot draw shares
                // the box code.
                int k = role[c] == VIRAMA ? 0x8C : role[c] == SPLIT ? (c == 0x4B ? 18 : 19) : role[c] == BASE ? (known[c] ? pool[next++] : box) : mark < 0x40 ? mark++ : pool[next++];
                code[c] = (char) k;
                cls[k] = (char) (role[c] == BASE ? 4 : role[c] == PRE ? 9 : 5);
                // Split signs get no glyph of their own; they are drawn from the parts set at
                // 0x85, 0x80 and 0x88. The box code keeps BOXG.
                if (role[c] != SPLIT && k != box) chr[k] = (char) glyph[c];
            }
            chr[0x8C] = (char) glyph[0x4D];                 // virama: after a prefix and on its own
            cls[0x8D] = cls[0x8F] = 5;
            chr[0x8D] = RAPHALA;                            // virama + RA and virama + YA, which the composer folds
            chr[0x8F] = YAPHALA;
            chr[0x85] = (char) glyph[0x47];                 // the parts of o and au
            chr[0x80] = (char) glyph[0x3E];
            chr[0x88] = (char) glyph[0x57];
            chr[0xFF] = CIRCLE;                             // base of a syllable that has none
            tables.add(cls); tables.add(code); tables.add(chr); tables.add(new char[0]); tables.add(new char[0]);
            tables.add(new char[0x1A0 - 64]); tables.add(new char[1]); tables.add(new char[1]);
        } else if (composer == 'G') { // GujaratiComposer: indexTable, rangeTable, replacementTable, outputTable, inputMap, classTable, typeTable
            char[] out = new char[0x180], in = new char[128], cls = new char[0x180], type = new char[0x180];
            for (int c = 0; c < 128; c++) { // codes 0x100+ meet none of the composer's fixed rules
                // Each code is 0x100 + offset, so out, cls and type are 0x180 long.
                int k = in[c] = (char) (0x100 + c);
                out[k] = (char) glyph[c];
                cls[k] = (char) (role[c] == BASE ? 4 : role[c] == PRE ? 9 : 5);
                type[k] = 2;
            }
            out[0xE2] = CIRCLE;                             // base of a syllable that has none
            // s[3] is parsed as one hex number, so a G script may list only one pre-base sign; a
            // comma list throws NumberFormatException.
            for (int k : new int[]{0xE7, 0xF0, 0xF1, 0xAE}) out[k] = (char) glyph[Integer.parseInt(s[3], 16)]; // the pre-base sign, as slot 0 is reclassed
            for (int k : new int[]{0xE2, 0xE7, 0xF0, 0xF1, 0xAE}) type[k] = 2;
            tables.add(new char[0]); tables.add(new char[0]); tables.add(new char[0]);
            tables.add(out); tables.add(in); tables.add(cls); tables.add(type);
        } else { // MalayalamComposer: classTable, glyphTable, kindTable, offsetTable, keyTable, valueTable
            char[] cls = new char[128], gl = new char[0x180], kind = new char[0x180];
            for (int c = 0; c < 128; c++) {
                // Virama becomes 16, and offsets 4A..4C become 23..25. Only codes from 0x100 up
                // take their glyph from this loop.
                int k = role[c] == VIRAMA ? 16 : role[c] == SPLIT ? 23 + c - 0x4A : 0x100 + c;
                cls[c] = (char) k;
                if (k >= 0x100) gl[k] = (char) glyph[c];
                // Kind 6 marks a base, 15 a pre-base sign and 7 anything else.
                kind[k] = (char) (role[c] == BASE ? 6 : role[c] == PRE ? 15 : 7);
            }
            gl[0x96] = (char) glyph[0x4D];                  // virama: after a prefix and on its own
            kind[0x96] = 7;
            gl['p'] = CIRCLE;                               // base of a syllable that has none
            gl[0x8B] = (char) glyph[0x46];                  // the parts of o, oo and au
            gl[0x8F] = (char) glyph[0x47];
            gl[0x8C] = (char) glyph[0x3E];
            gl[0x8A] = (char) glyph[0x57];
            gl[0xDD] = NTA;                                 // NA virama ZWJ RRA
            tables.add(cls); tables.add(gl); tables.add(kind); tables.add(new char[0x180 - 64]); tables.add(new char[1]); tables.add(new char[1]);
        }
        FileOutputStream out = new FileOutputStream(dir + "/" + region + "ctable.dat");
        // Each table is written as its length in chars, then each char, all big-endian 16-bit. A
        // 0x1A0-entry table writes 01 A0 followed by 832 bytes.
        for (char[] t : tables) {
            out.write(t.length >> 8);
            out.write(t.length & 255);
            for (char v : t) { out.write(v >> 8); out.write(v & 255); }
        }
        out.close();
        System.out.println(dir + "/" + region + "ctable.dat: " + tables.size() + " tables");
    }

    /** The largest pixel size whose glyphs' ink fits the rows, and a baseline row as near LINES - 5 as that allows. */
    static int[] fit(Font ttf, int lines, TreeMap<Integer, int[]> codes) {
        // No transform, no antialiasing and integer metrics, the same settings render uses.
        FontRenderContext frc = new FontRenderContext(null, false, false);
        for (int px = lines; ; px--) {
            Font f = ttf.deriveFont((float) px);
            int top = 0, bottom = 0;
            for (int[] u : codes.values()) {
                // Empty entries, boxes and chars the font cannot display are skipped, so only
                // drawable ink sets the bounds.
                if (u.length == 0 || u[0] == BOX || !f.canDisplay(u[0])) continue;
                Rectangle r = f.createGlyphVector(frc, new String(u, 0, u.length)).getPixelBounds(frc, 0, 0);
                if (r.height > 0) { top = Math.min(top, r.y); bottom = Math.max(bottom, r.y + r.height); }
            }
            // top is negative above the baseline. With 17 lines, ink from -13 to 4 gives max(13,
            // min(12, 13)) = 13, so the ink fills rows 0..16.
            if (bottom - top <= lines) return new int[]{px, Math.max(-top, Math.min(lines - 5, lines - bottom))};
        }
    }

    static int num(String s) {
        s = s.trim();
        // Any other text, including a bare "0x", throws NumberFormatException.
        return s.startsWith("0x") || s.startsWith("0X") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
    }

    static int defaultChar(int c) throws Exception {
        // Only 0x80..0x9F are decoded; other codes are taken as Unicode.
        if (c < 0x80 || c > 0x9F) return c;
        char u = new String(new byte[]{(byte) c}, "windows-1252").charAt(0);
        return u == 0xFFFD ? BOX : u; // slots windows-1252 leaves undefined
    }

    /** Glyph as {left, width, advance, rows[0..lines) of column bits, column 0 in bit 0}; cps drawn side by side, unshaped. */
    static int[] render(Font font, int[] cps, int lines, int base) {
        // The pen starts LINES columns in, which leaves room for ink left of the pen, such as
        // marks. Ink past 3*LINES columns right of the pen is cut off.
        int w = lines * 4, ox = lines;
        BufferedImage img = new BufferedImage(w, lines, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setFont(font);
        g.setColor(java.awt.Color.WHITE);
        if (cps.length == 0) return new int[]{0, 0, 0}; // empty: nothing drawn, no advance
        GlyphVector gv = font.createGlyphVector(g.getFontRenderContext(), new String(cps, 0, cps.length));
        g.drawGlyphVector(gv, ox, base);
        // The advance is the rounded pen x after the last glyph.
        int adv = (int) Math.round(gv.getGlyphPosition(cps.length).getX());
        g.dispose();
        int minX = w, maxX = -1;
        for (int x = 0; x < w; x++)
            for (int y = 0; y < lines; y++)
                if ((img.getRGB(x, y) & 0xFF) > 127) { minX = Math.min(minX, x); maxX = Math.max(maxX, x); }
        // This array has no rows; writeGlyph checks the array length before reading a row.
        if (maxX < 0) return new int[]{0, fontAdvance ? 0 : 1, Math.max(adv, fontAdvance ? 0 : 1)}; // blank: one empty column so the pen still advances (or the font's advance)
        int width = maxX - minX + 1, left = minX - ox;
        int[] r = new int[3 + lines];
        // Outside indic mode, a glyph advances at least one blank column past its ink: left 1 and
        // width 6 give an advance of at least 8.
        r[0] = left; r[1] = width; r[2] = fontAdvance ? adv : Math.max(adv, left + width + 1);
        for (int y = 0; y < lines; y++)
            for (int x = 0; x < width; x++)
                if ((img.getRGB(minX + x, y) & 0xFF) > 127) r[3 + y] |= 1 << x;
        return r;
    }

    /** The placeholder: an outlined box of cap height. */
    static int[] box(int lines, int base, int px) {
        // At 16 px the box is 11 rows high and 6 columns wide. Its top and bottom rows are 0x3F,
        // and the side rows set bits 0 and 5.
        int h = Math.max(4, px * 7 / 10), width = Math.max(4, px * 4 / 10);
        int[] r = new int[3 + lines];
        // Leaves one blank column on each side of the box.
        r[0] = 1; r[1] = width; r[2] = width + 2;
        for (int y = base - h; y < base; y++)
            r[3 + y] = y == base - h || y == base - 1 ? (1 << width) - 1 : 1 | 1 << (width - 1);
        return r;
    }

    static void writeGlyph(ByteArrayOutputStream t, int lines, int[] g) {
        // An empty record is four zero bytes: size, left, width and advance.
        if (g.length == 0) { t.write(0); t.write(0); t.write(0); t.write(0); return; }
        int width = g[1];
        ByteArrayOutputStream bm = new ByteArrayOutputStream();
        // At 17 lines each column takes 2 bytes for rows 0..15, with row 16 packed afterwards; 21
        // lines take 3 bytes per column. The top row of each byte is bit 7.
        int per = lines == 17 ? 2 : (lines + 7) / 8;
        for (int x = 0; x < width; x++)
            for (int k = 0; k < per; k++) {
                int v = 0;
                for (int b = 0; b < 8; b++) {
                    int y = k * 8 + b;
                    if (y < lines && (lines != 17 || y < 16) && g.length > 3 + y && (g[3 + y] >> x & 1) != 0) v |= 0x80 >> b;
                }
                bm.write(v);
            }
        if (lines == 17) { // row 16 packed after all columns, bit 7 - x%8 of byte x/8
            byte[] tail = new byte[(width + 7) / 8];
            // Index 19 is row 16, because rows start at index 3.
            for (int x = 0; x < width; x++) if (g.length > 19 && (g[19] >> x & 1) != 0) tail[x / 8] |= 0x80 >> (x % 8);
            bm.write(tail, 0, tail.length);
        }
        // The bitmap size is stored in one byte. This allows at most 92 columns at 17 lines (184 +
        // 12 bytes) and 65 at 21.
        if (bm.size() + 3 > 200) throw new IllegalArgumentException("glyph too wide: " + width + " columns");
        t.write(bm.size());
        // Writing a negative left keeps its low byte: -3 is stored as 0xFD.
        t.write(g[0]);
        t.write(width);
        t.write(g[2]);
        t.write(bm.toByteArray(), 0, bm.size());
    }
}
