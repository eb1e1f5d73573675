/*
 * Shows one loaded page as a scrollable list of widgets, in one of two modes. Mode 0 puts a paging
 * bar under the title bar and uses the current page's photo as the title icon. Mode 1 puts the
 * paging bar at the top of the screen, paints a striped title box over the content, and schedules
 * a CloseTask after two seconds. showArticle resets the screen, gets the page from the PageLoader
 * and hands it to onSelect, which rebuilds every item. onSelect also runs again when more data
 * arrives. Shared fields such as page, pendingSelect, pendingHeight, restoring and savedScroll
 * carry scroll and focus state from one rebuild to the next.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The screen acts as its own listener: the constructor sets listener2 to this and showArticle sets
 * listener to this.
 */
public final class ArticleScreen extends ScrollScreen implements ScreenListener, CommandResultListener, ResultListener
{
    /**
     * Used here in three ways: get(0, key) returns cached images, get(2, key) returns follow-on
     * records, and loadPage returns the page header.
     */
    private PageLoader loader;
    /**
     * Set to the last page passed to onSelect; the fire key and onResult(Widget) search it to map
     * a widget back to its record or layout entry.
     */
    private ScreenSpec page;
    /**
     * savedScroll is put back after a continuation load, pendingHeight holds the placeholder image
     * height for correcting the scroll later, and mode is 0 or 1.
     */
    private int savedScroll=0, pendingHeight, mode;

    /**
     * reloadPending records in onHidden whether the progress animation was running, so onShown can
     * restart it; restoring is set by onResult(Widget) while extra text loads.
     */
    private boolean reloadPending, restoring;
    private static Image arrowImage;
    /**
     * contentWidth is the headline width left over after two arrows, the counter and a 4 px
     * margin; for example 240-(10+10+50+4)=166.
     */
    private int contentWidth = 0, arrowWidth = 0, sampleWidth=0;
    private Timer timer = new Timer();

    /**
     * Paging bar used in mode 1, as tall as the top bar and placed at the top of the screen; the
     * mode-1 content area starts below it.
     */
    public Area footerArea = new Area(0, 0, MenuScreen.screenWidth, FormLayout.topBar.height, 0, 0, 0xFF000000, 0, 0xFFDA2C2E, true, 0xFFE87C7C);
    
    /**
     * True while the mode-1 title box should be painted; showArticle sets it and the down key
     * clears it.
     */
    public boolean dirty;
    /**
     * Title box text, taken from the record's title or set to an empty string.
     */
    public String title2;
    
    /** Splash title text lines. */
    public Vector lines = new Vector(1,1);
    /** Flag indicating if the splash image has been received. */
    public boolean imageReady = false;

    /** Selection to restore after the page has been rebuilt. */
    public int pendingSelect;
    
    /**
     * Creates the page display screen.
     */
    public ArticleScreen()
    {
        super(null);
        loader = new PageLoader(this);

        listener2 = this;

        // When the image is absent, arrowWidth stays 0 and paintContent draws no arrows.
        arrowImage = (Image) MainCanvas.images.get("arrow");
        if(arrowImage!=null)
            arrowWidth = arrowImage.getWidth();
        // width of the page counter, measured with the title font
        if(FormLayout.titleIcon.face==1) {
            textRenderer.setStyle(FormLayout.titleIcon.size, FormLayout.titleIcon.style,FormLayout.titleIcon.padding);
            sampleWidth = textRenderer.measureWidth("888888".toCharArray(), 0, 6);
        }
        else if(FormLayout.titleIcon.face==0) {
            Font font = Font.getFont(Font.FACE_SYSTEM,FormLayout.titleIcon.style,FormLayout.titleIcon.size);
            sampleWidth = font.stringWidth("888888");
        }
        contentWidth = MenuScreen.screenWidth-(arrowWidth+arrowWidth+sampleWidth+4);
    }

