/*
 * Two public coordinates, both set by the constructor and freely changeable afterwards.
 */
package unnamed;

/**
 * A pen position.
 */
public final class Cursor {
    public int x;
    public int y;

    public Cursor(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
