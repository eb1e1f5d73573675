package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The string rules under labels, ad links and packed answers, and the bitmap font loader (no MIDP runtime needed). */
public class TextRulesTest {

    @Test
    public void splitKeepsEmptyFieldsBetweenSeparators() {
        // A separator between fields splits there and nothing is lost.
        assertArrayEquals(new String[] {"Updating", "Please wait"}, StringUtil.split("Updating##Please wait", "##"));
        // label lines: a blank line keeps its place, so the labels after it keep their numbers
        assertArrayEquals(new String[] {"one", "two", "", "four"}, StringUtil.split("one\r\ntwo\r\n\r\nfour", "\r\n"));
        assertArrayEquals(new String[] {"plain"}, StringUtil.split("plain", "##"));
        // A leading separator gives an empty first field rather than being dropped.
        assertArrayEquals(new String[] {"", "b"}, StringUtil.split("##b", "##"));
    }

    @Test
    public void urlDecodeTurnsPlusAndPercentPairsIntoChars() {
        assertEquals("NEWS ON", StringUtil.urlDecode("NEWS%20ON"));
        assertEquals("GUJ NEWS", StringUtil.urlDecode("GUJ+NEWS"));
        // Percent pairs decode in either case: %3f gives '?' as %3F would.
        assertEquals("a:b?c=AB", StringUtil.urlDecode("a%3Ab%3fc%3D%41%42"));
        assertEquals("plain", StringUtil.urlDecode("plain"));
        assertEquals("", StringUtil.urlDecode(""));
    }

    @Test
    public void decodeCompressedReadsEscapesMaskedBytesAndAscii() throws Exception {
        int mask = 2688; // 0x0A80, the Gujarati block, as the guj paper's Packing-Mask
        // plain ASCII stays as it is
        assertArrayEquals("<p a=\"1\">Hi</p>".getBytes("UTF-8"), decode(mask, "<p a=\"1\">Hi</p>".getBytes("UTF-8")));
        // a high-bit byte is mask | its low seven bits
        assertEquals("\u0A97\u0AC1\u0A9C", new String(decode(mask, bytes(0x97, 0xC1, 0x9C)), "UTF-8"));
        // 0x80 takes the next two bytes as one big-endian char, even when one of them is 0x80 itself
        assertEquals("\u20ACx\u0A80y", new String(decode(mask, bytes(0x80, 0x20, 0xAC, 'x', 0x80, 0x0A, 0x80, 'y')), "UTF-8"));
        // only the bytes from index for len count
        assertEquals("\u0A97b", new String(StringUtil.decodeCompressed(mask, bytes('a', 0x97, 'b', 'c'), 1, 2), "UTF-8"));
        // long answers go out in chunks of 500 chars; an escape right at a chunk's end must not overflow
        StringBuffer packed = new StringBuffer();
        StringBuffer text = new StringBuffer();
        // The 499 a's put the three-byte escape at indexes 499 to 501, across the 500 mark.
        for (int i = 0; i < 499; i++) {
            packed.append('a');
            text.append('a');
        }
        packed.append("\u0080\u0020\u00AC");
        text.append('\u20AC');
        // 700 more chars cross another 500 mark, alternating a plain byte with a masked one.
        for (int i = 0; i < 700; i++) {
            packed.append(i % 2 == 0 ? 'b' : '\u0097');
            text.append(i % 2 == 0 ? 'b' : '\u0A97');
        }
        assertEquals(text.toString(), new String(decode(mask, packed.toString().getBytes("ISO-8859-1")), "UTF-8"));
    }

    @Test
    public void fontLoadsWholeInShortReadsAndWithoutAByteAfterItsLastGlyph() throws Exception {
        byte[] font = resource("fontengine/data/eng17.dat");
        // A chunk of the whole length hands the table over in one read; this is the reference.
        byte[][] glyphs = glyphs(font, font.length);
        // a jar's stream hands the table over in pieces
        assertArrayEquals(glyphs, glyphs(font, 512));
        // a table ending with the last glyph's record: the shipped one less its pad byte
        int length = font.length - 3;
        byte[] unpadded = java.util.Arrays.copyOf(font, font.length - 1);
        unpadded[0] = (byte) (length >> 8);
        unpadded[1] = (byte) length;
        assertArrayEquals("glyph 255 too", glyphs, glyphs(unpadded, font.length));
    }

    /** FontEngine's glyph rows, loaded through a class loader whose resource stream gives at most chunk bytes a read. */
    private static byte[][] glyphs(byte[] font, int chunk) throws Exception {
        // FontEngine is defined by this loader, so its resource lookups come to the
        // getResourceAsStream below. Each call gets a new class, with no static state shared
        // between calls.
        ClassLoader loader = new ClassLoader(TextRulesTest.class.getClassLoader()) {
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // There is no findLoadedClass check, so this loader must be asked for FontEngine
                // only once.
                if (!name.equals("unnamed.FontEngine")) {
                    return super.loadClass(name, resolve);
                }
                byte[] b = resource("unnamed/FontEngine.class");
                return defineClass(name, b, 0, b.length);
            }

            public InputStream getResourceAsStream(String name) {
                // Every resource name gets the font bytes.
                return new ByteArrayInputStream(font) {
                    public synchronized int read(byte[] b, int off, int len) {
                        // This limits each read to chunk bytes, so the loader must loop until it
                        // has the whole table.
                        return super.read(b, off, Math.min(len, chunk));
                    }
                };
            }
        };
        // Reflection is needed because this FontEngine is a different class from the one the test
        // names, and a cast would fail.
        Object engine = loader.loadClass("unnamed.FontEngine").newInstance();
        engine.getClass().getMethod("setFont", int.class, String.class, int.class, int.class).invoke(engine, 0, "eng", 17, 0);
        return (byte[][]) engine.getClass().getField("dataRows").get(engine);
    }

    private static byte[] resource(String name) {
        try {
            // A missing resource gives a null URL, and the resulting exception is rethrown
            // unchecked.
            return Files.readAllBytes(Paths.get(TextRulesTest.class.getClassLoader().getResource(name).toURI()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] decode(int mask, byte[] packed) {
        return StringUtil.decodeCompressed(mask, packed, 0, packed.length);
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }
}
