// Run from /work/main: java tools/ImagesGen.java  (JDK 11+; writes src/main/resources/images/images.dat and IconsInfo.txt)
import java.awt.*;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.*;
import javax.imageio.ImageIO;

/**
 * Each add call below appends one PNG to the byte stream, so the order of the calls fixes every
 * image's offset in images.dat.
 */
public class ImagesGen {
    static final Color BLUE = new Color(0x1F4E9A), LIGHT = new Color(0x6F9AD8), GREY = new Color(0xC8C8C8), DARK = new Color(0x404040);
    /**
     * Holds every image's PNG bytes back to back; it becomes images.dat.
     */
    static ByteArrayOutputStream dat = new ByteArrayOutputStream();
    /**
     * Holds one "offset,length,name," record per image; it becomes IconsInfo.txt.
     */
    static StringBuilder info = new StringBuilder();

    interface Painter { void paint(Graphics2D g, int w, int h); }

    /**
     * Paints an ARGB image, so pixels the painter leaves untouched stay transparent, then encodes
     * it to PNG and records it.
     */
    static void add(String name, int w, int h, Painter p) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        p.paint(g, w, h);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        // records are "offset,length,name," with nothing between them (MainCanvas.loadImages)
        info.append(dat.size()).append(',').append(png.size()).append(',').append(name).append(',');
        dat.write(png.toByteArray());
    }

    /**
     * Builds a painter that covers the whole w by h image with one colour.
     */
    static Painter fill(Color c) { return (g, w, h) -> { g.setColor(c); g.fillRect(0, 0, w, h); }; }

    static Painter box(Color fill, Color border) {
        // The border is drawn to w - 1 and h - 1 so it lands on the image's last column and row
        // rather than outside it.
        return (g, w, h) -> { g.setColor(fill); g.fillRect(0, 0, w, h); g.setColor(border); g.drawRect(0, 0, w - 1, h - 1); };
    }

    public static void main(String[] args) throws IOException {
        add("spltop", 40, 24, (g, w, h) -> { g.setColor(BLUE); g.fillRect(0, 0, w, h); g.setColor(LIGHT); g.fillRect(0, h - 4, w, 2); });
        add("splbt", 40, 24, (g, w, h) -> { g.setColor(BLUE); g.fillRect(0, 0, w, h); g.setColor(LIGHT); g.fillRect(0, 2, w, 2); });
        add("splash1", 160, 100, (g, w, h) -> {
            g.setColor(Color.WHITE); g.fillRoundRect(0, 0, w - 1, h - 1, 12, 12);
            g.setColor(BLUE); g.drawRoundRect(0, 0, w - 1, h - 1, 12, 12); g.fillRect(12, 12, w - 24, 16);
            g.setColor(GREY); for (int y = 38; y < h - 10; y += 10) g.fillRect(12, y, w - 24, 5);
        });
        add("hunt", 100, 20, box(LIGHT, BLUE));
        add("etr", 100, 20, box(LIGHT, BLUE));
        // 8 frames of 34x34 in a row: a ring of grey dots with the dark one moving 45 degrees per frame
        add("load", 272, 34, (g, w, h) -> {
            for (int f = 0; f < 8; f++)
                for (int d = 0; d < 8; d++) {
                    // Subtracting a quarter turn puts dot 0 at the top, and with y growing
                    // downward the dots run clockwise.
                    double a = Math.PI * 2 * d / 8 - Math.PI / 2;
                    g.setColor(d == f ? DARK : GREY);
                    // The 7x7 oval is shifted by 3 to centre it on the radius-11 ring: frame 0,
                    // dot 0 gives angle -90 degrees and a corner at x 14, y 3.
                    g.fillOval(f * 34 + 17 + (int) Math.round(11 * Math.cos(a)) - 3, 17 + (int) Math.round(11 * Math.sin(a)) - 3, 7, 7);
                }
        });
        add("back", 240, 320, fill(new Color(0xF0F0F0)));
        add("arrow", 8, 14, (g, w, h) -> {
            Path2D.Double p = new Path2D.Double();
            // The tip sits at mid-height (7 of 14), so the triangle points right.
            p.moveTo(0, 0); p.lineTo(w, h / 2.0); p.lineTo(0, h); p.closePath();
            g.setColor(BLUE); g.fill(p);
        });
        add("strip", 4, 2, fill(GREY));
        add("highlighter", 4, 2, fill(BLUE));
        add("loadimg", 64, 48, (g, w, h) -> {
            box(new Color(0xE8E8E8), GREY).paint(g, w, h);
            g.setColor(GREY); g.fillPolygon(new int[] {10, 26, 42}, new int[] {38, 18, 38}, 3);
            g.fillPolygon(new int[] {30, 42, 54}, new int[] {38, 26, 38}, 3); g.fillOval(44, 8, 8, 8);
        });
        add("checkbox", 12, 12, (g, w, h) -> {
            g.setColor(DARK); g.setStroke(new BasicStroke(2)); g.drawPolyline(new int[] {1, 4, 11}, new int[] {6, 10, 2}, 3);
        });
        // 3 frames of 18x18: box, focus, tick
        add("radio", 54, 18, (g, w, h) -> {
            // The three frames start at x 0, 18 and 36; the tick's points 40 to 51 lie in the
            // third.
            g.setColor(DARK); g.drawRect(1, 1, 15, 15);
            g.setColor(BLUE); g.drawRect(19, 1, 15, 15); g.drawRect(20, 2, 13, 13);
            g.setColor(DARK); g.setStroke(new BasicStroke(2)); g.drawPolyline(new int[] {40, 44, 51}, new int[] {9, 13, 4}, 3);
        });
        add("alertguage1", 16, 16, (g, w, h) -> { g.setColor(BLUE); g.fillOval(2, 2, 12, 12); });
        add("alertguage2", 16, 16, (g, w, h) -> { g.setColor(LIGHT); g.fillOval(2, 2, 12, 12); });
        add("listHlt11", 240, 25, fill(LIGHT));
        add("listHlt12", 240, 25, fill(LIGHT));
        add("listHlt21", 240, 25, fill(GREY));
        add("listHlt22", 240, 25, fill(GREY));
        add("gridselect", 48, 48, box(LIGHT, BLUE));
        add("gridunselect", 48, 48, box(Color.WHITE, GREY));

        File dir = new File("src/main/resources/images");
        dir.mkdirs();
        // Paths are relative to the working directory, and mkdirs above creates the folder if it
        // is absent.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "images.dat"))) { dat.writeTo(out); }
        // The record text is written as US-ASCII, which the names used here fit.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "IconsInfo.txt"))) { out.write(info.toString().getBytes("US-ASCII")); }
    }
}
