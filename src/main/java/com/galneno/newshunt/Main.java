package com.galneno.newshunt;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;
import unnamed.MainCanvas2;
import unnamed.MenuScreen;
import unnamed.RmsStore;
import unnamed.SplashScreen;

public class Main extends MIDlet {
	
    public void startApp() {
    	// The flag is set at the end of start-up, so a second startApp after a pause returns here
    	// without rebuilding screens or threads.
    	if(MainCanvas2.gprsFailed)
    		return;
		MainCanvas2.loadSettings();
		String version = getAppProperty("MIDlet-Version"); 
		String fk = getAppProperty("fKey");
		String cId = null;
		if(MainCanvas2.firstRun && (cId =  getAppProperty("clientId")) != null)
			MainCanvas2.clientId = cId;
		
		// A missing, empty or blank fKey falls back to "hunt", so familyKey is never null.
		if(fk == null || fk.equals("") || fk.trim().equals("")) fk = "hunt";
		// Settings are reset on first run, on a new MIDlet-Version, or when the family key
		// changes; the compare runs before the new values are stored below.
		if(MainCanvas2.firstRun || !version.equals(MainCanvas2.appVersion) || !fk.equals(MainCanvas2.familyKey)) {
			MainCanvas2.resetSettings();
		}	
		RmsStore.loadFamily();
			
		MainCanvas2.familyKey = fk;
		MainCanvas2.appVersion = version;	
		MainCanvas2.brand = getAppProperty("Brand");
		
		//setting the root url 
		MainCanvas2.serverPrefix = getAppProperty("baseUrl");
		// With no baseUrl property, the stored serverUrl becomes the prefix; otherwise the
		// property replaces it.
		if(MainCanvas2.serverPrefix == null) {
			MainCanvas2.serverPrefix = MainCanvas2.serverUrl;	
		}
		else {				
			MainCanvas2.serverUrl = MainCanvas2.serverPrefix;				
		}
		// Example: prefix "p?" on a 240x320 screen with no client id gives
		// "p?res=240x320&clientId=&appVer=...&brand=...&"; the trailing '&' lets callers append
		// more parameters.
		MainCanvas2.serverUrl =  MainCanvas2.serverPrefix + "res=" + MenuScreen.screenWidth + "x" + MenuScreen.screenHeight + 
		"&clientId=" + (MainCanvas2.clientId != null ? MainCanvas2.clientId : "") + "&appVer="+MainCanvas2.appVersion + "&brand=" + MainCanvas2.brand +"&"; 
		
		MainCanvas2.display = MainCanvas.getInstance();
		MainCanvas.display = Display.getDisplay(this);
		try{
			// A missing or unreadable label file is ignored and labels keep their earlier value.
			MainCanvas2.labels = MainCanvas2.display.readLines("/images/resourceStrings_English.txt", 0);
		 }catch(Exception e){}
	    new MainCanvas2(this);
		//show splash screen
		SplashScreen ss = new SplashScreen();
		MainCanvas.getInstance().showScreen(ss);
		(new Thread(ss)).start();
		MainCanvas2.gprsFailed = true;//marks that start-up has run, so this block runs only once
					
    }
    public void pauseApp() { 
    	
    }
    public void destroyApp(boolean unconditional) {
		// State is saved before usage reports are flushed and before notifyDestroyed ends the
		// MIDlet.
		RmsStore.saveAppState();
		
		MainCanvas2.flushUsageReports();
		notifyDestroyed();
    }
}
