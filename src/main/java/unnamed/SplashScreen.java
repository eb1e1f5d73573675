package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends MenuScreen implements Runnable {

	private int tileCount; //number of times top tile and bottom tile to be repeated
	private int tileWidth; //width of top tile and bottom tile  
	public Image splashImage, etrImage ,huntImage,topImage, bottomImage;	
	
	public SplashScreen() {			

		super("");
		byte[] data;
		if ((data = RmsStore.loadSplash()) != null && data.length > 0)
		{
			try
			{
				splashImage = Image.createImage(data, 0, data.length);
			}
			catch (Exception e)
			{
			}
		}

		if (splashImage == null)
		{
			// With no stored splash image the account key is cleared and the built-in image is
			// used.
			App.splashId = "";
			splashImage = (Image) MainCanvas.images.remove("splash1");
		}
		else
		{
			
			// The built-in splash is removed from the shared cache either way so it is not kept in
			// memory.
			MainCanvas.images.remove("splash1");
		}
		etrImage = (Image) MainCanvas.images.remove("etr");
		huntImage = (Image) MainCanvas.images.remove("hunt");
		topImage = (Image)MainCanvas.images.remove("spltop");//top tile
		bottomImage = (Image)MainCanvas.images.remove("splbt"); //bottom tile
		tileWidth = topImage.getWidth();//width of top tile
		// Tiles cover the whole width, rounding up: a width of 240 with 50-pixel tiles gives 4
		// whole tiles plus 1 partial tile, so 5.
		int count = screenWidth / tileWidth; //extract number of times to be repeated
		int residual = screenWidth % tileWidth;
		int residual2 = residual != 0 ? 1 : 0;
		tileCount = count + residual2;
	}

	
	//keep updating the screen every second until start-up has finished and at least three refreshes were made
	
	public final void run() {

		int refreshPeriod = 1000;
		int iterations = 0;
		 
		// The loop stops only after Main sets startedUp at the end of start-up and at least three
		// one-second refreshes have run.
		while(!App.startedUp || iterations < 3) {
			try {
				Thread.sleep(refreshPeriod);
				iterations++;
				flushScreen();
			}catch(Exception e) {
				
			}
		}
		// Command 0 is run once the splash is finished; the logos are dropped afterwards to free
		// memory.
		App.runCommand(0);
		
		etrImage = null;huntImage = null;
	}
	
	
	public final void onRootCommand(int id) {

	}
		
	public final void onUnhandledCommand(int id) { }
	
	//creating and drawing the container for default splash screen
	public final void paintContent() {

		int i; // loop counter

		graphics.setColor(0xffffff); 
		graphics.fillRect(0, 0, screenWidth, screenHeight);	 
		
		
		for(i = 0; i < tileCount; i++) {			
			graphics.drawImage(topImage, i * tileWidth, 0, Graphics.TOP | Graphics.LEFT); // define a reference point to draw top tile
			// The bottom tiles are anchored at their lower edge so they sit flush with the screen
			// bottom.
			graphics.drawImage(bottomImage,i * tileWidth, screenHeight ,Graphics.BOTTOM | Graphics.LEFT);// define a reference point to draw bottom tile		
		}	
		if(null!=huntImage)
			graphics.drawImage(huntImage, FormLayout.placeholderB.x, FormLayout.placeholderB.y,FormLayout.placeholderB.anchor);//draw powered by hunt logo		
		if(etrImage!= null)
			graphics.drawImage(etrImage, FormLayout.placeholderC.x	, FormLayout.placeholderC.y, FormLayout.placeholderC.anchor);//draw etr logo
		if(null != splashImage)
			graphics.drawImage(splashImage, FormLayout.placeholderA.x, FormLayout.placeholderA.y, FormLayout.placeholderA.anchor);//draw skin image
		
		
	}

}
