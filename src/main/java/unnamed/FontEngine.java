/*
 * Renders bitmap-font text straight into an int pixel buffer addressed as x + y * stride. A caller
 * hands over the buffer with setPixelBuffer, picks a font with setFont, which loads per-glyph
 * metrics and column bitmaps from a resource, and binds a Cursor with attachCursor. drawText then
 * draws either currentChar or a run of queued TextCursor symbols, moving penX and copying the pen
 * back into the Cursor. Glyph tables are indexed by character code minus 32. savePosition and
 * eraseWord work as a pair to paint the strip from a saved pen position with 0xFFFFFF.
 */
package unnamed;

import java.io.DataInputStream;

public final class FontEngine {
    /**
     * Pen step used for a space, chosen from lineCount in setFont.
     */
    public int advance;
    /**
     * Target buffer set by setPixelBuffer, one int per pixel, row after row with stride ints per
     * row.
     */
    public int[] pixels;
    public int penY;
    public int penX;
    /**
     * Glyph height in pixel rows; also the row count for background fills and erasing, and it
     * picks the bitmap layout in drawGlyph, where 17 uses its own packing.
     */
    public int lineCount;
    public int capHeight;
    public int assistGap;
    /**
     * Ints per buffer row, taken from the width passed to setPixelBuffer.
     */
    public int stride;
    public int savedPenY;
    public int savedPenX;
    /**
     * Left x of the last glyph bitmap drawn: pen x plus left bearing, clamped at 0; eraseWord uses
     * it as its right limit.
     */
    public int glyphLeft;
    /**
     * Single-bit masks from the top bit down, so index i tests bitmap row i % 8 within a byte.
     */
    public final char[] bitMasks;
    public char currentChar;
    /**
     * Cursor bound by attachCursor; drawText writes the final pen position back into it.
     */
    public Cursor target;
    /**
     * When true, glyphs and drawUnderline strips are not drawn, but the pen still advances.
     */
    public boolean clipped;
    public int fontId;
    /**
     * Bit 1 adds a second column one pixel right of every set pixel and widens background fills by
     * one; bit 4 draws a line on row lineCount - 2.
     */
    public int flags;
    public int color;
    /**
     * Zero means no fill; any other value is written over the whole glyph cell before the ink.
     */
    public int backgroundColor;
    /**
     * Per-glyph tables filled by loadFontData, all indexed by char - 32; left bearings are signed
     * bytes.
     */
    public byte[] leftBearings;
    public byte[] advances;
    public byte[] glyphWidths;
    public byte[][] dataRows;
    /**
     * Fifteen slots created once and reused; drawText reads them in order when fontId is not 0,
     * and a slot with bit 0 of count set ends the run.
     */
    public final TextCursor[] assemblyItems;
    /**
     * Chooses between the draw colour and 0xFFFFFF in setPixel; drawText sets it and eraseWord
     * clears it.
     */
    public boolean isDrawing;

    /**
     * Records the pen as the left edge for a later eraseWord.
     */
    public final void savePosition() {
        this.savedPenX = this.penX;
        this.savedPenY = this.penY;
    }

    public FontEngine() {
        this.bitMasks = new char[8];
        this.assemblyItems = new TextCursor[]{new TextCursor(), new TextCursor(), new TextCursor(), new TextCursor(), new TextCursor(), new TextCursor(), new TextCursor(), new TextCursor(), new TextCursor(), new TextCursor(), new TextCursor(), new TextCursor(), new TextCursor(), new TextCursor(), new TextCursor()};
        this.bitMasks[0] = 128;
        this.bitMasks[1] = 64;
        this.bitMasks[2] = 32;
        this.bitMasks[3] = 16;
        this.bitMasks[4] = 8;
        this.bitMasks[5] = 4;
        this.bitMasks[6] = 2;
        this.bitMasks[7] = 1;
    }

