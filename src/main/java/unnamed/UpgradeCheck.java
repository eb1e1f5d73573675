/*
 * Shows a progress message while a background thread posts an upgradeCheck request with the usage
 * report, then applies the reply and chooses the next screen or alert. The constructor sets the
 * message for its mode and starts the thread; run holds the App.exitCommand lock, so checks run
 * one at a time. After passing this object to ResponseParser.parseSettings, run reads status,
 * reason, url, mandatory, isFamily, isNewsPaper and extraUrl from it and updates stored members,
 * the server URL and the splash image. Alerts send their commands back to onResult, which also
 * wakes the thread held by a mandatory upgrade alert.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

// Runs the server upgrade check in a background thread and shows its progress.
public final class UpgradeCheck extends MenuScreen implements Runnable, CommandResultListener
{
	{
		// built but never kept
		new Element(App.labels[24], null, null, 3, 1);
	}
	/**
	 * onResult tells commands apart by reference, because some share a label (5 for openPageCmd
	 * and cancelCmd, 6 for okCmd and retryCmd).
	 */
	private Element	restartCmd		= new Element(App.labels[25], null, null, 4, 1);
	private Element	openPageCmd		= new Element(App.labels[5], null, null, 4, 1);
	private Element	okCmd			= new Element(App.labels[6], null, null, 3, 1);
	private Element	cancelCmd		= new Element(App.labels[5], null, null, 4, 1);
	private Element	retryCmd		= new Element(App.labels[6], null, null, 3, 1);
	private Element	openLinkCmd		= new Element(App.labels[7], null, null, 4, 1);

	/**
	 * running and message are static, so shared by every instance; mode and autoMode belong to
	 * each check, so a new check leaves those of a running thread alone.
	 */
	private short	mode;
	private boolean	autoMode;
	private static boolean	running;
	private static String	message;
	/**
	 * Loaded in run from npKey; onResult compares its id with App.reportKey for newspaper checks.
	 */
	private FamilyMember	cachedPaper;
	/**
	 * Taken from App.currentPage when the check is built, so the thread works on that page even if
	 * the user moves on; it stays null when no page is open.
	 */
	private String			npKey;

	public String			status;
	public String			reason;
	public String			url;

	public boolean			isFamily;

	public static String	nonFamilyListUrl	= "";

	public boolean			isNewsPaper;

	public String			extraUrl;

	public static String	friendSmsText;
	public boolean			mandatory;
	/**
	 * Set by each mode 3 check so that a later mode 2 check can cancel it.
	 */
	public static UpgradeCheck	instance;

	public boolean	cancelled;
	private boolean	confirmed;


	public UpgradeCheck(final short mode, final boolean autoMode)
	{
		super(null);
		this.mode  = mode;
		this.autoMode  = autoMode;
		final String[]	pair;
		switch (mode)
		{
			case 0:
				// The label must split on "##" into at least two parts; they are shown on two
				// lines.
				pair = StringUtil.split(App.labels[26], "##");
				setMessage(new StringBuffer()
					.append(pair[0]).append("\n").append(pair[1]).toString());
			break;
			case 1:
				pair = StringUtil.split(App.labels[27], "##");
				setMessage(new StringBuffer()
					.append(pair[0]).append("\n").append(pair[1]).toString());
			break;
			case 2:
				pair = StringUtil.split(App.labels[30], "##");
				setMessage(new StringBuffer()
					.append(pair[0]).append("\n").append(pair[1]).toString());
			break;

		}
		// modes 1 and 3 are skipped while another check is running, and show no screen then
		if (running && (mode == 1 || mode == 3))
			return;
		// In auto mode this screen is shown at once; otherwise the check runs with no screen of
		// its own.
		if (autoMode)
			App.setScreen(this);
		if (mode == 3)
			UpgradeCheck.instance = this;
		if (mode == 2 && running)	// cancel the running check of mode 3
			if (instance != null)
				instance.cancelled = true;

		if (App.currentPage != null)
			npKey = App.currentPage.id;
		// A check that is not skipped starts its thread even while another one runs; it then waits
		// for the App.exitCommand lock held by that run.
		new Thread(this).start();
	}
	
	/**
	 * message is static, so this changes the text of whichever UpgradeCheck screen is showing;
	 * flushScreen repaints it.
	 */
	private void setMessage(final String msg)
	{
		message = msg;
		flushScreen();
	}


	public final void onResult(final Element cmd)
	{
		if (cmd == openPageCmd || cmd == openLinkCmd)
		{
			try
			{
				// The app is closed after the request even when the platform cannot open the link.
				App.midlet.platformRequest(url);
			}
			catch (final ConnectionNotFoundException e)
			{
			}
			App.midlet.destroyApp(true);
		}
		else if (cmd == okCmd)
		{
			// With notifications disabled, later mandatory checks no longer show the blocking
			// alert, because run tests this flag first.
			App.notificationsEnabled  = false;
			App.saveSettings();
			// Wakes the worker thread blocked in run while the mandatory upgrade alert is shown,
			// so it can go on with the check; confirmed tells it not to wait when it gets there later.
			synchronized (this)
			{
				confirmed = true;
				notify();
			}
			if (autoMode)
				App.setScreen(this);
			else
				App.setScreen(MainCanvas.previousScreen);
		}
		else if (cmd == cancelCmd)
		{
			// Family checks go back with command 5, a check on the currently reported paper with
			// command 10, anything else to the previous screen.
			if (isFamily)
				App.runCommand(5);
			else if (isNewsPaper
				&& cachedPaper.id.equals(App.reportKey))
				App.runCommand(10);
			else
				App.setScreen(MainCanvas.previousScreen);
		}
		else if (cmd == retryCmd)
		{
			if (isFamily)
			{
				final FamilyMember	fm;
				// If the reported member is no longer stored, the user is sent back with command 5
				// and shown label 32 instead of the previous screen.
				if ((fm = RmsStore.loadMember(App.reportKey)) == null)
				{
					App.runCommand(5);
					App.showAlert(null, App.labels[32],
							2, null, null, null, null, false);
					return;
				}
			}
			else if (isNewsPaper
				&& cachedPaper.id.equals(App.reportKey))
					App.categoriesScreen.showPage(App.currentPage, false);
			App.setScreen(MainCanvas.previousScreen);
		}
		else if (cmd == restartCmd)
		{
			new UpgradeCheck((short)0, true);
		}
		else if (cmd == App.exitCommand)
			App.midlet.notifyDestroyed();
	}

	public final void run()
	{
		// Every check locks the same object, so a second thread blocks here until the running one
		// finishes.
		synchronized (App.exitCommand)
		{
			running  = true;
			try
			{
				cachedPaper = RmsStore.loadMember(npKey);
				final String	app;
				// The src parameter is added only when the application descriptor defines it.
				String	src	= App.midlet.getAppProperty("src");
				app = new StringBuffer()
					.append("act=upgradeCheck&fKey=").append(App.familyKey)
					.append("&npKey=").append(npKey != null ? npKey : "")
					.append("&npListVer=").append(App.npListVersion != null ? App.npListVersion : "")
					.append("&ctListVer=").append(cachedPaper != null ? cachedPaper.note : "")
					.append("&splashId=").append(App.splashId)
					.append(src != null ? "&src=" + src : "")
					.toString()
				;
				App.flushUsageReports();
				final byte[]		response;
				final Vector		newItems;
				// Synchronous download at priority 1 with no listener; the POST body is the usage
				// report built after the flush above.
				response = Network.getInstance().download(
					new NetMessage(2,
									app, "POST",
									App.buildUsageReport(),
									1, null, false)
				);
				newItems = ResponseParser.parseSettings(
								response, this);
				// A check cancelled by a mode 2 request ends here with no further screen change,
				// and the finally block still clears running.
				if (cancelled)
					return;
				final boolean	upgraded;
				if (!"Success".equals(status) && !"paperDeleted".equals(status))
				{
					// Any status other than the two accepted ones, a missing one too, is a failure.
					throw new Exception();
				}
				else
				{
					// Stored usage reports are dropped only once the server accepted them.
					RmsStore.deleteStore("USAGE_REPORTS");

					if ("paperDeleted".equals(status))
					{
						// The server deleted the paper: it is removed locally, the user goes back
						// with command 5 and sees the reason, and nothing else is updated.
						RmsStore.deleteMember(cachedPaper);
						App.runCommand(5);
						App.showAlert(null,
							reason != null ? reason : App.labels[32],
							2, null, null, null, null, false);
						return;
					}

					App.saveCredentials();
					// Example: prefix plus "res=240x320&clientId=…&appVer=…&brand=…&"; the
					// trailing '&' lets request parameters be appended directly.
					App.serverUrl  = new StringBuffer().append(App.serverPrefix)
					.append("res=").append(MenuScreen.screenWidth).append("x").append(MenuScreen.screenHeight)
					.append("&clientId=").append(App.clientId).append("&appVer=").append(App.appVersion)
					.append("&brand=").append(App.brand)
					.append('&').toString();
					Network.baseUrl	= App.serverUrl;

					if (url != null)
					{
						// A mandatory upgrade with notifications on blocks this thread until okCmd
						// sets confirmed; with notifications off it goes on at once. An optional
						// upgrade shows the link and ends the run here, skipping every update
						// below.
						if (mandatory && App.notificationsEnabled)
						{
							App.showAlert(null, App.labels[33],
								1, openPageCmd, okCmd, this, null, false);
							synchronized (this)
							{
								while (!confirmed)
									wait();
							}
						}
						else if (!mandatory)
						{
							App.showAlert(null, App.labels[34],
								1, openLinkCmd, null, this, null, false);
							return;
						}
					}

					if (isFamily)
					{
						if (autoMode)
						{
							final String[]	lines	= StringUtil.split(
														App.labels[29], "##");
							setMessage(new StringBuffer()
								.append(lines[0]).append("\n").append(lines[1]).toString());
						}
						if (newItems.size() > 0)
						{
							Vector	oldItems;
							oldItems	= RmsStore.loadMembers("IN_FAMILY_LIST");
							FamilyMember	newItem;
							// New members missing from the stored family list are flagged, except
							// on the first run.
							for (int i = 0; i < newItems.size() && !App.firstRun; ++i)
							{
								newItem	= (FamilyMember)newItems.elementAt(i);
								if (!oldItems.contains(newItem))
									newItem.flagged	= true;
							}
							// Stored family members absent from the new list are deleted, and
							// members now in the family list are deleted from the non-family list.
							for (int i = 0; i < oldItems.size(); ++i)
							{
								newItem	= (FamilyMember)oldItems.elementAt(i);
								if (!newItems.contains(newItem))
									RmsStore.deleteMember(newItem);
							}
							oldItems	= RmsStore.loadMembers("NON_FAMILY_LIST");
							for (int i = 0; i < oldItems.size(); ++i)
							{
								newItem	= (FamilyMember)oldItems.elementAt(i);
								if (newItems.contains(newItem))
									RmsStore.deleteMember(newItem);
							}

							for (int i = 0; i < newItems.size(); ++i)
							{
								newItem = (FamilyMember)newItems.elementAt(i);
								if (App.downloadLogos)
									newItem.photo = downloadBytes(newItem.subtitle);
								// For the "hunt" family a member with no stored categories is
								// saved with note "0" and different save flags; downloadLogos
								// decides whether each logo is fetched first.
								if (RmsStore.loadCategories(newItem.id).size() <= 0
										&& "hunt".equals(App.familyKey))
								{
									newItem.note	= "0";
									RmsStore.saveMember(newItem, false, false);
								}
								else
									RmsStore.saveMember(newItem, true, false);
							}
						}
						else if (mode != 1)
							throw new Exception();
						upgraded	= true;
					}
					else if (isNewsPaper)
					{
						if (autoMode)
						{
							final String[]	lines	= StringUtil.split(App.labels[30], "##");
							setMessage(new StringBuffer()
								.append(lines[0]).append("\n").append(lines[1]).toString());
						}
						FamilyMember	paper;
						// Only a reply with exactly one paper that has categories counts as a
						// newspaper upgrade; that paper keeps the cached logo.
						if (newItems.size() == 1)
							paper	= (FamilyMember)newItems.elementAt(0);
						else
							paper	= null;

						if (paper != null && paper.categories.size() > 0)
						{
							paper.photo	= cachedPaper.photo;
							paper.needsSync	= false;
							RmsStore.saveMember(paper, true, true);
							upgraded	= true;
						}
						else
							upgraded	= false;
					}
					else
						upgraded	= false;
					newItems.removeAllElements();

					if (extraUrl != null)
					{
						if (autoMode)
						{
							final String[]	lines	= StringUtil.split(App.labels[31], "##");
							setMessage(new StringBuffer()
								.append(lines[0]).append("\n").append(lines[1]).toString());
						}
						// downloadBytes gives null when the download fails or is not a valid
						// image, and that null is what gets saved.
						RmsStore.saveSplash(downloadBytes(extraUrl));
					}

					FamilyMember	fm;
					// A cached paper without a logo gets it downloaded from its subtitle link and
					// stored on its current record.
					if (cachedPaper != null && cachedPaper.photo == null)
					{
						fm = RmsStore.loadMember(cachedPaper.id);
						if (fm != null)
						{
							fm.photo = downloadBytes(cachedPaper.subtitle);
							RmsStore.saveMember(fm, false, true);
						}
					}
					App.openPage(App.reportKey);
					// A cancel arriving while the page was opening ends the run before any screen
					// change.
					if (cancelled)
						return;

					// Auto mode moves on with command 5 or 10; otherwise an alert offers cancelCmd
					// and retryCmd, handled in onResult.
					if (upgraded && isFamily)
					{
						if (autoMode)
						{
							final boolean	firstTime	= App.firstRun;
							App.runCommand(5);
							if (!firstTime)
								App.showAlert(null, App.labels[94],
									2, null, null, null, null, false);
						}
						else
							App.showAlert(null, App.labels[35],
								1, cancelCmd, retryCmd, this, null, true);
					}
					else if (upgraded && isNewsPaper)
					{
						if (autoMode)
						{
							App.runCommand(10);
						}
						else
							App.showAlert(null, App.labels[36],
								1, cancelCmd, retryCmd, this, null, true);
					}
					else if (autoMode && mode == 2)
					{
						App.runCommand(5);
						App.showAlert(null, App.labels[37],
							2, null, null, null, null, false);
					}
					else if (autoMode && mode  == 1)
					{
						if (url == null)
							App.showAlert(null, App.labels[38],
								2, null, null, null, App.categoriesScreen, false);
						else
							App.setScreen(App.categoriesScreen);
					}
				}
			}
			catch (final Exception e)
			{
				e.printStackTrace();
				// On the first run settings are reset and the user may restart with a new mode 0
				// check or exit; later failures only change screens in auto mode.
				if (App.firstRun)
				{
					App.resetSettings();
					App.showAlert(null,
						new StringBuffer("\n").append(App.labels[39]).append("\n")
						.toString(), 1, restartCmd, App.exitCommand,
						this, null, false);
				}
				else if (autoMode)	// back to the caller's context
					switch (mode)
					{
						case 1:
							App.setScreen(App.categoriesScreen);
						break;
						case 2:
							App.runCommand(5);
							App.showAlert(null, App.labels[40],
								2, null, null, null, null, false);
					default: break;
					}
			}
			finally
			{
				// Runs on every return path, including the paper deletion, optional upgrade and
				// cancel exits, so running is always cleared; the logo refresh still happens
				// inside the lock.
				running	= false;
				if (ImageCache.highMemory)
					refreshLogo();
			}
		}
	}

	/**
	 * Fetches the showAds page for npKey and, when its last layout entry has flag 2, downloads
	 * that entry's text as an image into App.logoImage; any failure leaves the logo as it was.
	 */
	private void refreshLogo()
	{
		LayoutSpec	layout	= null;
		if (npKey == null)
			return;
		try
		{
			final byte[]	chunk;
			final ScreenSpec	page;
			new ResponseParser();
			chunk	= Network.getInstance().download(
						new NetMessage(2,
							new StringBuffer(
								"act=showAds&fKey=").append(App.familyKey).append("&npKey=").append(npKey)
							.toString(),
							"GET", null, 0, null, false));
			if ((page	= ResponseParser.parsePage(chunk)) == null)
				return;
			// the last layout entry of the page is used
			for (int i = 0; i < page.items.size(); ++i)
				if (page.items.elementAt(i) instanceof LayoutSpec)
					layout	= (LayoutSpec)page.items.elementAt(i);
			if (layout != null && layout.layoutFlags == 2)
				App.logoImage	= FamilyListScreen.decodeImage(Network.getInstance().download(
					new NetMessage(2,
						layout.text, "GET", null, 0, null, false)));
		}
		catch (final Exception e)
		{
		}
	}

	/**
	 * Returns null instead of throwing when the download fails or the bytes are not a valid image.
	 */
	private static byte[] downloadBytes(final String url)
	{
		final byte[]	chunk;
		try
		{
			chunk	= Network.getInstance().download(
					new NetMessage(2, url,
						"GET", null, 1, null, false));
			if (!App.isValidImage(chunk))
				return null;
		}
		catch (final Exception e)
		{
			return null;
		}
		return chunk;
	}

	public final void onRootCommand(final int action)
	{
	}
	
	public final void onUnhandledCommand(final int cmd)
	{
	}


	public final void paintContent()
	{
		if (FormLayout.pageBody.filled)
			drawBoxPlain(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight,
				FormLayout.pageBody.radius, FormLayout.pageBody.outlined, FormLayout.pageBody.outlineColor, FormLayout.pageBody.borderWidth,
				FormLayout.pageBody.fillColor, FormLayout.pageBody.filled);
		else
			drawPanel(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
		if (message != null)
			drawWrappedText(message,
				0 + MenuScreen.screenWidth / 2, 0
					+ MenuScreen.screenHeight / 2
					- FormLayout.leftButton.lineHeight - FormLayout.progressDot.height / 2,
				FormLayout.leftButton.face, FormLayout.leftButton.style,
				FormLayout.leftButton.size, FormLayout.leftButton.padding, FormLayout.leftButton.lineGap,
				Graphics.HCENTER | Graphics.BOTTOM);
	}

	public final void onShown()
	{
		// The animation only runs for checks shown in auto mode, but is stopped whenever the
		// screen is hidden.
		if (autoMode)
			App.progressAnimation.startAnimation(FormLayout.pageBody.fillColor);
	}

	public final void onHidden()
	{
		App.progressAnimation.stopAnimation();
	}

}
