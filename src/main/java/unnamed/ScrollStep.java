/*
 * Fills a fixed vertical gap in its owner's widget list without drawing anything; on Down or Up it
 * scrolls the owner by its own height where needed and moves the selection.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// empty spacer of a fixed height
public class ScrollStep extends Widget
{
	public ScrollStep(int stepHeight)
	{
		this.depth = stepHeight;
	}

	public void paint(Graphics graphics, int selected)
	{
		// intentionally empty
	}

	public final void update()
	{
		// intentionally empty
	}

	public final boolean handleKey(int key, boolean unused)
	{
		if (key == KeyCodes.keyDown)
		{
			// When the gap reaches the viewport bottom, scroll by its full height before moving
			// on.
			if (this.owner.scrollY + this.lastY + this.depth >= this.owner.area.y + this.owner.area.height)
			{
				this.owner.scrollUp(this.depth);
				this.owner.selectNext();
			}
			else
			{
				this.owner.selectNext();
			}
		}
		else if (key == KeyCodes.keyUp)
		{
			// Scroll back only when the gap lies wholly above the viewport top.
			if (this.owner.scrollY + this.lastY + this.depth <= this.owner.area.y)
			{
				this.owner.scrollDown(this.depth);
			}
			this.owner.selectPrevious();
		}
		return true;
	}
}
