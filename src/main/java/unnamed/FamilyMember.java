/*
 * Holds one stored list entry, which RmsStore writes field by field. The constructor makes
 * subtitle, extra and categories non-null and sets position to -1.
 */
package unnamed;

import java.util.Vector;

public final class FamilyMember
{
	public byte[] photo;
	public String group;
	public String detail;
	public String id;
	public String title;
	public boolean inFamily;
	public String note;
	public String subtitle;
	public boolean flagged;
	public int position;
	public Vector categories;
	public String extra;
	public boolean hidden;
	public boolean pinned;
	public boolean needsSync;

	public FamilyMember()
	{
		this.subtitle = "";
		this.position = -1;
		this.extra = "";
		this.categories = new Vector(1, 1);
	}

	/**
	 * Equality depends on id alone, so this.id must be non-null.
	 */
	public final boolean equals(Object obj)
	{
		if (obj instanceof FamilyMember)
		{
			return this.id.equals(((FamilyMember) obj).id);
		}
		return false;
	}
}