    /**
     * Shows the page of the given record.
     * In mode 1 the title is laid out in a box over the content and
     * the screen is closed by a timer after two seconds.
     */
    public final void showArticle(ResponseRecord link,boolean addToHistory,int mode) {
        // Must be set first, because setArea, the title icon, the item layout and the timer all
        // depend on it.
        this.mode = mode;
        // The default area; mode 1 replaces it below, once the title layout is ready.
        setArea(FormLayout.footerPanel);
        if(this.mode==0) pendingHeight = 0;
        else {
            try {
                // The title box sits left of the scroll bar and above bodyArea.y, with a 10 px
                // left margin.
                titleLayout.setBounds(10, 0, area.width-12-FormLayout.menuScroll.barWidth, FormLayout.bodyArea.y-2);
                title2 = link.title!=null?link.title:""; 
                char[] titleRun = title2.toCharArray();
                
                titleLayout.setFontStyle(FormLayout.titleIcon.size,FormLayout.titleIcon.style, -1);
                // The returned line breaks are kept, because paintContent lays out lines.size()-1
                // lines from them.
                lines = titleLayout.setTextLines(titleRun, titleRun.length);
                
                dirty=true;
                // In mode 1 the content starts below footerArea, and its height is the screen
                // height minus the body area and the footer.
                setArea(new Area(0, footerArea.height, MenuScreen.screenWidth, MenuScreen.screenHeight-(FormLayout.bodyArea.height+footerArea.height), 0,0,FormLayout.contentPanel.outlineColor,FormLayout.contentPanel.borderWidth, FormLayout.contentPanel.fillColor, true));
            } catch (Exception e) {
                // the page is shown without the title box
            }
        }
        
        // Discards pending reload and restore state left over from a previous page.
        reloadPending = restoring = false;
        clearItems();
        clearContents();
        pendingSelect = 0;
        setSelectable(false);

        FamilyMember currentPage = App.currentPage;
        // Mode 0 shows the decoded photo of App.currentPage with no text; mode 1 shows a single
        // space and no image.
        setTitleIcon(this.mode==0?null:" ", this.mode==0?FamilyListScreen.decodeImage(currentPage.photo):null);

        assignItem(App.startCommand);
        assignItem(App.backCommand);
        assignItem(App.acceptCommand);

        listener = this;

        ScreenSpec head;
        // A typeCode of -1 shows the labels[81] alert and leaves the screen unchanged. A null
        // result passes this check, and onSelect then builds no items but still stops the
        // animation.
        if ((head = loader.loadPage(link)) != null && head.typeCode == -1)
        {
            App.showAlert(null, App.labels[81], 
                    2, null, null, null, null, false);
            return;
        }

        // The screen is only made current when addToHistory is true; onSelect then returns early
        // unless an ArticleScreen is already the current screen.
        if (addToHistory)
            App.setScreen(this);
        
        // Each shown page appends one tagged record holding App.pageId and the record uid to the
        // usage buffer.
        App.usageBuffer.append("<ctKey>"+App.pageId+"</ctKey><uid>"+link.uid+"</uid>");
        
        onSelect(head, null);
        
        // A cancelled java.util.Timer cannot schedule again, so a fresh Timer replaces the old
        // one, and paging in mode 1 restarts the two-second countdown.
        if(mode==1) {
            timer.cancel();
            timer = new Timer();
            timer.schedule(new CloseTask(this), 2000);
        }
    }

