package unnamed;

import javax.microedition.lcdui.Graphics;

// horizontal rule of a fixed colour and height across the content width
public final class SeparatorItem extends Widget
{
	private int rgb;

	public SeparatorItem(int rgb, int height)
	{
		this.rgb = rgb;
		this.depth = height;
	}

	public final void paint(Graphics graphics, int selected)
	{
		graphics.setColor(this.rgb);
		// stops short of the scroll bar, like the FormText highlight
		graphics.fillRect(this.owner.area.x, this.owner.scrollY + this.lastY,
				this.owner.area.width - menuScroll.barWidth - 2, this.depth);
	}

	public final void update()
	{
		// intentionally empty
	}

	// same key handling as ScrollStep
	public final boolean handleKey(int key, boolean unused)
	{
		if (key == KeyCodes.keyDown)
		{
			if (this.owner.scrollY + this.lastY + this.depth >= this.owner.area.y + this.owner.area.height)
			{
				this.owner.scrollUp(this.depth);
			}
			this.owner.selectNext();
		}
		else if (key == KeyCodes.keyUp)
		{
			if (this.owner.scrollY + this.lastY + this.depth <= this.owner.area.y)
			{
				this.owner.scrollDown(this.depth);
			}
			this.owner.selectPrevious();
		}
		return true;
	}
}
