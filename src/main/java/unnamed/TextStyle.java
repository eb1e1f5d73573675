/*
 * Holds text position, font choice, spacing and anchor values, and derives a line height from the
 * chosen font.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextStyle {
    public int lineHeight;
    public int padding;
    public int spacing;
    public int x;
    public int y;
    public int style;
    public int size;
    public int face;
    public int anchor;
    public int extra;
    public int lineGap;

    /**
     * The lineHeight field is computed by setFont.
     */
    public TextStyle(int x, int y, int face, int size, int style, int padding, int spacing, int lineGap, int anchor, int extra) {
        this.x = x;
        this.y = y;
        this.anchor = anchor;
        this.style = style;
        this.padding = padding;
        this.spacing = spacing;
        this.lineGap = lineGap;
        this.extra = extra;
        // Called last because setFont reads this.style, which must already be set.
        setFont(face, size);
    }

    public final void setFont(int face, int size) {
        this.face = face;
        this.size = size;
        // Face 0 takes the system font's height at this style and size plus TextLayout's leading;
        // any other face uses size itself as the pixel height plus the custom leading.
        lineHeight = face == 0 ? Font.getFont(Font.FACE_SYSTEM, this.style, size).getHeight() + TextLayout.getFontLeading(size) : size + TextLayout.getCustomFontLeading(size);
    }

}