    /**
     * Rebuilds the screen items from the loaded page.
     * Records are added as title, image and body text, layout
     * entries as links. Nothing is done if this screen is not shown
     * or the menu box is open for a content or index message.
     * 
     * @param head the loaded page
     * @param msg the message that delivered the page, or null
     */
    public final void onSelect(ScreenSpec head, NetMessage msg)
    {
        // Locks on an interned string literal, so concurrent rebuilds run one at a time.
        synchronized ("Infotech") {
        
        // Skipped while another screen is current, or while the progress animation runs and the
        // message type is 0 or 4.
        if (!(MainCanvas.currentScreen instanceof ArticleScreen) ||
                (App.progressAnimation.running && msg != null &&
                        (msg.type == 0 ||
                         msg.type == 4)))
            return;

        page = head;
        // Scroll position and focus are captured before clearContents resets them, so the finally
        // block can put them back after the rebuild.
        int comp = scrollY, compMid = focusIndex;
        // Keeps the selection in pendingSelect, because clearContents resets selected to 0.
        if(this.selected>0) pendingSelect = this.selected;
        
        clearContents();

        try {

        	if (head != null) {

        		if (head.parent != null) {

        			// The parent's image is looked up in the image cache under the parent's text.
        			Image image = (Image) loader.get(0, head.parent.text);
        			// For layoutFlags 2 the title icon is the cached image, or else the decoded
        			// photo; verticalAlign becomes 1 when a cached image exists and 2 otherwise.
        			if(head.parent.layoutFlags==2) {
        				setTitleIcon(App.currentPage.id, image==null?FamilyListScreen.decodeImage(App.currentPage.photo):image);
        				head.parent.verticalAlign =(short)(head.parent==null || image==null? 2 : 1);
        			}
        			else {
        				setTitleIcon(head.parent.text, null);
        				head.parent.verticalAlign =(short)1;
        			}
        			// The title bar becomes selectable only when it is aligned 1 and has texts[0]
        			// or a style; the fire key then handles page.parent.
        			if (head.parent.verticalAlign == 1 && 
        					(head.parent.texts[0] != null || head.parent.style != null)) {
        				setSelectable(true);
        			}
        		} else {
        			setSelectable(false);
        		}

        		Object item = null;

        		for (int i = 0; i < head.items.size(); i++) {
        			item = head.items.elementAt(i);
        			
        			if (item instanceof ResponseRecord) {
        				ResponseRecord rec = (ResponseRecord)item;
        				Image imBody;

        				// A missing image is replaced by the "loadimg" placeholder when it has a
        				// link and either App.firstRun is set or the mode is 1. Focus restoring is
        				// then turned off, and the placeholder height is remembered.
        				if(((imBody = (Image) loader.get(0, rec.imageLink)) == null && rec.imageLink!=null && App.firstRun) ||
        						imBody == null && rec.imageLink!=null && mode==1 ) {
        					imBody = ((Image)MainCanvas.images.get("loadimg"));
        					compMid = 0;
        					imageReady = false;
        					pendingHeight = imBody.getHeight();
        				}
        				else if(imBody!=null) {
        					imageReady = true;
                            // When the real image replaces a placeholder and the view was
                            // scrolled, the scroll is shifted by the height difference. For
                            // example, with a placeholder of 20, an image of 120 and comp -300,
                            // comp becomes -400 and the same text stays in view.
                            if(pendingHeight>0 && comp!=area.y) {
                                comp-=imBody.getHeight()-pendingHeight;
                                pendingHeight = 0;
                            }
        					// The cached image can itself be the placeholder that onResult stored
        					// while an image loads; it is then treated as still pending.
        					Image load = (Image) MainCanvas.images.get("loadimg");
        					if(imBody.equals(load)) {
        						compMid = 0;
        						pendingHeight = load.getHeight();
        					}
        				}
        				
        				// Mode 1 order is image, title, body, optional more link, then aligned
        				// links; mode 0 uses spacer steps and puts the title first.
        				if(mode==1) {
                            if(imBody != null) {
                                addItem(new ImageItem(imBody, false, true));
                            }
        				    ResponseRecord moreRec=null;
        	                // The first entry names a follow-on record; when it is cached, its
        	                // payload is appended to the body.
        	                if(rec.entries!=null && rec.entries.size()>0) {
        	                    moreRec = (ResponseRecord)loader.get(2, (String)rec.entries.elementAt(0));
        	                }
                            Vector linkz = new Vector();
                            
                            // The payload is decoded as UTF-8; a null payload gives the fixed "not
                            // available" text.
                            String content = rec.payload!=null?new String(rec.payload, 0, rec.payload.length, "UTF-8")+
                            ((moreRec!=null?new String(moreRec.payload, 0, moreRec.payload.length, "UTF-8"):"")):"Page currently not available.";
                            FormText bodyFiller = new FormText(content, FormLayout.leftButton, false);
                            bodyFiller.pendingItems = rec.compressed && linkz.size()>0?linkz:null;
                            addItem(new FormText(rec.title, FormLayout.titleIcon2, false));
                            addItem(bodyFiller);
                            // While the follow-on record is not cached, extras[0] is added as a
                            // selectable line; onResult(Widget) then loads it.
                            if(rec.entries!=null && rec.entries.size()>0 && moreRec==null)
                                addItem(new FormText((String)rec.extras.elementAt(0), FormLayout.leftButton, true));
                            // Appends only the align-3 links that have text, right after this
                            // record's body.
                            addLinks(head);
        				}
        				else {
        					addItem(new ScrollStep(10));
        					addItem(new FormText(rec.title, FormLayout.titleIcon2, false));
        					addItem(new ScrollStep(5));
        					
        					if(imBody!=null) {
        						addItem(new ImageItem(imBody, false, false));
        						addItem(new ScrollStep(5));
        					}
        					else if(rec.imageLink!=null) {
        						// labels[100] stands in for an image that is not cached and has no
        						// placeholder; selecting it requests the image.
        						addItem(new FormText(App.labels[100], FormLayout.leftButton, true));
        						addItem(new ScrollStep(5));
        					}
        					
        				    ResponseRecord moreRec=null;
        	                if(rec.entries!=null && rec.entries.size()>0) {
        	                    moreRec = (ResponseRecord)loader.get(2, (String)rec.entries.elementAt(0));
        	                }
                            Vector linkz = new Vector(); 
                            String content = rec.payload!=null?new String(rec.payload, 0, rec.payload.length, "UTF-8")+
                            ((moreRec!=null?new String(moreRec.payload, 0, moreRec.payload.length, "UTF-8"):"")):"Page currently not available.";
                            FormText bodyFiller = new FormText(content, FormLayout.leftButton, false);
                            bodyFiller.pendingItems = rec.compressed && linkz.size()>0?linkz:null;
                            addItem(bodyFiller);
                            if(rec.entries!=null && rec.entries.size()>0 && moreRec==null)
                                addItem(new FormText((String)rec.extras.elementAt(0), FormLayout.leftButton, true));
                            addLinks(head);
        				}
        			}
        			else if(item instanceof LayoutSpec) {
        				LayoutSpec link = (LayoutSpec)item;
        				// Align-3 entries are skipped here because addLinks already placed them
        				// after the body.
        				if(link.horizontalAlign!=3) addLink(link); 
        			}
        		}
        	}
        	
        	// A continuation that did not come from the cache shows the labels[71] alert; the
        	// finally block still runs before the method returns.
        	if(restoring && !msg.cached) {
        		App.showAlert(null, App.labels[71], 2, null, null, null, this, false);
        		return;
        	}
        } catch (Exception e) {
            // whatever was built so far stays on the screen
        } finally {
        	
        	reloadPending = false;
        	App.progressAnimation.stopAnimation();
        	// After a continuation load the scroll goes back to where it was when the user
        	// selected the more link.
        	if(restoring) {
        		this.scrollY = savedScroll;
        		restoring = false;
        	}
        	else {
        		// Otherwise the scroll taken before the rebuild is restored, possibly corrected
        		// for image height; focus comes back only when compMid is still positive.
        		this.scrollY = comp;
                if(compMid>0) {
                    this.focusIndex = compMid;
                    this.selected = this.focusIndex;
                } 
        	}
        }
        // When a selection is pending but focus was not restored, the last visible item is
        // selected instead.
        if(pendingSelect>0 && compMid<=0) {
            selectVisible();
        }

        flushScreen();
        
        }
    }

