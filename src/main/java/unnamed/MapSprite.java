package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A tile placed on the map at a pixel position, drawn over the objects like them: its bottom-left
 * corner stands on x,y.
 */
public final class MapSprite {
    private final short x;
    private final short y;
    private final Tile tile;

    public MapSprite(short x, short y, Tile tile) {
        this.x = x;
        this.y = y;
        this.tile = tile;
    }

    public final void draw(Graphics graphics, int cameraX, int cameraY) {
        graphics.drawRegion(tile.image, 0, 0, tile.image.getWidth(), tile.image.getHeight(), tile.transform, x - cameraX, y - cameraY, Graphics.BOTTOM | Graphics.LEFT);
    }
}
