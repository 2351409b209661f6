/*
 * Draws two overlays: a centered comment bubble started by showText, and a bottom dialog bar
 * started by setDialog that pages through word-wrapped lines two at a time. updateInput and
 * updateAutoAdvance consume key presses and time. render both draws and advances the open
 * animations, so key presses are ignored until render has run enough frames to set fullyOpen. The
 * bubble and the bar share slideStep, frameHeight and fullyOpen, so animating one while the other
 * shows changes both. The dialog ends through reset, which drops its avatar and text.
 */
package com.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox {
    private Image avatarImage;
    private Image bubbleImage;
    public Image bodyImage;
    public Image cornerImageA;
    public Image cornerImageB;
    private String speakerName = "";
    private StringBuffer textBuffer;
    private int lineHeight;
    private int boxHeight;
    private String commentText;
    /**
     * Frame counter for both open animations: the bubble widens by it and the bar slides in by it.
     */
    private short slideStep = 0;
    private int slideX = GameAssets.screenWidth;
    private boolean showing;
    private boolean visible;
    private String[] lines;
    /**
     * Pages still to show, counting the one on screen; each page turn lowers it by one while
     * pageOffset, the index of the page shown, rises.
     */
    private int pageCount;
    private int pageOffset;
    private boolean animateOpen;
    private boolean fullyOpen;
    private boolean autoAdvance;
    private int autoAdvanceTimer = 25;
    private int textOffset;
    private int padding;
    private int textLeft;
    private byte linesPerPage;
    /**
     * Reused as the bubble's height while the bubble shows and as the bar's height, 66, while the
     * dialog shows.
     */
    private int frameHeight;

    public DialogBox(GameCanvas gameCanvas) {
        this.padding = 15;
        this.frameHeight = 15;
        this.textLeft = 0;
        this.animateOpen = true;
        this.bubbleImage = GraphicsUtil.loadImage("/ui/chat1.png");
        this.bodyImage = GraphicsUtil.loadImage("/ui/chat2.png");
        this.cornerImageA = GraphicsUtil.loadImage("/ui/com_1.png");
        this.cornerImageB = GraphicsUtil.loadImage("/ui/com_2.png");
        this.pageOffset = 0;
        this.lineHeight = GraphicsUtil.fontHeight;
    }

    /**
     * With animation on, restarts the bubble from its 40-pixel first width and hides its text
     * until fullyOpen is set again.
     */
    public final void showText(String text) {
        this.commentText = text;
        this.showing = true;
        if (this.animateOpen) {
            this.fullyOpen = false;
            this.slideStep = 0;
            this.frameHeight = 55;
        }
    }

    public final void setDialog(byte type, int portraitId, String speaker, String text, boolean closeable) {
        this.autoAdvance = false;
        this.textBuffer = new StringBuffer(text.length());
        this.linesPerPage = 2;
        this.speakerName = speaker;
        // The speaker name and a full-width colon are prepended, so the name wraps and pages
        // together with the text.
        this.textBuffer.append(new StringBuffer(String.valueOf(this.speakerName)).append("： ").toString());
        this.textBuffer.append(text);

        // Type 0 loads a hero portrait and type 1 an NPC portrait. Only type 2 clears the avatar,
        // so type 1 with portraitId 100, or any other type, keeps whatever avatarImage already
        // holds.
        if (type == 0) {
            this.avatarImage = GraphicsUtil.loadImage(new StringBuffer("/head/h_").append(portraitId).append(".png").toString());
        } else if (type != 1 || portraitId == 100) {
            if (type == 2) {
                this.avatarImage = null;
            }
        } else {
            this.avatarImage = GraphicsUtil.loadImage(new StringBuffer("/head/npc_").append(portraitId).append(".png").toString());
        }

        if (this.textBuffer != null) {
            // The wrap width leaves out both 15-pixel paddings, one wide character and 60 more
            // pixels: on a 240-pixel screen with a 12-pixel glyph that is 240 - 30 - 12 - 60 =
            // 138.
            this.lines = GraphicsUtil.wrapText(this.textBuffer.toString(),
                    (GameAssets.screenWidth - (this.padding << 1))
                            - GraphicsUtil.defaultFont.stringWidth("哈") - 60);
        }

        this.lineHeight = GraphicsUtil.fontHeight;
        if (this.lineHeight < 20) {
            this.lineHeight = 20;
        }
        this.boxHeight = 48;

        int lineCount = this.lines.length;
        int linesPerPg = this.linesPerPage;
        // Ceiling division of lines by lines per page: 5 lines give 2 + 1 = 3 pages and 4 lines
        // give 2. 0 lines give 0, which the first page turn treats like the last page.
        this.pageCount = lineCount % linesPerPg == 0
                ? (lineCount - lineCount % linesPerPg) / linesPerPg
                : ((lineCount - lineCount % linesPerPg) / linesPerPg) + 1;

        this.visible = true;
        if (this.animateOpen) {
            this.fullyOpen = false;
            this.frameHeight = 15;
            this.slideStep = 0;
            this.slideX = GameAssets.screenWidth;
        }
    }

    public final boolean isShowing() {
        return this.showing;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    /**
     * Hides the dialog and drops its avatar, speaker and text; lines and pageCount are kept until
     * the next setDialog replaces them. System.gc() asks the VM to reclaim the dropped image.
     */
    private void reset() {
        this.speakerName = null;
        this.avatarImage = null;
        this.textBuffer = null;
        this.visible = false;
        this.pageOffset = 0;
        this.autoAdvance = false;
        this.textOffset = 0;
        System.gc();
    }

    /**
     * The 5 key or -5 is accepted only once the box is open. One press can both
     * close the bubble and turn the dialog page.
     */
    public final void updateInput() {
        if (this.showing && (GameCanvas.lastKey == -5 || GameCanvas.lastKey == Canvas.KEY_NUM5)
                && (this.fullyOpen || !this.animateOpen)) {
            System.out.println(new StringBuffer("isShowComment:").append(this.showing).toString());
            this.showing = false;
        }
        // lastKey is cleared only past this point, so while the dialog is hidden, a press that
        // closed the bubble stays in GameCanvas.lastKey.
        if (!this.visible) {
            return;
        }
        if ((GameCanvas.lastKey == -5 || GameCanvas.lastKey == Canvas.KEY_NUM5)
                && (this.fullyOpen || !this.animateOpen)) {
            // Three pages trace as offset 1 and count 2, then offset 2 and count 1, then reset on
            // the third press with count 0.
            if (this.pageCount <= 1) {
                reset();
            } else {
                this.pageOffset++;
            }
            this.pageCount--;
        }
        GameCanvas.lastKey = 0;
    }

    /**
     * Turns a page every 25 calls while autoAdvance is on, using the same page rule as a key
     * press; reset leaves the timer's count as it is.
     */
    public final void updateAutoAdvance() {
        if (!this.visible || !this.autoAdvance) {
            return;
        }
        this.autoAdvanceTimer--;
        if (this.autoAdvanceTimer == 0) {
            if (this.pageCount <= 1) {
                reset();
            } else {
                this.pageOffset++;
            }
            this.pageCount--;
            this.autoAdvanceTimer = 25;
        }
    }

    public final void render(Graphics g) {
        g.setFont(GameAssets.smallFont);

        // ── Comment bubble ──
        if (this.showing) {
            int fontH = GraphicsUtil.fontHeight;
            int boxX = 20;
            byte cornerW = 1;
            byte cornerH = 1;
            byte bodyW = 1;
            byte bodyH = 1;

            String[] textLines = GraphicsUtil.wrapText(this.commentText, GameAssets.screenWidth - 60);
            int boxH = (fontH * textLines.length) + 40;
            // this.frameHeight holds the bubble height from the previous frame, starting at 55 from
            // showText, so centering lags one frame.
            int boxY = (GameAssets.screenHeight - this.frameHeight) >> 1;

            if (this.animateOpen) {
                this.frameHeight = boxH;
                // The bubble widens by 40 pixels each frame
                int animW = 40 + this.slideStep * 40;
                boxX = (GameAssets.screenWidth - animW) >> 1;
                GraphicsUtil.drawFrame(g, boxX, boxY, animW, boxH,
                        this.cornerImageA, this.bodyImage, this.cornerImageB,
                        cornerW, cornerH, bodyW, bodyH);
                this.slideStep++;
                // On a 240-pixel screen widths run 40, 80, ..., 200, then 240 passes the 220
                // limit. Pinning slideStep to (240 - 40) / 40 = 5 undoes the increment above, so
                // every later frame draws at 240 again.
                if (animW >= GameAssets.screenWidth - 20) {
                    this.fullyOpen = true;
                    this.slideStep = (short) ((GameAssets.screenWidth - 40) / 40);
                }
            } else {
                boxY = (GameAssets.screenHeight - boxH) >> 1;
                GraphicsUtil.drawFrame(g, 20, boxY, 20, this.frameHeight,
                        this.cornerImageA, this.bodyImage, this.cornerImageB,
                        cornerW, cornerH, bodyW, bodyH);
            }
            if (this.fullyOpen || !this.animateOpen) {
                for (int i = 0; i < textLines.length; i++) {
                    g.setColor(0);
                    g.setFont(GameAssets.smallFont);
                    g.drawString(textLines[i], 22 + boxX, (GraphicsUtil.fontHeight * i) + 15 + boxY, 0);
                }
            }
        }

        // ── Dialog box ──
        if (!this.visible) {
            return;
        }

        // The bar's top sits 48 + 18 = 66 pixels above the screen bottom, y = 254 on a 320-pixel
        // screen.
        int boxY = (GameAssets.screenHeight - this.boxHeight) - 18;
        int barWidth = GameAssets.screenWidth;

        if (this.animateOpen) {
            // Here frameHeight holds the bar height, 48 + 18 = 66.
            this.frameHeight = this.boxHeight + 18;
            // The step advances only while sliding, so once open, slideX is recomputed from a
            // fixed step and stays clamped at 0.
            if (!this.fullyOpen) {
                GraphicsUtil.drawHeaderBar(g, this.slideX,
                        boxY + ((this.boxHeight + 18) >> 1) - (this.frameHeight >> 1),
                        barWidth, this.frameHeight,
                        this.bubbleImage, this.bodyImage, 1, 1);
                this.slideStep++;
            }
            // Decelerating slide-in: each frame moves less than the last
            this.slideX = GameAssets.screenWidth - (this.slideStep * (80 - this.slideStep * 3));
            // On a 240-pixel screen slideX goes 163, 92 and 27 over steps 1 to 3. At step 4 it
            // reaches -32, which clamps to 0 and marks the bar open.
            if (this.slideX <= 0) {
                this.slideX = 0;
                this.fullyOpen = true;
            }
        }
        // Once the slide-in has finished (or without animation) the bar rests at x = 0
        if (!this.animateOpen || this.slideX == 0) {
            GraphicsUtil.drawHeaderBar(g, 0, boxY + ((this.boxHeight + 18) >> 1) - (this.frameHeight >> 1), barWidth, this.frameHeight, this.bubbleImage, this.bodyImage, 1, 1);
        }

        if (this.avatarImage != null && (this.fullyOpen || !this.animateOpen)) {
            GraphicsUtil.drawImage(g, this.avatarImage, GameAssets.screenWidth, GameAssets.screenHeight - 6, 40);
        }

        g.setColor(0xFFFFFF);
        if (this.fullyOpen || !this.animateOpen) {
            for (int i = 0; i < this.linesPerPage; i++) {
                // Shows lines pageOffset*2 and pageOffset*2+1. The bounds test skips the missing
                // second row of an odd last page, as with index 5 of 5 lines at page offset 2.
                if (i + (this.pageOffset * this.linesPerPage) < this.lines.length) {
                    g.setColor(0);
                    g.setFont(GameAssets.smallFont);
                    // Anchor 20 is TOP|LEFT; with lineHeight 20 the two rows start 10 and 30
                    // pixels below the bar's top.
                    g.drawString(this.lines[i + (this.pageOffset * this.linesPerPage)], this.padding, boxY + (this.lineHeight * (i + 1)) - 10, 20);
                }
            }
        }
    }
}
