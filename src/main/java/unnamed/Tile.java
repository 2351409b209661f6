package unnamed;

import javax.microedition.lcdui.Image;

public final class Tile {
    public final Image image;
    public final int id;
    /**
     * Transform passed to drawRegion when this tile is drawn.
     */
    public final int x;
    public byte type;

    public Tile(Image image, int id, int x, int type) {
        this.id = id;
        this.image = image;
        this.x = x;
        this.type = (byte)type;
    }
}
