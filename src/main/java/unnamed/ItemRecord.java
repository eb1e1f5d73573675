package unnamed;

import java.util.Vector;

/**
 * Record holding a few text fields, a flag and two lists.
 */
public final class ItemRecord
{
    public String label;
    public boolean enabled;
    public String description;
    public String icon;
    public String value;
    public Vector children;
    public Vector values;

    /**
     * Both lists start with capacity 1 and grow by one element per addition.
     */
    public ItemRecord()
    {
        children = new Vector(1, 1);
        values = new Vector(1, 1);
    }
}
