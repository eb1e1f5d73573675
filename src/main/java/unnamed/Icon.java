package unnamed;

/**
 * An image frame: where it sits in its sheet and where it is drawn.
 */
public final class Icon {
    public int sourceX;
    public int sourceY;
    public int width;
    public int height;
    public int transform;
    public int x;
    public int y;
    public int anchor;

    /**
     * Arguments in the order Graphics.drawRegion takes them: source region, transform, then
     * destination point and anchor.
     */
    public Icon(int sourceX, int sourceY, int width, int height, int transform, int x, int y, int anchor) {
        this.sourceX = sourceX;
        this.sourceY = sourceY;
        this.width = width;
        this.height = height;
        this.transform = transform;
        this.x = x;
        this.y = y;
        this.anchor = anchor;
    }
}
