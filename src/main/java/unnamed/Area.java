package unnamed;

/**
 * A screen rectangle with its box style, in the order MenuScreen.drawBoxOn takes them.
 */
public final class Area {
    /**
     * Top-left corner of the box.
     */
    public int x;
    public int y;
    public int width;
    public int height;
    /** corner arc, 0 for square corners */
    public int radius;
    /** non-zero draws the outer box and insets the fill */
    public int outlined;
    public int outlineColor;
    /** outline width, the fill inset in pixels */
    public int borderWidth;
    public int fillColor;
    /** false paints the "back" image instead of a fill */
    public boolean filled;
    /** colour of the top half for two-tone fills, 0 for none */
    public int innerColor;

    public Area(int x, int y, int width, int height, int radius, int outlined, int outlineColor, int borderWidth, int fillColor, boolean filled) {
        // innerColor 0: one fill colour, no two-tone top half.
        this(x, y, width, height, radius, outlined, outlineColor, borderWidth, fillColor, filled, 0);
    }

    public Area(int x, int y, int width, int height, int radius, int outlined, int outlineColor, int borderWidth, int fillColor, boolean filled, int innerColor) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.radius = radius;
        this.outlined = outlined;
        this.outlineColor = outlineColor;
        this.borderWidth = borderWidth;
        this.fillColor = fillColor;
        this.filled = filled;
        this.innerColor = innerColor;
    }
}
