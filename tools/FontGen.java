import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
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
 */
public class FontGen {
    static final int BOX = -1;

    public static void main(String[] a) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (a.length < 4) {
            System.err.println("usage: java tools/FontGen.java FONT.ttf LINES CODES OUT.dat [PIXELSIZE [BASELINE]]");
            System.exit(2);
        }
        int lines = Integer.parseInt(a[1]);
        int base = a.length > 5 ? Integer.parseInt(a[5]) : lines - 5;
        Font ttf = Font.createFont(Font.TRUETYPE_FONT, new File(a[0]));
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        int px = a.length > 4 ? Integer.parseInt(a[4]) : 0;
        if (px == 0) {
            for (px = lines; px > 4; px--) {
                FontMetrics fm = probe.getFontMetrics(ttf.deriveFont((float) px));
                if (fm.getAscent() <= base + 1 && fm.getDescent() <= lines - base) break;
            }
        }
        Font font = ttf.deriveFont((float) px);

        TreeMap<Integer, Integer> codes = new TreeMap<Integer, Integer>();
        String spec = a[2];
        if (spec.startsWith("@")) {
            StringBuilder sb = new StringBuilder();
            BufferedReader r = new BufferedReader(new FileReader(spec.substring(1)));
            for (String l; (l = r.readLine()) != null; ) if (l.trim().length() > 0 && !l.startsWith("#")) sb.append(l.trim()).append(',');
            r.close();
            spec = sb.toString();
        }
        for (String item : spec.split(",")) {
            if (item.isEmpty()) continue;
            int eq = item.indexOf('='), dash = item.indexOf('-', 1);
            if (eq > 0) {
                String v = item.substring(eq + 1);
                codes.put(num(item.substring(0, eq)), v.equals("box") ? BOX : num(v));
            } else if (dash > 0) {
                for (int c = num(item.substring(0, dash)); c <= num(item.substring(dash + 1)); c++) codes.put(c, defaultChar(c));
            } else {
                codes.put(num(item), defaultChar(num(item)));
            }
        }
        int count = codes.lastKey() - 31;
        if (codes.firstKey() < 32 || count > 255) throw new IllegalArgumentException("codes must lie in 32..286");

        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(count);
        for (int code = 32; code < 32 + count; code++) {
            Integer u = codes.get(code);
            int[] g = u == null ? new int[0] : u == BOX || !font.canDisplay(u) || Character.isISOControl(u) ? box(lines, base, px) : render(font, u, lines, base);
            writeGlyph(t, lines, g);
        }
        t.write(0); // FontEngine stores a record only when a byte follows it
        byte[] table = t.toByteArray();
        FileOutputStream out = new FileOutputStream(a[3]);
        out.write(table.length >> 8);
        out.write(table.length & 255);
        out.write(table);
        out.close();
        System.out.println(a[3] + ": " + count + " glyphs, " + lines + " lines, " + px + " px, baseline row " + base + ", " + (table.length + 2) + " bytes");
    }

    static int num(String s) {
        s = s.trim();
        return s.startsWith("0x") || s.startsWith("0X") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
    }

    static int defaultChar(int c) throws Exception {
        if (c < 0x80 || c > 0x9F) return c;
        char u = new String(new byte[]{(byte) c}, "windows-1252").charAt(0);
        return u == 0xFFFD ? BOX : u; // slots windows-1252 leaves undefined
    }

    /** Glyph as {left, width, advance, rows[0..lines) of column bits, column 0 in bit 0}. */
    static int[] render(Font font, int ch, int lines, int base) {
        int w = lines * 4, ox = lines;
        BufferedImage img = new BufferedImage(w, lines, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setFont(font);
        g.setColor(java.awt.Color.WHITE);
        String s = new String(Character.toChars(ch));
        g.drawString(s, ox, base);
        int adv = g.getFontMetrics().stringWidth(s);
        g.dispose();
        int minX = w, maxX = -1;
        for (int x = 0; x < w; x++)
            for (int y = 0; y < lines; y++)
                if ((img.getRGB(x, y) & 0xFF) > 127) { minX = Math.min(minX, x); maxX = Math.max(maxX, x); }
        if (maxX < 0) return new int[]{0, 1, Math.max(adv, 1)}; // blank: one empty column so the pen still advances
        int width = maxX - minX + 1, left = minX - ox;
        int[] r = new int[3 + lines];
        r[0] = left; r[1] = width; r[2] = Math.max(adv, left + width + 1);
        for (int y = 0; y < lines; y++)
            for (int x = 0; x < width; x++)
                if ((img.getRGB(minX + x, y) & 0xFF) > 127) r[3 + y] |= 1 << x;
        return r;
    }

    /** The placeholder: an outlined box of cap height. */
    static int[] box(int lines, int base, int px) {
        int h = Math.max(4, px * 7 / 10), width = Math.max(4, px * 4 / 10);
        int[] r = new int[3 + lines];
        r[0] = 1; r[1] = width; r[2] = width + 2;
        for (int y = base - h; y < base; y++)
            r[3 + y] = y == base - h || y == base - 1 ? (1 << width) - 1 : 1 | 1 << (width - 1);
        return r;
    }

    static void writeGlyph(ByteArrayOutputStream t, int lines, int[] g) {
        if (g.length == 0) { t.write(0); t.write(0); t.write(0); t.write(0); return; }
        int width = g[1];
        ByteArrayOutputStream bm = new ByteArrayOutputStream();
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
            for (int x = 0; x < width; x++) if (g.length > 19 && (g[19] >> x & 1) != 0) tail[x / 8] |= 0x80 >> (x % 8);
            bm.write(tail, 0, tail.length);
        }
        if (bm.size() + 3 > 200) throw new IllegalArgumentException("glyph too wide: " + width + " columns");
        t.write(bm.size());
        t.write(g[0]);
        t.write(width);
        t.write(g[2]);
        t.write(bm.toByteArray(), 0, bm.size());
    }
}
