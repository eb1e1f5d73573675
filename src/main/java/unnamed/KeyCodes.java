/*
 * Works out which handset family the program runs on and fills the static key-code fields that
 * other code reads. The constructor stores detectPlatform's result in platform and then picks a
 * mapping. For 2 and 6 the direction keys come from the canvas, while 0, 1, 3 and -1 get a fixed
 * set of negative codes. Detection tries the platform property first, then probes for vendor
 * classes and soft-key names.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyCodes
{
	// --- Key codes ---
	public static int keySoftRight;
	public static int keySoftLeft;
	public static int keyFire;
	public static int keyRight;
	public static int keyLeft;
	public static int keyDown;
	public static int keyUp;
	/**
	 * Code returned by detectPlatform; the constructor's branches depend on it.
	 */
	public static int platform;
	public static int keyBack;
	public static int keyAction;

	// --- Fields ---
	private MainCanvas canvas;

	// --- Constructor ---
	public KeyCodes()
	{
		// detectPlatform calls getKeyName on the canvas, so the canvas is fetched before
		// detection.
		this.canvas = MainCanvas.getInstance();
		KeyCodes.platform = this.detectPlatform();
		// Codes 0, 1 and 3 skip this block and get the fixed negative key set below, as -1 does.
		if (KeyCodes.platform != 0 && 
			KeyCodes.platform != 1 && 
			KeyCodes.platform != 3)
		{
			if (KeyCodes.platform == 2)
			{
				// Direction and fire codes come from the canvas, and the soft keys get fixed
				// codes; keyBack is not assigned here.
				KeyCodes.keyUp = 
					this.canvas.getKeyCode(Canvas.UP);
				KeyCodes.keyDown = 
					this.canvas.getKeyCode(
						Canvas.DOWN);
				KeyCodes.keyLeft = 
					this.canvas.getKeyCode(
						Canvas.LEFT);
				KeyCodes.keyRight = 
					this.canvas.getKeyCode(
						Canvas.RIGHT);
				KeyCodes.keyFire = 
					this.canvas.getKeyCode(
						Canvas.FIRE);
				KeyCodes.keySoftLeft = -21;
				KeyCodes.keySoftRight = -22;
				return;
			}
			if (KeyCodes.platform == 6)
			{
				// Fire and action get fixed codes; the soft keys and keyBack are not assigned in
				// this branch.
				KeyCodes.keyFire = -8;
				KeyCodes.keyAction = 10;
				KeyCodes.keyUp = 
					this.canvas.getKeyCode(
						Canvas.UP);
				KeyCodes.keyDown = 
					this.canvas.getKeyCode(
						Canvas.DOWN);
				KeyCodes.keyLeft = 
					this.canvas.getKeyCode(
						Canvas.LEFT);
				KeyCodes.keyRight = 
					this.canvas.getKeyCode(
						Canvas.RIGHT);
				return;
			}
			// Any other code, such as 5, keeps whatever the fields already hold.
			if (KeyCodes.platform != -1)
			{
				return;
			}
		}
		KeyCodes.keyUp = -1;
		KeyCodes.keyDown = -2;
		KeyCodes.keyLeft = -3;
		KeyCodes.keyRight = -4;
		KeyCodes.keyFire = -5;
		KeyCodes.keySoftLeft = -6;
		KeyCodes.keySoftRight = -7;
		KeyCodes.keyBack = -10;
	}

	// --- Platform detection ---
	private int detectPlatform()
	{
		// Vendor substrings of microedition.platform are checked first. A null property makes
		// indexOf throw, which falls through to class probing.
		String microedition = 
			System.getProperty("microedition.platform");
		try
		{
			if (microedition.indexOf("Nokia") != -1)
			{
				return 0;
			}
			if (microedition.indexOf(
				"SonyEricsson") != -1)
			{
				return 1;
			}
			if (microedition.indexOf("RIM") != -1)
			{
				return 6;
			}
		}
		catch (Throwable t)
		{
		}
		// Each vendor-specific class is then tried with Class.forName in turn; the first one that
		// loads decides the code, so the order matters.
		try
		{
			Class.forName("com.samsung.util.Vibration");
			return 3;
		}
		catch (Throwable samsungEx)
		{
			try
			{
				Class.forName("com.motorola.multimedia.Vibrator");
				return 2;
			}
			catch (Throwable motoEx1)
			{
				try
				{
					Class.forName("com.motorola.graphics.j3d.Effect3D");
					return 2;
				}
				catch (Throwable motoEx2)
				{
					try
					{
						Class.forName("com.motorola.multimedia.Lighting");
						return 2;
					}
					catch (Throwable motoEx3)
					{
						try
						{
							Class.forName("com.motorola.multimedia.FunLight");
							return 2;
						}
						catch (Throwable motoEx4)
						{
							try
							{
								// The key-name checks chain through their catch blocks: the next
								// code is tried only if getKeyName threw, not when it returned a
								// name without SOFT.
								if (this.canvas.getKeyName(-21)
									.toUpperCase()
									.indexOf("SOFT") > -1)
								{
									return 2;
								}
							}
							catch (Throwable ex1)
							{
								try
								{
									if (this.canvas.getKeyName(21)
										.toUpperCase()
										.indexOf("SOFT") > -1)
									{
										return 2;
									}
								}
								catch (Throwable ex2)
								{
									try
									{
										if (this.canvas.getKeyName(-20)
											.toUpperCase()
											.indexOf("SOFT") > -1)
										{
											return 2;
										}
									}
									catch (Throwable ex3)
									{
									}
								}
							}
							// Reached when no key name matched; this last class probe gives 5,
							// otherwise -1.
							try
							{
								Class.forName("com.siemens.mp.io.File");
								return 5;
							}
							catch (Throwable siemensEx)
							{
								return -1;
							}
						}
					}
				}
			}
		}
	}
}