    /**
     * Paints lineCount rows from savedPenY, columns savedPenX up to but not including glyphLeft,
     * with 0xFFFFFF; isDrawing stays false until the next drawText. Example: saved x 10 and
     * glyphLeft 40 clear columns 10 to 39.
     */
    public final void eraseWord() {
        this.isDrawing = false;

        for(int y = 0; y < this.lineCount; ++y) {
            for(int x = this.savedPenX; x < this.glyphLeft; ++x) {
                this.setPixel(x, this.savedPenY + y);
            }
        }

    }

    /**
     * No bounds check on x + y * stride, so callers must keep the point inside the buffer.
     */
    private void setPixel(int x, int y) {
        if (this.isDrawing) {
            this.pixels[x + y * this.stride] = this.color;
        } else {
            this.pixels[x + y * this.stride] = 16777215;
        }

    }

    /**
     * With fontId 0 only currentChar is drawn; otherwise it draws assemblyItems from index 0
     * through the first slot whose count has bit 0 set, which must occur within the fifteen slots
     * or the index runs past the array.
     */
    public final void drawText(boolean pos_shoot) {
        this.isDrawing = true;
        int text_pos = -1;
        int text_pos0 = this.penX;
        int next_pos;
        if (this.fontId == 0) {
            // Tables start at code 32, so a character below 32 gives a negative index.
            this.drawGlyph(this.leftBearings[this.currentChar - 32], this.advances[this.currentChar - 32], this.glyphWidths[this.currentChar - 32], this.dataRows[this.currentChar - 32], this.currentChar);
        } else {
            do {
                char c = this.assemblyItems[++text_pos].symbol;
                int pos0 = this.penX;
                this.drawGlyph(this.leftBearings[c - 32], this.advances[c - 32], this.glyphWidths[c - 32], this.dataRows[c - 32], c);
                // Tracks the farthest inked right edge of the run: pen before the glyph plus left
                // bearing plus bitmap width, plus one when bit 1 of flags adds the extra column.
                // Example: pen 20, bearing 1, width 6 and bit 1 set give 28.
                if ((next_pos = pos0 + this.leftBearings[c - 32] + this.glyphWidths[c - 32] + ((this.flags & 1) != 0 ? 1 : 0)) > text_pos0) {
                    text_pos0 = next_pos;
                }
            } while((this.assemblyItems[text_pos].count & 1) == 0);
        }

        // The extra column widens the run by one pixel, so the pen steps once more after the whole
        // run rather than per glyph.
        if ((this.flags & 1) != 0) {
            this.penX++;
        }

        // With pos_shoot, the pen moves out to the widest inked edge when ink overhangs the summed
        // advances, so following text does not draw over it.
        if (pos_shoot && this.fontId != 0 && text_pos0 > this.penX) {
            this.penX = text_pos0;
        }

        // Copies the pen into the bound Cursor, so attachCursor must have run first.
        this.target.x = this.penX;
        this.target.y = this.penY;
    }

