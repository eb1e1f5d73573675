package unnamed;

import java.util.Vector;

/**
 * The base screen providing scrollable content. This implementation allows the user to 
 * scroll through items of arbitrary height stacked one below the other. It can also
 * optionally let the user highlight the title bar if it is set to allow selection.
 */
public class ScrollScreen extends MenuScreen
{
    /**
     * A list of all items in order of addition to this screen.
     */
    public Vector contents = new Vector(1, 1);
    /** The current focused item */
    public int focusIndex = 0, selected = 0;
    /** The scroll position */
    public int scrollY;
    /** The total height of all contained items */
    public int contentHeight;
    /** The content area */
    public Area area;
    private String titleText = "";
    public boolean showTitle = false;
    private Area titleArea;
    private TextStyle titleFont;
    /** A shared callback to return user input to */
    public ResultListener listener2;
    public TextLayout titleLayout, bodyLayout;

    private Object current;
    private Widget currentItem;
	public boolean highlighted;
	private boolean selectable;

    public static int rowGap, rowHeight, spare;
	

    /**
     * Creates a new screen with a title and the default content area.
     * 
     * @param title the screen title
     */
    public ScrollScreen(String title)
    {
        super(title);
        setArea(null);
    }

    /**
     * Creates a new screen with a title and a content area.
     * 
     * @param title the screen title
     * @param area the content area
     */
    public ScrollScreen(String title, Area area)
    {
        super(title);
        setArea(area);
    }

    /**
     * Adjust the content area for page item layout.
     * 
     * @param area
     *            the new content area, or null for the default one
     */
    public final void setArea(Area area)
    {
        // A null area falls back to the shared content panel. The text layouts are rebuilt and the
        // scroll is reset to the top for the new area.
        this.area = area == null ? FormLayout.contentPanel : area;
        titleLayout = new TextLayout(this.area.x, this.area.y, 
                this.area.width-1, this.area.height, FormLayout.leftButton.face);
        bodyLayout = new TextLayout(this.area.x, this.area.y, 
                this.area.width-1, this.area.height, FormLayout.rightButton.face);
        scrollY = this.area.y;
        rowGap = 20;
        rowHeight = 18;
    }

    /**
     * Append an item to the list of content. The item is placed
     * below the previously added items.
     * 
     * @param item the item to add to the list
     */
    public final void addItem(Widget item)
    {
        // owner is assigned just before the check, so the null test never returns.
        item.owner = this;
        if (item.owner == null)
            return;
        
        item.update();
        // Items are stacked: each one's offset is the sum of the heights before it, e.g. heights
        // 10 and 5 put the third item at 15.
        item.lastY = contentHeight;
        contentHeight += item.depth;
        contents.addElement(item);
        // Adding an item resets the focus to the first item.
        focusIndex = 0;
        
    }

    /**
     * Removes all items stored from prior layouts.
     */
    public final void clearContents()
    {
        contents.removeAllElements();

        focusIndex = 0;
        selected = 0;
        // Scrolling is relative to area.y; this value means the top of the content.
        scrollY = area.y;
        contentHeight = 0;
    }

    /**
     * Returns an item's index from the item store.
     *   
     * @param item
     *            the item to find
     * @return the matching item index, or -1 if no match is found
     */
    public final int indexOfItem(Widget item)
    {
        return contents.indexOf(item);
    }

    /**
     * Reports key events. If an item holds the current focus, 
     * events are passed to that item first. 
     * 
     * @param key
     *            the key value received
     */
    public synchronized void onUnhandledCommand(int key)
    {
        // focusIndex must stay below contents.size(): itemAt would throw for that index.
        if (focusIndex < contents.size()){
        	if(contents.size()>0) {
		        if (key == KeyCodes.keyBack || key == KeyCodes.keyFire || key == KeyCodes.keyAction)
		        {
		            if (focusIndex >= 0)
		                itemAt(focusIndex).handleKey(key, false);
		        }
		        else if (key == KeyCodes.keyDown) {
		        	if(selectable && highlighted) {
		        		highlighted=false;
		        		titleDirty=true;
		        	}
		        	else
		        		itemAt(selected).handleKey(key, false);
		        }
		        else if (key == KeyCodes.keyUp) {
		        	// Up moves to the title bar only when it is selectable, the first item is
		        	// selected and the list is scrolled to the top.
		        	if(selectable && selected==0 && scrollY==area.y && !highlighted) {
		        		highlighted=true;
		        	}
		        	else
		        		itemAt(selected).handleKey(KeyCodes.keyUp, false);
		        }
		        else if (focusIndex >= 0)
		        	 itemAt(focusIndex).handleKey(key, false);

		        flushScreen();
        	}
        }
    }
    
