/*
 * Draws and measures text through one shared TextLayouter, which lays characters out into an int
 * pixel buffer. Every method locks on one static object because all instances share the layouter
 * and its buffer. setStyle stores the height and alignment values that later layouts pass to the
 * layouter. draw measures the text, places it by its anchor, clears the buffer, lays the glyphs
 * into it and copies the visible part to the Graphics with drawRGB, while fitText reports how many
 * characters fit within a width.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

    /**
     * Guards engine. The methods nest (draw calls layoutText, which calls measureWidth), which
     * Java's reentrant monitors allow.
     */
    private static Object lock = new Object();
    private static TextLayouter engine;
    public int lineHeight;
    public int alignX;
    public int alignY;
    /**
     * 256 pixels of 0x00FFFFFF used to clear the layouter buffer in chunks; with drawRGB's alpha
     * processing on, their zero alpha leaves cleared pixels transparent.
     */
    public final int[] background;

    public static TextRenderer create() {
        return new TextRenderer();
    }

    private TextRenderer() {
        // Each new instance re-reads the layouter singleton into the static engine field.
        engine = TextLayouter.getInstance();
        // 17 is the height for which getBaseline returns 12.
        lineHeight = 17;
        alignX = 0;
        background = new int[256];
        for (int i = 0; i < 256; i++) {
            background[i] = 16777215;
        }
    }

    public final void setStyle(int height, int hAlign, int vAlign) {
        synchronized (lock) {
            this.lineHeight = height;
            this.alignX = hAlign;
            this.alignY = vAlign;
        }
    }

    /**
     * Lays the text out in measuring mode (true) and returns how far the cursor advanced, which is
     * the text width in pixels; lengths below 1 give 0.
     */
    public final int measureWidth(char[] chars, int offset, int length) {
        synchronized (lock) {
            if (length < 1) {
                return 0;
            }
            Cursor cursor = new Cursor(0, 12);
            engine.layoutParagraph(chars, offset, length, cursor, lineHeight, alignX, true, alignY);
            return cursor.x;
        }
    }

    public final void draw(Graphics graphics, char[] chars, int offset, int length, int x, int y, int anchor) {
        synchronized (lock) {
            Cursor cursor = new Cursor(0, 0);
            int width = layoutText(chars, offset, length, x, y, anchor, cursor);
            engine.setSize(width, lineHeight, false);
            // Clear the pixel buffer with the background colour, 256 pixels at a time
            int fullRows = (width * lineHeight) / 256;
            int remRows = (width * lineHeight) % 256;
            for (int row = 0; row < fullRows; row++) {
                System.arraycopy(background, 0, engine.buffer, row * 256, 256);
            }
            System.arraycopy(background, 0, engine.buffer, fullRows * 256, remRows);
            Cursor cursor2 = new Cursor(0, 12);
            if (length < 1) {
                return;
            }
            engine.layoutParagraph(chars, offset, length, cursor2, lineHeight, alignX, false, alignY);
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int skipRows = 0;
            // Rows of the text that lie above the clip top are skipped in the buffer.
            if (cursor.y < clipY) {
                skipRows = clipY - cursor.y;
            }
            graphics.clipRect(cursor.x, cursor.y, width, lineHeight);
            int srcOffset = skipRows * width;
            int dstOffset = 0;
            int clipWidthNow = graphics.getClipWidth();
            // Columns left of the clip are skipped by moving the source start right.
            if (cursor.x < graphics.getClipX()) {
                srcOffset += graphics.getClipX() - cursor.x;
            }

            // When the text starts at the clip's left edge and spans exactly the clip width, the
            // buffer is drawn directly without a copy.
            if ((cursor.x == graphics.getClipX()) && width == clipWidthNow) {
                if (engine.buffer.length > 0 && graphics.getClipHeight() > 0) {
                    graphics.drawRGB(engine.buffer, skipRows * engine.width, engine.width, cursor.x, cursor.y + skipRows, engine.width, graphics.getClipHeight(), true);
                }
            } else if (clipWidthNow > 0 && graphics.getClipHeight() > 0) {
                // Copy only the visible part of the buffer into a clip-sized array (an empty clip
                // draws nothing)
                int[] temp = new int[graphics.getClipWidth() * graphics.getClipHeight()];
                for (int row = 0; row < graphics.getClipHeight(); row++) {
                    System.arraycopy(engine.buffer, srcOffset, temp, dstOffset, clipWidthNow);
                    srcOffset += width;
                    dstOffset += clipWidthNow;
                }
                if (temp.length > 0) {
                    graphics.drawRGB(temp, 0, graphics.getClipWidth(), graphics.getClipX(),
                            graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight(), true);
                }
            }
            // Restores the caller's clip, which clipRect narrowed.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Returns how many characters from offset fit in maxWidth, and any error gives 0. keepTail is
     * set for the fit and cleared in finally, even on the early returns.
     */
    public final int fitText(char[] chars, int offset, int length, int maxWidth, boolean wrap, boolean ellipsis) {
        synchronized (lock) {
            try {
                engine.keepTail = true;
                engine.setSize(maxWidth, lineHeight, wrap);
                int fitted;
                if (length < 1) {
                    return 0;
                }
                Cursor cursor = new Cursor(0, 12);
                if ((fitted = engine.layoutParagraph(chars, offset, length, cursor, lineHeight, alignX, true, alignY)) >= length) {
                    return fitted;
                }
                if (!ellipsis) {
                    return fitted;
                }
                // With ellipsis on, a new array of fitted characters holds '…' followed by the
                // first fitted-1 characters, and the count that fits of that array is returned.
                char[] ellipsized = new char[fitted];
                System.arraycopy("\u2026".toCharArray(), 0, ellipsized, 0, 1);
                System.arraycopy(chars, offset, ellipsized, 1, fitted - 1);
                Cursor cursor2 = new Cursor(0, 12);
                return engine.layoutParagraph(ellipsized, 0, ellipsized.length, cursor2, lineHeight, alignX, true, alignY);
            } catch (Exception e) {
                return 0;
            } finally {
                engine.keepTail = false;
            }
        }
    }

    /**
     * Turns an anchor point into the top-left cursor. For example, HCENTER at x=120 with width 60
     * gives x=90, and BOTTOM at y=300 with lineHeight 17 gives y=283.
     */
    private int layoutText(char[] chars, int offset, int length, int x, int y, int anchor, Cursor cursor) {
        synchronized (lock) {
            int width = measureWidth(chars, offset, length);
            cursor.x = x;
            cursor.y = y;
            if ((anchor & Graphics.LEFT) != 0) {
                cursor.x = x;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                cursor.x = x - (width / 2);
            } else if ((anchor & Graphics.RIGHT) != 0) {
                cursor.x = x - width;
            }
            if ((anchor & Graphics.TOP) != 0) {
                cursor.y = y;
            } else if ((anchor & Graphics.BASELINE) != 0) {
                cursor.y = y - getBaseline();
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                cursor.y = y - lineHeight;
            }
            return width;
        }
    }

    /**
     * Returns a baseline offset of 12 for the 17-pixel default line and 24 for any other height.
     */
    private int getBaseline() {
        synchronized (lock) {
            if (lineHeight == 17) {
                return 12;
            }
            return 24;
        }
    }

    /**
     * Sets the Spacing ranges (left..top) whose characters get their own colour, flags and
     * background; null for none.
     */
    public static void setStyleRanges(Vector styleRanges) {
        engine.breaks = styleRanges;
    }
}
