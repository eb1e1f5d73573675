/*
 * Holds only the label text; the suffix, icon and layout flags are ignored.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class LinkItem
{
	public String label;

	public LinkItem(String text, String suffix, Image icon, 
		boolean justified, boolean wrapping)
	{
		this.label = text;
	}
}