    /**
     * Parameters are the record's left bearing, pen advance (body), bitmap width (right) and
     * bitmap bytes. Unless symbol is 0, the pen advances by body even when clipped or when the
     * bitmap width is 0.
     */
    private void drawGlyph(byte left, byte body, byte right, byte[] pixels, char symbol) {

        if (symbol == ' ') {
            this.penX += this.advance;
        }

        if (symbol == 0) {
        } else {
            if (symbol == ' ') {
                this.penX += this.advance;
            }

            if (right == 0) {
                this.penX += body;
            } else {
                this.glyphLeft = this.penX + left;
                // Left bearings are signed, so a glyph at the margin can start before x 0; it is
                // clamped to the first column.
                if (this.glyphLeft < 0) {
                    this.glyphLeft = 0;
                }

                // Colour for the extra column: its top two alpha bits are forced on, and when the
                // display has more than two alpha levels the draw colour's own alpha is cleared
                // first, giving alpha 0xC0.
                int _b_color = MainCanvas.display.numAlphaLevels() > 2 ? this.color & 16777215 : this.color;
                _b_color |= -1073741824;
                byte[] data = pixels;
                int glyph_width = right;
                if (this.clipped) {
                    ;
                } else {
                    int px;
                    int py;
                    // Seventeen-row glyphs use two bytes per column for rows 0 to 15, top row in
                    // the high bit, then row 16 as one bit per column after all the column bytes.
                    if (this.lineCount == 17) {
                        if (this.backgroundColor != 0) {
                            for(px = 0; px < this.lineCount; ++px) {
                                // Covers lineCount rows by the bitmap width, one column wider when
                                // bit 1 of flags is set.
                                for(py = 0; py < ((this.flags & 1) != 0 ? glyph_width + 1 : glyph_width); ++py) {
                                    this.pixels[this.glyphLeft + py + (this.penY + px) * this.stride] = this.backgroundColor;
                                }
                            }
                        }

                        for(py = 0; py < glyph_width; ++py) {
                            px = this.glyphLeft + py;

                            for(int offset = 0; offset <= 1; ++offset) {
                                // Offset 0 holds rows 0 to 7 of this column and offset 1 rows 8 to
                                // 15, so dp starts at row offset * 8.
                                int row = data[py * 2 + offset];
                                int dp = (offset * 8 + this.penY) * this.stride;
                                if ((row & 128) != 0) {
                                    this.pixels[px + dp] = this.color;
                                }

                                dp += this.stride;
                                if ((row & 64) != 0) {
                                    this.pixels[px + dp] = this.color;
                                }

                                dp += this.stride;
                                if ((row & 32) != 0) {
                                    this.pixels[px + dp] = this.color;
                                }

                                dp += this.stride;
                                if ((row & 16) != 0) {
                                    this.pixels[px + dp] = this.color;
                                }

                                dp += this.stride;
                                if ((row & 8) != 0) {
                                    this.pixels[px + dp] = this.color;
                                }

                                dp += this.stride;
                                if ((row & 4) != 0) {
                                    this.pixels[px + dp] = this.color;
                                }

                                dp += this.stride;
                                if ((row & 2) != 0) {
                                    this.pixels[px + dp] = this.color;
                                }

                                dp += this.stride;
                                if ((row & 1) != 0) {
                                    this.pixels[px + dp] = this.color;
                                }

                                // Repeats the same eight bits one pixel to the right in _b_color.
                                if ((this.flags & 1) != 0) {
                                    dp = (offset * 8 + this.penY) * this.stride;
                                    if ((row & 128) != 0) {
                                        this.pixels[px + dp + 1] = _b_color;
                                    }

                                    dp += this.stride;
                                    if ((row & 64) != 0) {
                                        this.pixels[px + dp + 1] = _b_color;
                                    }

                                    dp += this.stride;
                                    if ((row & 32) != 0) {
                                        this.pixels[px + dp + 1] = _b_color;
                                    }

                                    dp += this.stride;
                                    if ((row & 16) != 0) {
                                        this.pixels[px + dp + 1] = _b_color;
                                    }

                                    dp += this.stride;
                                    if ((row & 8) != 0) {
                                        this.pixels[px + dp + 1] = _b_color;
                                    }

                                    dp += this.stride;
                                    if ((row & 4) != 0) {
                                        this.pixels[px + dp + 1] = _b_color;
                                    }

                                    dp += this.stride;
                                    if ((row & 2) != 0) {
                                        this.pixels[px + dp + 1] = _b_color;
                                    }

                                    dp += this.stride;
                                    if ((row & 1) != 0) {
                                        this.pixels[px + dp + 1] = _b_color;
                                    }
                                }
                            }

                            // Row 16 bits follow the 2 * width column bytes, eight columns per
                            // byte, high bit first. Example: width 5, column 3 reads byte 10 with
                            // mask 1 << 4.
                            int row = data[glyph_width * 2 + py / 8];
                            if ((row & 1 << 7 - py % 8) != 0) {
                                this.pixels[px + (16 + this.penY) * this.stride] = this.color;
                                if ((this.flags & 1) != 0) {
                                    this.pixels[px + (16 + this.penY) * this.stride + 1] = _b_color;
                                }
                            }

                            // Line on row lineCount - 2 (row 15 here), drawn in the plain colour
                            // on both columns and overwriting any ink there.
                            if ((this.flags & 4) != 0) {
                                this.pixels[px + (this.lineCount - 2 + this.penY) * this.stride] = this.color;
                                if ((this.flags & 1) != 0) {
                                    this.pixels[px + (this.lineCount - 2 + this.penY) * this.stride + 1] = this.color;
                                }
                            }
                        }
                    } else {
                        // Generic layout: each column takes ceil(lineCount / 8) bytes, rows
                        // top-down from the high bit; in these loops px is the row and py the
                        // column.
                        int skip = (this.lineCount + 7) / 8;

                        // The background is filled first, as above, so it does not cover the bold
                        // column drawn beside each pixel.
                        if (this.backgroundColor != 0) {
                            for(px = 0; px < this.lineCount; ++px) {
                                for(py = 0; py < ((this.flags & 1) != 0 ? glyph_width + 1 : glyph_width); ++py) {
                                    this.pixels[this.glyphLeft + py + (this.penY + px) * this.stride] = this.backgroundColor;
                                }
                            }
                        }

                        for(px = 0; px < this.lineCount; ++px) {
                            for(py = 0; py < glyph_width; ++py) {
                                // Example: lineCount 14 gives skip 2, so row 10 of column 3 is
                                // byte 3 * 2 + 10 / 8 = 7, tested with bitMasks[2], which is 32.
                                int offset = py * skip + px / 8;
                                if ((data[offset] & this.bitMasks[px % 8]) != 0 && this.isDrawing) {
                                    this.pixels[this.glyphLeft + py + (px + this.penY) * this.stride] = this.color;
                                    if ((this.flags & 1) != 0) {
                                        this.pixels[this.glyphLeft + py + (px + this.penY) * this.stride + 1] = _b_color;
                                    }
                                }

                                if ((this.flags & 4) != 0 && px == this.lineCount - 2) {
                                    this.pixels[this.glyphLeft + py + (px + this.penY) * this.stride] = this.color;
                                    if ((this.flags & 1) != 0) {
                                        this.pixels[this.glyphLeft + py + (px + this.penY) * this.stride + 1] = this.color;
                                    }
                                }
                            }
                        }
                    }

                    // Extends the line past the bitmap up to the advance, body - width columns
                    // from glyphLeft + width; nothing is drawn when the advance is not wider than
                    // the bitmap.
                    if ((this.flags & 4) != 0) {
                        for(px = 0; px < body - glyph_width; ++px) {
                            this.pixels[this.glyphLeft + glyph_width + px + (this.lineCount - 2 + this.penY) * this.stride] = this.color;
                        }
                    }
                }

                this.penX += body;
            }
        }
    }

