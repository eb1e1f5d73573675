/*
 * Shows a message in a panel sized to the wrapped text, then starts a thread once the dialog is
 * displayed. In mode 2 the thread waits two seconds and switches screens; with a gauge in mode 1
 * it repaints about every 30 ms while the dialog stays current. layoutText computes the text
 * bounds, the panel region and the gauge's vertical offset. paintContent draws the panel and text,
 * then paintFrame draws the sliding or filled gauge and moves the slider on. onShown takes the
 * next screen from setNextScreen if that was called since the last show, and otherwise from
 * MainCanvas.previousScreen.
 */
package unnamed;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;

// Message dialog, optionally with a gauge or a scrolling animation
public final class DialogScreen extends MenuScreen implements Runnable
{
    /**
     * Wrapped message text; layoutText sets its bounds so it sits against the bottom edge of
     * listFrame.
     */
    private TextLayout textLayout;
    /**
     * Screen shown after a mode 2 dialog's two-second wait.
     */
    private MenuScreen nextScreen;
    /**
     * 3 selects the sliding-image gauge in paintFrame; any other value draws a bar filled in
     * proportion to the gauge value.
     */
    private int gaugeStyle = 3;
    /**
     * Panel drawn behind the text: a copy of FormLayout.listPanel whose y and height layoutText
     * recomputes.
     */
    private Area region;
    private Gauge gauge;
    private String movingMsg;
    /**
     * True only between setNextScreen and the next onShown, which clears it.
     */
    private boolean nextScreenSet = false;
    public boolean active;

    /**
     * X position of the slider image, moved right 5 pixels per frame and wrapped by paintFrame.
     */
    private int scrollWidth;
    /**
     * Vertical offset of the gauge from region.y, set at the end of layoutText.
     */
    private int locatorWorker; 
    /**
     * Per-dialog behaviour read by run and paintContent: 2 waits and moves on, 1 animates the
     * gauge.
     */
    private int modeOfWorking;
    /**
     * Static and shared by every dialog; layoutText reads this, not modeOfWorking, to place the
     * gauge below the text (1) or above it (any other value).
     */
    public static int mode;
    
    /**
     * Passes no gauge, so only the text and panel are laid out.
     */
    public DialogScreen(String string, String string4, int mode)
    {        
        this(string, string4, null, mode);
    }

    /**
     * The gauge is stored before the first layoutText so that pass already reserves room for it;
     * attachGauge needs the region from that pass to set the slider start, and then lays out
     * again.
     */
    private DialogScreen(String string, String string2, Gauge textBox, int mode)
    {
        super(string);         
        this.gauge = textBox;
        this.movingMsg = string2;
        layoutText(string2);        
        if (null != textBox) 
            attachGauge(textBox);
        this.modeOfWorking = mode;
    }

    /**
     * Call before each show that should not return to the previous screen, because onShown clears
     * the flag.
     */
    public final void setNextScreen(MenuScreen menuScreen)
    {
        this.nextScreen = menuScreen;
        this.nextScreenSet = true;
    }

