/*
 * Keeps two static tables of NamedValue entries, picked by an int tag (0 for memoryCache, any
 * other value for diskCache), and queues GET requests for images and screens on the shared Network
 * with this object as the response listener. put runs a memory-pressure eviction before storing,
 * so a new entry is never the one evicted. Eviction drops entries tagged for pages other than
 * App.pageId until free memory rises above memoryLimit, and reports each evicted ScreenSpec
 * through onLoaded. preload decides which links of a screen to request, reportShown sends a
 * showAds report, and subclasses handle the replies through the abstract callbacks.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class ImageCache implements ResponseListener
{
	/**
	 * Static, so every instance shares both tables; each entry is stored under its own key field.
	 */
	public static Hashtable		memoryCache	= new Hashtable(),
								diskCache	= new Hashtable();

	/**
	 * Assigned by each constructor; load enqueues every request on it.
	 */
	public static Network		loader;

	/**
	 * Example: with more than 614400 bytes of total heap the limit is 307200 bytes of free memory,
	 * otherwise it is 153600 bytes.
	 */
	public static final int		memoryLimit	=	Runtime.getRuntime().totalMemory() > (150 * 1024 * 4)	?
													(Runtime.getRuntime().totalMemory() > (25 * 1024 * 4)	?
													(75 * 1024 * 4) : (50 * 1024 * 4))
												: (150 * 1024);
	/**
	 * Same threshold as the outer test above; preload and UpgradeCheck gate thumbnail loading and
	 * logo refreshing on it.
	 */
	public static final boolean	highMemory	= Runtime.getRuntime().totalMemory() > (150 * 1024 * 4);

	public ImageCache()
	{
		loader	= Network.getInstance();
		MenuScreen.memoryMonitor	= this;
	}

	public final void put(final int tag, final NamedValue entry)
	{
		// An entry with a null key or value is dropped silently, which is why get can treat a null
		// lookup as absent.
		if (entry.value == null || entry.key == null)
			return;
		collectGarbage();
		// An entry with an existing key replaces the earlier one.
		tableFor(tag).put(entry.key, entry);
	}

	private static Hashtable tableFor(final int tag)
	{
		if (tag == 0)
			return memoryCache;
		else
			return diskCache;
	}

	public final void remove(final int tag, final String key)
	{
		if (key == null)
			return;
		tableFor(tag).remove(key);
	}

	/** Evicts entries tagged for other pages while free memory is low. */
	public final void collectGarbage()
	{
		System.gc();
		// memoryCache is swept first, and diskCache only if memory is still low after that; the
		// last pass, with no page to spare, can also drop entries of the current page.
		if (evictUntilFree(memoryCache, App.pageId))
			evictUntilFree(diskCache, App.pageId);
		evictUntilFree(memoryCache, null);
	}
	/**
	 * Returns whether memory is still low after the pass; any exception ends the pass early and
	 * the result still reflects the memory state at that point.
	 */
	private boolean evictUntilFree(final Hashtable storage, String startKey)
	{
		try
		{
			NamedValue		entry;
			if (storage.size() > 0)
			{
				final Enumeration	keys;
				if (startKey == null)
					startKey	= "";
				keys	= storage.elements();
				// Each isMemoryLow call runs System.gc, and the loop stops as soon as free memory
				// passes the limit, so a pass may remove nothing.
				while (keys.hasMoreElements() && ImageCache.isMemoryLow())
				{
					entry	= (NamedValue)keys.nextElement();
					// Entries whose tag equals startKey are kept; a null tag never matches, so
					// such entries are always removable.
					if (!startKey.equals(entry.tag))
					{
						storage.remove(entry.key);
						// Only evicted ScreenSpec values are reported to the subclass, with the
						// entry's tag as the page.
						if (entry.value instanceof ScreenSpec)
							onLoaded(entry.tag);
						if (!ImageCache.isMemoryLow())
							break;
					}
				}
			}
		}
		catch (final Exception e)
		{
		}
		return ImageCache.isMemoryLow();
	}

	/**
	 * Removes every diskCache entry whose ScreenSpec label equals url; memoryCache is left alone.
	 */
	public static void removeByUrl(final String url)
	{
		final Enumeration	keys;
		NamedValue	entry;
		String	label;
		keys	= diskCache.elements();
		while (keys.hasMoreElements())
			if ((entry = (NamedValue)keys.nextElement()).value instanceof ScreenSpec
				&& (label = ((ScreenSpec)entry.value).label) != null
				&& label.equals(url))
				diskCache.remove(entry.key);
	}

	// true while free memory is at or below the limit
	private static boolean isMemoryLow()
	{
		// Example: with a limit of 307200, free memory of 400000 after gc gives false, and 300000
		// gives true.
		System.gc();
		if (Runtime.getRuntime().freeMemory() > ImageCache.memoryLimit)
			return false;
		return true;
	}

	public final Object get(final int tag, final String id)
	{
		if (id == null)
			return null;
		final NamedValue	entry;
		if ((entry = (NamedValue)tableFor(tag).get(id)) != null)
			return entry.value;
		return null;
	}

	/**
	 * Sends nothing for null or non-secure screens. "&pos=top" is added when the screen is not
	 * back-navigated or its parent is not vertically aligned as 1, and each such LayoutSpec item
	 * adds its horizontal alignment name. The request uses type 4 (priority 3) and is tagged with
	 * uid, or App.pageId when uid is null.
	 */
	public final void reportShown(final ScreenSpec screen, final String uid, final boolean backNavigating)
	{
		if (screen == null || !screen.secure)
			return;
		final StringBuffer	param;
		param	= new StringBuffer();
		if ((screen.parent != null
				&& screen.parent.verticalAlign != 1)
			|| !backNavigating)
			param.append("&pos=top");
		for (int i = 0; i < screen.items.size(); ++i)
			if (screen.items.elementAt(i) instanceof LayoutSpec
				&& ((LayoutSpec)(screen.items.elementAt(i))).verticalAlign != 1)
			{
				param.append("&pos=").append(
						LayoutSpec.verticalAlignName(
						((LayoutSpec)screen.items.elementAt(i)).horizontalAlign));
			}
		load(new StringBuffer("act=showAds&fKey=").append(App.familyKey)
				.append("&npKey=").append(App.reportKey)
				.append("&ctKey=").append(App.pageId)
				.append(uid == null ? "" : "&newsUid=" + uid)
				.append(param.toString()).toString(),
			4,
			uid == null ? App.pageId : uid);
	}


	/**
	 * Type picks the queue priority: 0 gives 5, 2 gives 1, 4 gives 3, any other type gives 10; the
	 * tag travels with the request as its pageName.
	 */
	public final void load(final String link, final int type, final String tag)
	{
		final NetMessage	req;
		int	priority;
		switch (type)
		{
			case 0:
			priority	= 5;
			break;
			case 2:
			priority	= 1;
			break;
			case 4:
			priority	= 3;
			break;
			default:
			priority	= 10;
		}
		req	= new NetMessage(type, link, "GET", null, priority, this, false);
		req.pageName	= tag;
		ImageCache.loader.enqueue(req);
	}

	/**
	 * Empties both tables without any onLoaded calls, unlike eviction.
	 */
	public static void clearAll()
	{
		memoryCache.clear();
		diskCache.clear();
		PopupRegistry.registry.clear();
	}
	/**
	 * Does not empty the tables; it only evicts under memory pressure.
	 */
	public final void clear()
	{
		collectGarbage();
	}

	/**
	 * Requests, as type 0 with the given tag, each link of the screen not already in memoryCache:
	 * its url when back-navigating, the parent's text when the parent's layoutFlags is 2, and one
	 * link per item.
	 */
	public final void preload(final ScreenSpec screen, final boolean full, final boolean backNavigating, final String tag)
	{
		if (screen == null)
			return;

		if (screen.url != null && backNavigating
			&& get(0, screen.url) == null)
			load(screen.url, 0, tag);
		if (screen.parent != null && screen.parent.layoutFlags == 2
			&& get(0, screen.parent.text) == null)
			load(screen.parent.text, 0, tag);
		for (int i = 0; i < screen.items.size(); ++i)
		{
			final Object	item	= screen.items.elementAt(i);
			final String	link;
			if (item instanceof ResponseRecord)
			{
				final ResponseRecord	record	= (ResponseRecord)item;
				// The thumbnail is used when loading fully on a high-memory device after a
				// finished sync, or on any type 6 screen that has one.
				if (full && record.thumbnailLink != null && highMemory && App.lastSyncDone
					|| record.thumbnailLink != null && screen.typeCode == 6)
				{
					if (get(0, record.thumbnailLink) != null)
						continue;
					link	= record.thumbnailLink;
				}
				else
				{
					// Otherwise the full image is loaded only when it exists and either this is a
					// type 7 screen, or loading is not full and the last sync has finished.
					if ((full || record.imageLink == null || !App.lastSyncDone)
							&& (record.imageLink == null || screen.typeCode != 7)
						|| get(0, record.imageLink) != null)
						continue;
					link	= record.imageLink;
				}
			}
			else
			{
				final LayoutSpec	layout;
				// Items that are neither records nor LayoutSpecs are skipped, as are layouts
				// aligned as 1, without flag 2, with no text, or already cached.
				if (!(item instanceof LayoutSpec)
					|| (layout = (LayoutSpec)item).verticalAlign == 1
					|| layout.layoutFlags != 2
					|| layout.text == null
					|| get(0, layout.text) != null)
					continue;
				link	= layout.text;
			}
			load(link, 0, tag);
		}
	}

	// Replaces the layout entries of screen with those of source, placed by their horizontal alignment.
	public static void mergeAds(final ScreenSpec source, final ScreenSpec screen)
	{
		for (int i = 0; i < screen.items.size(); ++i)
			if (screen.items.elementAt(i) instanceof LayoutSpec)
				screen.items.removeElementAt(i--);
		if (source.parent != null)
			screen.parent	= source.parent;
		int	insertAt;
		for (int i = 0; i < source.items.size(); ++i)
			if (source.items.elementAt(i) instanceof LayoutSpec)
				switch (((LayoutSpec)source.items.elementAt(i)).horizontalAlign)
				{
					// Each entry aligned as 2 is put at the front, so several of them end up in
					// reverse order.
					case 2:
						screen.items.insertElementAt((LayoutSpec)source.items.elementAt(i), 0);
					break;
					case 3:
						insertAt	= 0;
						// Example: with 5 items the entry goes to index 3 if the first item is a
						// LayoutSpec, else index 2; with 3 items it goes to index 1, and with none
						// it is appended.
						if (screen.items.size() > 3)
							insertAt	= screen.items.elementAt(0)	instanceof LayoutSpec
											? 3 : 2;
						else
							insertAt	= screen.items.size() / 2;
						if (insertAt < 0 || insertAt >= screen.items.size())
							screen.items.addElement((LayoutSpec)source.items.elementAt(i));
						else
							screen.items.insertElementAt((LayoutSpec)source.items.elementAt(i), insertAt);
					break;
					case 4:
						screen.items.addElement((LayoutSpec)source.items.elementAt(i));
				}
	}

	public abstract void onResponse(final NetMessage req);

	public abstract void onError(final Exception e, final NetMessage req);

	/**
	 * Receives the tag of each ScreenSpec entry evicted under memory pressure.
	 */
	public abstract void onLoaded(final String page);

}
