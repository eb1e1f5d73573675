/*
 * Abstract screen part: paints on a Graphics, handles key codes and updates; holds depth, owner,
 * last y and listener.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget implements FormLayout {
    public int depth;
    public ScrollScreen owner;
    public int lastY;
    public ResultListener skin;

    public abstract void paint(Graphics graphics, int i);

    public abstract boolean handleKey(int keycode, boolean repeat);

    public abstract void update();
}