    /**
     * Text is anchored at the bottom of listFrame and grows upward: top starts at the frame's
     * bottom edge and drops by lines times line advance, capped at what fits. Example: frame y 40,
     * height 200, advance 20: three lines give top 180; twelve lines need 240, which is at least
     * 200, so they are capped to 10 lines and top becomes 40.
     */
    private void layoutText(String string)
    {        
        // Copying listPanel lets the region's y and height change without altering the shared
        // layout object.
        Area temp = new Area(FormLayout.listPanel.x, FormLayout.listPanel.y, FormLayout.listPanel.width,
                FormLayout.listPanel.height, FormLayout.listPanel.radius, FormLayout.listPanel.outlined,
                FormLayout.listPanel.outlineColor, FormLayout.listPanel.borderWidth, FormLayout.listPanel.fillColor,
                FormLayout.listPanel.filled);
        
        int left = FormLayout.listFrame.x;
        int top = FormLayout.listFrame.y + FormLayout.listFrame.height;
        int right = left + FormLayout.listFrame.width;
        int bottom = top;

        if (StringUtil.hasWideChars(string) && FormLayout.listIcon.face == 0)
        {
            // wide-character text uses the right button's face and size
            this.textLayout = new TextLayout(FormLayout.listFrame.x + FormLayout.listIcon.x,
                    FormLayout.listFrame.y, FormLayout.listFrame.x + FormLayout.listFrame.width
                            - FormLayout.listIcon.x,
                    FormLayout.listFrame.y + FormLayout.listFrame.height, FormLayout.rightButton.face);
            this.textLayout.setFontStyle(FormLayout.rightButton.size, FormLayout.listIcon.style,
                    FormLayout.listIcon.padding);
        }
        else
        {
            this.textLayout = new TextLayout(FormLayout.listFrame.x + FormLayout.listIcon.x,
                    FormLayout.listFrame.y, FormLayout.listFrame.x + FormLayout.listFrame.width
                            - FormLayout.listIcon.x,
                    FormLayout.listFrame.y + FormLayout.listFrame.height, FormLayout.listIcon.face);
            this.textLayout.setFontStyle(FormLayout.listIcon.size, FormLayout.listIcon.style,
                    FormLayout.listIcon.padding);
        }
        this.textLayout.setText(string.toCharArray(), string.length());
        int nLineCount = this.textLayout.lineCount;        
        int i = nLineCount * this.textLayout.getLineAdvance();
        if (i >= FormLayout.listFrame.height) 
            nLineCount = FormLayout.listFrame.height / this.textLayout.getLineAdvance();
        
        top -= nLineCount * this.textLayout.getLineAdvance();        
        
        if (null != gauge)
        {
            // Lifts the text and its bottom edge by the gauge height so the gauge fits beneath it.
            if (DialogScreen.mode == 1)
            {
                top -= FormLayout.listLabel.height;
                bottom -= FormLayout.listLabel.height;
            }
        }

        this.textLayout.setBounds(left, top , right, bottom);
        if(gauge!=null)
        {
            // Gauge above the text: the panel starts listLabel.height plus twice listLabel.y above
            // the text top.
            if (mode!=1)
            {
                temp.y = top - FormLayout.listLabel.height - 2 * FormLayout.listLabel.y;
                temp.height = bottom - top + FormLayout.listLabel.height + FormLayout.listIcon.y
                        + 2 * FormLayout.listLabel.y;
            }
            else
            {
                temp.y = top - FormLayout.listIcon.y;
                temp.height = bottom - top + FormLayout.listLabel.height + 2 * FormLayout.listIcon.y;
            }
        }
        else{
            // No gauge: listIcon.y padding above and below the text. Example: top 180, bottom 240
            // and listIcon.y 6 give region y 174 and height 72.
            temp.y = top - FormLayout.listIcon.y;
            temp.height = bottom - top  + 2 * FormLayout.listIcon.y;
        }
        this.region = temp;
        
        // vertical offset of the gauge inside the region
        if(mode==1)
            locatorWorker = region.height-(FormLayout.listLabel.y + FormLayout.listLabel.height);
        else
            locatorWorker = FormLayout.listLabel.y;
    }

    /**
     * Requires the region from an earlier layoutText; the slider starts at the gauge's left edge.
     */
    private void attachGauge(Gauge textBox)
    {
        this.gauge = textBox;
        // start position of the scrolling animation
        scrollWidth = this.region.x + FormLayout.listLabel.x;
        layoutText(this.movingMsg);
    }

    public final void run()
    {
        // Any exception, including an interrupted sleep, ends the thread without further action.
        try
        {
            // Mode 2 shows nextScreen after two seconds, whether or not a gauge is set.
            if (this.modeOfWorking == 2)
            {
                Thread.sleep(2000);
                display.showScreen(this.nextScreen);
            }
            else if (null != this.gauge)
            {
                // The animation loop stops once another screen is current.
                if (modeOfWorking == 1)
                {
                    // repaint the animation while this dialog is shown
                    while(MainCanvas.getCurrentScreen() == this)
                    {            
                        flushScreen();
                        //wait a little
                        Thread.sleep(30);
                    }
                }
            }
        } catch (Exception e)
        {

        }
    }

