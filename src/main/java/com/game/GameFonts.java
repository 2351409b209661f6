package com.game;

import javax.microedition.lcdui.Font;

public final class GameFonts {
    /**
     * Font.getFont(0, 0, 8) is the system face, plain style, small size.
     */
    public static final Font defaultFont = Font.getFont(0, 0, 8);

    static {
        Font.getFont(0, 0, 0);
        Font.getFont(0, 0, 16);
        defaultFont.charWidth('树');
    }
}
