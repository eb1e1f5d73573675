package unnamed;

import javax.microedition.lcdui.Graphics;

// horizontal rule of a fixed colour and height across the content width; keys as ScrollStep
public final class SeparatorItem extends ScrollStep
{
	private int rgb;

	public SeparatorItem(int rgb, int height)
	{
		super(height);
		this.rgb = rgb;
	}

	/**
	 * Drawn the same whether selected or not, at the owner's scroll offset plus this item's lastY.
	 */
	public final void paint(Graphics graphics, int selected)
	{
		graphics.setColor(this.rgb);
		// stops short of the scroll bar, like the FormText highlight
		graphics.fillRect(this.owner.area.x, this.owner.scrollY + this.lastY,
				this.owner.area.width - menuScroll.barWidth - 2, this.depth);
	}
}