    public final void paintContent()
    {
        drawBoxPlain(this.region.x, this.region.y, this.region.width, this.region.height, this.region.radius,
                this.region.outlined, this.region.outlineColor, this.region.borderWidth, this.region.fillColor,
                this.region.filled);

        this.textLayout.paint(this.graphics);
        // Guards the page-count division, which rounds up: 11 lines at 5 per page give (11 + 4) /
        // 5 = 3, so the page info is drawn in the title bar.
        if (this.textLayout.linesPerPage > 0)
        {
          int pagecount = (this.textLayout.lineCount + this.textLayout.linesPerPage - 1)/this.textLayout.linesPerPage;
          //display pagecount only if content is more than one page
          if (pagecount > 1)
          {
            drawTitleBar(this.textLayout.pageInfo);
          }
        }
        
        // The gauge is drawn only in mode 1, the same mode in which run keeps repainting.
        if (null != this.gauge)
        {
            if (this.modeOfWorking == 1)
            {
                paintFrame();
            }
        }
    }

    private void paintFrame()
    {

        // Clipping to the gauge rectangle cuts off the slider where it runs past either end.
        this.graphics.setClip(this.region.x + FormLayout.listLabel.x, this.region.y
                + locatorWorker, FormLayout.listLabel.width, FormLayout.listLabel.height);
        // Style 3 draws the slider image first and the gauge image over it, both centred
        // vertically on the gauge.
        if (this.gaugeStyle == 3)
        {
            this.graphics
                    .drawRegion(gaugeSliderImage, 0, 0, gaugeSliderImage.getWidth(), gaugeSliderImage.getHeight(), 0,
                            this.scrollWidth, this.region.y + locatorWorker
                                    + FormLayout.listLabel.height / 2, Graphics.LEFT | Graphics.VCENTER);

            this.graphics.drawRegion(gaugeImage, 0, 0, gaugeImage.getWidth(), gaugeImage.getHeight(), 0,
                    this.region.x + FormLayout.listLabel.x, this.region.y + locatorWorker
                            + FormLayout.listLabel.height / 2, Graphics.LEFT | Graphics.VCENTER);
            this.scrollWidth = this.scrollWidth + 5;
            // When the slider's left edge reaches the gauge's right end, it restarts one slider
            // width left of the gauge, so it slides back in. Example: region.x 10, listLabel.x 5,
            // width 100: positions run 15, 20, up to 115, then reset to 15 minus the slider width.
            if (this.scrollWidth >= this.region.x + FormLayout.listLabel.x + FormLayout.listLabel.width)
            {
                this.scrollWidth = this.region.x + FormLayout.listLabel.x - gaugeSliderImage.getWidth();
            }
        }
        else
        {
            // Bar style: a dark background, then a fill inset by 2 pixels. Example: width 100,
            // value 30 and max 60 give a fill 100*30/60 - 2 = 48 pixels wide; the previous colour
            // is restored afterwards.
            int color = this.graphics.getColor();

            this.graphics.setColor(0x60, 0x60, 0x60);
            this.graphics.fillRect(this.region.x + FormLayout.listLabel.x, this.region.y + locatorWorker,
                    FormLayout.listLabel.width, FormLayout.listLabel.height);

            this.graphics.setColor(0x47, 0xd8, 0x01);
            this.graphics.fillRect(this.region.x + FormLayout.listLabel.x + 2,
                    this.region.y + locatorWorker + 2, FormLayout.listLabel.width * this.gauge.getValue()
                            / this.gauge.getMaxValue() - 2, FormLayout.listLabel.height - 4);
            this.graphics.setColor(color);
        }
        // Restores full-screen clipping for later drawing.
        this.graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * A new thread starts on every show and drives the timed switch or the animation.
     */
    public final void onShown()
    {
        if (!nextScreenSet)
        {
            // Without setNextScreen, the dialog returns to the screen shown before it.
            this.nextScreen = MainCanvas.previousScreen;
        }
        nextScreenSet = false;
        new Thread(this).start();
    }

    /**
     * Down passes 1 and up passes 2 to scrollPage, then the screen repaints; other commands are
     * ignored.
     */
    public final void onUnhandledCommand(int command)
    {
    	    if(command==KeyCodes.keyDown){
    	      textLayout.scrollPage(1);
    	      flushScreen();
    	    }
    	    else if(command==KeyCodes.keyUp)
    	    {
    	      textLayout.scrollPage(2);
    	      flushScreen();
    	    }
    }

    public final void onRootCommand(int command)
    {
    }

}
