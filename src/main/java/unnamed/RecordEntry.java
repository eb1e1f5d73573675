/*
 * Holds name, phone, address, email and note strings plus an ItemRecord.
 */
package unnamed;

public final class RecordEntry {
	public String name;
	public String phone;
	public String address;
	public String email;
	public String note;
	public ItemRecord extra;
}
