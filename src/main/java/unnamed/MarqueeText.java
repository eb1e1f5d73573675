/*
 * A scrolling ticker that moves a text one pixel left per frame inside a fixed area, on its own
 * thread. setText splits the text into segments no wider than 80% of the screen, then renders
 * three consecutive segments into images laid end to end. Each paint clears the area, draws the
 * three images and shifts them left. In scroll mode 1 it also re-renders any image that has left
 * the area with the next segment and places it after the others, so the text loops. paint reads
 * the bounds, style and images that configure sets.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MarqueeText
implements Runnable {
    public TextRenderer textRenderer = TextRenderer.create();
    /**
     * The target milliseconds per frame; run sleeps whatever is left of it after painting.
     */
    private int frameDelay;
    public volatile boolean running;
    private char[] chars;
    /**
     * Only mode 1 makes images wrap around; in any other mode they scroll off once and do not
     * return.
     */
    private int scrollMode;
    private int image1Width;
    private int image2Width;
    private int image3Width;
    private Graphics graphics;
    private MainCanvas canvas = MainCanvas.getInstance();
    /**
     * image1X to image3X are the left edges of the three images, and each paint decrements each of
     * them by one pixel.
     */
    private int image1X;
    private int image2X;
    private int image3X;
    private TextStyle style;
    private long startTime;
    private long endTime;
    private int elapsed;
    private int sleepTime;
    private Area bounds;
    /**
     * breaks[0] is -1 and breaks[i] is the index of the last character of segment i-1, so segment
     * i runs from breaks[i]+1 to breaks[i+1].
     */
    private int[] breaks;
    private Image image1;
    private Image image2;
    private Image image3;
    /**
     * The segment the next renderSegment call draws; it cycles over 0..segmentCount-2.
     */
    private int segmentIndex;
    /**
     * The count of filled breaks entries, including the -1 sentinel, so it is one more than the
     * number of segments.
     */
    private int segmentCount;
    /**
     * Static, so it pauses painting for every ticker while their threads keep looping.
     */
    public static boolean paused;

    public MarqueeText() {
        // Uses the canvas's shared Graphics, so ticker and screen painting draw through the same
        // object.
        this.graphics = this.canvas.getSharedGraphics();
    }

    public final void configure(String text, int scrollMode, int frameDelay, TextStyle layout, Area area) {
        this.scrollMode = scrollMode;
        this.frameDelay = frameDelay;
        // Builds its own TextStyle from layout's fields instead of keeping layout itself.
        this.style = new TextStyle(layout.x, layout.y, layout.face, layout.size, layout.style, layout.padding, layout.spacing, layout.lineGap, layout.anchor, layout.extra);
        this.bounds = area;
        this.setText(text);
    }

    public final String getText() {
        return new String(this.chars);
    }

    /**
     * Resets every segment, position and image field before recomputing the breaks and images.
     */
    public final void setText(String text) {
        this.segmentCount = 0;
        // breaks starts with 10 entries, and ensureBreakCapacity grows it in steps of 10.
        this.breaks = new int[10];
        this.chars = text.toCharArray();
        this.segmentIndex = 0;
        this.image1 = null;
        this.image2 = null;
        this.image3 = null;
        this.image1X = 0;
        this.image2X = 0;
        this.image3X = 0;
        this.image1Width = 0;
        this.image2Width = 0;
        this.image3Width = 0;
        computeBreaks(this.chars);
        if (this.segmentCount > 0) {
            this.image1 = this.renderSegment(this.chars);
            if (this.image1 != null) {
                // The first image starts lineGap pixels from x=0.
                this.image1X = this.style.lineGap;
                this.image1Width = this.image1.getWidth();
            }
            this.image2X = this.image1X + this.image1Width;
            // segmentIndex is back at 0 only when the last render used the final segment, so a
            // lineGap gap separates the end of the text from its restart. For example, a
            // one-segment text yields three copies with gaps between them.
            if (this.segmentIndex == 0) {
                this.image2X += this.style.lineGap;
            }
            this.image2 = this.renderSegment(this.chars);
            if (this.image2 != null) {
                this.image2Width = this.image2.getWidth();
            }
            this.image3X = this.image2X + this.image2Width;
            if (this.segmentIndex == 0) {
                this.image3X += this.style.lineGap;
            }
            this.image3 = this.renderSegment(this.chars);
            if (this.image3 != null) {
                this.image3Width = this.image3.getWidth();
            }
        }
    }

    public final void stop() {
        this.running = false;
    }

    /**
     * The running check stops a second call from starting another thread, and the first frame is
     * painted on the caller's thread before the ticker thread starts.
     */
    public final void start() {
        if (!this.running) {
            this.running = true;
            this.paint(this.graphics);
            new Thread(this).start();
        }
    }

    private void paint(Graphics graphics) {
        // Locking on the interned literal "Lumen" serialises with MainCanvas.getSharedGraphics, which
        // locks on the same string.
        synchronized ("Lumen") {
            try {
                graphics.setClip(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
                graphics.setColor(this.bounds.fillColor);
                graphics.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
                // With a filled top bar the area gets fillColor, with innerColor over its upper
                // half; otherwise it is covered from the top-left corner of the panel image.
                if (FormLayout.topBar.filled) {
                    graphics.setColor(this.bounds.fillColor);
                    graphics.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
                    if (this.bounds.innerColor != 0) {
                        graphics.setColor(this.bounds.innerColor);
                        graphics.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height >> 1);
                    }
                } else {
                    graphics.drawRegion(MenuScreen.panelImage, 0, 0, this.bounds.width, this.bounds.height, 0, this.bounds.x, this.bounds.y + this.style.y, 20);
                }
                if (this.image1 != null) {
                    graphics.drawImage(this.image1, this.image1X, this.bounds.y + this.style.y, 20);
                    // Each image moves one pixel left per frame, so the scroll speed is set by
                    // frameDelay alone.
                    --this.image1X;
                }
                if (this.image2 != null) {
                    graphics.drawImage(this.image2, this.image2X, this.bounds.y + this.style.y, 20);
                    --this.image2X;
                }
                if (this.image3 != null) {
                    graphics.drawImage(this.image3, this.image3X, this.bounds.y + this.style.y, 20);
                    --this.image3X;
                }
                if (this.scrollMode == 1) {
                    // An image that has scrolled fully off the left edge is re-rendered with the next segment behind the last one
                    if (this.image1X + this.image1Width < 0) {
                        // Each image re-enters after the one before it in the cycle (1 after 3, 2
                        // after 1, 3 after 2), which keeps the segments in text order.
                        this.image1X = this.image3X + this.image3Width;
                        if (this.segmentIndex == 0) {
                            this.image1X += this.style.lineGap;
                        }
                        this.image1 = null;
                        this.image1 = this.renderSegment(this.chars);
                        this.image1Width = this.image1.getWidth();
                    }
                    if (this.image2X + this.image2Width < 0) {
                        this.image2X = this.image1X + this.image1Width;
                        if (this.segmentIndex == 0) {
                            this.image2X += this.style.lineGap;
                        }
                        this.image2 = null;
                        this.image2 = this.renderSegment(this.chars);
                        this.image2Width = this.image2.getWidth();
                    }
                    if (this.image3X + this.image3Width < 0) {
                        this.image3X = this.image2X + this.image2Width;
                        if (this.segmentIndex == 0) {
                            this.image3X += this.style.lineGap;
                        }
                        this.image3 = null;
                        this.image3 = this.renderSegment(this.chars);
                        this.image3Width = this.image3.getWidth();
                    }
                }
                this.canvas.flushGraphics();
                // The clip is restored to full screen after the flush, so other painters do not
                // inherit the ticker's clip.
                graphics.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Loops until stop clears running; the field is volatile, so this thread sees the change.
     */
    public final void run() {
        while (this.running) {
            try {
                this.sleepTime = this.frameDelay;
                this.startTime = System.currentTimeMillis();
                if (!paused) {
                    this.paint(this.graphics);
                }
                this.endTime = System.currentTimeMillis();
                // For example, frameDelay 50 with a 20 ms paint sleeps 30 ms, and a paint of 50 ms
                // or more skips the sleep. While paused, elapsed is normally 0, so the full
                // frameDelay is slept.
                this.elapsed = (int)(this.endTime - this.startTime);
                if (this.elapsed > 0) {
                    this.sleepTime = this.frameDelay - this.elapsed;
                }
                if (this.sleepTime > 0) {
                    Thread.sleep(this.sleepTime);
                }
            }
            catch (InterruptedException interruptedException) {}
        }
    }

    /**
     * Measures with the TextRenderer for face 1 and with a system Font otherwise, against a limit
     * of 80% of the screen width (192 pixels at width 240).
     */
    private void computeBreaks(char[] text) {
        // Empty text leaves segmentCount at 0, so setText renders no images.
        if (text.length <= 0) {
            return;
        }
        int offset = 0;
        int last = -1;
        this.ensureBreakCapacity(this.segmentCount);
        this.breaks[this.segmentCount++] = -1;
        this.textRenderer.setStyle(this.style.size, this.style.style, this.style.padding);
        while (last < text.length) {
            int next;
            last = next = last + 1;
            // last becomes the start plus the number of characters that fit, and the loop ends
            // once it reaches the text length. For example, if 10 fit from 0, breaks[1] is 9 and
            // segment 0 is characters 0–9.
            last = next + (this.style.face == 1 ? this.textRenderer.fitText(text, next, text.length - next, MenuScreen.screenWidth * 80 / 100, true, false) : MenuScreen.measureFit(text, Font.getFont(0, this.style.style, this.style.size), MenuScreen.screenWidth * 80 / 100, next, false, false));
            this.ensureBreakCapacity(this.segmentCount);
            this.breaks[this.segmentCount++] = last - 1;
        }
    }

    /**
     * Draws segment segmentIndex into a new image one line high and advances segmentIndex,
     * wrapping to 0 after the last segment.
     */
    private Image renderSegment(char[] text) {
        if (this.segmentCount <= 0) {
            return null;
        }
        Font font = null;
        this.textRenderer.setStyle(this.style.size, this.style.style, this.style.padding);
        int start = this.breaks[this.segmentIndex] + 1;
        int len = this.breaks[this.segmentIndex + 1] - (start - 1);
        int width;
        // A segment of zero width returns null and leaves segmentIndex unchanged.
        if ((width = this.style.face == 1 ? this.textRenderer.measureWidth(text, start, len) : (font = Font.getFont(0, this.style.style, this.style.size)).charsWidth(text, start, len)) <= 0) {
            return null;
        }
        Image image;
        Graphics graphics = (image = Image.createImage(width, this.style.lineHeight)).getGraphics();
        // The image background repeats paint's fill, so the image matches the area behind it.
        if (FormLayout.topBar.filled) {
            graphics.setColor(this.bounds.fillColor);
            graphics.fillRect(0, 0, width, this.bounds.height);
            if (this.bounds.innerColor != 0) {
                graphics.setColor(this.bounds.innerColor);
                graphics.fillRect(0, 0, width, (this.bounds.height >> 1) - this.style.y);
            }
        } else {
            graphics.drawRegion(MenuScreen.panelImage, 0, 0, this.bounds.width, this.bounds.height, 0, 0, 0, 20);
        }
        if (this.style.face == 1) {
            this.textRenderer.draw(graphics, text, start, len, 0, 0, 0);
        } else {
            String s = new String(text);
            // For a system font the text colour is taken from style.padding.
            graphics.setColor(this.style.padding);
            graphics.setFont(font);
            graphics.drawSubstring(s, start, len, 0, 0, 0);
        }
        int nextIndex;
        // With breaks {-1, 9, 19} (segmentCount 3) the index goes 0, 1, 0, 1 and so on.
        if (this.segmentIndex < this.segmentCount - 2) {
            nextIndex = this.segmentIndex + 1;
        } else {
            nextIndex = 0;
        }
        this.segmentIndex = nextIndex;
        return image;
    }

    /**
     * Grows breaks by 10 slots once index reaches its length, keeping the existing entries.
     */
    private void ensureBreakCapacity(int index) {
        if (index >= this.breaks.length) {
            int[] copy = new int[this.breaks.length];
            System.arraycopy(this.breaks, 0, copy, 0, this.breaks.length);
            this.breaks = new int[this.breaks.length + 10];
            System.arraycopy(copy, 0, this.breaks, 0, copy.length);
        }
    }
}
