package com.game;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame animation. The .sprite file holds three shorts: frame width, frame height and frame
 * count; the image holds the frames side by side, left to right. Frames are drawn centred on the
 * point given.
 */
public final class AnimSprite {
    private Image image;
    private int frameWidth;
    private int frameHeight;
    private int frameCount;
    private int frame;
    private boolean finished;
    private int posX;
    private int posY;

    public AnimSprite(String spritePath, String pngPath) {
        DataInputStream dis = new DataInputStream(GameCanvas.getResourceStream(getClass(), spritePath));
        try {
            frameWidth = dis.readShort();
            frameHeight = dis.readShort();
            frameCount = dis.readShort();
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        image = GraphicsUtil.loadImage(pngPath);
    }

    public final void draw(Graphics g, int x, int y) {
        g.drawRegion(image, frame * frameWidth, 0, frameWidth, frameHeight, 0, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void draw(Graphics g) {
        draw(g, posX, posY);
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /** Moves to the next frame; past the last one it starts again at 0 and is finished. */
    public final void nextFrame() {
        if (++frame >= frameCount) {
            frame = 0;
            finished = true;
        }
    }

    public final int getFrame() {
        return frame;
    }

    public final int getFrameCount() {
        return frameCount;
    }

    public final void setFrame(int frame) {
        this.frame = frame;
        finished = false;
    }

    /** Every animation has the one sequence 0: choosing it starts it over. */
    public final void setSequence(int sequence) {
        frame = 0;
        finished = false;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void release() {
        image = null;
    }

    public static void drawImageRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
    }
}
