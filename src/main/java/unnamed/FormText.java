/*
 * Shows a block of text inside its owner's scrolling area. update wraps the characters into lines
 * with the owner's bodyLayout or titleLayout and records lineCount, lineHeight and depth. paint
 * reuses those lines, so update must run before paint and before handleKey. wideLayout picks which
 * owner layout is used; a focusable block is drawn with a fixed color and gets a highlight when
 * the owner's focusIndex equals the paint index. handleKey pages the owner through tall text and
 * counts the lines paged in scrollLines. It hands selection to the next or previous widget once
 * the block's edge is in view.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// text block inside a form, optionally focusable
public final class FormText extends Widget
{
	private char[] chars;
	private Vector lines;
	private boolean wideLayout = true;
	private TextStyle style;
	/**
	 * Lines paged past inside this block: Down adds to it and Up spends it when paging back.
	 */
	private int scrollLines;
	private int lineCount;
	/**
	 * handleKey divides by this value, so update must have set it to a non-zero advance first or
	 * ArithmeticException follows.
	 */
	public int lineHeight;
	private boolean focusable;
	/**
	 * Style ranges given to TextRenderer around wrapping and painting; the second constructor
	 * leaves this null.
	 */
	public Vector pendingItems;
	public TextLayout painter; // layout used by the last paint
	public String text;

	public FormText(String text, int padding)
	{
		this.text = text;
		// A null text becomes an empty array, so update and getText still work, while the text
		// field itself stays null.
		this.chars = text != null ? text.toCharArray() : new char[0];
		this.style = this.wideLayout ? FormLayout.rightButton : FormLayout.leftButton;
		// The shared style from FormLayout is copied, so this padding stays with this widget.
		this.style = new TextStyle(this.style.x, this.style.y, this.style.face, this.style.size, this.style.style,
				padding, this.style.spacing, this.style.lineGap, this.style.anchor, this.style.extra);
	}

	public FormText(String text, TextStyle style, boolean focusable)
	{
		this.text = text;
		this.chars = text != null ? text.toCharArray() : new char[0];
		this.style = style;
		this.focusable = focusable;
		// Face 1 selects the owner's bodyLayout; any other face uses titleLayout.
		this.wideLayout = this.style.face == 1;
		this.pendingItems = null;
	}

	public final String getText()
	{
		// Built from chars, so a null text returns "" rather than null.
		return new String(this.chars);
	}

	// recalculate line layout
	public final void update()
	{
		// The owner must be set before this runs. The owner's layouts are shared by its widgets,
		// so font and bounds are set again on every call.
		TextLayout layout = this.wideLayout ? this.owner.bodyLayout : this.owner.titleLayout;
		layout.setFontStyle(this.style.size, this.style.style, this.style.padding);
		layout.setBounds(this.owner.area.x, this.owner.area.y, this.style.lineGap, this.owner.area.height);
		if (this.pendingItems != null)
		{
			TextRenderer.setStyleRanges(this.pendingItems);
		}
		this.lines = layout.setTextLines(this.chars, this.chars.length);
		// Total pixel height, for example 3 lines at an advance of 20 give 60; handleKey compares
		// it with the viewport.
		this.depth = layout.lineCount * layout.getLineAdvance();
		this.lineCount = layout.lineCount;
		this.lineHeight = layout.getLineAdvance();
		if (this.wideLayout)
		{
			TextRenderer.setStyleRanges(null);
		}
	}

	// render text lines
	public final void paint(Graphics graphics, int sel)
	{
		this.painter = null;
		TextLayout layout;
		if (this.wideLayout)
		{
			if (this.focusable)
			{
				if (sel == this.owner.focusIndex)
				{
					// The focused block adds flag bit 4 to its style. Focusable blocks use the
					// fixed color 0xFF0000FF in place of the style's padding.
					this.owner.bodyLayout.setFontStyle(this.style.size, this.style.style | 4, 0xFF0000FF);
				}
				else
				{
					this.owner.bodyLayout.setFontStyle(this.style.size, this.style.style, 0xFF0000FF);
				}
			}
			else
			{
				this.owner.bodyLayout.setFontStyle(this.style.size, this.style.style, this.style.padding);
			}
			layout = this.owner.bodyLayout;
		}
		else
		{
			if (this.focusable)
			{
				if (sel == this.owner.focusIndex)
				{
					this.owner.titleLayout.setFontStyle(this.style.size, this.style.style | 4, 0xFF0000FF);
				}
				else
				{
					this.owner.titleLayout.setFontStyle(this.style.size, this.style.style, 0xFF0000FF);
				}
			}
			else
			{
				this.owner.titleLayout.setFontStyle(this.style.size, this.style.style, this.style.padding);
			}
			layout = this.owner.titleLayout;
		}
		this.painter = layout;
		if (this.focusable && sel == this.owner.focusIndex)
		{
			// Filled before the text is painted, so the text draws over the highlight, which is
			// lineCount * lineHeight + 1 high.
			graphics.setColor(0x00CCCCFF);
			graphics.fillRect(this.owner.area.x + 2, this.owner.scrollY + this.lastY,
					this.owner.area.width - FormLayout.menuScroll.barWidth - 2, this.lineCount * this.lineHeight + 1);
		}
		// Hands over the lines computed by update; nothing is wrapped again here.
		this.painter.setLayout(this.chars, this.lines, this.lineCount);
		this.painter.setBounds(this.owner.area.x, this.owner.scrollY + this.lastY, this.style.lineGap,
				this.owner.scrollY + this.lastY + this.depth + 17);
		if (this.pendingItems != null)
		{
			TextRenderer.setStyleRanges(this.pendingItems);
		}
		this.painter.paint(graphics);
		if (this.wideLayout)
		{
			TextRenderer.setStyleRanges(null);
		}
	}

	// handle key input for text widget scrolling
	public final boolean handleKey(int key, boolean shift)
	{
		// Fire or action reports this block to skin if it has one, otherwise to the owner's
		// listener2; non-focusable blocks ignore it. Every path returns true.
		if (key == KeyCodes.keyFire || key == KeyCodes.keyAction)
		{
			if (this.focusable && this.skin != null)
			{
				this.skin.onResult(this);
			}
			else if (this.focusable && this.owner.listener2 != null)
			{
				this.owner.listener2.onResult(this);
			}
		}
		if (key == KeyCodes.keyDown)
		{
			// The whole widget ends at or above the viewport bottom (area.y + area.height).
			if (this.owner.scrollY + this.lastY + this.depth <= this.owner.area.y + this.owner.area.height)
			{
				// full widget visible - scroll to next widget
				if (this.focusable && this.owner.selected != this.owner.focusIndex)
				{
					// The first Down on a focusable, unfocused block only moves focus to the
					// current selection, without scrolling.
					this.owner.focusIndex = this.owner.selected;
				}
				else
				{
					// Lines from the area top to the block's end: for a block ending 100 below
					// area.y with lineHeight 20, scrollLines grows by 5.
					int visibleBottom = (this.owner.scrollY + this.lastY + this.depth - this.owner.area.y)
							/ this.lineHeight;
					this.scrollLines += visibleBottom;
					this.owner.selectNext();
				}
			}
			else
			{
				// partially visible - scroll within widget content
				int dist = 0;
				// The top is visible but the bottom is cut off. For area.y 63, height 234, top at
				// 163 and lineHeight 20: topHidden is 100, rem is 134, remLines is 6, dist is 100
				// + 100 = 200, and scrollLines grows by 5.
				if (this.owner.scrollY + this.lastY > this.owner.area.y)
				{
					if (this.owner.scrollY + this.lastY + this.depth > this.owner.area.y + this.owner.area.height)
					{
						int topHidden = this.owner.scrollY + this.lastY - this.owner.area.y;
						int rem = this.owner.area.y + this.owner.area.height - (this.owner.scrollY + this.lastY);
						int remLines = rem / this.lineHeight;
						dist = topHidden;
						if (remLines > 0)
						{
							dist += remLines * this.lineHeight - this.lineHeight;
							this.scrollLines += remLines - 1;
						}
					}
				}
				else if (this.owner.scrollY + this.lastY <= this.owner.area.y
						&& this.owner.scrollY + this.lastY + this.depth > this.owner.area.y + this.owner.area.height)
				{
					// The widget starts at or above the top and runs past the bottom, so page by
					// visible lines minus one. For area.height 234 and lineHeight 20 that is 10 lines,
					// or 200 pixels.
					int visibleLines = this.owner.area.height / this.lineHeight;
					if (visibleLines > 0)
					{
						dist = 0 + (visibleLines - 1) * this.lineHeight;
						this.scrollLines += visibleLines - 1;
					}
				}
				else if (this.owner.scrollY + this.lastY > this.owner.area.y + this.owner.area.height)
				{
					// A block lying wholly below the viewport moves up by one full area height.
					dist = this.owner.area.height;
				}
				this.owner.scrollUp(dist);
			}
		}
		else if (key == KeyCodes.keyUp)
		{
			if (this.focusable && this.owner.selected != this.owner.focusIndex)
			{
				this.owner.focusIndex = this.owner.selected;
				if (this.owner.scrollY + this.lastY < this.owner.area.y)
				{
					// Visible lines minus one, for example 234 / 20 - 1 = 10. The top is scrolled
					// back into view only if the block is shorter than that.
					int maxVisible = this.owner.area.height / this.lineHeight - 1;
					if (this.lineCount < maxVisible)
					{
						this.owner.scrollDown(this.owner.area.y - (this.owner.scrollY + this.lastY));
					}
				}
			}
			else
			{
				// Paging back through the block clears focus.
				this.owner.focusIndex = -1;
				int dist = 0;
				if (this.owner.scrollY + this.lastY < this.owner.area.y)
				{
					int lookAhead;
					// The block's bottom is inside the viewport: first close the gap under it,
					// then allow its visible lines minus one, never below 0.
					if (this.owner.scrollY + this.lastY + this.depth < this.owner.area.y + this.owner.area.height
							&& this.owner.scrollY + this.lastY + this.depth > this.owner.area.y)
					{
						int gap = this.owner.area.y + this.owner.area.height
								- (this.owner.scrollY + this.lastY + this.depth);
						lookAhead = (this.owner.scrollY + this.lastY + this.depth - this.owner.area.y)
								/ this.lineHeight - 1;
						if (lookAhead < 0)
						{
							lookAhead = 0;
						}
						this.owner.scrollDown(gap);
					}
					else
					{
						// Otherwise page back by one viewport less one line.
						lookAhead = this.owner.area.height / this.lineHeight - 1;
					}
					// Steps back by at most lookAhead lines and takes them out of scrollLines, so
					// the earlier Down presses are undone in matching amounts.
					if (this.scrollLines > lookAhead)
					{
						dist = lookAhead * this.lineHeight;
						this.scrollLines -= lookAhead;
					}
					else if (this.scrollLines > 0)
					{
						dist = this.scrollLines * this.lineHeight;
						this.scrollLines = 0;
					}
					else if (this.owner.scrollY + this.lastY < this.owner.area.y)
					{
						// scrollLines is used up but the top is still hidden, so it is rebuilt
						// from position: a top at -40 with area.y 63 and lineHeight 20 gives (40 +
						// 63) / 20 = 5 lines.
						int screenOffset = 0;
						if (this.owner.scrollY + this.lastY < 0)
						{
							screenOffset = -(this.owner.scrollY + this.lastY);
						}
						this.scrollLines = (screenOffset + this.owner.area.y) / this.lineHeight;
						if (this.scrollLines > lookAhead)
						{
							dist = lookAhead * this.lineHeight;
							this.scrollLines -= lookAhead;
						}
						else if (this.scrollLines > 0)
						{
							dist = this.scrollLines * this.lineHeight;
							this.scrollLines = 0;
						}
					}
					this.owner.scrollDown(dist);
				}
				else
				{
					// The block's top is already visible, so Up moves to the previous widget.
					this.owner.selectPrevious();
				}
			}
		}
		return true;
	}
}
