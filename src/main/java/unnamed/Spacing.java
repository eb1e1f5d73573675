/*
 * Holds a gap and four edge insets as plain integers.
 */
package unnamed;

public final class Spacing {
    public int gap;
    public int left;
    public int right;
    public int top;
    public int bottom;
}
