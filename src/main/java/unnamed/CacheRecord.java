package unnamed;

import java.util.Hashtable;

/**
 * One category of a paper.
 */
public final class CacheRecord {
    public int index;
    /** category key */
    public String title;
    /** English name */
    public String detail;
    /** name in the paper's script */
    public String group;
    /** stored link */
    public String subtitle;
    /** link in use */
    public String label;
    /** hidden by the user */
    public boolean checked;
    public byte[] icon;
    /** time the page expires, 0 for never */
    public long expiry;
    /** cache keys to purge on expiry */
    public Hashtable pendingKeys = new Hashtable();

    public boolean equals(Object other) {
        // Equality is by category key alone; a record with a null title equals nothing, itself
        // included.
        return other instanceof CacheRecord && title != null && title.equals(((CacheRecord) other).title);
    }
}
