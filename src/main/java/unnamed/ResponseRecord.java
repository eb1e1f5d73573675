package unnamed;

import java.util.Vector;

/**
 * One headline or article of a page.
 */
public final class ResponseRecord {
    public String title;
    public short kind;
    public int uid;
    public short level;
    public boolean visible;
    public String message;
    public String imageLink;
    public String thumbnailLink;
    public int width;
    public int height;
    /** article link */
    public String url;
    public boolean compressed;
    /** inline article text, UTF-8 */
    public byte[] payload;
    /** "more" links and their labels */
    public Vector entries;
    /**
     * Untyped like entries, so readers must cast its elements; only the code that fills it fixes
     * their type.
     */
    public Vector extras;
    /** a next or previous page entry, not a headline */
    public boolean isPageTurn;
    /** 1-based position in the page */
    public int position;
}
