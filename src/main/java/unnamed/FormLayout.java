/*
 * Shared layout values, built once when the interface initializes and read by widgets such as
 * FormText; interface fields are implicitly public static final. The initializers run in
 * declaration order, so many entries take their position or size from entries above them. The
 * static helpers at the end may only read fields declared before the field they initialize: a
 * later field would still be null, and reading its width or height would throw
 * NullPointerException.
 */
package unnamed;

// layout constants for screens and widgets
public interface FormLayout
{
	// ── standard screen regions ──────────────────────────────
	Area titleBar     = new Area(0, 0, 240, 40,   0, 0, 0xFF722932, 1, 0xFFFAFAFA, true);
	TextStyle iconBack   = new TextStyle(20, 9,  1, 21, 1, 0xFF000000, 0xFF000000, 200, 20, 4);
	Icon headerIcon = new Icon(0, 0, 240, 40, 0, 120, 0, 17);
	/**
	 * This helper places the bar directly under titleBar, so titleBar must stay declared above it.
	 */
	Area footerBar    = initFooterBar();
	TextStyle iconClose  = new TextStyle(238, 0, 1, 17, 0, 0xFFFFFFFF, 0xFF000000, 240, 24, 4);
	Area bodyArea     = new Area(0, 297, 240, 23, 0, 0, 0xFF722932, 0, 0xFFDCEBF2, true, 0xFFFFFFFF);
	/**
	 * Its width comes from bodyArea.width (240), so it must follow bodyArea.
	 */
	TextStyle iconSearch = new TextStyle(5, 1, 1, 21, 0, 0xFF000000, 0xFF000000, bodyArea.width, 20, 4);
	TextStyle iconNext   = new TextStyle(3, 12, 1, 21, 0, 0xFFFFFFFF, 0xFF000000, bodyArea.width, 3, 4);

	Area sidebar      = new Area(1, 297, 120, 138,  0, 1, 0xFF000000, 1, 0xFFFAFAFA, true);
	Area tabBar       = new Area(4, 1, 6, 23, 0, 0, 0xFF000000, 0, 0xFFDA2C2E, true, 0xFFE87C7C);
	TextStyle iconHome    = new TextStyle(6, 1, 1, 21, 0, 0xFF000000, 0xFF000000, 230, 20, 4);
	TextStyle iconMenu    = new TextStyle(12, 1, 1, 21, 0, 0xFF000000, 0xFF000000, sidebar.width, 24, 4);
	/**
	 * leftButton, rightButton, titleIcon2 and initPopupPanel all subtract its barWidth or
	 * lineWidth, so it has to be declared before them.
	 */
	ScrollBar scrollBar = new ScrollBar(2, 6, 0, 0, 0xFF647CAA, 0xFFFAFAFA, 0);
	Area pageBody     = new Area(0, 63, 240, 234,  0, 0, 0xFF000000, 0, 0xFFCBD6DE, true);

	TextStyle iconSelect = new TextStyle(5, 1, 1, 21, 0, 0xFFFFFFFF, 0xFF000000, bodyArea.width, 20, 4);
	Area softKeyBar   = new Area(0, 297, 240, 23, 0, 0, 0xFF000000, 0, 0xFFDA2C2E, true, 0xFFE87C7C);

	/**
	 * Spans y 40 to 297 (40 + 257): from below titleBar, whose height is 40, to the row at y 297
	 * that bodyArea, sidebar and softKeyBar start on.
	 */
	Area contentPanel = new Area(0, 40, 240, 257,   0, 0, 0xFF000000, 0, 0xFFFAFAFA, true);
	Area headerPanel  = initHeaderPanel();

	// ── scrollable text layouts ──────────────────────────────
	TextStyle leftButton  = new TextStyle(0, 0, 1, 21, 0, 0xFF000000, 0xFF000000, 240 - scrollBar.barWidth - 2, 20, 4);
	/**
	 * Same arguments as leftButton. FormText's padding constructor picks this one, because
	 * wideLayout is still true at that point, and then copies it.
	 */
	TextStyle rightButton = new TextStyle(0, 0, 1, 21, 0, 0xFF000000, 0xFF000000, 240 - scrollBar.barWidth - 2, 20, 4);

	// ── list panel (popup/selection lists) ───────────────────
	Area listPanel  = new Area(2, 61, 236, 236, 10, 2, 0xFF000000, 1, 0xFFFAFAFA, true);
	/**
	 * Derived from listPanel and inset 5 on every side: x 2 + 5 = 7, y 61 + 5 = 66, width and
	 * height 236 - 10 = 226.
	 */
	Area listFrame  = new Area(listPanel.x + 5, listPanel.y + 5, listPanel.width - 10, listPanel.height - 10, 10, 0, 0xFFFF00FF, 3, 0x00FFFFFF, false);
	TextStyle listIcon = new TextStyle(5, 5, 1, 21, 0, 0xFF000000, 0x00FFFACB, listPanel.width, 20, 4);
	/**
	 * Width listPanel.width - 36 = 200 starting at x 18, which leaves 18 on each side of the
	 * 236-wide panel.
	 */
	Area listLabel  = new Area(18, 5, listPanel.width - 36, 24, 10, 0, 0xFF807AB4, 1, 0xFF807AB4, false);

