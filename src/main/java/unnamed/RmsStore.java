/*
 * Persists settings, app state, a splash image, list members and their categories in MIDP record
 * stores. Records are written through addRecord or updateRecord, which prepend a one-byte
 * checksum, and are read back through readRecord or stripChecksum, which remove it. Members live
 * in two stores chosen by inFamily, and two in-memory tables map each member id to its record id.
 * loadFamily fills these tables, so it must run before loadMember, saveMember or deleteMember can
 * find existing records. Each member's categories get their own store named after the member id,
 * and most failures are caught and dropped.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RmsStore implements RecordComparator
{
	/**
	 * Guards the raw add, update and read calls below; the member methods also synchronize on the
	 * class.
	 */
	public static Object lock;
	private static RmsStore instance;
	/**
	 * Maps member id to record id, as a decimal string, for the IN_FAMILY_LIST store; filled by
	 * loadIndex and kept current by saveMember and deleteMember.
	 */
	private static final Hashtable inFamilyIndex;
	/**
	 * Same mapping for the NON_FAMILY_LIST store; saveMember removes an id from one table when it
	 * puts the id into the other.
	 */
	private static final Hashtable nonFamilyIndex;
	/**
	 * Creates the single instance on first call; loadMembers passes that instance as its sort
	 * comparator.
	 */
	public static RmsStore getInstance()
	{
		if (instance == null)
		{
			instance = new RmsStore();
		}
		return instance;
	}

	static
	{
		lock = new Object();
		inFamilyIndex = new Hashtable();
		nonFamilyIndex = new Hashtable();
	}

	private RmsStore()
	{
	}

	/**
	 * Copies the resource 1024 bytes at a time into a growing buffer. A missing resource leaves is
	 * null, so both the read and the close throw and are caught.
	 */
	public final byte[] readResource(String path)
	{
		byte[] arr = null;
		InputStream is = null;
		try
		{
			is = this.getClass()
				.getResourceAsStream(path);
			// Read to the end, since available() and a single read may give fewer bytes than the
			// resource holds; any failure returns null.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = is.read(buf, 0, buf.length)) != -1)
			{
				baos.write(buf, 0, n);
			}
			arr = baos.toByteArray();
		}
		catch (Exception ex)
		{
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (Exception e)
			{
			}
		}
		return arr;
	}

	public static void closeStore(RecordStore rs)
	{
		try
		{
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	public static void deleteStore(String name)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Rewrites the FAMILY store with one record holding the client id, family name, list version
	 * and two flags, in the order loadFamily reads them, then rewrites the app state too.
	 */
	public static void saveFamily()
	{
		RecordStore rs = null;
		try
		{
			// Deleting the store first keeps exactly one record in it; deleteStore ignores a store
			// that does not exist.
			RmsStore.deleteStore("FAMILY");
			rs = RecordStore.openRecordStore("FAMILY", true);
			ByteArrayOutputStream baos = 
				new ByteArrayOutputStream();
			DataOutputStream daos = 
				new DataOutputStream(baos);
			daos.writeUTF(App.clientId);
			daos.writeUTF(App.familyName);
			daos.writeUTF(App.npListVersion);
			daos.writeBoolean(App.groupByLanguage);
			daos.writeBoolean(App.downloadLogos);
			RmsStore.addRecord(rs, baos.toByteArray());
			daos.close();
			baos.close();
			RmsStore.saveAppState();
		}
		catch (Exception e)
		{
		}
		finally
		{
			RmsStore.closeStore(rs);
		}
	}

	/**
	 * Restores settings from the first FAMILY record, then rebuilds both id tables and the app
	 * state. A missing store makes openRecordStore throw, so the catch resets settings and the id
	 * tables are not loaded.
	 */
	public static void loadFamily()
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("FAMILY", false);
			RecordEnumeration re = 
				rs.enumerateRecords(null, null, false);
			if (re.hasNextElement())
			{
				int id = re.nextRecordId();
				byte[] data = RmsStore.readRecord(rs, id);
				// A null record failed its checksum and was deleted by readRecord, so defaults are
				// restored instead.
				if (data != null)
				{
					DataInputStream daos = null;
					if (data != null)
					{
						daos = new DataInputStream(
							new ByteArrayInputStream(
								data));
					}
					// The read order must match saveFamily exactly; a short record makes readUTF
					// throw, which also ends in resetSettings.
					App.clientId = daos.readUTF();
					App.familyName = 
						daos.readUTF();
					App.npListVersion = daos.readUTF();
					App.groupByLanguage = 
						daos.readBoolean();
					App.downloadLogos = 
						daos.readBoolean();
					daos.close();
				}
				else
				{
					RmsStore.closeStore(rs);
					App.resetSettings();
				}
			}
			RmsStore.loadIndex("IN_FAMILY_LIST", 
				inFamilyIndex);
			RmsStore.loadIndex("NON_FAMILY_LIST", 
				nonFamilyIndex);
			RmsStore.loadAppState();
		}
		catch (Exception e)
		{
			RmsStore.closeStore(rs);
			App.resetSettings();
		}
		finally
		{
			RmsStore.closeStore(rs);
		}
	}

	/**
	 * Adds an id-to-record-id entry for each decodable record in the store; a missing store leaves
	 * the table unchanged.
	 */
	private static void loadIndex(String storeName, 
		Hashtable index)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(storeName, false);
			RecordEnumeration re = 
				rs.enumerateRecords(null, null, false);
			while (re.hasNextElement())
			{
				int recordId = re.nextRecordId();
				byte[] data = RmsStore.readRecord(rs, 
					recordId);
				FamilyMember member = 
					RmsStore.decodeMember(data);
				// Record ids are kept as strings; findRecordId parses them back. A record that
				// failed its checksum (deleted by readRecord) is skipped.
				if (member != null)
				{
					index.put(member.id, recordId + "");
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			RmsStore.closeStore(rs);
		}
	}

	/**
	 * Replaces APP_STATE with one record holding the page title and then the subtitle.
	 */
	public static void saveAppState()
	{
		RecordStore rs = null;
		try
		{
			RmsStore.deleteStore("APP_STATE");
			rs = RecordStore.openRecordStore("APP_STATE", true);
			ByteArrayOutputStream baos = 
				new ByteArrayOutputStream();
			DataOutputStream daos = 
				new DataOutputStream(baos);
			daos.writeUTF(App.pageTitle);
			daos.writeUTF(App.pageSubtitle);
			RmsStore.addRecord(rs, baos.toByteArray());
			baos.close();
			daos.close();
		}
		catch (Exception e)
		{
		}
		finally
		{
			RmsStore.closeStore(rs);
		}
	}

	/**
	 * Reads the record that saveAppState wrote. The first string goes to openPage, and the second
	 * becomes both pageSubtitle and pageId. A missing store or a short record is ignored.
	 */
	private static void loadAppState()
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("APP_STATE", false);
			RecordEnumeration re = 
				rs.enumerateRecords(null, null, false);
			byte[] data = null;
			if (re.hasNextElement())
			{
				int recordId = re.nextRecordId();
				data = RmsStore.readRecord(rs, recordId);
				if (data != null)
				{
					DataInputStream dis = 
						new DataInputStream(
							new ByteArrayInputStream(
								data));
					App.openPage(dis.readUTF());
					App.pageSubtitle = 
						App.pageId = dis.readUTF();
					dis.close();
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			RmsStore.closeStore(rs);
		}
	}

	/**
	 * Keeps a single splash record; null or empty data leaves any stored splash in place.
	 */
	public static void saveSplash(byte[] data)
	{
		if (data == null || data.length <= 0)
		{
			return;
		}
		RecordStore rs = null;
		try
		{
			RmsStore.deleteStore("SPLASH");
			rs = RecordStore.openRecordStore("SPLASH", true);
			RmsStore.addRecord(rs, data);
		}
		catch (Exception e)
		{
		}
		finally
		{
			RmsStore.closeStore(rs);
		}
	}

	/**
	 * Returns the first splash record without its checksum, or null when the store is missing or
	 * empty or the record is corrupt.
	 */
	public static byte[] loadSplash()
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("SPLASH", false);
			RecordEnumeration re = 
				rs.enumerateRecords(null, null, false);
			byte[] data = null;
			if (re.hasNextElement())
			{
				int id = re.nextRecordId();
				data = RmsStore.readRecord(rs, id);
			}
			return data;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			RmsStore.closeStore(rs);
		}
	}

	/**
	 * Looks in the in-family table first, so that table wins if an id is in both; returns -1 when
	 * the id is in neither.
	 */
	private static int findRecordId(String memberId)
	{
		int recordId = -1;
		Hashtable index;
		if (RmsStore.inFamilyIndex.containsKey(memberId))
		{
			index = RmsStore.inFamilyIndex;
		}
		else
		{
			if (!RmsStore.nonFamilyIndex
				.containsKey(memberId))
			{
				return recordId;
			}
			index = RmsStore.nonFamilyIndex;
		}
		recordId = Integer.parseInt((String) index
			.get(memberId));
		return recordId;
	}

	/**
	 * Writes a member to the store picked by inFamily, updating its record if the table already
	 * holds one and adding a record otherwise. The stored copy is read first so that mergeMember
	 * can keep its position (when preservePosition is set) and its categories' checked flags.
	 * Categories are rewritten only when saveCategories is set and the list is not empty.
	 */
	public static synchronized void saveMember(
		FamilyMember member, boolean saveCategories, 
		boolean preservePosition)
	{
		RecordStore rs = null;
		try
		{
			// This must run before the other-list cleanup below, because loadMember finds the
			// stored copy through these tables.
			FamilyMember existing = RmsStore.loadMember(
				member.id);
			RmsStore.mergeMember(member, existing, 
				preservePosition);
			byte[] data = RmsStore.encodeMember(member);
			String storeName;
			if (member.inFamily)
			{
				storeName = "IN_FAMILY_LIST";
			}
			else
			{
				storeName = "NON_FAMILY_LIST";
			}
			// Opening with true creates the store the first time a member is saved into it.
			rs = RecordStore.openRecordStore(storeName, true);
			int recordId;
			Hashtable index = member.inFamily ? 
				RmsStore.inFamilyIndex : 
				RmsStore.nonFamilyIndex;
			Hashtable other = member.inFamily ? 
				RmsStore.nonFamilyIndex : 
				RmsStore.inFamilyIndex;
			// A member switching lists leaves the other store: its entry and record there are
			// deleted.
			String oldId = (String) other.remove(member.id);
			if (oldId != null)
			{
				RecordStore old = null;
				try
				{
					old = RecordStore.openRecordStore(member.inFamily ? 
						"NON_FAMILY_LIST" : "IN_FAMILY_LIST", false);
					old.deleteRecord(Integer.parseInt(oldId));
				}
				catch (Exception e)
				{
				}
				finally
				{
					RmsStore.closeStore(old);
				}
			}
			// The record id is looked up only in the index of the store chosen by inFamily.
			if (index.containsKey(member.id))
			{
				recordId = Integer.parseInt((String) index.get(member.id));
				RmsStore.updateRecord(rs, recordId, data);
			}
			else
			{
				recordId = RmsStore.addRecord(rs, data);
			}
			// Stores the record id as a string, for example record 7 becomes "7", matching what
			// loadIndex writes.
			index.put(member.id, recordId + "");
			if (saveCategories && 
				member.categories.size() > 0)
			{
				RmsStore.saveCategories(member.id, 
					member.categories);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			RmsStore.closeStore(rs);
		}
	}

	/**
	 * Reads one member and its categories from the store whose table holds the id; an unknown id
	 * returns null without opening a store. A corrupt record decodes to null, so setting
	 * categories throws and null is returned.
	 */
	public static synchronized FamilyMember loadMember(
		String memberId)
	{
		FamilyMember member = null;
		RecordStore rs = null;
		try
		{
			int recordId = RmsStore.findRecordId(memberId);
			String storeName;
			if (RmsStore.inFamilyIndex.containsKey(memberId))
			{
				storeName = "IN_FAMILY_LIST";
			}
			else
			{
				if (!RmsStore.nonFamilyIndex
					.containsKey(memberId))
				{
					return null;
				}
				storeName = "NON_FAMILY_LIST";
			}
			rs = RecordStore.openRecordStore(storeName, false);
			byte[] data = RmsStore.readRecord(rs, 
				recordId);
			member = RmsStore.decodeMember(data);
			member.categories = RmsStore.loadCategories(
				member.id);
		}
		catch (Exception e)
		{
		}
		finally
		{
			RmsStore.closeStore(rs);
		}
		return member;
	}

	/**
	 * Returns every decodable member of the named store, using the shared instance as comparator
	 * so they come back ordered by position; a missing store gives an empty vector.
	 */
	public static synchronized Vector loadMembers(
		String storeName)
	{
		Vector members = new Vector(1, 1);
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(storeName, false);
			RecordEnumeration re = 
				rs.enumerateRecords(null, 
					RmsStore.instance, false);
			while (re.hasNextElement())
			{
				int recordId = re.nextRecordId();
				byte[] data = RmsStore.readRecord(rs, 
					recordId);
				FamilyMember member = 
					RmsStore.decodeMember(data);
				if (member != null)
				{
					members.addElement(member);
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			RmsStore.closeStore(rs);
		}
		return members;
	}

	/**
	 * Receives raw records, so the checksum byte is removed before decoding. Orders by position
	 * ascending: positions 2 and 5 give -1, and equal positions give 0.
	 */
	public final int compare(byte[] data1, byte[] data2)
	{
		FamilyMember m1 = RmsStore.decodeMember(
			RmsStore.stripChecksum(data1));
		FamilyMember m2 = RmsStore.decodeMember(
			RmsStore.stripChecksum(data2));
		if (m2 == null || m1 == null)
		{
			// Undecodable records sort after valid ones.
			return 1;
		}
		if (m1.position < m2.position)
		{
			return -1;
		}
		if (m1.position == m2.position)
		{
			return 0;
		}
		return 1;
	}

	/**
	 * Removes the member from both tables, drops its categories store, and deletes its record from
	 * the store the table lookup pointed to.
	 */
	public static synchronized void deleteMember(
		FamilyMember member)
	{
		RecordStore rs = null;
		try
		{
			int recordId = RmsStore.findRecordId(member.id);
			String storeName;
			// The record is in the store whose index holds the id, as in loadMember.
			if (RmsStore.inFamilyIndex.containsKey(member.id))
			{
				storeName = "IN_FAMILY_LIST";
			}
			else
			{
				storeName = "NON_FAMILY_LIST";
			}
			// Both tables are cleared only after the lookups above, which still needed them.
			RmsStore.inFamilyIndex.remove(member.id);
			RmsStore.nonFamilyIndex.remove(member.id);
			RmsStore.deleteStore(member.id + "_categories");
			// An id in neither index (-1) has no record left to delete; this throws then.
			rs = RecordStore.openRecordStore(storeName, false);
			rs.deleteRecord(recordId);
		}
		catch (Exception e)
		{
		}
		finally
		{
			RmsStore.closeStore(rs);
		}
	}

	/**
	 * Serializes the member in a fixed order that decodeMember mirrors, with the photo bytes
	 * appended last. A null string field makes writeUTF throw, and null is returned.
	 */
	private static byte[] encodeMember(
		FamilyMember member)
	{
		byte[] result = null;
		if (member == null)
		{
			return null;
		}
		try
		{
			ByteArrayOutputStream baos = 
				new ByteArrayOutputStream();
			DataOutputStream daos = 
				new DataOutputStream(baos);
			daos.writeInt(member.position);
			daos.writeUTF(member.group);
			daos.writeUTF(member.id);
			daos.writeUTF(member.title);
			daos.writeUTF(member.detail);
			daos.writeUTF(member.note);
			daos.writeBoolean(member.inFamily);
			daos.writeUTF(member.subtitle);
			daos.writeBoolean(member.flagged);
			daos.writeUTF(member.extra);
			daos.writeBoolean(member.hidden);
			daos.writeBoolean(member.pinned);
			daos.writeBoolean(member.needsSync);
			// The photo gets no length prefix; decodeMember treats every byte after the last flag
			// as the photo.
			if (member.photo != null)
			{
				daos.write(member.photo);
			}
			result = baos.toByteArray();
			daos.close();
			baos.close();
		}
		catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * Returns null only for null data; otherwise it returns a member, and any fields after a
	 * failed read keep their constructor defaults.
	 */
	private static FamilyMember decodeMember(
		byte[] data)
	{
		if (data == null)
		{
			return null;
		}
		FamilyMember member = new FamilyMember();
		try
		{
			DataInputStream dis;
			dis = new DataInputStream(
				new ByteArrayInputStream(data));
			member.position = dis.readInt();
			member.group = dis.readUTF();
			member.id = dis.readUTF();
			member.title = dis.readUTF();
			member.detail = dis.readUTF();
			member.note = dis.readUTF();
			member.inFamily = dis.readBoolean();
			member.subtitle = dis.readUTF();
			member.flagged = dis.readBoolean();
			member.extra = dis.readUTF();
			member.hidden = dis.readBoolean();
			member.pinned = dis.readBoolean();
			member.needsSync = dis.readBoolean();
			// A record with no trailing bytes leaves photo null.
			if (dis.available() > 0)
			{
				byte[] buf = new byte[dis.available()];
				int len = dis.read(buf);
				byte[] photo = new byte[len];
				System.arraycopy(buf, 0, photo, 0, buf.length);
				member.photo = photo;
			}
			dis.close();
		}
		catch (Exception e)
		{
		}
		return member;
	}

	/**
	 * Clears needsSync on each in-family member that has it set and saves the member back with its
	 * position kept. Records come raw from the enumeration, which is why the checksum is stripped
	 * here.
	 */
	public static void resyncPending()
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("IN_FAMILY_LIST", 
				false);
			RecordEnumeration re = 
				rs.enumerateRecords(null, null, false);
			while (re.hasNextElement())
			{
				byte[] rec = re.nextRecord();
				rec = RmsStore.stripChecksum(rec);
				FamilyMember m = RmsStore.decodeMember(rec);
				// A record that fails its checksum decodes to null and is skipped.
				if (m != null && m.needsSync)
				{
					m.needsSync = false;
					RmsStore.saveMember(m, false, true);
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			RmsStore.closeStore(rs);
		}
	}

	/**
	 * Replaces the member's category store with one record per entry, in vector order. An empty
	 * vector returns before the delete, so the old categories stay. Each record holds index,
	 * title, detail, group, subtitle and checked, followed by the icon bytes.
	 */
	public static synchronized void saveCategories(String memberId, 
		Vector categories)
	{
		if (categories.size() <= 0)
		{
			return;
		}
		RmsStore.deleteStore(memberId + "_categories");
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(
				memberId + "_categories", true);
			for (int i = 0; i < categories.size(); i++)
			{
				CacheRecord cat = 
					(CacheRecord) categories.elementAt(i);
				ByteArrayOutputStream baos = 
					new ByteArrayOutputStream();
				DataOutputStream daos = 
					new DataOutputStream(baos);
				daos.writeInt(cat.index);
				daos.writeUTF(cat.title);
				daos.writeUTF(cat.detail);
				daos.writeUTF(cat.group);
				daos.writeUTF(cat.subtitle);
				daos.writeBoolean(cat.checked);
				if (cat.icon != null)
				{
					daos.write(cat.icon);
				}
				byte[] data = baos.toByteArray();
				daos.close();
				baos.close();
				RmsStore.addRecord(rs, data);
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			RmsStore.closeStore(rs);
		}
	}

	/**
	 * Copies state from the stored copy into the incoming member: the position when asked, and the
	 * checked flag for each category the stored list contains by equals. Nothing changes when
	 * either member is null.
	 */
	private static void mergeMember(FamilyMember target, 
		FamilyMember source, boolean preservePosition)
	{
		if (source == null || target == null)
		{
			return;
		}
		if (preservePosition)
		{
			target.position = source.position;
		}
		for (int i = 0; i < target.categories.size(); i++)
		{
			CacheRecord cc = 
				(CacheRecord) target.categories.elementAt(i);
			if (source.categories.contains(cc))
			{
				CacheRecord oldCat = 
					(CacheRecord) source.categories
						.elementAt(source.categories
							.indexOf(cc));
				cc.checked = oldCat.checked;
			}
		}
	}

	/**
	 * Rebuilds the member's category list by placing each record at its stored index, so the
	 * result follows index order rather than record order. For example, records with indexes 1
	 * then 0 yield the index-0 category first. A corrupt record deletes the whole category store
	 * and returns an empty list, and a missing store also gives an empty list.
	 */
	public static synchronized Vector loadCategories(
		String memberId)
	{
		Vector result = new Vector(1, 1);
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(
				memberId + "_categories", false);
			CacheRecord[] tmp = 
				new CacheRecord[rs.getNumRecords()];
			RecordEnumeration re = 
				rs.enumerateRecords(null, null, false);
			while (re.hasNextElement())
			{
				CacheRecord cat = new CacheRecord();
				int id = re.nextRecordId();
				byte[] data = RmsStore.readRecord(rs, id);
				if (data == null)
				{
					RmsStore.closeStore(rs);
					RmsStore.deleteStore(memberId + 
						"_categories");
					return result;
				}
				DataInputStream dis = 
					new DataInputStream(
						new ByteArrayInputStream(data));
				cat.index = dis.readInt();
				cat.title = dis.readUTF();
				cat.detail = dis.readUTF();
				cat.group = dis.readUTF();
				// Label and subtitle share the same stored subtitle string.
				cat.label = cat.subtitle = dis.readUTF();
				cat.checked = dis.readBoolean();
				byte[] buf = new byte[dis.available()];
				int len = dis.read(buf);
				byte[] photo = null;
				if (len > 0)
				{
					photo = new byte[len];
					System.arraycopy(buf, 0, photo, 0, buf.length);
				}
				cat.icon = photo;
				// An index outside 0 to count-1 throws, and the catch returns the list, which is
				// still empty at this point.
				tmp[cat.index] = cat;
				dis.close();
			}
			for (int i = 0; i < tmp.length; i++)
			{
				result.addElement(tmp[i]);
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			RmsStore.closeStore(rs);
		}
		return result;
	}

	/**
	 * Returns the payload without its leading checksum byte, or null for a null, empty or
	 * mismatching record.
	 */
	private static byte[] stripChecksum(byte[] record)
	{
		try
		{
			if (!RmsStore.verifyChecksum(record))
			{
				return null;
			}
			byte[] stripped = new byte[record.length - 1];
			System.arraycopy(record, 1, stripped, 0, 
				stripped.length);
			return stripped;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	/**
	 * Prepends the low eight bits of the sum of all bytes, which are signed. For example, {1,2,3}
	 * gives {6,1,2,3}, and {100,100} sums to 200, which is stored as -56.
	 */
	private static byte[] addChecksum(byte[] data)
	{
		int sum = 0;
		for (int i = 0; i < data.length; i++)
		{
			sum += data[i];
		}
		byte[] result = new byte[1 + data.length];
		result[0] = (byte) sum;
		System.arraycopy(data, 0, result, 1, data.length);
		return result;
	}

	/**
	 * Recomputes the sum from index 1 on and compares it, cut to a byte, with data[0]. A length-0
	 * array throws here, and stripChecksum turns that into null.
	 */
	private static boolean verifyChecksum(byte[] data)
	{
		if (data == null)
		{
			return false;
		}
		byte expected = data[0];
		int sum = 0;
		for (int i = 1; i < data.length; i++)
		{
			sum += data[i];
		}
		if (expected == (byte) sum)
		{
			return true;
		}
		return false;
	}

	/**
	 * Stores the data with a checksum prepended and returns the new record id, or -1 when the
	 * write fails.
	 */
	public static int addRecord(RecordStore rs, 
		byte[] data)
	{
		int recordId = -1;
		synchronized (lock)
		{
			try
			{
				data = RmsStore.addChecksum(data);
				recordId = rs.addRecord(data, 0, 
					data.length);
			}
			catch (Exception e)
			{
			}
		}
		return recordId;
	}

	/**
	 * Overwrites an existing record with the checksummed data; failures are dropped.
	 */
	private static void updateRecord(RecordStore rs, 
		int recordId, byte[] data)
	{
		synchronized (lock)
		{
			try
			{
				data = RmsStore.addChecksum(data);
				rs.setRecord(recordId, data, 0, 
					data.length);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Returns the record's payload or null. A record that fails the checksum is deleted here, so
	 * later reads no longer find it.
	 */
	public static byte[] readRecord(RecordStore rs, 
		int recordId)
	{
		synchronized (lock)
		{
			try
			{
				byte[] data = rs.getRecord(recordId);
				data = RmsStore.stripChecksum(data);
				if (data == null)
				{
					rs.deleteRecord(recordId);
				}
				return data;
			}
			catch (Exception e)
			{
				return null;
			}
		}
	}
}
