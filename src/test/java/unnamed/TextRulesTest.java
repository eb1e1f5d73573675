package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The string rules under labels, ad links and packed answers (no MIDP runtime needed). */
public class TextRulesTest {

    @Test
    public void splitKeepsEmptyFieldsBetweenSeparators() {
        assertArrayEquals(new String[] {"Updating", "Please wait"}, StringUtil.split("Updating##Please wait", "##"));
        // label lines: a blank line keeps its place, so the labels after it keep their numbers
        assertArrayEquals(new String[] {"one", "two", "", "four"}, StringUtil.split("one\r\ntwo\r\n\r\nfour", "\r\n"));
        assertArrayEquals(new String[] {"plain"}, StringUtil.split("plain", "##"));
        assertArrayEquals(new String[] {"", "b"}, StringUtil.split("##b", "##"));
    }

    @Test
    public void urlDecodeTurnsPlusAndPercentPairsIntoChars() {
        assertEquals("NEWS ON", StringUtil.urlDecode("NEWS%20ON"));
        assertEquals("GUJ NEWS", StringUtil.urlDecode("GUJ+NEWS"));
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
        for (int i = 0; i < 499; i++) {
            packed.append('a');
            text.append('a');
        }
        packed.append("\u0080\u0020\u00AC");
        text.append('\u20AC');
        for (int i = 0; i < 700; i++) {
            packed.append(i % 2 == 0 ? 'b' : '\u0097');
            text.append(i % 2 == 0 ? 'b' : '\u0A97');
        }
        assertEquals(text.toString(), new String(decode(mask, packed.toString().getBytes("ISO-8859-1")), "UTF-8"));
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