    /**
     * Sets the font and reloads its tables. The space step comes from lineCount: up to 14 gives 3,
     * up to 17 gives 5, up to 26 gives 7, and above 26 keeps the previous value; capHeight is
     * fixed at 12.
     */
    public final void setFont(int fontId, String fontName, int lineCount, int flags) {
        this.fontId = fontId;
        this.flags = flags;
        this.bitMasks[0] = 128;
        this.bitMasks[1] = 64;
        this.bitMasks[2] = 32;
        this.bitMasks[3] = 16;
        this.bitMasks[4] = 8;
        this.bitMasks[5] = 4;
        this.bitMasks[6] = 2;
        this.bitMasks[7] = 1;
        this.lineCount = lineCount;
        this.capHeight = 12;
        if (lineCount <= 14) {
            this.advance = 3;
        } else if (lineCount <= 17) {
            this.advance = 5;
        } else if (lineCount <= 21) {
            this.advance = 7;
        } else if (lineCount <= 26) {
            this.advance = 7;
        }

        this.glyphLeft = 0;
        // Resource name joins font name and line count, so setFont(1, "sans", 17, 0) reads
        // /fontengine/data/sans17.dat.
        this.loadFontData("/fontengine/data/" + fontName + lineCount + ".dat");
    }

    /**
     * The height argument is ignored; the width becomes the row stride for every pixel offset.
     */
    public final void setPixelBuffer(int[] i_buffer, int i_height, int i_width) {
        this.pixels = i_buffer;
        this.stride = i_width;
    }

