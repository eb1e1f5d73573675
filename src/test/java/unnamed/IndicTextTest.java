package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 12: Indic words go through their script's composer into bitmap glyphs (one glyph per
 * character, a pre-base vowel sign drawn before its consonant), and a paper with isPhoneFont="Y"
 * switches the article styles to the phone's fonts.
 */
public class IndicTextTest {

    @BeforeClass
    public static void boot() throws Exception {
        // The data is edited after the server starts and before the MIDlet does, so the paper's
        // first fetch already asks for the phone's fonts.
        Emulator.startServer();
        // only this run's copy of the data: the Gujarati paper asks for the phone's fonts
        File paper = new File(Emulator.data, "guj/paper.properties");
        String text = new String(Files.readAllBytes(paper.toPath()), "UTF-8");
        Files.write(paper.toPath(), text.replace("isPhoneFont=N", "isPhoneFont=Y").getBytes("UTF-8"));
        Emulator.startMidlet();
        assertTrue("terms shown", Emulator.waitFor(() -> Emulator.screenIs(ScrollScreen.class), 20000));
    }

    /**
     * Lays the word out at size 17 and checks the glyphs of its last syllable (each the character's
     * offset in its Unicode block + 32), the measured width (the glyphs' advances, or as far as the
     * last syllable's ink reaches) and that drawing it sets pixels in the text colour.
     */
    static void check(String word, int... lastSyllable) throws Exception {
        Field lock = TextRenderer.class.getDeclaredField("lock");
        lock.setAccessible(true);
        // Also holds it across reading currentLine, which the next layout replaces.
        synchronized (lock.get(null)) { // the MIDlet's own painting uses the same engine
            TextRenderer renderer = TextRenderer.create();
            renderer.setStyle(17, 0, 0xFF000000);
            char[] chars = word.toCharArray();
            int width = renderer.measureWidth(chars, 0, chars.length);
            FontEngine font = TextLayouter.getInstance().currentLine;
            TextCursor[] items = font.assemblyItems;
            for (int i = 0; i < lastSyllable.length; i++) {
                assertEquals(word + " glyph " + i, lastSyllable[i], items[i].symbol);
                // Only the last item of a syllable has the low bit of count set.
                assertEquals(word + " end of syllable at " + i, i == lastSyllable.length - 1, (items[i].count & 1) != 0);
            }
            int pen = 0;
            for (int i = 0; i < chars.length; i++) {
                int c = chars[i] & 0x7F; // glyph c + 32, whose advance is advances[c]
                pen += c == 0x4B ? font.advances[0x47] + font.advances[0x3E] : font.advances[c]; // o: (e)e sign + aa sign
            }
            // after the word's last syllable the pen moves on to the syllable's furthest ink
            int x = pen, right = pen;
            // Steps back from the pen by the last syllable's advances to where that syllable
            // starts.
            for (int i = 0; i < lastSyllable.length; i++) {
                x -= font.advances[lastSyllable[i] - 32];
            }
            for (int i = 0; i < lastSyllable.length; i++) {
                // The furthest ink is a glyph's start plus its left bearing and its glyph width;
                // the width is the larger of that and the pen.
                right = Math.max(right, x + font.leftBearings[lastSyllable[i] - 32] + font.glyphWidths[lastSyllable[i] - 32]);
                x += font.advances[lastSyllable[i] - 32];
            }
            assertEquals(word + " width", right, width);
            Image image = Image.createImage(width, 17);
            Graphics g = image.getGraphics();
            renderer.draw(g, chars, 0, chars.length, 0, 0, Graphics.TOP | Graphics.LEFT);
            int[] rgb = new int[width * 17];
            image.getRGB(rgb, 0, width, 0, 0, width, 17);
            int ink = 0;
            for (int p : rgb) {
                if ((p & 0xFFFFFF) == 0) {
                    ink++;
                }
            }
            // More than 20 black pixels at size 17.
            assertTrue(word + " drawn", ink > 20);
        }
    }

    @Test
    public void gujaratiMalayalamAndBengaliWordsComposeTheirGlyphs() throws Exception {
        // The pre-base i sign comes first in the glyphs even though it is typed after va.
        check("\u0a95\u0ab5\u0abf", 32 + 0x3F, 32 + 0x35);                    // કવિ: i sign, va
        check("\u0d13\u0d30\u0d4b", 32 + 0x47, 32 + 0x30, 32 + 0x3E);        // ഓരോ: ee sign, ra, aa sign
        check("\u09ad\u09be\u09b2\u09cb", 32 + 0x47, 32 + 0x32, 32 + 0x3E);  // ভালো: e sign, la, aa sign
    }

    @Test
    public void aBengaliHasantaWithNoConsonantIsDrawnOnADottedCircle() throws Exception {
        Field lock = TextRenderer.class.getDeclaredField("lock");
        lock.setAccessible(true);
        synchronized (lock.get(null)) {
            TextRenderer renderer = TextRenderer.create();
            renderer.setStyle(17, 0, 0xFF000000);
            char[] chars = "\u09cd\u09bf".toCharArray(); // hasanta, then the i sign in a syllable of its own
            assertTrue(renderer.measureWidth(chars, 0, chars.length) > 0);
            TextCursor[] items = TextLayouter.getInstance().currentLine.assemblyItems;
            assertEquals(32 + 0x3F, items[0].symbol);
            assertEquals(160, items[1].symbol); // dotted circle
        }
    }

    @Test
    public void devanagariAndTamilGoThroughTheirFamilysComposer() throws Exception {
        check("\u0915\u0935\u093f", 32 + 0x3F, 32 + 0x35);                    // कवि: i sign, va
        check("\u0b87\u0bb2\u0bc8", 32 + 0x48, 32 + 0x32);                    // இலை: ai sign, la
    }

    @Test
    public void aPaperWithPhoneFontsSwitchesTheArticleStylesToThePhoneFont() throws Exception {
        // Face 1 is the bitmap font and face 0 the phone's font.
        assertEquals("bitmap font at start", 1, FormLayout.leftButton.face);
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue("paper list shown", Emulator.waitFor(() -> Emulator.screenIs(FamilyListScreen.class), 30000));
        App.openPage("guj");
        App.runCommand(1);
        assertTrue(App.currentPage.hidden);
        assertEquals(0, FormLayout.leftButton.face);
        assertEquals(0, FormLayout.rightButton.face);
        assertEquals(0, FormLayout.titleIcon.face);
        // Only the article styles switch; the search icon stays on the bitmap font.
        assertEquals("navigation keeps the bitmap font", 1, FormLayout.iconSearch.face);
    }
}