    public final void selectNext() {
    	if(selected < contents.size()-1) {
        	selected++;
        	itemAt(selected).handleKey(KeyCodes.keyDown, true);
        }
    }
    
    public final void selectPrevious() {
    	if(selected>0) {
        	selected--;
        	itemAt(selected).handleKey(KeyCodes.keyUp, true);
        }
    }
    
    /**
     * Returns an item at a specified index
     * 
     * @param index coordinate index
     * @return the item at the index specified
     */
    public final Widget itemAt(int index) {
	    current = contents.elementAt(index);
	    currentItem = (Widget)current;
	    return currentItem;
    }

	/**
	 * Handles key presses at the root level. This implementation 
	 * simply passes the key presses on.
	 * 
	 * @param key the key code received
	 */
	public final void onRootCommand(int key)
    {
        onUnhandledCommand(key);
    }

    /**
     * Paints the content area, the visible items, the scroll bar
     * and the optional title dialog.
     */
    public synchronized void paintContent()
    {
    	if(highlighted) {
	        graphics.setColor(0xFF0058A4);
	        graphics.drawRect(0, 0, MenuScreen.screenWidth-1, FormLayout.titleBar.height-1);
	        graphics.drawRect(1, 1, MenuScreen.screenWidth-3, FormLayout.titleBar.height-3);
    	}
    	
        if(area.filled) {
                drawBoxPlain(
                        area.x, area.y, area.width, area.height, 
                        area.radius, area.outlined, area.outlineColor, area.borderWidth,
                        area.fillColor, area.filled);
        }
        else
            drawPanel(area.x, area.y, area.width, area.height);
        graphics.setClip(area.x, area.y, area.width, area.height);

        // Items, scroll bar and dialog are only painted when there is content
        if (contents.size() != 0)
        {
	        for (int i = 0; i < contents.size(); i++)
	        {
	            currentItem = itemAt(i);
	            
	            //Check to see if object is within this viewing area.
	            if (currentItem.lastY + scrollY + currentItem.depth > area.y && 
	                    scrollY + currentItem.lastY < area.y + area.height)
	                currentItem.paint(graphics, i);
	        }

			if (area.height < this.contentHeight) {
				// The thumb is scaled by area.height / contentHeight; e.g. a 100 pixel area over
				// 400 of content, scrolled 200, gives top 50 and length 25.
				int offset = area.y - scrollY;
				int top = offset * area.height / this.contentHeight;
				int bottom = (area.height + offset) * area.height / this.contentHeight;
				FormLayout.menuScroll.barY = area.y + top;
				FormLayout.menuScroll.barHeight = bottom - top;
				FormLayout.menuScroll.lineHeight = area.height;
				drawScrollBar(area, FormLayout.menuScroll);
			}
	        if(showTitle && titleArea!=null && titleFont!=null)
	            drawDialog(titleText, titleArea, titleFont);
        }
        graphics.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
    }

    /**
     * Called when the screen is shown again.
     */
    public void onShown() {
    	
    }

    /**
     * Moves the content up by the given offset, but not further
     * than the end of the content.
     * 
     * @param y the offset to scroll by
     */
    public final void scrollUp(int y)
    {
        int dy;
        // dy is the part of the content still below the area; the scroll never moves past the
        // content's end, and content that ends inside the area is not moved.
        if ((dy = scrollY + contentHeight - (area.y + area.height)) > y)
            scrollY -= y;
        else if (dy > 0)
            scrollY -= dy;
    }

    /**
     * Moves the content down by the given offset, but not further
     * than the top of the content area.
     * 
     * @param y
     *            the offset to scroll by
     */
    public final void scrollDown(int y)
    {
        // The scroll is capped so the first item never moves below the top of the area.
        scrollY = scrollY + y >= area.y ?
                area.y :
                scrollY + y;
    }

	/**
	 * @param selectable the selectable to set
	 */
	public final void setSelectable(boolean selectable) {
		this.selectable = selectable;
		// Changing selectability always removes any title highlight.
		highlighted=false;
	}
	
	/**
	 * Selects the last item of the current list
	 * located in the visible screen area
	 */
	public final void selectVisible() {
		int index = 0;
		
		if(contents.size()==0) return;
		for (int i = 0; i < contents.size(); i++)
        {
            currentItem = itemAt(i);
            //Check to see if object is within this viewing area.
            if (currentItem.lastY + scrollY + currentItem.depth > area.y && 
                    scrollY + currentItem.lastY < area.y + area.height)
            index = i;
        }
		
		selected = index;
		
	}
}
