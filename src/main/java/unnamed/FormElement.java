/*
 * Holds the description of one form field in public fields, and maps the field's type keyword to a
 * numeric code through parseType.
 */
package unnamed;

import java.util.Vector;

public final class FormElement
{
	public short type;
	public String label;
	public String name;
	public String value;
	public String hint;
	public Vector options;

	public FormElement()
	{
		// With capacity 1 and increment 1, the Vector grows one slot per added option, and options
		// starts empty but not null.
		this.options = new Vector(1, 1);
	}

	// map type keyword to code
	// "single"=1, "multi"=2, "edit"=3, "confirm"=4, "info"=5, "list"=6, "imgLink"=7, "text"=8, otherwise -1
	public static short parseType(String typeName)
	{
		// Stays -1 when nothing matches. equals is case-sensitive, so "Single" gives -1. A null
		// typeName throws NullPointerException at the first comparison.
		short code = -1;
		if (typeName.equals("single"))
		{
			code = 1;
		}
		else if (typeName.equals("multi"))
		{
			code = 2;
		}
		else if (typeName.equals("edit"))
		{
			code = 3;
		}
		else if (typeName.equals("confirm"))
		{
			code = 4;
		}
		else if (typeName.equals("info"))
		{
			code = 5;
		}
		else if (typeName.equals("list"))
		{
			code = 6;
		}
		else if (typeName.equals("imgLink"))
		{
			code = 7;
		}
		else if (typeName.equals("text"))
		{
			code = 8;
		}
		return code;
	}
}
