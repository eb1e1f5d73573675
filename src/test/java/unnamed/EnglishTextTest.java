/*
 * Checks the text engine on Latin text once the MIDlet has booted to its scroll screen. One test
 * sums the font's advances to verify measureWidth, then uses fitText for word wrapping and
 * ellipsis cutting, and finally draws the text and counts black pixels. The other test draws bold
 * text at size 21 under a static style range with two different values in its gap field and
 * compares the ink counts. It holds the renderer's static lock so the MIDlet's own painting cannot
 * change the shared engine or ranges in between.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 12, English: a sentence in the shipped bitmap fonts is measured, wrapped, cut with an ellipsis and drawn. */
public class EnglishTextTest {

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.start();
        assertTrue(Emulator.waitFor(() -> Emulator.screenIs(ScrollScreen.class), 20000));
    }

    @Test
    public void sentenceIsMeasuredWrappedCutAndDrawn() throws Exception {
        TextRenderer renderer = TextRenderer.create();
        renderer.setStyle(17, 0, 0xFF000000);
        char[] text = "Hello world".toCharArray();
        int width = renderer.measureWidth(text, 0, text.length);
        FontEngine font = TextLayouter.getInstance().currentLine;
        // The loop adds nothing for spaces, so the sentence's single space is counted here through
        // the font's advance field.
        int pen = font.advance; // the space
        for (int i = 0; i < text.length; i++) {
            // The advances table starts at character 32, so 'H' (72) reads advances[40].
            pen += text[i] == ' ' ? 0 : font.advances[text[i] - 32];
        }
        assertEquals("sum of the glyph advances", pen, width);
        int hello = renderer.measureWidth(text, 0, 5);
        // The wrapping flag is set, and there is room for "Hello" but not " world", so the break
        // comes at 5, just before the space.
        assertEquals("the line breaks after the word that fits", 5, renderer.fitText(text, 0, text.length, hello + 12, true, false));
        assertEquals("all fits", 11, renderer.fitText(text, 0, text.length, width + 1, true, false));
        // The ellipsis flag is set, so the cut length must leave room for the ellipsis glyph
        // within width - 10.
        int cut = renderer.fitText(text, 0, text.length, width - 10, false, true);
        char[] ellipsis = {'\u2026'};
        assertTrue("cut with an ellipsis", cut > 0 && cut < 11
                && renderer.measureWidth(text, 0, cut) + renderer.measureWidth(ellipsis, 0, 1) <= width - 10);
        Image image = Image.createImage(width, 17);
        renderer.draw(image.getGraphics(), text, 0, text.length, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] rgb = new int[width * 17];
        image.getRGB(rgb, 0, width, 0, 0, width, 17);
        int ink = 0;
        for (int p : rgb) {
            // Only pure black pixels count, matching the 0xFF000000 text colour with alpha masked
            // off.
            ink += (p & 0xFFFFFF) == 0 ? 1 : 0;
        }
        assertTrue("drawn", ink > 60);
    }

    @Test
    public void boldTextInThe21LineFontKeepsItsShadowOnABackground() throws Exception {
        Field lock = TextRenderer.class.getDeclaredField("lock");
        lock.setAccessible(true);
        synchronized (lock.get(null)) { // the MIDlet's own painting uses the same engine and ranges
            // Equal counts mean the nonzero background removes none of the black pixels of the
            // bold text.
            assertEquals(ink(0), ink(0xFFFFFF00));
        }
    }

    /** Ink pixels of "Tiny" drawn bold at 21 lines in a styled range with the given background. */
    private static int ink(int background) {
        Spacing range = new Spacing();
        range.top = 100;
        range.right = 0xFF000000;
        range.bottom = 1;
        range.gap = background;
        Vector ranges = new Vector();
        ranges.addElement(range);
        // Style ranges are static, so they are set before the renderer is created and drawn with.
        TextRenderer.setStyleRanges(ranges);
        TextRenderer renderer = TextRenderer.create();
        renderer.setStyle(21, 1, 0xFF000000);
        char[] text = "Tiny".toCharArray();
        int width = renderer.measureWidth(text, 0, text.length);
        Image image = Image.createImage(width, 21);
        renderer.draw(image.getGraphics(), text, 0, text.length, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Cleared right after drawing so that later drawing does not inherit this range.
        TextRenderer.setStyleRanges(null);
        int[] rgb = new int[width * 21];
        image.getRGB(rgb, 0, width, 0, 0, width, 21);
        int ink = 0;
        for (int p : rgb) {
            ink += (p & 0xFFFFFF) == 0 ? 1 : 0;
        }
        return ink;
    }
}
