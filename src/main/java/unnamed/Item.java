/*
 * Plain holder pairing a name and a string value with a flag.
 */
package unnamed;

public final class Item {

	public String name;
	
	public String value;
	public boolean flag;
	
}
