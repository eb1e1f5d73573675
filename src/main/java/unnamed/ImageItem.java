package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// image inside a form, centred, optionally focusable
public final class ImageItem extends Widget
{
	public Image image;
	private boolean selectable;
	private boolean fullWidth;
	// space above and below an inset image, leaving room for the focus frame
	private static final int MARGIN = 2;

	public ImageItem(Image img, boolean selectable, boolean fullWidth)
	{
		this.image = img;
		this.selectable = selectable;
		this.fullWidth = fullWidth;
		this.update();
	}

	// depth follows the image; a missing image takes no space
	public final void update()
	{
		if (this.image == null)
		{
			this.depth = 0;
		}
		else
		{
			// An inset 40-pixel image takes 44 pixels, 2 above and 2 below; a full-width one takes
			// just 40.
			this.depth = this.image.getHeight() + (this.fullWidth ? 0 : 2 * MARGIN);
		}
	}

	// MIDP 2 cannot scale, so the image is centred: across the screen when fullWidth, otherwise
	// within the content area left of the scroll bar
	public final void paint(Graphics graphics, int sel)
	{
		if (this.image == null)
		{
			return;
		}
		int x = this.fullWidth ? MenuScreen.screenWidth / 2
				: this.owner.area.x + (this.owner.area.width - menuScroll.barWidth) / 2;
		int y = this.owner.scrollY + this.lastY + (this.fullWidth ? 0 : MARGIN);
		graphics.drawImage(this.image, x, y, Graphics.TOP | Graphics.HCENTER);
		if (this.selectable && sel == this.owner.focusIndex)
		{
			graphics.setColor(0x00CCCCFF);
			// Two nested rectangles make a 2-pixel focus frame just outside the image, inside the
			// margin.
			graphics.drawRect(x - this.image.getWidth() / 2 - 2, y - 2, this.image.getWidth() + 3, this.image.getHeight() + 3);
			graphics.drawRect(x - this.image.getWidth() / 2 - 1, y - 1, this.image.getWidth() + 1, this.image.getHeight() + 1);
		}
	}

	public final boolean handleKey(int key, boolean unused)
	{
		// Fire notifies only a selectable item: the skin first, and listener2 only when there is
		// no skin (as FormText).
		if (key == KeyCodes.keyFire || key == KeyCodes.keyAction)
		{
			if (this.selectable && this.skin != null)
			{
				this.skin.onResult(this);
			}
			else if (this.selectable && this.owner.listener2 != null)
			{
				this.owner.listener2.onResult(this);
			}
		}
		else if (key == KeyCodes.keyDown)
		{
			// Pixels by which the image bottom lies below the visible area; 0 or less means it is
			// in view.
			int below = this.owner.scrollY + this.lastY + this.depth - (this.owner.area.y + this.owner.area.height);
			if (below > 0)
			{
				// bring the image bottom into view, a page at most
				this.owner.scrollUp(below < this.owner.area.height ? below : this.owner.area.height);
			}
			else if (this.selectable && this.owner.selected != this.owner.focusIndex)
			{
				// With the image in view, the first press focuses a selectable image before moving
				// on.
				this.owner.focusIndex = this.owner.selected;
			}
			else
			{
				if (this.owner.focusIndex == this.owner.selected)
				{
					// The focus leaves the image before the selection moves on.
					this.owner.focusIndex = -1;
				}
				this.owner.selectNext();
			}
		}
		else if (key == KeyCodes.keyUp)
		{
			int above = this.owner.area.y - (this.owner.scrollY + this.lastY);
			if (above > 0)
			{
				// bring the image top into view, a page at most
				this.owner.scrollDown(above < this.owner.area.height ? above : this.owner.area.height);
			}
			else if (this.selectable && this.owner.selected != this.owner.focusIndex)
			{
				this.owner.focusIndex = this.owner.selected;
			}
			else
			{
				if (this.owner.focusIndex == this.owner.selected)
				{
					this.owner.focusIndex = -1;
				}
				this.owner.selectPrevious();
			}
		}
		// Every key counts as handled here, so none is passed on.
		return true;
	}
}
