package unnamed;

// loads pages from the cache or over the network and reports them to a listener
public final class PageLoader extends ImageCache
{
	private ScreenListener listener;
	private ScreenSpec currentPage = null;

	public static String lastKey;

	public PageLoader(ScreenListener listener)
	{
		this.listener = listener;
	}

	// entry point — response arrives as a ResponseRecord
	public final ScreenSpec loadPage(ResponseRecord page)
	{
		// A string literal is interned, so every block locking on this same literal shares one
		// lock; loadPage and onResponse never overlap.
		synchronized ("Examplesoft")
		{
			// The key records which request is current; onResponse ignores replies for any other
			// key.
			lastKey = "" + page.uid;
			this.currentPage = (ScreenSpec) get(2, page.url);
			// A record with inline content becomes a one-item page without a network request.
			if (this.currentPage == null && (page.payload != null || page.title != null))
			{
				// single-item response -- wrap in ScreenSpec
				this.currentPage = new ScreenSpec();
				this.currentPage.typeCode = page.level;
				this.currentPage.secure = page.visible;
				this.currentPage.items.addElement(page);
			}
			else if (this.currentPage == null && page.url != null)
			{
				// cache miss — request it asynchronously, under the key onResponse checks
				NetMessage request = new NetMessage(2, page.url, "GET", null, 1, this, true);
				request.pageName = lastKey;
				ImageCache.loader.enqueue(request);
			}
			else if (this.currentPage == null && page.url == null)
			{
				this.currentPage = new ScreenSpec();
			}
			this.preload(this.currentPage, false, true, lastKey);
			if (ImageCache.highMemory)
			{
				this.reportShown(this.currentPage, "" + page.uid, page.level != 7);
			}
			return this.currentPage;
		}
	}

	// delivers an asynchronous response
	public final void onResponse(NetMessage request)
	{
		synchronized ("Examplesoft")
		{
			if (lastKey.equals(request.pageName))
			{
				ScreenSpec page;
				NamedValue entry;
				switch (request.type)
				{
					case 0:
						// image -- replace the cached entry with the decoded image
						this.remove(0, request.name);
						entry = new NamedValue(request.name, FamilyListScreen.decodeImage(request.payload), request.pageName);
						this.put(0, entry);
						break;
					case 2:
						// full page
						ResponseParser parser = new ResponseParser();
						page = parser.parsePage(request.payload);
						if (page != null)
						{
							// Type 4 pages are cached per record, then the break leaves the switch
							// without replacing currentPage; the listener is still notified.
							if (page.typeCode == 4)
							{
								// cache the first record of the response once per record of the current page
								for (int k = 0; k < this.currentPage.items.size(); ++k)
								{
									Object item;
									if ((item = this.currentPage.items.elementAt(k)) instanceof ResponseRecord)
									{
										// Element 0 of the response must exist, or elementAt
										// throws.
										ResponseRecord residual = (ResponseRecord) page.items.elementAt(0);
										entry = new NamedValue(request.name, residual, lastKey);
										this.put(2, entry);
									}
								}
								break;
							}
							entry = new NamedValue(request.name, page, request.pageName);
							this.put(2, entry);
							this.preload(page, false, true, lastKey);
							this.currentPage = page;
						}
						break;
					case 4:
						// merge the response into the current page
						parser = new ResponseParser();
						page = parser.parsePage(request.payload);
						if (page == null)
						{
							// An unparsable merge returns without notifying the listener.
							return;
						}
						ImageCache.mergeAds(page, this.currentPage);
						this.preload(this.currentPage, false, true, lastKey);
						break;
				}
				// This runs for every type that matches the current key, including types that no
				// case handles.
				this.listener.onSelect(this.currentPage, request);
			}
			return;
		}
	}

	// no-op here
	public final void onLoaded(String src)
	{
	}

	// network/parse error
	public final void onError(Exception e, NetMessage msg)
	{
		App.handleException(e, msg);
	}
}
