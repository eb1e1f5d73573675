package unnamed;

/**
 * A scroll bar: its track line and its thumb, as MenuScreen.drawScrollBar draws them.
 */
public final class ScrollBar {
    public int lineWidth;
    public int barWidth;
    public int barHeight;
    public int lineHeight;
    public int lineColor;
    public int barColor;
    public int barY;

    /**
     * Arguments are assigned by name: lineWidth comes before barWidth, but barHeight comes before
     * lineHeight.
     */
    public ScrollBar(int lineWidth, int barWidth, int barHeight, int lineHeight, int lineColor, int barColor, int barY) {
        this.lineWidth = lineWidth;
        this.barWidth = barWidth;
        this.barHeight = barHeight;
        this.lineHeight = lineHeight;
        this.lineColor = lineColor;
        this.barColor = barColor;
        this.barY = barY;
    }
}
