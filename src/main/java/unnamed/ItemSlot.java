/*
 * Holds one row's text, icon and layout. The constructor stores title, detail, icon, width and
 * origin, and picks style checkIcon3 when disabled and checkIcon2 otherwise. It starts with an
 * empty values array and rowHeight 0.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ItemSlot {
	public String title;
	public String detail;
	public Image icon;
	public int[] values;
	public int width;
	public ItemSlot(String title, String detail,
					Image icon, int width, int originX, int originY,
					boolean selectable, boolean disabled) {
		this.title = title;
		this.detail = detail;
		this.icon = icon;
		this.width = width;
		this.originX = originX;
		this.originY = originY;
		this.selectable = selectable;
		style = disabled ? FormLayout.checkIcon3: FormLayout.checkIcon2;
		this.values = new int[0];
		this.rowHeight = 0;
	}

	public int[] offsets;
	public TextStyle style;
	public int rowHeight;
	public int originX;
	public int originY;
	public boolean selectable;
	public String title2;
}