    /**
     * The resource starts with a two-byte big-endian length, then that many bytes: a glyph count,
     * then glyph records stored in order from code 32.
     */
    private void loadFontData(String etxt_fnt) {
        try {
            DataInputStream data_stream = new DataInputStream(this.getClass().getResourceAsStream(etxt_fnt));
            int part = 0;
            int ptr = -1;
            byte[] header = new byte[2];
            data_stream.readFully(header, 0, 2);
            int header_len = (header[0] & 255) * 256 + (header[1] & 255);
            byte[] header_data = new byte[header_len];
            data_stream.readFully(header_data, 0, header_len);
            data_stream.close();
            int recordLen = 0;
            // Scratch buffer reused for every record, so a record may be at most 200 bytes, which
            // means a length byte of at most 197.
            byte[] name = new byte[200];
            // The unsigned glyph count sizes the tables; the file must hold no more records than
            // this, or storeGlyph indexes past them.
            int ix = header_data[0] & 255;
            this.leftBearings = new byte[ix];
            this.advances = new byte[ix];
            this.glyphWidths = new byte[ix];
            this.dataRows = new byte[ix][];

            // Each glyph record is a length byte, then three metric bytes and that many bitmap bytes
            int c = 1;
            int seg = 0;
            // Trace: a length byte of 2 gives recordLen 5, the next five bytes go to name[0..4],
            // and when ptr reaches 5 they become one glyph and seg moves on. ptr starts at -1 so
            // the store test cannot match before the first length byte.
            while (c < header_data.length || recordLen == ptr) {
                if (recordLen == ptr) {
                    // The loop runs once more after the table is exhausted to store the final
                    // record.
                    this.storeGlyph(name, recordLen, seg);
                    ++seg;
                    ptr = -1;
                    part = 0;
                } else if (part == 0) {
                    recordLen = (255 & header_data[c]) + 3;
                    part = 1;
                    ptr = 0;
                    ++c;
                } else {
                    name[ptr] = header_data[c];
                    ++ptr;
                    ++c;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Byte 0 is the left bearing, byte 1 the drawn bitmap width and byte 2 the pen advance.
     */
    private void storeGlyph(byte[] glyph_data, int length, int index) {
        byte leftBearing = glyph_data[0];
        byte glyphWidth = glyph_data[1];
        byte advance = glyph_data[2];
        // The bitmap is copied out because the caller reuses glyph_data for the next record.
        byte[] dataRow = new byte[length - 3];

        for(int i = 3; i < length; ++i) {
            dataRow[i - 3] = glyph_data[i];
        }

        this.leftBearings[index] = leftBearing;
        this.advances[index] = advance;
        this.glyphWidths[index] = glyphWidth;
        this.dataRows[index] = dataRow;
    }

    /**
     * Binds the Cursor that drawText updates and starts the pen at its position.
     */
    public final void attachCursor(Cursor i_w) {
        this.glyphLeft = 0;
        this.penX = i_w.x;
        this.penY = i_w.y;
        this.target = i_w;
    }

    /**
     * Covers one space step (advance columns) at the pen. With bit 4 of flags it draws only the
     * row lineCount - 2 line and returns, skipping any fill; otherwise a non-zero backgroundColor
     * fills advance by lineCount pixels. The pen is not moved.
     */
    public final void drawUnderline() {
        if (!this.clipped && (this.flags & 4) != 0) {
            for(int x = 0; x < this.advance; ++x) {
                this.pixels[this.penX + x + (this.lineCount - 2 + this.penY) * this.stride] = this.color;
            }
            return;
        }

        if (!this.clipped && this.backgroundColor != 0) {
            for(int y = 0; y < this.lineCount; ++y) {
                for(int x = 0; x < this.advance; ++x) {
                    this.pixels[this.penX + x + (this.penY + y) * this.stride] = this.backgroundColor;
                }
            }
        }

    }
}
