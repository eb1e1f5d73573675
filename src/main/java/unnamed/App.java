/*
 * Central controller of the client. Its static fields hold the shared commands, screens, settings
 * and current page that other screens read and write. The constructor sizes the layout to the
 * device, builds the soft-key commands from labels and composes the server URL. runCommand(int)
 * drives the flow by number: case 0 is the start-up path, which styles the layout, picks fonts,
 * then either shows the terms screen or restores the last page and starts a background connection.
 * The two onResult methods and handleEvent turn user choices into further actions; settings,
 * credentials and usage reports live in three RMS record stores with fixed field orders, and
 * handleException turns network failures into alerts.
 */
package unnamed;

import com.galneno.newshunt.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class App extends Canvas implements CommandResultListener, ResultListener, FormLayout {
	
	/**
	 * Timeout and retry count passed to ApnFetcher.configure by both runCommand(0) and
	 * startConnection.
	 */
	private static short connectTimeout = 3;
	private static byte connectRetries = 30;
	
	/**
	 * Initial sizes of the layout items, read once when App is initialised; applyLayout passes
	 * them back to setFont whenever the light or large layout is not chosen.
	 */
	public static final int iconBackSize = iconBack.size;
	public static final int titleIconSize = titleIcon.size;
	public static final int infoIconSize = infoIcon.size;
	public static final int iconSearchSize = iconSearch.size;
	public static final int iconHomeSize = iconHome.size;
	public static final int checkIconSize = checkIcon.size;
	public static final int checkIcon2Size = checkIcon2.size;
	public static final int checkIcon3Size = checkIcon3.size;
	
	public static final int titleIcon2Size = titleIcon2.size;
	public static final int leftButtonSize = leftButton.size;
	public static final int rightButtonSize = rightButton.size;
	public static final int iconCloseSize = iconClose.size;
	public static final int listIconSize = listIcon.size;
	public static final int popupIconSize = popupIcon.size;
	public static final int menuIconSize = menuIcon.size;
	
	/**
     * Localised Strings.
     */
	public static String[] labels;
	
	/*----- Commands -----------------------------------------------------*/
	
	public static Element startCommand;
	/**
     * The command for exiting the application.
     */
	public static Element exitCommand;
	
	public static Element acceptCommand;
	public static Element backCommand;
	/**
     * The command for accepting the terms and connecting to the server.
     */
	private  static Element connectCommand;
	/**
	 * onResult treats this like closeCommand: choosing it ends the application through
	 * destroyApp(true).
	 */
	public static Element okCommand;
	/**
     * The command for returning to the previous screen.
     */
	public static Element cancelCommand;
	/**
	 * onResult handles this by returning to MainCanvas.previousScreen; showMessage uses it as the
	 * only command on error alerts.
	 */
	public static Element helpCommand;
	
	/**
	 * Shares labels[5] with okCommand but is a separate object, which matters because onResult
	 * compares commands by reference.
	 */
	public static Element closeCommand;
	public static Element retryCommand;
	/**
     * The command for displaying Support URL.
     */
	public static Element supportCommand;
	
	/*----- Core application objects and references -----------------------------------------------------*/
	
	/**
     * Terms and conditions screen.
     */
	private static ScrollScreen termsScreen;
	
	/**
     * The midlet.
     */
	public static Main midlet;
	

    /**
     * Visual component for page lists.
     */
	public static CategoriesScreen categoriesScreen;
	
	/**
     * Visual component for page content.
     */
    public static ArticleScreen articleScreen;
    
	/**
     * Handle to main app class.
     */
	private static App instance;
	/**
     * The main canvas, which shows every screen.
     */
	public static MainCanvas mainCanvas;
	
	/*----- Built-in server settings ------*/
	
	/**
     * URL for server interface.
     */
	public static String serverUrl = "http://api.portal.example/cr.action?client=j2me" + "&";
	
    /*----- Settings -----------------------------------------------------*/
	
    /**
     * Specifies whether application is running for the first time on the current device.
     */
    public static boolean firstRun = true;
	
    /**
     * Cleared by resetSettings.
     */
    public static boolean startedUp;
    
	/**
     * Brand reported to the server.
     */
	public static String brand;
	
	/**
     * Application version.
     */
	public static String appVersion;
	
    /**
     * Client id sent to the server.
     */
    public static String clientId = "";
    
	/**
	 * Persisted with the settings; loadSettings empties it when the settings record cannot be
	 * read, and resetSettings empties it too.
	 */
	public static String splashId = "";
    
    /**
     * Family key sent in usage reports.
     */
    public static String familyKey;
    
	/**
	 * Persisted with the settings and set back to true by resetSettings.
	 */
	public static boolean notificationsEnabled = true;
	
	/**
     * Set once the terms and conditions have been accepted.
     */
	public static boolean termsPending;
	
    /*----- Other -------*/
    
    /**
     * Server request prefix.
     */
    public static String serverPrefix;
	
    /**
     * Animates the progressDot layout item, which initScreenSize centres on the screen.
     */
    public static AnimationRunner progressAnimation = new AnimationRunner(progressDot, 8, 300, 1);
    
	/**
     * Currently selected page.
     */
    public static FamilyMember currentPage;
    
	/**
     * Cached page logo image.
     */
	public static Image logoImage;
	
	public static boolean downloadLogos;
	
	public static boolean groupByLanguage;
	
    /**
     * Persisted as the last field of the settings record.
     */
    public static boolean lastSyncDone;
	
    /**
     * Pending usage report entries.
     */
    public static StringBuffer usageBuffer = new StringBuffer();
	
	/*-------- Local Variables -----------------------*/
	
	public static String serverFamilyKey = "";
	
	public static String familyName = "";
	
	/**
	 * Cleared by resetSettings along with the page title and subtitle.
	 */
	public static String npListVersion = "";
	
    /**
     * Key of the current page, used in usage reports.
     */
	public static String reportKey = "";
	
	public static String pageId;
	
    /**
     * Current page title and subtitle.
     */
	public static String pageTitle = "", pageSubtitle = "";
	
	/** used for the smalltext in various fonts */
    public static int smallFontOffset;
    /** used for the largetext in various fonts */
    public static int largeFontOffset;
    
	/*----------------------- Application Actions --------------------------*/
	
	public App(Main main) {
		// Precondition: App.mainCanvas must already be assigned, because initScreenSize reads its
		// size, and labels, serverPrefix, appVersion and brand must be loaded, since the commands
		// and the server URL are built from them here.
		App.midlet = main;
		initScreenSize();
		
		categoriesScreen = new CategoriesScreen();
		
		articleScreen = new ArticleScreen();
		// Each command takes its label from labels by index; onResult tells commands apart by
		// reference, so commands that share a label stay distinct only as objects.
		startCommand = new Element(App.labels[1], null, null, 2, 1);
		exitCommand = new Element(App.labels[2], null, null, 7, 1);
		acceptCommand = new Element(App.labels[2], App.labels[8], null, 4, 100);
		backCommand = new Element(App.labels[3], null, null, 2, 2);
		connectCommand = new Element(App.labels[4], null, null, 4, 1);
		okCommand = new Element(App.labels[5], null, null, 4, 1);
		cancelCommand = new Element(App.labels[6], null, null, 3, 2);
		helpCommand = new Element(App.labels[7], null, null, 4, 2);
		closeCommand = new Element(App.labels[5], null, null, 4, 1);
		retryCommand = new Element(App.labels[15], null, null, 4, 1);
		supportCommand = new Element(App.labels[106], null, null, 4, 1);
		// Example: serverPrefix "P?", a 240x320 screen, clientId "42", appVersion "1.0" and brand
		// "B" give "P?res=240x320&clientId=42&appVer=1.0&brand=B&"; the trailing "&" lets callers
		// append parameters such as "act=support" directly. A null clientId is written as empty.
		App.serverUrl = serverPrefix + "res=" + BaseScreen.screenWidth + "x" + BaseScreen.screenHeight + "&clientId="
				+ (clientId != null ? clientId : "") + "&appVer=" + appVersion + "&brand=" + brand + "&";
		Network.baseUrl = App.serverUrl;
		// Set last; runCommand and the alerts pass instance as their listener, so runCommand must
		// not run before construction completes.
		App.instance = this;
		
	}
	
	/**
	 * Runs the numbered application action.
	 */
	public static void runCommand(int command) {
		// Numbered actions: -1 asks to confirm exit, 0 is start-up, 1 and 2 open the current page,
		// 4 shows the categories, 5 the family list, 8 the about alert, 10 re-selects the chosen
		// category item, 12 starts the connection and 13 handles a page with no categories; 3 and
		// any other number do nothing. s collects the about text for case 8.
		String s = "";
		switch (command) {
			case -1:
				// okCommand here ends the application in onResult, and cancelCommand returns to
				// the previous screen.
				showAlert(null, "\n" + labels[9] + "\n", 1, okCommand, cancelCommand,
						instance, null, false);
				return;
                
            case 0:
                // Start app with terms and conditions screen.
       
                RmsStore.resyncPending();
                // Theme colours go into the shared layout items before fonts and layout are
                // computed, so screens drawn afterwards use them.
                FormLayout.topBar.innerColor = 0xFFF85D5B;
                FormLayout.softKeyBar.innerColor = 0xFFF85D5B;
                FormLayout.pageBody.fillColor = 0xFFFAFAFA;
                FormLayout.listPanel.outlineColor = 0xD92D2D;
                FormLayout.infoPanel.fillColor = 0xFFEFF5F5;
                FormLayout.infoIcon.padding = 0xFFCD3436;
                FormLayout.bodyPanel.fillColor = 0xFFFAFAFA;
                FormLayout.bottomBar.outlineColor = 0xFF0058A4;
                FormLayout.bottomBar.fillColor = 0xFFD2E0E3;
                FormLayout.bottomBar.innerColor = 0xFFEFF5F5;
                FormLayout.checkIcon2.padding = 0xFF0D62CC;
                FormLayout.checkIcon3.padding = 0xFF0D62CC;
                FormLayout.titleIcon2.padding = 0xFF0D62CC;
                
                
            	Font sfont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD, Font.SIZE_SMALL);
            	Font mfont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            	Font lfont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD, Font.SIZE_LARGE);
            	// pick the font sizes whose heights are closest to the layout's reference heights
            	int stheight=tabIndices[0];
            	int mtheight=tabIndices[1];
            	// Example: small height 12, medium 15 and reference 13 give |12-13| = 1 against
            	// |15-13| = 2, so small text uses Font.SIZE_SMALL; because the test is strict, a
            	// tie picks the larger size.
            	if (Math.abs(sfont.getHeight()-stheight) < Math.abs(mfont.getHeight()-stheight)) {
            		smallFontOffset = Font.SIZE_SMALL;
            		
            	} else {
            		smallFontOffset = Font.SIZE_MEDIUM;
            	}
            	if (Math.abs(mfont.getHeight()-mtheight) < Math.abs(lfont.getHeight()-mtheight)) {
            		largeFontOffset = Font.SIZE_MEDIUM;
            	} else {
            		largeFontOffset = Font.SIZE_LARGE;
            	}
            	
            	// Both item groups start in the fixed-size bold layout, since no page is open yet
            	// to supply its hidden and pinned flags.
            	applyLayout(false, false);
                               
                
				RmsStore.getInstance();
				String apn = ApnFetcher.loadApn();
				// A stored APN switches Network to socket mode, with that value as the proxy host.
				if (apn != null) {
					Network.useSocket = true;
					Network.proxyHost = apn;
				}
				
				// Continue start-up if the terms were accepted, otherwise show them.
				if (termsPending) {
					// Once the terms are accepted the terms screen and connectCommand are dropped,
					// so a later onResult can no longer match connectCommand.
					termsScreen = null;
					connectCommand = null;
					// On a first run, or when no page with a report key is open, the family list
					// or the upgrade check follows; otherwise the open page is restored.
					if (firstRun || !(App.currentPage != null && !reportKey.equals(""))) {
						Vector familyList = RmsStore.loadMembers("IN_FAMILY_LIST");
						// Example: a returning user (firstRun false) with two saved family members
						// goes to case 5; a first run or an empty list reaches the upgrade check,
						// after stale settings are wiped on a non-first run.
						if (familyList.size() > 0 && !firstRun) {							
							
                            App.runCommand(5);

						} else {
							if (!firstRun) {
                                // Remove no longer valid settings.
                                resetSettings();
							}
							new UpgradeCheck((short) 0, true);
						}
					} else {
						// An open page without categories is replaced by openPage(""), and the
						// family list is shown instead.
						if (App.currentPage.categories.size() <= 0) {
							openPage("");
							App.runCommand(5);
							return;
						}
						categoriesScreen.load(App.currentPage, true);
                          new UpgradeCheck((short) 3, false);
					}
					
					// In socket mode start-up ends by running ApnFetcher in mode 2 on a new
					// thread; otherwise the switch ends at the break below.
					if (Network.useSocket) {
		                String operator = midlet.getAppProperty("operator");
						ApnFetcher.configure(
						        "http://api.portal.example/connect.jsp", 
						        App.instance, 
						        connectTimeout, 
						        connectRetries, 
						        operator == null ? null : "socket://" + operator);
						
						new Thread(new ApnFetcher((short) 2, false)).start();
						return;
					}
				} else {
					
					
					// The terms text comes from a bundled resource; accepting it reaches onResult
					// through connectCommand.
					App.termsScreen = new ScrollScreen(App.labels[14]);
					
					
					
					String TnC = new String(RmsStore.getInstance().readResource("/images/TermsandConditions.txt"));
					App.termsScreen.addItem(new FormText(TnC, FormLayout.leftButton,false));

					
			
					App.termsScreen.assignItem(App.connectCommand);
					App.termsScreen.assignItem(App.exitCommand);
					// App receives both callbacks: commands arrive in onResult(Element), item
					// selections in onResult(Widget).
					App.termsScreen.listener2 = App.instance;
					App.termsScreen.listener = App.instance;
					mainCanvas.showScreen(App.termsScreen);
					return;
				}
				break;
			case 1:
				// Persists the family, resets text layout and the cached logo, then re-applies
				// fonts with the page's hidden and pinned flags as the light and large choices.
				RmsStore.saveFamily();
				categoriesScreen.paintFrame();
				TextLayouter.reset();
				App.logoImage = null;
				applyLayout(App.currentPage.hidden,App.currentPage.pinned);
				// Same branching as case 2: no categories goes to case 13, a flagged page shows
				// its categories (here after reloading them and starting an upgrade check), and
				// any other page goes to case 10.
				if (App.currentPage.categories.size() <= 0) {
					App.runCommand(13);
					return;
				}
				if (App.currentPage.flagged) {
                    new UpgradeCheck((short) 3, false);
					categoriesScreen.load(App.currentPage, true);
					return;
				}
				App.runCommand(10);
				return;
			case 2:
				TextLayouter.reset();
				if (App.currentPage.categories.size() <= 0) {
					App.runCommand(13);
					return;
				}
				if (App.currentPage.flagged) {
					mainCanvas.showScreen(categoriesScreen);
					return;
				}
				App.runCommand(10);
				return;
			case 3:
				return;
			case 4:
				mainCanvas.showScreen(categoriesScreen);
				return;
			case 5:
				// The first run is marked complete and saved before the family list screen is
				// built.
				categoriesScreen.pager.collectGarbage();
				firstRun = false;
				saveSettings();
				new FamilyListScreen();
				return;
			case 8:
				setScreen(categoriesScreen);
				
				
				
				// Example: labels[11] "About##Build##Thanks" with appVersion "1.0" gives
				// "About1.0\nBuild\nThanks"; a label without "##" gives that token, the version
				// and a newline. The client id is appended after the last token.
				String[] tokens = StringUtil.split(labels[11], "##");
				for (int x = 0; x < tokens.length; x++) {
					if (x == 0) {
						s = s + tokens[x] + appVersion + "\n";
					} else if (x == tokens.length - 1) {
						s = s + tokens[x];
					} else {
						s = s + tokens[x] + "\n";
					}
				}

				showAlert(null, s + clientId, 1, null, helpCommand,
						instance, null, true);
				
				return;
			case 10:
				categoriesScreen.onResult(categoriesScreen.chooseItem);
				return;
			case 12:
				startConnection();
				return;
            case 13:
                // An empty page is marked with note "0" and saved before an upgrade check starts
                // in mode 2; a page that has categories is left as is.
                if (App.currentPage.categories.size() <= 0) {
                    App.currentPage.note = "0";
                    RmsStore.saveMember(App.currentPage, false, true);
                    new UpgradeCheck((short) 2, true);
                }
                break;
			default:
				break;
		}
	}
	
	/**
	 * Draws nothing; every screen in this class is shown through mainCanvas, not through this
	 * canvas.
	 */
	public final void paint(Graphics g) {
		
	}
	
	/**
	 * Response records at level 3 or 7 open in the article screen with 0 or 1 as the last
	 * argument, and other levels are ignored. A LayoutSpec opens a LinkScreen when its flags are
	 * 1, or 2 with either no text or text that the category pager resolves with get(0, text).
	 */
	public static void handleEvent(Object source) {
		if (source instanceof ResponseRecord) {
			ResponseRecord img = (ResponseRecord)source;
			switch (img.level) {
			
	        case 3:
	        	articleScreen.showArticle(img,true,0);
	        	break;
				
			case 7:
				articleScreen.showArticle(img, true,1);
				break;
				
			}
		}
		else if(source instanceof LayoutSpec && (((LayoutSpec)source).layoutFlags ==1 || ((((LayoutSpec)source).layoutFlags ==2)  && (((LayoutSpec)source).text == null || App.categoriesScreen.pager.get(0, ((LayoutSpec)source).text)!=null))))
			new LinkScreen((LayoutSpec)source);
	}
	
	/**
	 * Commands are compared by reference: ok and close end the application through
	 * destroyApp(true), exit calls notifyDestroyed, connect records acceptance and connects,
	 * cancel and help return to the previous screen, and support opens the support page with the
	 * platform and the operator name from ApnFetcher.
	 */
	public final void onResult(Element c) {
		if (c == okCommand || c == closeCommand) {
			midlet.destroyApp(true);
			return;
		}
		if (c == cancelCommand) {
			mainCanvas.showScreen(MainCanvas.previousScreen);
			return;
		}
		if (c == connectCommand) {
			// Set before connecting, so a later runCommand(0), such as the one showConnectionError
			// makes, skips the terms screen; it reaches storage only when the settings are saved.
			termsPending = true;
			startConnection();
			return;
		}
		if (c == exitCommand) {
			midlet.notifyDestroyed();
			return;
		}
		if (c == cancelCommand) {
			setScreen(MainCanvas.previousScreen);
			return;
		}
		if (c == helpCommand) {
			setScreen(MainCanvas.previousScreen);
			return;
		}
		if (c == supportCommand) {
			openPlatformUrl(serverUrl + "act=support" + "&platform=" + KeyCodes.platform + "&operator=" + ApnFetcher.selectedName);
			return;
		}
	}
	
	public static void showAlert(String title, String text, int type,
			Element okc, Element canc, CommandResultListener listener,
			MenuScreen next, boolean changeScreen) {
		// changeScreen becomes the dialog's active flag; both commands are assigned as given, and
		// a next screen is set only when one is supplied.
		DialogScreen alert = new DialogScreen(
				title, text, type);
		alert.active = changeScreen;
		alert.assignItem(okc);
		alert.assignItem(canc);
		
		
		
		if(next!=null)
			alert.setNextScreen(next);
		alert.listener = listener;
		
		
		mainCanvas.showScreen(alert);
	}

	
	
	/**
	 * Only the "Click Here For Connection Help" item that showConnectionError builds leads to an
	 * action; the match is on exact text, so both strings must change together.
	 */
	public final void onResult(Widget item) {
		if(item instanceof FormText){
			FormText f = (FormText)item;
			String val="";
			
			val=f.getText();
			if(val.equals("Click Here For Connection Help")) {
				openPlatformUrl(serverUrl + "act=support" + "&platform=" + KeyCodes.platform + "&operator=" + ApnFetcher.selectedName);
			}
		}
		
		
	}
	
	/*-------- Platform Specific Functions -------------------*/
	
	/**
     * Invokes the default web browser to open the specified page.
     * @param platformUrl an absolute platform URL.
     */
	public static void openPlatformUrl(String platformUrl) {
		// MIDP's platformRequest returns true when the MIDlet must exit before the request can be
		// handled, so the alert then offers closeCommand, which ends the app, and cancelCommand;
		// false shows nothing. Any exception, such as ConnectionNotFoundException when the
		// platform cannot handle the URL, gives an error alert without commands.
		try {
			boolean opened = midlet.platformRequest(platformUrl);
			if (opened) {
				showAlert(null, labels[18], 1, closeCommand, cancelCommand, instance, null, false);
			}
		} catch (Exception e) {
			showAlert(null, "Unable to open the page.", 
					2, null, null, null, null, false);
		}
	}
	
	/**
     * Invokes phone's built in dialer application to dial a specified number.
     * @param number phone number to dial.
     */
	public static void callNumber(String number) {
		try {
			// Same pattern with a tel: URL, except that this alert is shown with its changeScreen
			// flag set.
			boolean called = midlet.platformRequest("tel:" + number);
			if (called) {
				showAlert(null, labels[19], 1, closeCommand, cancelCommand, instance, null, true);
			}
		} catch (Exception e) {
			showAlert(null, "Unable to create call.", 
					2, null, null, null, null, false);
		}
	}
	
	/*-------------- Helper Functions -----------------------*/

	public final void showConnectionError(boolean setSocket, boolean useSocket,String host) {
		// With setSocket the network mode and proxy host are replaced and the whole of
		// runCommand(0) runs again, re-applying colours, fonts and layout; otherwise a scrollable
		// help dialog is built.
		if (setSocket) {
			Network.useSocket = useSocket;
			Network.proxyHost = host;
			App.runCommand(0);
		} else {
			Area area = new Area(FormLayout.listPanel.x, 100, FormLayout.contentPanel.width, FormLayout.pageBody.height, 5,
					2, 0xFFFF0000, 1, 0xFFFFFF, true);
			ScrollScreen screen = new ScrollScreen(null, area);
			String msg1 = "We found some problem with your GPRS settings.";
			String msg2 ="Or visit 'http://portal.example/support'.";
			FormText msg = new FormText(msg1, listIcon,false);
			FormText help =  new FormText("Click Here For Connection Help", leftButton, true);
			FormText support =  new FormText(msg2, listIcon,false);
			// This first set of items serves to fill the screen so that contentHeight can be
			// measured.
			screen.addItem(msg);
			screen.addItem(help);
			
			screen.addItem(support);
			screen.assignItem(supportCommand);
			screen.assignItem(App.exitCommand);
			
			// limit the dialog to the page body height and place it above the sidebar
			if(screen.contentHeight > FormLayout.pageBody.height)
				screen.contentHeight = FormLayout.pageBody.height;
    		// The dialog's bottom edge sits at sidebar.y: with sidebar.y 290 and a capped
    		// contentHeight of 120, the area starts at y 170 and is 120 high.
    		area.y = FormLayout.sidebar.y - screen.contentHeight;
    		area.height = screen.contentHeight;
    		screen.setArea(area);
    		// After the area changes the content is cleared and the same three items added again;
    		// focus starts on the help item, so one select opens the support page through
    		// onResult(Widget).
    		screen.clearContents();
    		screen.addItem(msg);
    		screen.addItem(help);
    		screen.addItem(support);
    		screen.listener2=this;
			screen.listener = this;
			screen.focusIndex = screen.indexOfItem(help);
			App.setScreen(screen);
		}
	}
	
	/**
	 * Fits the layout items to the device: widths and x positions are recomputed when the width is
	 * not 240, and heights and y positions are shifted when the height is not 320. On platform 2
	 * the height comes from getScreenHeight instead of getHeight.
	 */
	private void initScreenSize() {
		if(KeyCodes.platform == 2) {
			
			BaseScreen.screenWidth = mainCanvas.getWidth();
			BaseScreen.screenHeight = mainCanvas.getScreenHeight();
		

		} else {
			BaseScreen.screenWidth = mainCanvas.getWidth();
			BaseScreen.screenHeight = mainCanvas.getHeight();
		}
		// use the canvas height when it is larger
        if(BaseScreen.screenHeight < this.getHeight())
                BaseScreen.screenHeight = this.getHeight();
        
		int off=0;
		
		if(BaseScreen.screenWidth != 240) {
			// Example: a 176-pixel screen gives off = 64, so each lineGap adjusted here and
			// bottomBar.width shrink by 64, while most panels take the screen width directly; a
			// wider screen makes off negative and these values grow.
			off = 240 - BaseScreen.screenWidth;
			titleBar.width =  BaseScreen.screenWidth + 2;
        	iconBack.lineGap = iconBack.lineGap - off;
        	headerIcon.width =  BaseScreen.screenWidth;
        	headerIcon.x = BaseScreen.screenWidth >> 1;
        	
        	footerBar.width =  BaseScreen.screenWidth;
        	iconClose.x = BaseScreen.screenWidth -2;
    		
            bodyArea.width = BaseScreen.screenWidth + 2;
			
			pageBody.width = BaseScreen.screenWidth;
			
			
			leftButton.lineGap = leftButton.lineGap - off;
			rightButton.lineGap = rightButton.lineGap - off;
			
			contentPanel.width = BaseScreen.screenWidth;
			footerPanel.width = BaseScreen.screenWidth;
			listPanel.width = BaseScreen.screenWidth - 4;
			listFrame.width = listPanel.width - 10;
			popupPanel.width = BaseScreen.screenWidth;
			menuPanel.width = BaseScreen.screenWidth;
			menuHeader.width = BaseScreen.screenWidth - 20;
			
			dialogPanel.width = BaseScreen.screenWidth - menuScroll.barWidth - 1;
			dialogCancel.width = BaseScreen.screenWidth - menuScroll.barWidth - 1;
			dialogOk.width = BaseScreen.screenWidth - menuScroll.barWidth - 1;
			dialogFrame.width = BaseScreen.screenWidth - menuScroll.barWidth - 1;
			infoPanel.width = BaseScreen.screenWidth;
			infoHeader.width = BaseScreen.screenWidth;
			bodyPanel.width = BaseScreen.screenWidth - 1;
			bottomBar.width = bottomBar.width - off;
			checkIcon.lineGap = checkIcon.lineGap - off;
			checkIcon2.lineGap = checkIcon2.lineGap - off;
			progressDot.x = (BaseScreen.screenWidth >> 1) - (progressDot.width >> 1);
			titleIcon2.lineGap = titleIcon2.lineGap - off;;
			topBar.width = BaseScreen.screenWidth;
		    titleIcon.lineGap = BaseScreen.screenWidth;
		    placeholderA.x = BaseScreen.screenWidth >> 1;
		    placeholderB.x = BaseScreen.screenWidth >> 1;
		    placeholderC.x = BaseScreen.screenWidth >> 1;
   
			
			
		}
		
		// Example: a 220-pixel screen gives off = 100, so bodyArea, sidebar and placeholderC move
		// up by 100 and most heights shrink by 100, but sidebar.height shrinks only by 50; a
		// 400-pixel screen gives off = -80, and every one of these, the sidebar included, grows or
		// moves down by 80.
		off = 320 - BaseScreen.screenHeight;
		if(off!=0) {
			
		
			bodyArea.y = bodyArea.y - off;
			sidebar.y = sidebar.y - off;
			sidebar.height = sidebar.height - (off > 0 ? (off/2) : off);
			pageBody.height = pageBody.height - off;
			
			
			contentPanel.height = contentPanel.height - off;
			footerPanel.height = footerPanel.height - off;
			listPanel.height = listPanel.height - off;
			listFrame.height = listFrame.height - off;
			menuPanel.height = menuPanel.height - off;
			
			infoPanel.height = infoPanel.height - off;
			bodyPanel.height = bodyPanel.height - off;
			// progressDot and placeholderA are centred vertically instead of being shifted.
			progressDot.y = BaseScreen.screenHeight >> 1;
			placeholderA.y = BaseScreen.screenHeight >> 1;
			placeholderC.y = placeholderC.y - off;
			
		}
		
	
	
	}
	/**
	 * Configures the connection helper and starts it on a new thread.
     */
    private static void startConnection() {
    	// ApnFetcher's settings are configured before its thread starts, here in mode 1, the path
    	// taken after the terms are accepted and by runCommand(12).
    	String operator = midlet.getAppProperty("operator");
    	
    	ApnFetcher.configure(
                        "http://api.portal.example/connect.jsp", 
                        App.instance, 
                        connectTimeout, 
                        connectRetries, 
                        operator == null ? null : "socket://" + operator);
        new Thread(new ApnFetcher((short) 1, true)).start();
        
    }
    
    public static void setScreen(MenuScreen scr) {
    	App.mainCanvas.showScreen(scr);
	}
    
    /*----------------------- Record Operations ---------------------------*/
    
    /**
     * Saves application settings to persistent storage.
     */
    public static void saveSettings() {
        // Deleting the store first leaves at most one record, which loadSettings reads as the
        // first record. Field order: firstRun, familyKey, splashId, appVersion,
        // notificationsEnabled, nonFamilyListUrl, termsPending, lastSyncDone. Any failure is
        // swallowed and the store is still closed.
        RecordStore store = null;
        try {
            RmsStore.deleteStore("AppSetting");
            store = RecordStore.openRecordStore("AppSetting", true);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            out.writeBoolean(firstRun);
            out.writeUTF(familyKey);
            out.writeUTF(splashId);
            
            out.writeUTF(appVersion);
            out.writeBoolean(notificationsEnabled);
            out.writeUTF(UpgradeCheck.nonFamilyListUrl);
            out.writeBoolean(termsPending);
            out.writeBoolean(lastSyncDone);
            
            RmsStore.addRecord(store, bout.toByteArray());
            out.close();
        } catch (Exception e) {
        } finally {
            RmsStore.closeStore(store);
        }
    }
    
    /** 
     * Loads application settings from persistent storage.
     */
	public static void loadSettings() {
		// Opened without create, so a missing store throws into the catch; credentials are loaded
		// on both the normal and the failing path.
		RecordStore store = null;
		try {
			String db = "AppSetting";
			store = RecordStore.openRecordStore(db, false);
			RecordEnumeration re = store.enumerateRecords(null, null, false);
			// Settings are read back in the same order and types that saveSettings writes them; a
			// store written with a different field order or count fails part way and the catch
			// clears splashId.
			if (re.hasNextElement()) {
				int rId = re.nextRecordId();
				byte[] data = RmsStore.readRecord(store, rId);
				if (data != null) {
					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					DataInputStream in = new DataInputStream(bais);
					firstRun = in.readBoolean();
					 familyKey = in.readUTF();
					splashId = in.readUTF();
					
					appVersion = in.readUTF();
					notificationsEnabled = in.readBoolean();
					UpgradeCheck.nonFamilyListUrl = in.readUTF();
					termsPending = in.readBoolean();
					lastSyncDone = in.readBoolean();
					in.close();
				}
			}
			loadCredentials();
			return;
		} catch (Exception e) {
			App.splashId = "";
			loadCredentials();
			return;
		} finally {
			RmsStore.closeStore(store);
		}
	}
	
	/*----------------------- Persistence ----------------------*/

    /**
     * Saves the client id and server settings to persistent storage.
     */
	public static void saveCredentials() {
		// Replaces the credentials store with one record; resetSettings keeps this store, so these
		// values survive a reset.
		RecordStore store = null;
		try {
			String db = "APP_CREDENTIALS";
			RmsStore.deleteStore(db);
			store = RecordStore.openRecordStore(db, true);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bout);
			// Record format read by loadCredentials: clientId, the server string, then the friendSMS
			// text, all as UTF. A friendSMS text not yet received is written as "".
			out.writeUTF(clientId);
			out.writeUTF(serverPrefix);
            out.writeUTF(UpgradeCheck.friendSmsText == null ? "" : UpgradeCheck.friendSmsText);
			RmsStore.addRecord(store, bout.toByteArray());
			out.close();
		} catch (Exception e) {
		} finally {
			RmsStore.closeStore(store);
		}
	}
	
    /**
     * Loads the client id and server settings from persistent storage.
     */
    private static void loadCredentials() {
        // Reads the record saveCredentials writes, putting the second string into serverUrl. A
        // missing store changes nothing, and a short record keeps the fields read before the
        // failure.
        RecordStore store = null;
        try {
            String db = "APP_CREDENTIALS";
            store = RecordStore.openRecordStore(db, false);
            RecordEnumeration re = store.enumerateRecords(null, null, false);
            if (re.hasNextElement()) {
                int rId = re.nextRecordId();
                byte[] data = RmsStore.readRecord(store, rId);
                if (data != null) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream in = new DataInputStream(bais);
                    clientId = in.readUTF();
                    serverUrl = in.readUTF();
                    UpgradeCheck.friendSmsText = in.readUTF();
                    in.close();
                }
            }
        } catch (Exception e) {
        } finally {
            RmsStore.closeStore(store);
        }
    }

    /**
     * Resets all local storage excluding application credentials.
     */
	public static void resetSettings() {
        // listRecordStores returns null when the MIDlet has no stores, which ends the reset early
        // without touching the fields below. Every other store, the settings and usage reports
        // included, is deleted, then the in-memory settings go back to first-run values.
        String[] pendingDeletion = RecordStore.listRecordStores();
        if (pendingDeletion == null) {
            return;
        }
        for (int i = 0; i < pendingDeletion.length; i++) {
            if ("APP_CREDENTIALS".equals(pendingDeletion[i])) {
                continue;
            }
            RmsStore.deleteStore(pendingDeletion[i]);
        }
        firstRun = true;
        splashId = "";
        UpgradeCheck.nonFamilyListUrl = "";
        startedUp = false;
        termsPending = false;
        notificationsEnabled = true;
        npListVersion = "";
        pageTitle = "";
        pageSubtitle = "";
    }
	
	/**
	 * Decodes the bytes as a test and discards the image: null, empty or undecodable data gives
	 * false.
	 */
	public static boolean isValidImage(byte[] bytes) {
		Image img = null;
		boolean result = false;
		try {
			if (bytes != null && bytes.length > 0) {
				img = Image.createImage(bytes, 0, bytes.length);
			}
		} catch (Exception e) {
		}
		if (img != null) {
			result = true;
		}
		return result;
	}
    
    /**
     * Stores usage reports to RMS storage.
     */
	public static void flushUsageReports() {
		RecordStore store = null;
		try {
			// This return skips the buffer reset at the end, so entries are kept until a page key
			// is set; after the write, the buffer is cleared even if writing failed.
			if (usageBuffer.toString().length() <= 0 || "".equals(reportKey)) {
				return;
			}
			store = RecordStore.openRecordStore("USAGE_REPORTS", true);
			
			
			// Each flush adds one record: "<np><npKey>key</npKey>" plus the buffered entries plus
			// "</np>".
			String rKey = "<np><npKey>"+ reportKey + "</npKey>";
			rKey = rKey + usageBuffer.toString();
			rKey = rKey + "</np>";
			// getBytes uses the platform default encoding, the same default that buildUsageReport
			// uses with new String(data).
			byte[] rBytes=rKey.getBytes();
			RmsStore.addRecord(store, rBytes);
		} catch (Exception e) {
		} finally {
			RmsStore.closeStore(store);
		}
		usageBuffer = new StringBuffer();
	}
	
    /**
     * Tries to load usage reports from RMS storage.
     * @return valid usage report or an empty string.
     */
	public static String buildUsageReport() {
		// The header carries clientId, familyKey, brand and appVersion, and every stored record is
		// appended in enumeration order between the report tags. Records are only read, not
		// deleted.
		StringBuffer str = new StringBuffer();
		str.append("report=" + "<clientId>" + clientId + "</clientId>");
		str.append("<fKey>" + familyKey + "</fKey>");
		str.append("<brand>" + brand + "</brand>");
		str.append("<appVer>" + appVersion + "</appVer>");
		str.append("<report>");
		StringBuffer buf = new StringBuffer();
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("USAGE_REPORTS", false);
			RecordEnumeration re = store.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				int rId = re.nextRecordId();
				byte[] data = RmsStore.readRecord(store, rId);
				if (data != null) {
					buf.append(new String(data));
				}
			}
		} catch (Exception e) {
		} finally {
			RmsStore.closeStore(store);
		}
		// With no store or no records the result is "" rather than a header with an empty report.
		if (buf.toString().length() <= 0) {
			return "";
		}
		str.append(buf.toString());
		str.append("</report>");
		return str.toString();
	}
	
	/**
     * Handles various exception according to their type and displays a
     * readable message where appropriate, optionally with technical
     * details.
     * @param e exception to handle.
     */
	public static void handleException(Exception e, NetMessage request) {
		// Rethrowing e lets the catch clauses pick the message by exception type.
		// ConnectionNotFoundException extends IOException in MIDP, so its clause must stay ahead
		// of the IOException one. Exception text is appended only while Network.active, and
		// request must be non-null on every path except SecurityException, since its flag is read.
		StringBuffer sb = null;
		try {
			throw e;
		} catch (IllegalArgumentException ex) {
			String s = "Internal error. " + "Please report the following text at " + '"' + "http://portal.example/support" + '"'
					+ " \n" + ex;
			sb = new StringBuffer(s);
		} catch (ConnectionNotFoundException ex) {
			// After an earlier connection the user is asked to retry; before one, to check GPRS
			// settings, with an extra pointer to the network settings menu in socket mode.
			String s = Network.connected ? 
					 ("Connection with server failed. Please try again." + 
					 				(Network.active ? ex.toString() : ""))
					: (!Network.useSocket ?  "Unable to connect to server. "
					+ "Please check your GPRS settings or visit " + '"'
					+ "http://portal.example/support" + '"' + (Network.active ? ex.toString() : "") :
					 "Unable to connect to server. "
					+ "Please check your GPRS settings or visit " + '"'
					+ "http://portal.example/support" + '"' + " or try 'Options -> Settings -> Network' from the main menu"
					+   (Network.active ?  ex.toString() : ""));
			sb = new StringBuffer(s);
			
			showMessage(sb.toString(), request.flag);
			return;
		} catch (IOException ex) {
			String s = Network.connected ?  ("Connection with server failed. Please try again." + (Network.active ? ex.toString()  : "")):
							"Unable to connect to server. Please check the GPRS or Internet settings on your phone." + (Network.active ?  ex.toString() : "");
			sb = new StringBuffer(s);
			
			showMessage(sb.toString(), request.flag);
			return;
		} catch (SecurityException ex) {
			String s = "Please allow 'Network Access' by choosing " 
						+ "'YES' for the Application to work. "
						+ "Also please change application settings " +
						"to 'Ask Once' mode. Exit the application and try again." + (Network.active ?  ex.toString() : "");
		
			// The permission alert is shown at most once: after it, Network.permissionAlertShown is
			// set and later SecurityExceptions return silently.
			if(!Network.permissionAlertShown)
				showAlert(null, s, 1, null, okCommand,instance,null,false);
			// After the first permission alert the flag stays set, so later security failures
			// return without a message.
			Network.permissionAlertShown= true;
			return;
		} catch (ClassCastException ex) {
			String s = "Internal error. " + "Please report the following text at " + '"' + "http://portal.example/support" + '"'
					+ " \n" + ex;
			sb = new StringBuffer(s);
		} catch (Exception ex) {
			sb = new StringBuffer(("Connection with server failed. Please try again." + (Network.active ?  ex.toString() : "")));
		}
		showMessage(sb.toString(), request.flag);
	}
	
	/**
	 * The alert appears only for a secure request or while Network.active; otherwise the message
	 * is dropped. Its single command is helpCommand, with categoriesScreen as listener.
	 */
	private static void showMessage(String s, boolean secure) {
		if(secure || Network.active) 
			App.showAlert(null, s, 1, helpCommand, null,categoriesScreen,null,false);
	}
	/**
     * Selects the page with the given key as the current page.
     */
	public static synchronized void openPage(String pageId) {
		// reportKey is set before the load so it matches the page; when no member is stored under
		// that key, currentPage becomes null and reportKey is cleared. The title takes the page id
		// only for family members.
		App.reportKey = pageId;
		App.currentPage = RmsStore.loadMember(pageId);
		if (App.currentPage == null) {
			App.reportKey = "";
			return;
		}
		if (App.currentPage.inFamily) {
			App.pageTitle = App.currentPage.id;
		}
	}
	
	/**
     * Applies fonts to the layout items and recomputes the positions and
     * sizes of the screen components.
     */
	public static void applyLayout(boolean light, boolean large) {
		// For each of two item groups, the flag picks either the system face at the size chosen in
		// runCommand(0) or bold at the captured Size constants; articleScreen is recreated in both
		// branches.
		if (light) {
			infoIcon.setFont(Font.FACE_SYSTEM, smallFontOffset);
			infoIcon2.setFont(Font.FACE_SYSTEM, smallFontOffset);
			checkIcon.setFont(Font.FACE_SYSTEM, smallFontOffset);
			checkIcon2.setFont(Font.FACE_SYSTEM, smallFontOffset);
			checkIcon3.setFont(Font.FACE_SYSTEM, smallFontOffset);
			titleIcon.setFont(Font.FACE_SYSTEM, smallFontOffset);
			titleIcon2.setFont(Font.FACE_SYSTEM, largeFontOffset);
			leftButton.setFont(Font.FACE_SYSTEM, largeFontOffset);
			rightButton.setFont(Font.FACE_SYSTEM, largeFontOffset);
			
			articleScreen = new ArticleScreen();
			iconBack.setFont(Font.FACE_SYSTEM, smallFontOffset);
			iconClose.setFont(Font.FACE_SYSTEM, largeFontOffset);
			listIcon.setFont(Font.FACE_SYSTEM, largeFontOffset);
			popupIcon.setFont(Font.FACE_SYSTEM, smallFontOffset);
			
			menuIcon.setFont(Font.FACE_SYSTEM, largeFontOffset);
		} else {
			infoIcon.setFont(Font.STYLE_BOLD, infoIconSize);
			infoIcon2.setFont(Font.STYLE_BOLD, infoIconSize);
			checkIcon.setFont(Font.STYLE_BOLD, checkIconSize);
			checkIcon2.setFont(Font.STYLE_BOLD, checkIcon2Size);
			checkIcon3.setFont(Font.FACE_SYSTEM, checkIcon3Size);
			titleIcon.setFont(Font.STYLE_BOLD, titleIconSize);
			titleIcon2.setFont(Font.STYLE_BOLD, titleIcon2Size);
			leftButton.setFont(Font.STYLE_BOLD, leftButtonSize);
			rightButton.setFont(Font.STYLE_BOLD, rightButtonSize);
			
			articleScreen = new ArticleScreen();
			iconBack.setFont(Font.STYLE_BOLD, iconBackSize);
			iconClose.setFont(Font.STYLE_BOLD, iconCloseSize);
			listIcon.setFont(Font.STYLE_BOLD, listIconSize);
			popupIcon.setFont(Font.STYLE_BOLD, popupIconSize);
			
			menuIcon.setFont(Font.STYLE_BOLD, menuIconSize);
		}
		if (large) {
			iconSearch.setFont(Font.FACE_SYSTEM, smallFontOffset);
			iconNext.setFont(Font.FACE_SYSTEM, smallFontOffset);
			iconHome.setFont(Font.FACE_SYSTEM, smallFontOffset);
			iconMenu.setFont(Font.FACE_SYSTEM, smallFontOffset);
			iconSelect.setFont(Font.FACE_SYSTEM, smallFontOffset);
		} else {
			iconSearch.setFont(Font.STYLE_BOLD, iconSearchSize);
			iconNext.setFont(Font.STYLE_BOLD, iconSearchSize);
			iconHome.setFont(Font.STYLE_BOLD, iconHomeSize);
			iconMenu.setFont(Font.STYLE_BOLD, iconHomeSize);
			iconSelect.setFont(Font.STYLE_BOLD, iconSearchSize);
		}
		// The positions below read the lineHeight of items whose fonts were just set, so the font
		// calls come first; the title bar only grows to fit the back icon.
		if (iconBack.lineHeight > titleBar.height)
			titleBar.height = iconBack.lineHeight;
		topBar.y = titleBar.height;
		topBar.height = titleIcon.lineHeight;
		footerBar.y = titleBar.height;
		footerBar.height = iconClose.lineHeight;
		bodyArea.y = BaseScreen.screenHeight - iconSearch.lineHeight;
		bodyArea.height = BaseScreen.screenHeight - bodyArea.y;
		contentPanel.y = titleBar.height;
		contentPanel.height = BaseScreen.screenHeight - (titleBar.height + bodyArea.height);
		footerPanel.y = titleBar.height + topBar.height;
		footerPanel.height = BaseScreen.screenHeight - (titleBar.height + topBar.height + bodyArea.height);
		infoPanel.y = titleBar.height +  topBar.height + 1;
		infoPanel.height = infoIcon.lineHeight;
		infoHeader.y = titleBar.height + topBar.height + 1; 
		infoHeader.height = infoIcon.lineHeight;
		bodyPanel.y = infoPanel.y + infoPanel.height + 2;
		bodyPanel.height = BaseScreen.screenHeight - (titleBar.height + topBar.height + infoPanel.height + bodyArea.height) - 1;
		pageBody.y = titleBar.height + topBar.height;
		pageBody.height = BaseScreen.screenHeight - (titleBar.height + topBar.height + bodyArea.height);
		menuPanel.y = titleBar.height;
		menuPanel.height = BaseScreen.screenHeight - (titleBar.height + bodyArea.height);
		
		sidebar.y = bodyArea.y - 1;
		sidebar.height = BaseScreen.screenHeight - (titleBar.height + topBar.height + infoPanel.height + bodyArea.height);
		listPanel.y = titleBar.height + topBar.height;
		listPanel.height = BaseScreen.screenHeight - (titleBar.height + topBar.height + bodyArea.height);
		listFrame.y = listPanel.y + 5;
		listFrame.height = bodyArea.y - listFrame.y - 5;
	}


}
