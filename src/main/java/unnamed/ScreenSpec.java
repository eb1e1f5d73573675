package unnamed;

import java.util.Vector;

/**
 * One parsed page: its records and ads in page order, and the title-bar ad.
 */
public final class ScreenSpec {
    /**
     * Starts with room for one element and grows by one, so each added element past the first
     * copies the array.
     */
    public Vector items = new Vector(1, 1);
    public LayoutSpec parent;
    public short typeCode;
    public String title;
    /** send act=showAds when shown */
    public boolean secure;
    /** page logo link */
    public String url;
    /** subscription id */
    public String label;
    /** response status */
    public String name;
}
