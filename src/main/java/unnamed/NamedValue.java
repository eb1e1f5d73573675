/*
 * Plain holder for a key, a tag and an arbitrary object value.
 */
package unnamed;

public final class NamedValue {

	public String key;
	public String tag;
	public Object value;
	
	public NamedValue(String l, Object v, String tag) {

		key = l;
		value = v;
		this.tag = tag;
	}
}