	/**
	 * Scans all page items, so each record in the page adds every align-3 link again.
	 */
	private void addLinks(ScreenSpec head) {
		for (int i = 0; i < head.items.size(); i++) {
			Object item = head.items.elementAt(i);
			if(item instanceof LayoutSpec) {
				LayoutSpec link = (LayoutSpec)item;
				if(link.text!=null && link.horizontalAlign==3) {
					addLink(link);
				}
			}
		}
	}

	/**
	 * Every link is padded with 5 px steps above and below. An item is selectable when the link
	 * has texts[0] or a style.
	 */
	private void addLink(LayoutSpec link) {
		 addItem(new ScrollStep(5));
         // Image entries show the image cached under their text, which may be null. Entries
         // without text show their linkUrl instead.
         if(link.layoutFlags==2) {
             if(link.text != null) {
                 Image image = (Image) loader.get(0, link.text);
                 addItem(new ImageItem(image, link.texts[0]!=null||link.style!=null?true:false, false));
                 // verticalAlign 1 marks the entry as shown with a real image.
                 if(image!=null) link.verticalAlign = 1;
             }
             else { 
                 addItem(new FormText(link.linkUrl, FormLayout.leftButton, link.texts[0]!=null || link.style!=null));
                 link.verticalAlign = 1;
             }
         }
         else 
            if(link.texts[0]!=null || link.style!=null) {
                 addItem(new FormText(link.text, FormLayout.leftButton, true));
                 }
            else {
                 // Links without texts[0] or a style are shown as blue, non-selectable text
                 // between grey separators.
                 addItem(new SeparatorItem(0x00cccccc, 2));
                 addItem(new FormText(link.text, 0xFF0000FF));
                 addItem(new SeparatorItem(0x00cccccc, 2));
            }
        addItem(new ScrollStep(5));
	}

