/*
 * Tree node with a name, label, icon and size; adding any child clears its label and icon, so a
 * node shows either its own content or children.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Element {
    public String name;
    public String label;
    public Image icon;
    public int width;
    public int height;
    public Vector children;

    public Element(String name, String label, Image icon, int width, int height) {
        this.name = name;
        this.label = label;
        this.icon = icon;
        this.width = width;
        this.height = height;
    }

    /**
     * children stays null until the first add.
     */
    public final void addChild(Element child) {
        if (this.children == null) {
            this.children = new Vector(1, 1);
        }

        this.label = null;
        this.icon = null;
        this.children.addElement(child);
    }
}
