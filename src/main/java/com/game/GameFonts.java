/*
 * Exposes the small plain system font as defaultFont; loading the class also requests the medium
 * and large system fonts and measures one character, keeping no result.
 */
package com.game;

import javax.microedition.lcdui.Font;

public final class GameFonts {
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        defaultFont.charWidth('树');
    }
}