    public final void onResult(Element e)
    {
        int command;
        // Start and back clear the screen, restore the categories list focus to the pager index,
        // and run command 4; accept runs command -1; any other element is ignored.
        if (e != App.startCommand && e != App.backCommand)
        {
            if (e != App.acceptCommand)
                return;
            command = -1;
        }
        else
        {
            clearContents();
            clearItems();
            ((BaseScreen)App.categoriesScreen.getSelectedItem()).focusIndex(App.categoriesScreen.pager.currentIndex);
            command = 4;
        }

        App.runCommand(command);
    }

    /**
     * Handles key events of this screen.
     * The left and right keys show the previous and next page, fire on
     * the highlighted title opens its link. In mode 1 the down key stops
     * the close timer. Other keys are handled by the superclass.
     * 
     * @param key the key code
     */
    public synchronized final void onUnhandledCommand(int key)
    {
        // Key 0 runs command -1, the same as the accept command.
        if (key == Canvas.KEY_NUM0)
        {
            App.runCommand(-1);
            return;
        }
        else if(highlighted && key == KeyCodes.keyFire || highlighted && key==KeyCodes.keyAction) {
        	App.handleEvent(page.parent);
        	return;
        }
        else if(key == KeyCodes.keyLeft) {
        	// Left and right pass 1 and 0 to moveCursor and show the returned record in the
        	// current mode, adding it to history.
        	showArticle(App.categoriesScreen.pager.moveCursor(1), true, mode);
        	return;
        }
        else if(key == KeyCodes.keyRight) {
        	showArticle(App.categoriesScreen.pager.moveCursor(0), true, mode);
        	return;
        }
        else if(mode==1 && key == KeyCodes.keyDown) {
        	 // In mode 1 the down key stops the auto-close timer and hides the title box, then
        	 // falls through so the content still scrolls.
        	 timer.cancel();   
        	 dirty = false;
        }
        
        super.onUnhandledCommand(key);
    }

    /**
     * Called when this items screen is hidden.
     * Remembers whether the menu box was open and closes it.
     */
	public final void onHidden()
    {
        reloadPending = App.progressAnimation.running;
        App.progressAnimation.stopAnimation();
    }

    /**
     * Called when this items screen is shown.
     * Opens the menu box again if it was open when the screen was hidden.
     */
	public final void onShown()
    {
        if (reloadPending)
            App.progressAnimation.startAnimation(FormLayout.contentPanel.fillColor);
    }