	// ── popup panel ──────────────────────────────────────────
	Area popupPanel = initPopupPanel();
	/**
	 * Uses listPanel.width, 236, as its width, like listIcon.
	 */
	TextStyle popupIcon = new TextStyle(5, 0, 1, 17, 0, 0xFF000000, 0xFFFCF980, listPanel.width, 20, 4);

	// ── menu / selection panel ───────────────────────────────
	Area menuPanel  = new Area(0, 40, 240, 257,   0, 0, 0xFF000000, 0, 0xFFCBD6DE, true);
	/**
	 * The fourth value follows menuPanel.height, which is 257.
	 */
	ScrollBar menuScroll = new ScrollBar(2, 6, 30, menuPanel.height, 0xFF647CAA, 0xFFFAFAFA, 0);
	TextStyle menuIcon = new TextStyle(0, 0, 1, 21, 1, 0xFF000000, 0xFFFFFFFF, 235, 20, 4);
	Area menuHeader = new Area(10, 212, 220, 28, 7, 2, 0xFF000000, 1, 0xFFFFFFFF, true);

	// ── dialog panel ─────────────────────────────────────────
	Area dialogPanel  = new Area(0, 0, 240 - menuScroll.barWidth - 1, 30, 0, 0, 0xFF000000, 0, 0xFF8CABF5, true);
	/**
	 * The helper's returned area repeats dialogPanel's width formula, 240 - menuScroll.barWidth -
	 * 1, so menuScroll must be initialized before it.
	 */
	Area dialogCancel = initDialogCancel();
	/**
	 * dialogOk must initialize before dialogFrame, whose helper reads dialogOk.width and dialogOk.height.
	 */
	Area dialogOk     = initDialogOk();
	Area dialogFrame  = initDialogFrame();

	// ── info panel ───────────────────────────────────────────
	Area infoPanel  = initInfoPanel();
	/**
	 * infoPanel.y is titleBar.height + footerBar.height + 1, that is 40 + 23 + 1 = 64.
	 */
	Area infoHeader = new Area(0, infoPanel.y, 240, 19,   0, 0, 0xFF000000, 0, 0xFFFFFFFF, true);
	/**
	 * infoIcon2 repeats these arguments except the sixth.
	 */
	TextStyle infoIcon = new TextStyle(3, 1, 1, 17, 0, 0xFF000000, 0xFF000000, 240, 20, 4);
	TextStyle infoIcon2 = new TextStyle(3, 1, 1, 17, 0, 0xFFFFFFFF, 0xFF000000, 240, 20, 4);
	/**
	 * y is infoPanel.y + infoHeader.height + 2 = 64 + 19 + 2 = 85, so with height 214 the panel
	 * ends at 299.
	 */
	Area bodyPanel  = new Area(0, infoPanel.y + infoHeader.height + 2, 240, 214,   0, 0, 0xFF000000, 0, 0xFFCBD6DE, true);
	/**
	 * Same arguments as menuScroll, including menuPanel.height (257) as the fourth value.
	 */
	ScrollBar bottomScroll = new ScrollBar(2, 6, 30, menuPanel.height, 0xFF647CAA, 0xFFFAFAFA, 0);
	/**
	 * The width shrinks by bottomScroll.barWidth, so the bar is always narrower than 235 by
	 * exactly the scroll bar's width.
	 */
	Area bottomBar  = new Area(3, 1, 235 - bottomScroll.barWidth, 21, 0, 1, 0xFF000000, 1, 0xFFEEEFF1, true, 0xFFFFFFFF);

	// ── check/status icons ───────────────────────────────────
	TextStyle checkIcon  = new TextStyle(4, 2, 1, 17, 0, 0xFF535B5D, 0xFFFFFFFF, 225, 20, 4);
	Icon spinner    = new Icon(0, 0, 36, 36,    0, 0, 0, 6);
	TextStyle checkIcon2 = new TextStyle(4, 2, 1, 17, 0, 0xFF000000, 0xFFFFFFFF, 225, 20, 4);
	TextStyle checkIcon3 = new TextStyle(4, 2, 0, 0,  0, 0xFF000000, 0xFFFFFFFF, 225, 20, 4);
	Icon progressDot = new Icon(0, 0, 34, 34,  0, 103, 160, 20);

