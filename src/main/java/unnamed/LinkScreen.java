package unnamed;

public final class LinkScreen implements CommandResultListener, ResponseListener, ToggleListener
{
	// --- Fields ---
	private Element cancelAction;
	private LayoutSpec pageInfo;
	private LinkScreen self;
	private MenuScreen returnScreen;
	private String url;
	private String pendingTarget;
	private PagedListView menu;

	// --- Constructor ---
	public LinkScreen(LayoutSpec pageInfo)
	{
		this.cancelAction = new Element("Cancel", null, null, 2, 1);
		this.pageInfo = pageInfo;
		// Kept so the async callbacks below can pass this screen as the network listener.
		this.self = this;
		// Captured at construction, so every exit returns to the screen shown before this one.
		this.returnScreen = MainCanvas.previousScreen;
		// A page with a form style shows the form and builds no link menu at all.
		if (this.pageInfo.style != null)
		{
			FormRequestScreen formScreen = 
				new FormRequestScreen(this.pageInfo.style);
			formScreen.sendListener = this;
			formScreen.paintFrame();
			return;
		}
		
		// Create menu from page links
		Area area = new Area(FormLayout.listPanel.x, FormLayout.listPanel.y, 
			FormLayout.listPanel.width, FormLayout.leftButton.lineHeight, 5, 
			FormLayout.listPanel.outlined, FormLayout.listPanel.outlineColor, 
			FormLayout.listPanel.borderWidth, FormLayout.listPanel.fillColor, 
			FormLayout.listPanel.filled);
		
		menu = new PagedListView(area, FormLayout.leftButton, 
			FormLayout.menuScroll, 3);
		
		for (int i = 0; i < pageInfo.texts.length; i++)
		{
			// Null entries are skipped, so menu positions no longer match array positions once a
			// gap appears; handleLink maps them back.
			if (pageInfo.texts[i] != null)
			{
				menu.addItem(new LinkItem(
					pageInfo.images[i], 
					null, null, false, true));
			}
		}
		
		menu.assignItem(MenuScreen.selectItem);
		menu.assignItem(cancelAction);
		menu.listener = this;
		
		// Only links are counted (not the two actions above), so a single link opens directly.
		if (menu.itemCount > 1)
		{
			App.setScreen(menu);
			return;
		}
		if (menu.itemCount > 0)
		{
			// Reached only when the menu holds a single item; the first link opens directly.
			this.handleLink(0, null);
		}
	}

	// --- CommandResultListener ---
	public final void onResult(Element e)
	{
		if (e == cancelAction)
		{
			App.setScreen(returnScreen);
			return;
		}
		if (e == MenuScreen.selectItem)
		{
			App.setScreen(returnScreen);
			this.handleLink(menu.selectedRow, null);
		}
	}

	// --- Process URL ---
	private void handleLink(int index, String override)
	{
		// The menu skips null entries, so its index counts only the links before it.
		for (int i = 0; override == null && i <= index; i++)
			if (this.pageInfo.texts[i] == null) index++;
		if (override == null) this.url = this.pageInfo.texts[index];
		else this.url = override;
		int posDest = -7;
		for (;;)
		{
			// Each search starts past the previous match, so the last "oadest=" occurrence is found.
			int oadest = this.url.indexOf("oadest=", posDest + 7);
			if (oadest == -1) break;
			posDest = oadest;
		}
		// With no "oadest=" in the url, posDest stays -7 and the whole url is kept.
		String substring = this.url.substring(posDest + 7);
		
		// HTTP: open browser
		if (substring.startsWith("http"))
		{
			App.openPlatformUrl(this.url);
			return;
		}
		
		// SMS
		if (substring.startsWith("sms"))
		{
			// Parses percent-encoded parts: phone between the colon and the question mark, body
			// after the equals sign.
			int iColon = substring.indexOf("%3A");
			int iQuestion = substring.indexOf("%3F", iColon);
			int iEquals = substring.indexOf("%3D", iQuestion);
			String phone = substring.substring(iColon + 3, iQuestion);
			String body = StringUtil.urlDecode(
				substring.substring(iEquals + 3));
			// Sent on its own thread so the UI thread is not blocked by the send.
			Thread sender = new Thread(new SmsSender(
				phone, body, true, this));
			sender.start();
			return;
		}
		
		// WTAI phone call: fetch page then call
		if (substring.startsWith("wtai"))
		{
			String phone = substring.substring(
				substring.indexOf("%3B") + 3);
			App.showAlert(null, 
				App.labels[101], 1, null, null, 
				null, null, false);
			// The number is kept in pendingTarget and dialed once the response arrives in
			// onResponse.
			Network.getInstance().enqueue(
				new NetMessage(3, 
					this.url, "GET", null, 1, 
					this, false));
			this.pendingTarget = phone;
			return;
		}
	}

	// --- ResponseListener ---
	public final void onError(Exception ex, NetMessage msg)
	{
	}

	public final void onResponse(NetMessage msg)
	{
		// A fresh response is also stored through download; failures there are ignored and the
		// call still goes ahead.
		if (!msg.cached)
		{
			try
			{
				Network.getInstance().download(
					new NetMessage(3, 
						msg.name, "GET", null, 1, 
						this.self, false));
			}
			catch (Exception ex)
			{
			}
		}
		App.setScreen(this.returnScreen);
		App.callNumber(this.pendingTarget);
	}

	// --- ToggleListener ---
	public final void onToggle(boolean show)
	{
		// A form ad has no link to ping (url stays null).
		if (show && this.url != null)
		{
			App.categoriesScreen.pager.load(
				this.url, 
				-1, null);
		}
	}

	// --- Navigate to external URL ---
	public final void navigate(String u)
	{
		this.handleLink(0, u);
	}
}
