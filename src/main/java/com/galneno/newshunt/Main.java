/*
 * Runs one-time start-up for the MIDlet and saves state on exit. startApp loads stored settings
 * and reads descriptor properties. It resets the settings on a first run or when the version or
 * family key has changed, then builds the server URL from screen size and client fields. It then
 * creates the canvas, loads labels and shows a SplashScreen on its own thread. App.startedUp stops
 * the block from running twice and also ends the splash thread's wait loop.
 */
package com.galneno.newshunt;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;
import unnamed.App;
import unnamed.MenuScreen;
import unnamed.RmsStore;
import unnamed.SplashScreen;

public class Main extends MIDlet {
	
    public void startApp() {
    	if(App.startedUp)
    		return;
		App.loadSettings();
		String version = getAppProperty("MIDlet-Version"); 
		String fk = getAppProperty("fKey");
		String cId = null;
		if(App.firstRun && (cId =  getAppProperty("clientId")) != null)
			App.clientId = cId;
		
		// A missing, empty or whitespace-only fKey falls back to "hunt" before it is compared with
		// the stored family key.
		if(fk == null || fk.equals("") || fk.trim().equals("")) fk = "hunt";
		if(App.firstRun || !version.equals(App.appVersion) || !fk.equals(App.familyKey)) {
			App.resetSettings();
		}	
		RmsStore.loadFamily();
			
		App.familyKey = fk;
		App.appVersion = version;	
		App.brand = getAppProperty("Brand");
		
		//setting the root url 
		App.serverPrefix = getAppProperty("baseUrl");
		// A baseUrl property replaces the default serverUrl; otherwise the default becomes the
		// prefix.
		if(App.serverPrefix == null) {
			App.serverPrefix = App.serverUrl;	
		}
		else {				
			App.serverUrl = App.serverPrefix;				
		}
		// "res=" is appended straight after the prefix with no separator, e.g. a 240x320 screen
		// gives prefix + "res=240x320&clientId=...&appVer=...&brand=...&".
		App.serverUrl =  App.serverPrefix + "res=" + MenuScreen.screenWidth + "x" + MenuScreen.screenHeight + 
		"&clientId=" + (App.clientId != null ? App.clientId : "") + "&appVer="+App.appVersion + "&brand=" + App.brand +"&"; 
		
		App.mainCanvas = MainCanvas.getInstance();
		MainCanvas.display = Display.getDisplay(this);
		try{
			// A failed read is ignored and labels keeps its previous value.
			App.labels = App.mainCanvas.readLines("/images/resourceStrings_English.txt", 0);
		 }catch(Exception e){}
	    new App(this);
		//show splash screen
		SplashScreen ss = new SplashScreen();
		MainCanvas.getInstance().showScreen(ss);
		(new Thread(ss)).start();
		App.startedUp = true;//marks that start-up has run, so this block runs only once
					
    }
    public void pauseApp() { 
    	
    }
    public void destroyApp(boolean unconditional) {
		// State is saved and usage reports flushed before notifyDestroyed ends the MIDlet.
		RmsStore.saveAppState();
		
		App.flushUsageReports();
		notifyDestroyed();
    }
}
