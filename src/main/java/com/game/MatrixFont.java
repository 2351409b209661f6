/*
 * Draws text from a monochrome bitmap font read once by load, plotting each set pixel with
 * Graphics.drawLine in the current color. load fills the charset string, the advances and a flat
 * byte array of glyphs. drawString finds each character's glyph by its position in charset, copies
 * it into the shared glyphBuffer and plots it. stringWidth uses the same advance rule, so
 * alignment offsets match what is drawn. load must have succeeded before drawString, stringWidth
 * or getHeight is called, because glyphMetrics is null until then.
 */
package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class MatrixFont {
    private static MatrixFont instance;
    private String charset = "";
    /**
     * Glyph size in pixel rows and in bytes per row; each byte holds 8 pixels, so 2 columns make a
     * 16-pixel-wide glyph.
     */
    private int glyphRows;
    private int glyphCols;
    private int charSpacing;
    private int charCount;
    private int[] bitmap;
    private int glyphSize;
    /**
     * Count of bitmap entries, one byte each: charCount * glyphRows * glyphCols.
     */
    private int totalBits;
    private int[] glyphBuffer;
    // [0]: advance of a wide character, [1]: glyph height
    private int[] glyphMetrics;

    public MatrixFont() {
    }

    /**
     * Creates the shared instance on the first call and returns that same one afterwards.
     */
    public static MatrixFont getInstance() {
        if (instance == null) {
            instance = new MatrixFont();
        }
        return instance;
    }

    /**
     * Reads, in order: the row count and bytes per row as single bytes, a big-endian 16-bit
     * character count, that many 2-byte characters, the ASCII advance byte, two metric bytes, then
     * the glyph bytes. Any exception is printed and swallowed, leaving the fields set up to that
     * point.
     */
    public final void load(String fontName) {
        try {
            InputStream is = GameCanvas.getResourceStream(getClass(), new StringBuffer("/").append(fontName).append(".kdmf").toString());
            DataInputStream in = new DataInputStream(is);

            this.glyphRows = is.read();
            this.glyphCols = is.read();
            this.glyphSize = this.glyphRows * this.glyphCols;
            this.glyphBuffer = new int[this.glyphSize];

            int hi = is.read();
            int lo = is.read();
            // For example, bytes 1 and 44 give 256 + 44 = 300 characters.
            this.charCount = (hi << 8) + lo;
            this.totalBits = this.charCount * this.glyphRows * this.glyphCols;

            for (int i = 0; i < this.charCount; i++) {
                char c = in.readChar();
                this.charset = new StringBuffer(String.valueOf(this.charset)).append(c).toString();
            }

            this.charSpacing = is.read();
            this.glyphMetrics = new int[2];
            for (int i = 0; i < 2; i++) {
                this.glyphMetrics[i] = is.read();
            }

            this.bitmap = new int[this.totalBits];
            for (int i = 0; i < this.totalBits; i++) {
                // Glyph n occupies the entries from n*glyphSize up to (n+1)*glyphSize; with 12
                // rows of 2 bytes, glyph 3 starts at 72.
                this.bitmap[i] = is.read();
            }

            System.out.println("load MatrixFontData Success!");
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void drawString(Graphics g, String text, int x, int startY, int align) {
        int strLen = text.length();
        int offsetX = 0;
        // The width is measured before drawing because the right (8) and horizontal-center (1)
        // flags shift x by all or half of it. The flags share their values with the MIDP Graphics
        // anchor constants.
        int totalWidth = stringWidth(text);

        // Horizontal alignment
        if ((align & 8) != 0) {
            x -= totalWidth;
        }
        // Vertical alignment
        if ((align & 32) != 0) {
            startY -= this.glyphMetrics[1];
        }
        if ((align & 1) != 0) {
            x -= totalWidth >> 1;
        }
        // VCENTER (2) and BASELINE (64) both lift the text by half the glyph height.
        if ((align & 2) != 0 || (align & 64) != 0) {
            startY -= this.glyphMetrics[1] >> 1;
        }

        for (int i = 0; i < strLen; i++) {
            char ch = text.charAt(i);
            // indexOf returns the first match, so a character listed twice always uses its first
            // glyph.
            int idx = this.charset.indexOf(ch);
            if (idx == -1) {
                // Character not in charset, use last entry
                System.arraycopy(this.bitmap, (this.charCount - 1) * this.glyphSize, this.glyphBuffer, 0, this.glyphSize);
            } else {
                System.arraycopy(this.bitmap, idx * this.glyphSize, this.glyphBuffer, 0, this.glyphSize);
            }
            // The advance depends only on the character code, not on which glyph was copied, so a
            // missing wide character still advances by glyphMetrics[0].
            if (ch < 127) {
                // ASCII char
                drawGlyph(g, x + offsetX, startY);
                offsetX += this.charSpacing;
            } else {
                // Wide char
                drawGlyph(g, x + offsetX, startY);
                offsetX += this.glyphMetrics[0];
            }
        }
    }

    /**
     * Reads glyphBuffer row by row, with the most significant bit of each byte as the leftmost
     * pixel; each set bit is drawn as a one-pixel line.
     */
    private void drawGlyph(Graphics g, int startX, int startY) {
        for (int row = 0; row < this.glyphRows; row++) {
            for (int col = 0; col < this.glyphCols; col++) {
                for (int bit = 0; bit < 8; bit++) {
                    if ((this.glyphBuffer[(row * this.glyphCols) + col] & (128 >> bit)) != 0) {
                        g.drawLine((startX + (col << 3)) + bit,
                                startY + row,
                                (startX + (col << 3)) + bit,
                                startY + row);
                    }
                }
            }
        }
    }

    /**
     * With charSpacing 6 and a wide advance of 12, two ASCII letters and one wide character
     * measure 6 + 6 + 12 = 24.
     */
    public final int stringWidth(String str) {
        int width = 0;
        int len = str.length();
        for (int i = 0; i < len; i++) {
            char ch = str.charAt(i);
            if (ch < 127) {
                width += this.charSpacing;
            } else {
                width += this.glyphMetrics[0];
            }
        }
        return width;
    }

    public final int getHeight() {
        return this.glyphMetrics[1];
    }
}
