/*
 * Plays a looping sprite animation on a background thread. On each tick it fills the layout
 * rectangle with color, draws one frame from the "load" image onto the current screen's Graphics,
 * and flushes. startAnimation starts the thread on its first call and only resumes drawing on
 * later calls. stopAnimation and the static paused flag just suppress drawing, while the thread
 * keeps sleeping through its loop.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationRunner implements Runnable {
	private MainCanvas game;
	private Icon layout;
	private int frameIndex;
	private int frameCount;
	private int frameWidth;
	private Image sheet;
	private int delayMs;
	public boolean running;
	private boolean started;
	public int[] frameOrder = {0, 5, 3, 6};
	public int color;
	public static boolean paused;

	public AnimationRunner(Icon layout, int frameWidth, int delayMs, int count) {
		this.layout = layout;
		this.frameWidth = frameWidth;
		// Ticks per cycle are frameWidth columns for each of count frameOrder entries, so count
		// must not exceed the four entries of frameOrder.
		this.frameCount = frameWidth * count;
		this.delayMs = delayMs;
		game = MainCanvas.getInstance();
		sheet = (Image) MainCanvas.images.get("load");
	}

	public final void startAnimation(int color) {
		this.color = color;
		running = true;
		if(!started) {
			started = true;
			new Thread(this).start();
		}
	}

	public final void stopAnimation() { running = false; }

	public final void run() {
		while(started) {
			if (running && !paused) {
				// Takes the screens' paint lock (MenuScreen.flushScreen): a frame drawn in the middle
				// of a screen's paint moves the shared Graphics' transform under that paint's clip,
				// and MicroEmulator's drawRGB then throws.
				synchronized ("Eterno") {
					if(!MainCanvas.currentScreen.inSubmenu) {
						drawFrame();
					}
				}
			}
			// The sleep also runs while stopped or paused, so the thread keeps polling at delayMs
			// until drawing resumes.
			try { Thread.sleep(delayMs); } catch(Exception ignored) {}
		}
		started = false;
	}

	private void drawFrame() {
		Graphics graphics = MainCanvas.currentScreen.graphics;
		// For example, with frameWidth 3, frameIndex 7 uses transform frameOrder[2] = 3 and source
		// column 7 % 3 = 1, that is sourceX + width.
		int frame = frameOrder[frameIndex / frameWidth];
		graphics.setColor(color);
		graphics.fillRect(layout.x, layout.y, layout.width, layout.height);
		graphics.drawRegion(sheet, layout.sourceX + (frameIndex % frameWidth) * layout.width,
				layout.sourceY, layout.width, layout.height, frame, layout.x, layout.y, layout.anchor);
		game.flushGraphics();
		frameIndex++;
		if(frameIndex > frameCount - 1) {
			frameIndex = 0;
		}
	}
}