	// ── misc screen elements ─────────────────────────────────
	Area topBar      = new Area(footerBar.x, footerBar.y, 240, 23, 0, 0, 0xFF000000, 0, 0xFFDA2C2E, true, 0xFFE87C7C);
	/**
	 * x comes from topBar.x, which topBar copied from footerBar.x, 0.
	 */
	TextStyle titleIcon = new TextStyle(topBar.x, 1, 1, 21, 0, 0xFFFFFFFF, 0xFFFFFFFF, 240, 0, 0);
	TextStyle titleIcon2 = new TextStyle(0, 0, 1, 21, 1, 0xFF000000, 0xFF000000, 240 - scrollBar.barWidth - 2, 0, 0);
	Icon placeholderA = new Icon(0, 0, 0, 0,  0, 120, 160, 3);
	Icon placeholderB = new Icon(0, 0, 0, 0,  0, 120, 2, 17);
	Icon placeholderC = new Icon(0, 0, 0, 0,  0, 120, 318, 33);
	int[] tabIndices = new int[]{17, 21};
	/**
	 * y = titleBar.height + topBar.height + 1 = 40 + 23 + 1 = 64, and height = contentPanel.height
	 * - topBar.height = 257 - 23 = 234. Outline color, border width and fill are copied from
	 * contentPanel.
	 */
	Area footerPanel = new Area(0, titleBar.height + topBar.height + 1, 240, contentPanel.height - topBar.height,
	                             0, 0, contentPanel.outlineColor, contentPanel.borderWidth, contentPanel.fillColor, true);

	// ── static initializers ──
	// the helpers below also create objects that are discarded right away

	static Area initFooterBar()
	{
		new Icon(0, 0, 240, 40, 0, 240, 0, 24);
		// titleBar.height reads 40 here only because titleBar is initialized earlier in
		// declaration order.
		return new Area(0, titleBar.height, 240, 23, 0, 0, 0xFF000000, 0, 0xFFDA2C2E, true, 0xFFE87C7C);
	}

	static Area initHeaderPanel()
	{
		new Area(2, 0, 52, 0, 8, 0, 0xFFFF00FF, 1, 0x00FFFFFF, false);
		return new Area(62, 0, 174, 0, 8, 0, 0xFFFF00FF, 1, 0x00FFFFFF, false);
	}

	static Area initPopupPanel()
	{
		new ScrollBar(220, 200, 0, 0, 0xFF647CAA, 0xFFFAFAFA, 15);
		new Area(240 - scrollBar.lineWidth - 17, titleBar.height + listLabel.height + 5, 20, 30, 15, 0, 0xFFFF00FF, 1, 0x00FFFFFF, false);
		// y = titleBar.height + footerBar.height = 40 + 23 = 63, the row right under footerBar,
		// which is also pageBody's y.
		return new Area(0, titleBar.height + footerBar.height, 240, 22, 5, 0, 0xFFFF00FF, 1, 0xFFF0FFF0, true);
	}

	static Area initDialogCancel()
	{
		new TextStyle(3, 2, 1, 21, 0, 0xFF000000, 0xFFFFFFFF, 235, 20, 4);
		new Icon(0, 0, 0, 0, 0, 15, 15, 3);
		new Area(5, 0, 15, 15, 0, 2, 0xFF000000, 1, 0xFF000000, false);
		return new Area(0, 0, 240 - menuScroll.barWidth - 1, 30, 0, 0, 0xFFFF00FF, 1, 0xFF8CABF5, false);
	}

	static Area initDialogOk()
	{
		new TextStyle(30, 3, 1, 21, 0, 0xFF000000, 0xFFFFFFFF, 235, 20, 4);
		new Icon(0, 0, 26, 26, 0, 15, 15, 3);
		new Area(7, 7, 15, 15, 0, 2, 0xFF000000, 1, 0xFF000000, false);
		return new Area(0, 0, 240 - menuScroll.barWidth - 1, 49, 0, 0, 0xFFFF00FF, 1, 0xFF8CABF5, false);
	}

	static Area initDialogFrame()
	{
		// The shifts halve dialogOk's size; with height 49, 49 >> 1 is 24.
		new TextStyle(dialogOk.width >> 1, dialogOk.height >> 1, 1, 17,
		                0, 0xFF000000, 0xFFFFFFFF, dialogOk.width - 40, 3, 4);
		new TextStyle(35, 27, 1, 21, 0, 0xFF000000, 0xFFFFFFFF, dialogOk.width - 35, 20, 4);
		new Icon(0, 0, 0, 0, 0, 14, 24, 6);
		new Area(5, 15, 18, 18, 0, 2, 0xFF000000, 1, 0xFFC0C0C0, false);
		return new Area(0, 0, 240 - menuScroll.lineWidth - 1, 30, 15, 2, 0xFF807AB4, 1, 0xFFD3D3D3, false);
	}

	static Area initInfoPanel()
	{
		new TextStyle(60, 85, 1, 17, 0, 0xFF000000, 0xFF000000, 235, 17, 4);
		new Icon(0, 0, 60, 60, 0, 60, 50, 3);
		// The x value is menuPanel.width (240) minus menuScroll.lineWidth minus 1, so it follows
		// the menu scroll bar's line width.
		new TextStyle(menuPanel.width - menuScroll.lineWidth - 1, 8, 1, 17, 0, 0xFF000000, 0xFFFFFFFF, 55, 24, 4);
		new Area(0, 0, 57, 18, 0, 1, 0xFF0000, 1, 0, false);
		new TextStyle(5, 3, 1, 21, 0, 0xFF000000, 0xFF000000, 55, 20, 4);
		return new Area(0, titleBar.height + footerBar.height + 1, 240, 233, 0, 0, 0xFFFF00FF, 0, 0xFFADBEC8, true);
	}
}