    /**
     * Paints the page bar with the page counter and headline, the
     * items, and in mode 1 the title box.
     */
	public final synchronized void paintContent()
    {
        // The counter reads "position/unreadCount"; both values and the headline come from the
        // categories pager.
        String footnote = App.categoriesScreen.pager.getCurrentPosition() + "/" 
        	+ App.categoriesScreen.pager.unreadCount;
    	
    	String headLine = App.categoriesScreen.pager.getPageTitle();
    	
    	// Mode 0 draws the paging bar at topBar.y below the title bar, with a grey split line
    	// under each bar.
    	if(mode==0) {
				
			// split line under the title bar
			graphics.setColor(0x00CCCCCC);
			graphics.fillRect(FormLayout.titleBar.x, FormLayout.titleBar.y + FormLayout.titleBar.height - 1,
					FormLayout.titleBar.width, 1);
	       
	        // paging bar
	        graphics.setColor(0x00F1F1F2);
	        graphics.fillRect(area.x, FormLayout.topBar.y, area.width, FormLayout.topBar.height);
	        // split line under the paging bar
	        graphics.setColor(0x00CCCCCC);
	        graphics.fillRect(FormLayout.titleBar.x, FormLayout.titleBar.y + FormLayout.topBar.height+
					FormLayout.titleBar.height - 1,
					FormLayout.titleBar.width, 1);
	        
	        if(arrowImage!=null) {
	        	
	        	// The right arrow sits at the screen's right edge; a mirrored copy sits to the
	        	// left of the counter slot.
	        	graphics.drawImage(arrowImage, MenuScreen.screenWidth, FormLayout.titleBar.height + FormLayout.topBar.height/2, Graphics.RIGHT|Graphics.VCENTER);
	        	graphics.drawRegion(arrowImage, 0, 0, 
		        		arrowImage.getWidth(), arrowImage.getHeight(),
		                Sprite.TRANS_MIRROR,
						MenuScreen.screenWidth-arrowWidth-sampleWidth, FormLayout.titleBar.height + FormLayout.topBar.height/2, Graphics.RIGHT
						|Graphics.VCENTER);
	        }
	        
	        // The counter is centered in its sampleWidth slot between the arrows, at x =
	        // screenWidth - sampleWidth/2 - arrowWidth.
	        drawTextOn(footnote,0, footnote.length(), MenuScreen.screenWidth-sampleWidth/2-arrowWidth, 
					FormLayout.titleBar.height + FormLayout.topBar.height/2, FormLayout.titleIcon.face, FormLayout.titleIcon.size, FormLayout.titleIcon.style, 
					FormLayout.leftButton.padding, FormLayout.leftButton.spacing, sampleWidth, FormLayout.leftButton.extra, 3); 
	        
	        // The headline is centered in the contentWidth region at the bar's left.
	        drawTextOn(headLine,0, headLine.length(), contentWidth/2, FormLayout.titleBar.height + FormLayout.topBar.height/2, FormLayout.titleIcon.face, FormLayout.titleIcon.size, FormLayout.titleIcon.style, 
	        		FormLayout.leftButton.padding, FormLayout.leftButton.spacing, contentWidth, 4, 3); 
	    }
    	else {
    		
    		graphics.setColor(0x00F1F1F2);
	        // Mode 1 draws the same bar inside footerArea at the top of the screen, with the
	        // arrows moved 2 and 4 px inward.
	        graphics.fillRect(area.x, footerArea.y, area.width, footerArea.height);
	        
	        // split line under the paging bar
	        graphics.setColor(0x00CCCCCC);
	        graphics.fillRect(area.x, footerArea.y + footerArea.height-1,
					area.width, 1);
	        
	        if(arrowImage!=null) {
	        	
	        	graphics.drawImage(arrowImage, MenuScreen.screenWidth-2, footerArea.height/2, Graphics.RIGHT|Graphics.VCENTER);
	        	graphics.drawRegion(arrowImage, 0, 0, 
		        		arrowImage.getWidth(), arrowImage.getHeight(),
		                Sprite.TRANS_MIRROR,
						MenuScreen.screenWidth-4-arrowWidth-sampleWidth, footerArea.height/2, Graphics.RIGHT
						|Graphics.VCENTER);
	        }
	        
	        drawTextOn(footnote,0, footnote.length(), MenuScreen.screenWidth-sampleWidth/2-arrowWidth, 
	        		footerArea.height/2, FormLayout.titleIcon.face, FormLayout.titleIcon.size, FormLayout.titleIcon.style, 
					FormLayout.leftButton.padding, FormLayout.leftButton.spacing, sampleWidth, FormLayout.leftButton.extra, 3); 

	        drawTextOn(headLine,0, headLine.length(), contentWidth/2, footerArea.height/2, FormLayout.titleIcon.face, FormLayout.titleIcon.size, FormLayout.titleIcon.style, 
	        		FormLayout.leftButton.padding, FormLayout.leftButton.spacing, contentWidth, 4, 3); 
    		
    	}
		
    	// The superclass paints the content area and items after the bars, so the mode-1 title box
    	// below is drawn on top of them.
    	super.paintContent();

    	// The box covers lines.size()-1 lines and ends above bodyArea.y. For example, with a line
    	// height of 16 and ll of 2, its top is bodyArea.y-40 and its height is 34.
    	if((dirty || !imageReady) && mode==1) {
    		int ll = lines.size()-1;
            graphics.drawRect(5, FormLayout.bodyArea.y-(FormLayout.titleIcon.lineHeight*ll)-8, area.width-10-FormLayout.menuScroll.barWidth-1, FormLayout.titleIcon.lineHeight*ll+2);
            MainCanvas.getInstance();
			// The stripe colour is semi-transparent when the display has more than two alpha
			// levels, and opaque otherwise.
			fillStripes(MainCanvas.display.numAlphaLevels()>2 ?0xC02D2E1E:0xFF2D2E1E, 5, FormLayout.bodyArea.y-(FormLayout.titleIcon.lineHeight*ll)-8, area.width-10-FormLayout.menuScroll.barWidth, FormLayout.titleIcon.lineHeight*ll+3);
        	titleLayout.setFontStyle(FormLayout.titleIcon.size,FormLayout.titleIcon.style,-1);
        	titleLayout.setLayout(title2.toCharArray(), lines, ll);
            titleLayout.setBounds(10,FormLayout.bodyArea.y-(FormLayout.titleIcon.lineHeight*ll)-5,area.width-12-FormLayout.menuScroll.barWidth,FormLayout.bodyArea.y-2);
          	titleLayout.paint(graphics);
		}

    }

