/*
 * Static drawing and resource helpers for a MIDP game screen. They cover image loading (plain PNG
 * resources, or a masked ".ps" form rebuilt into PNG bytes), greedy text wrapping, digits drawn
 * from a strip image, tiled frames and borders, sprite-sheet cells, a marquee text line and a
 * progress bar. Class initialization copies GameAssets.smallFont, so that font must exist before
 * any member here is first touched. Shared mutable state lives here too: a digit scratch buffer
 * reused by drawNumber, and a scroll position plus last text that drawScrollingText carries from
 * one call to the next. wrapText measures with the platform Font; splitAndWrapText and the text
 * drawing calls use MatrixFont.
 */
package com.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
    public static Font defaultFont;
    /**
     * Read once at class initialization, so it stays tied to the font that was current then.
     */
    public static int fontHeight;
    /**
     * Seeded with the clock, so each run gets a different sequence.
     */
    private static Random random;
    /**
     * Eight bytes written ahead of the unmasked body by loadEncodedImage.
     */
    private static final byte[] pngHeader = { -119, 80, 78, 71, 13, 10, 26, 10 };
    /**
     * Twelve bytes appended after the body; with the eight header bytes they account for the +20
     * in the rebuilt array size.
     */
    private static final byte[] pngTrailer = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
    /**
     * Created lazily by drawNumber and reused across calls, so concurrent drawNumber calls would
     * share it.
     */
    private static byte[] digitBuffer;
    /**
     * Starting marquee position. The first drawScrollingText call replaces it, because
     * lastScrollText starts null.
     */
    private static int scrollX = 245;
    private static String lastScrollText;
    
    static {
        GraphicsUtil.defaultFont = GameAssets.smallFont;
        GraphicsUtil.fontHeight = GraphicsUtil.defaultFont.getHeight();
        GraphicsUtil.random = new Random(System.currentTimeMillis());
    }
    
    /**
     * Gives a value from min to max inclusive when max >= min. For min 1 and max 6, the remainder
     * of nextInt by 6 lies in -5..5, abs maps that to 0..5, and the result is 1..6.
     */
    public static int randomInt(final int min, final int max) {
        return min + Math.abs(GraphicsUtil.random.nextInt() % (max - min + 1));
    }
    
    public static boolean accept(final double value) {
        return true;
    }
    
    public static Image loadImage(final String path) {
        try {
            if (path == null || path.equals("")) {
                return null;
            }
            String resourcePath;
            // The resource is looked up through Class.getResourceAsStream. A leading "/" makes the
            // path absolute from the resource root rather than relative to a package.
            if (!path.startsWith("/")) {
                resourcePath = new StringBuffer("/").append(path).toString();
            }
            else {
                resourcePath = path;
            }
            // The extension test uses the caller's path, ignoring case. Any other extension yields
            // null without touching the resource.
            if (path.toLowerCase().endsWith(".png")) {
                return Image.createImage(resourcePath);
            }
            if (path.toLowerCase().endsWith(".ps")) {
                return loadEncodedImage(resourcePath);
            }
            return null;
        }
        catch (Exception exception) {
            // Every failure here gives null: a missing resource, unreadable bytes, or an
            // undecodable image thrown from Image.createImage.
            exception.printStackTrace();
            return null;
        }
    }
    
    public static boolean intersects(final int x1, final int y1, final int width1, final int height1, final int x2, final int y2, final int width2, final int height2) {
        // Strict comparisons mean rectangles that only share an edge do not intersect. For
        // example, (0,0,10,10) and (10,0,5,5) fail on 10 < 10.
        return x2 < x1 + width1 && y2 < y1 + height1 && x2 + width2 > x1 && y2 + height2 > y1;
    }
    
    // Rebuilds a PNG from an XOR-masked resource body by adding the signature and the IEND trailer.
    private static Image loadEncodedImage(final String path) {
        // A missing resource gives a null stream. Its NullPointerException is not an IOException,
        // so it reaches the catch in loadImage.
        final InputStream resourceAsStream = new Integer(0).getClass().getResourceAsStream(path);
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final byte[] chunk = new byte[65536];
        try {
            // Reads to the end of the stream, however many calls that takes.
            for (int n; (n = resourceAsStream.read(chunk)) != -1; ) {
                body.write(chunk, 0, n);
            }
            resourceAsStream.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        final byte[] buffer = body.toByteArray();
        final int length = buffer.length;
        // Eight header bytes, then the body, then 12 trailer bytes. A 1000-byte body gives 1020
        // bytes, with the body at 8..1007 and the trailer at 1008..1019.
        final byte[] data = new byte[length + 20];
        for (int i = 0; i < 8; ++i) {
            data[i] = GraphicsUtil.pngHeader[i];
        }
        for (int j = 0; j < length; ++j) {
            // Every body byte is unmasked with the same key and shifted past the header.
            data[j + 8] = (byte)(buffer[j] ^ 0x82);
        }
        for (int k = 0; k < 12; ++k) {
            data[length + 8 + k] = GraphicsUtil.pngTrailer[k];
        }
        return Image.createImage(data, 0, data.length);
    }
    
    public static final void drawImage(final Graphics graphics, final Image image, final int x, final int y, final int anchor) {
        if (image == null) {
            return;
        }
        // The image is anchored by its bottom-right corner at (x, y); 40 is Graphics.BOTTOM|RIGHT.
        graphics.drawImage(image, x, y, 40);
    }
    
    public static final void drawClippedImage(final Graphics graphics, final Image image, final int x, final int y, final int width, final int height, final int offset, final int drawX, final int drawY, final int anchor) {
        if (image == null) {
            return;
        }
        // Copies the top-left width×height of the image mirrored (transform 2 is
        // Sprite.TRANS_MIRROR). Anchor 0 places its top-left at (drawX, drawY).
        graphics.drawRegion(image, 0, 0, width, height, 2, drawX, drawY, 0);
    }
    
    /**
     * Splits on the delimiter, then wraps each piece to maxWidth with MatrixFont, and returns all
     * lines in order. Null text or delimiter, maxWidth <= 0, or text made only of delimiters gives
     * null rather than an empty array.
     */
    public static String[] splitAndWrapText(final String text, final String delimiter, final int maxWidth) {
        String[] result = null;
        String[] parts;
        if (text != null && delimiter != null) {
            int fromIndex = 0;
            String[] found = null;
            while (fromIndex < text.length()) {
                final int index;
                if ((index = text.indexOf(delimiter, fromIndex)) != -1) {
                    // Empty pieces are dropped, so "ab||cd" with "|" yields the pieces "ab" and
                    // "cd" only.
                    if (!text.substring(fromIndex, index).equals("")) {
                        if (found == null) {
                            found = new String[1];
                        }
                        else {
                            final String[] grown = new String[found.length + 1];
                            System.arraycopy(found, 0, grown, 0, found.length);
                            found = grown;
                        }
                        found[found.length - 1] = text.substring(fromIndex, index);
                    }
                    // Skips the whole delimiter, so multi-character delimiters work.
                    fromIndex = index + delimiter.length();
                    continue;
                }
                // No delimiter remains: the rest of the text becomes the last piece, if it is not
                // empty.
                if (!text.substring(fromIndex).equals("")) {
                    if (found == null) {
                        found = new String[1];
                    }
                    else {
                        final String[] grown = new String[found.length + 1];
                        System.arraycopy(found, 0, grown, 0, found.length);
                        found = grown;
                    }
                    found[found.length - 1] = text.substring(fromIndex);
                }
                break;
            }
            parts = found;
        }
        else {
            parts = null;
        }
        final Vector vector = new Vector();
        for (int i = 0; parts != null && i < parts.length; ++i) {
            final String[] wrapped = wrapTextByFont(parts[i], maxWidth);
            // A null result from wrapping adds nothing, so maxWidth <= 0 empties the whole result.
            for (int j = 0; wrapped != null && j < wrapped.length; ++j) {
                vector.addElement(wrapped[j]);
            }
        }
        if (vector.size() > 0) {
            result = new String[vector.size()];
            vector.copyInto(result);
        }
        return result;
    }
    
    /**
     * Greedy character-by-character wrap measured with defaultFont, with no regard for word
     * boundaries. Null or empty text gives one empty line; maxWidth <= 0 gives null. With 6-pixel
     * characters and maxWidth 20, "abcdefg" becomes "abc", "def", "g".
     */
    public static String[] wrapText(final String text, final int maxWidth) {
        if (maxWidth <= 0) {
            return null;
        }
        if (text == null || text.equals("")) {
            return new String[] { "" };
        }
        String[] lines = null;
        final StringBuffer buffer = new StringBuffer("");
        for (int i = 0; i < text.length(); ++i) {
            buffer.append(text.charAt(i));
            if (GraphicsUtil.defaultFont.stringWidth(buffer.toString()) > maxWidth && buffer.length() > 1) {
                // The overflowing character is taken back, the line is emitted, and --i retries
                // that character on the next line. A character too wide on its own keeps its line.
                buffer.deleteCharAt(buffer.length() - 1);
                if (lines == null) {
                    lines = new String[1];
                }
                else {
                    // The array grows by one slot per line, so earlier lines keep their order.
                    final String[] grown = new String[lines.length + 1];
                    System.arraycopy(lines, 0, grown, 0, lines.length);
                    lines = grown;
                }
                lines[lines.length - 1] = buffer.toString();
                buffer.delete(0, buffer.length());
                --i;
            }
        }
        // Whatever is left after the loop, always within maxWidth unless it is a single wide
        // character, becomes the last line.
        if (buffer.length() > 0) {
            if (lines == null) {
                lines = new String[1];
            }
            else {
                final String[] grown = new String[lines.length + 1];
                System.arraycopy(lines, 0, grown, 0, lines.length);
                lines = grown;
            }
            lines[lines.length - 1] = buffer.toString();
        }
        return lines;
    }
    
    /**
     * Same greedy wrap as wrapText, but measured with MatrixFont. It is called per piece from
     * splitAndWrapText.
     */
    private static String[] wrapTextByFont(final String text, final int maxWidth) {
        if (maxWidth <= 0) {
            return null;
        }
        if (text == null || text.equals("")) {
            return new String[] { "" };
        }
        String[] lines = null;
        final StringBuffer buffer = new StringBuffer("");
        for (int i = 0; i < text.length(); ++i) {
            buffer.append(text.charAt(i));
            if (MatrixFont.getInstance().stringWidth(buffer.toString()) > maxWidth && buffer.length() > 1) {
                buffer.deleteCharAt(buffer.length() - 1);
                if (lines == null) {
                    lines = new String[1];
                }
                else {
                    final String[] grown = new String[lines.length + 1];
                    System.arraycopy(lines, 0, grown, 0, lines.length);
                    lines = grown;
                }
                lines[lines.length - 1] = buffer.toString();
                buffer.delete(0, buffer.length());
                --i;
            }
        }
        if (buffer.length() > 0) {
            if (lines == null) {
                lines = new String[1];
            }
            else {
                final String[] grown = new String[lines.length + 1];
                System.arraycopy(lines, 0, grown, 0, lines.length);
                lines = grown;
            }
            lines[lines.length - 1] = buffer.toString();
        }
        return lines;
    }
    
    /**
     * Draws a non-negative number from a horizontal strip of ten equal digit cells, 0 to 9 in
     * order. digitWidth selects the cell, and align picks LEFT (x is the left edge), RIGHT (x is
     * the right edge) or HCENTER (centred on x).
     */
    public static void drawNumber(final Graphics graphics, final int number, final int x, final int y, final Image digitsImage, final int digitWidth, final int digitHeight, final int align) {
        byte digitCount = 1;
        // Counts decimal digits: 0..9 give 1 and 305 gives 3. A negative number counts as 1 digit.
        for (int rest = number; rest > 9; rest /= 10) {
            ++digitCount;
        }
        int remaining = number;
        if (GraphicsUtil.digitBuffer == null) {
            GraphicsUtil.digitBuffer = new byte[10];
        }
        // An int has at most 10 digits, so the initial 10-byte buffer already holds any count.
        if (digitCount > GraphicsUtil.digitBuffer.length) {
            GraphicsUtil.digitBuffer = new byte[2 * GraphicsUtil.digitBuffer.length];
        }
        // Digits are filled from the right. For 305: 5 goes to slot 2, 0 to slot 1 and 3 to slot
        // 0, so slot order matches reading order.
        byte position = (byte)(digitCount - 1);
        for (int i = 0; i < digitCount; ++i) {
            final byte digit = (byte)(remaining % 10);
            remaining /= 10;
            GraphicsUtil.digitBuffer[position] = digit;
            position = (byte)(position - 1);
        }
        for (int j = 0; j < digitCount; ++j) {
            final byte digit;
            // A negative number leaves a negative remainder here; it fails this check and draws
            // nothing.
            if ((digit = GraphicsUtil.digitBuffer[j]) >= 0 && digit <= 9) {
                // The checks run in order LEFT, RIGHT, HCENTER, so LEFT wins if several bits are
                // set. With none of them set, nothing is drawn.
                if ((align & 0x4) == 0x4) {
                    graphics.drawRegion(digitsImage, digit * digitWidth, 0, digitWidth, digitHeight, 0, x + j * digitWidth, y, 20);
                }
                else if ((align & 0x8) == 0x8) {
                    // Right alignment ends the last digit at x. With 3 digits of width 8, the
                    // first starts at x - 24.
                    graphics.drawRegion(digitsImage, digit * digitWidth, 0, digitWidth, digitHeight, 0, x - (digitCount - j) * digitWidth, y, 20);
                }
                else if ((align & 0x1) == 0x1) {
                    // Centring shifts the start left by half the total width: 3 digits of width 8
                    // start at x - 12.
                    graphics.drawRegion(digitsImage, digit * digitWidth, 0, digitWidth, digitHeight, 0, x - digitCount * digitWidth / 2 + j * digitWidth, y, 20);
                }
            }
        }
    }
    
    /**
     * Paints a filled panel with tiled edges and four mirrored corners. The edges are stepped one
     * pixel at a time across the span between the corners, so with width 100 and a 10-pixel
     * corner, each horizontal edge is drawn 80 times.
     */
    public static void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height, final Image corner, final Image horizontalEdge, final Image verticalEdge, final int reserved1, final int reserved2, final int reserved3, final int reserved4) {
        graphics.setColor(15259573);
        graphics.fillRect(x, y + 7, width, height - (horizontalEdge.getHeight() << 1) - 2);
        for (int i = 0; i < width - (corner.getWidth() << 1); ++i) {
            graphics.drawImage(horizontalEdge, x + corner.getWidth() + i, y + 6, 0);
            // The bottom edge is the top edge rotated 180° (transform 3), bottom-left anchored
            // (36).
            graphics.drawRegion(horizontalEdge, 0, 0, horizontalEdge.getWidth(), horizontalEdge.getHeight(), 3, x + corner.getWidth() + i, y + height - horizontalEdge.getHeight(), 36);
        }
        for (int j = 0; j < height - (corner.getHeight() << 1); ++j) {
            graphics.drawImage(verticalEdge, x, y + corner.getHeight() + j, 0);
            // The right edge is the left edge mirrored (transform 2), top-right anchored (24) at x
            // + width, so it extends leftward from there.
            graphics.drawRegion(verticalEdge, 0, 0, verticalEdge.getWidth(), verticalEdge.getHeight(), 2, x + width, y + corner.getHeight() + j, 24);
        }
        // Corners are drawn after the edges, covering the edge ends. The four transforms (0 none,
        // 1 mirror-rot180, 2 mirror, 3 rot180) reuse one corner image for every corner.
        if (corner != null) {
            graphics.drawRegion(corner, 0, 0, corner.getWidth(), corner.getHeight(), 0, x, y, 20);
            graphics.drawRegion(corner, 0, 0, corner.getWidth(), corner.getHeight(), 1, x, y + height - corner.getHeight(), 20);
            graphics.drawRegion(corner, 0, 0, corner.getWidth(), corner.getHeight(), 2, x + width, y, 24);
            graphics.drawRegion(corner, 0, 0, corner.getWidth(), corner.getHeight(), 3, x + width, y + height - corner.getHeight(), 24);
        }
    }
    
    /**
     * Like drawFrame but with a single horizontal edge pair and only the two left corners.
     */
    public static void drawHeaderBar(final Graphics graphics, final int x, final int y, final int width, final int height, final Image corner, final Image edge, final int reserved1, final int reserved2) {
        graphics.setColor(15259573);
        graphics.fillRect(x + corner.getWidth(), y + 6, width - corner.getWidth(), height - edge.getHeight());
        for (int i = 0; i < width - corner.getWidth(); ++i) {
            graphics.drawImage(edge, x + corner.getWidth() + i, y, 0);
            // The lower edge sits at the bottom of the screen, not at y + height.
            graphics.drawRegion(edge, 0, 0, edge.getWidth(), edge.getHeight(), 3, x + corner.getWidth() + i, GameAssets.screenHeight - edge.getHeight(), 20);
        }
        if (corner != null) {
            graphics.drawRegion(corner, 0, 0, corner.getWidth(), corner.getHeight(), 0, x, y, 20);
            graphics.drawRegion(corner, 0, 0, corner.getWidth(), corner.getHeight(), 1, x, y + height - corner.getHeight(), 20);
        }
    }
    
    /**
     * The clip is reset to the full screen first, so earlier clipping does not cut the border. The
     * sentinel colour picks the line set with the tighter 8/16 insets; every other colour uses
     * 10/20 insets with more lines.
     */
    public static void drawBorderBox(final Graphics graphics, final int x, final int y, final int width, final int height, final int color, final Image corner, final int reserved1, final int reserved2, final int reserved3, final int reserved4) {
        graphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
        if (color != 8161161) {
            graphics.setColor(color);
            graphics.drawLine(x + 10, y, x + width - 20, y);
            graphics.drawLine(x + 10, y + 2, x + width - 20, y + 2);
            graphics.drawLine(x + 10, y + height - 3, x + width - 20, y + height - 3);
            graphics.drawLine(x + 2, y + 10, x + 2, y + height - 20);
            graphics.drawLine(x + width - 3, y + 10, x + width - 3, y + height - 20);
            graphics.drawLine(x + 10, y + 1, x + width - 20, y + 1);
            graphics.drawLine(x + 10, y + 3, x + width - 20, y + 3);
            graphics.drawLine(x + 10, y + height - 2, x + width - 20, y + height - 2);
            graphics.drawLine(x + 10, y + height - 4, x + width - 20, y + height - 4);
            graphics.drawLine(x + 10, y + height - 1, x + width - 10, y + height - 1);
            graphics.drawLine(x + 1, y + 10, x + 1, y + height - 20);
            graphics.drawLine(x + 3, y + 10, x + 3, y + height - 20);
            graphics.drawLine(x + width - 2, y + 10, x + width - 2, y + height - 20);
            graphics.drawLine(x + width - 4, y + 10, x + width - 4, y + height - 20);
            graphics.drawLine(x + width - 1, y + 10, x + width - 1, y + height - 20);
        }
        else {
            graphics.setColor(color);
            graphics.drawLine(x + 8, y, x + width - 16, y);
            graphics.drawLine(x + 8, y + 2, x + width - 16, y + 2);
            graphics.drawLine(x + 8, y + height - 3, x + width - 16, y + height - 3);
            graphics.drawLine(x + 2, y + 8, x + 2, y + height - 16);
            graphics.drawLine(x + width - 3, y + 8, x + width - 3, y + height - 16);
            graphics.drawLine(x + 8, y + 1, x + width - 16, y + 1);
            graphics.drawLine(x + 8, y + height - 2, x + width - 16, y + height - 2);
            graphics.drawLine(x + 10, y + height - 1, x + width - 10, y + height - 1);
            graphics.drawLine(x + 1, y + 8, x + 1, y + height - 16);
            graphics.drawLine(x + width - 2, y + 8, x + width - 2, y + height - 16);
            graphics.drawLine(x + width - 1, y + 8, x + width - 1, y + height - 16);
        }
        if (corner != null) {
            graphics.drawRegion(corner, 0, 0, corner.getWidth(), corner.getHeight(), 0, x, y, 20);
            graphics.drawRegion(corner, 0, 0, corner.getWidth(), corner.getHeight(), 1, x, y + height - corner.getHeight(), 20);
            graphics.drawRegion(corner, 0, 0, corner.getWidth(), corner.getHeight(), 2, x + width, y, 24);
            graphics.drawRegion(corner, 0, 0, corner.getWidth(), corner.getHeight(), 3, x + width, y + height - corner.getHeight(), 24);
        }
    }
    
    public static void drawSpriteFrame(final Graphics graphics, final Image image, final int x, final int y, final int frameWidth, final int frameHeight, final int row, final int column, final int transform) {
        // Picks one cell of a sprite sheet with equal cells: frameWidth 16, row 2, column 3 reads
        // the source at (48, 32).
        graphics.drawRegion(image, column * frameWidth, frameHeight * row, frameWidth, frameHeight, transform, x, y, 0);
    }
    
    /**
     * Shows one horizontal strip of the image by clipping and drawing the image shifted up. For
     * height 20 and row 3, the image is drawn at y - 60, and the clip exposes its pixels 60..79.
     * The left edge is fixed at 90.
     */
    public static void drawImageRegion(final Graphics graphics, final Image image, final int x, final int y, final int width, final int height, final int row, final int column) {
        graphics.setClip(90, y, width, height);
        graphics.drawImage(image, 90, y - row * height, 20);
        // Resets the clip to the full screen rather than restoring the caller's clip.
        graphics.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
    }
    
    public static void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        // Shifts the text one pixel down from the requested y.
        MatrixFont.getInstance().drawString(graphics, text, x, y + 1, anchor);
    }
    
    /**
     * Marquee for a 120-pixel-wide window starting at left. Text up to 120 pixels wide is centred;
     * a 60-pixel text starts at left + 30. Wider text moves 3 pixels left on each call and
     * restarts at the window's right edge once it has fully passed the left edge. The text must be
     * non-empty, because its first character is read.
     */
    public static void drawScrollingText(final Graphics graphics, final String text, final int reserved1, final int left, final int top, final int reserved2, final int reserved3) {
        final int stringWidth = MatrixFont.getInstance().stringWidth(text);
        final int height = MatrixFont.getInstance().getHeight();
        // Only the first character is compared, so a new text starting with the same character
        // keeps the current scroll position.
        if (GraphicsUtil.lastScrollText == null || text.charAt(0) != GraphicsUtil.lastScrollText.charAt(0)) {
            GraphicsUtil.scrollX = left + 10;
        }
        GraphicsUtil.lastScrollText = text;
        if (stringWidth > 120) {
            GraphicsUtil.scrollX -= 3;
            if (GraphicsUtil.scrollX + stringWidth < left) {
                GraphicsUtil.scrollX = left + 120;
            }
        }
        else {
            // The shift binds looser than the subtraction: (120 - stringWidth) / 2.
            GraphicsUtil.scrollX = left + (120 - stringWidth >> 1);
        }
        // The caller's clip is saved and restored around the narrow marquee clip.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(left, 0, 120, 320);
        // Vertically centres the text in a 40-pixel band, raised by 2 pixels.
        drawText(graphics, text, GraphicsUtil.scrollX, top + (40 - height) / 2 - 2, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Draws a 53×10 frame from the top of the image, then a fill strip from source (1, 10), 8
     * pixels high and scaled to 50 pixels at full value. For value 30 and max 60 it is 25 pixels
     * wide. A max of 0 shows only the frame.
     */
    public static void drawProgressBar(final Graphics graphics, final int value, final int max, final Image image, final int x, final int y, final int reserved) {
        graphics.drawRegion(image, 0, 0, 53, 10, 0, x, y, 0);
        if (max != 0) {
            graphics.drawRegion(image, 1, 10, value * 50 / max, 8, 0, x + 1, y + 1, 0);
        }
    }
}
