/*
 * Keeps a static label-to-RecordEntry table that register fills and handlePopup, find and
 * getDescription read. Popups are shown only while a CategoriesScreen is current.
 */
package unnamed;

import java.util.Hashtable;

public final class PopupRegistry {

	public static Hashtable registry = new Hashtable();
	
	
	public static void register(String label, RecordEntry temprecord) {
		
		// When a label is replaced, a changed phone drops the cached image keyed by the old
		// entry's name, and the old extra's enabled state carries over.
		if(registry.containsKey(label)) {
			RecordEntry oldRecord = (RecordEntry)registry.get(label);
			if(!oldRecord.phone.equals(temprecord.phone)) {
				ImageCache.removeByUrl(oldRecord.name);
			}
			
			if (oldRecord.extra != null && temprecord.extra != null){
				temprecord.extra.enabled = oldRecord.extra.enabled;
			}
		}
		registry.put(label, temprecord);
	}
	
	/**
	 * Returns false if the extra is enabled and the action button was not pressed, or if the
	 * current screen is not a CategoriesScreen; otherwise returns true even when nothing is shown.
	 * "showPopup" shows the popup in every case, while "suppPopup" shows it only on the action
	 * button.
	 */
	public static boolean handlePopup(String label, boolean actionButtonPressed) {
		RecordEntry record = find(label);
		
		if((record.extra != null && record.extra.enabled && !actionButtonPressed) || !(MainCanvas.currentScreen instanceof CategoriesScreen))
			return false;
		ItemRecord fr = null;//fr = form record for popup 
		
		if(record.address != null)
		{
			if(record.address.equals("showPopup") ||(record.address.equals("suppPopup") && actionButtonPressed)){ 
			if((fr = record.extra) != null){
				fr.label = label;
			(new FormRequestScreen(fr)).paintFrame(); //show popup
			}
			}
		}
		return true;
	}
	
	public static RecordEntry find(String  label) {
		
		return (RecordEntry)registry.get(label);
	}
	
	/**
	 * Returns the entry's email field as the description.
	 */
	public static String getDescription (String label){
		RecordEntry popupRecord  = (RecordEntry)registry.get(label);
		return popupRecord.email;
	}
}