	/**
	 * Level-based selection has no effect on this screen.
	 */
	public final void onSelect(ScreenSpec head, int level)
	{
	}

	/**
	 * Handles the selection of a text or image item of the page.
	 */
	public final void onResult(Widget result)
	{
		// Selected text is matched against each record's more line (extras[0]), the labels[100]
		// image line, or a link's text or linkUrl; only the first match acts.
		if (result instanceof FormText)
		{
			FormText t = (FormText)result;
            ResponseRecord rec=null;
		    
			if(page!=null && page.items.size()>0) {
				for (int i = 0; i < page.items.size(); i++) {
					Object item = page.items.elementAt(i);
					
					if (item instanceof ResponseRecord) {
						rec = (ResponseRecord)item;
						
						// Saves the scroll position and sets restoring, so the rebuild after the
						// follow-on record arrives returns to the same place.
						if (rec.entries!=null && t.getText().equals(rec.extras.elementAt(0))) {
							savedScroll = scrollY;
							restoring = true;
	                        if(rec.entries!=null && rec.entries.size()>0) {
	                            if(this.selected>0) pendingSelect = this.selected;
	                            clearContents();
	                            flushScreen();
	                            App.progressAnimation.startAnimation(FormLayout.contentPanel.fillColor);
	        		            loader.load((String)rec.entries.elementAt(0), 2, PageLoader.lastKey);
	        		            return; 
	                        }
						}	
						else if (t.getText().equals(App.labels[100])) {
							if (rec.imageLink!=null) {
								// The placeholder is cached first, so the immediate rebuild shows
								// "loadimg" while the image loads under the record uid.
								loader.put(0, new NamedValue(rec.imageLink, (Image) MainCanvas.images.get("loadimg"), null));
								loader.load(rec.imageLink, 0, ""+rec.uid);
								onSelect(page, null);
								return;
							}
						}
					}
					else  {
						// Items that are not records are treated as layout entries.
						LayoutSpec any;
						any = (LayoutSpec)item;
						// an image entry without text is shown as its linkUrl
						if(t.getText().equals(any.text!=null?any.text:any.linkUrl)) {
							App.handleEvent(any);
							break;
						}
					}
				}
			}
        }
		else if(result instanceof ImageItem) {
			// An image is matched by identity with the image cached under each layout entry's
			// text; the first match is handled.
			ImageItem img = (ImageItem)result;
			for (int i = 0; i < page.items.size(); i++) {
                if (page.items.elementAt(i) instanceof LayoutSpec) {

                    LayoutSpec item = ((LayoutSpec)page.items.elementAt(i));
                    
                	if (img.image != null && loader.get(0, item.text) == img.image) {
                		
                		App.handleEvent(page.items.elementAt(i));
                		break;
                	}
                	
                }
            }
		}
		
	}
	
	  /**
     * Reports key events from items in the screen. Removes all items
     * of the screen.
     * 
     * @param key
     *            the key value received
     */
    public final void onKey(int key)
    {
        // Any key reported by an item empties the screen's item list.
        clearContents();
    }
}
