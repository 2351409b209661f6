/*
 * Holds one tile's image, id, drawRegion transform and a terrain type code that the map loader
 * derives from the image name.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Tile {
    public final Image image;
    public final int id;
    public final int transform;
    public byte type;

    public Tile(Image image, int id, int transform, int type) {
        this.id = id;
        this.image = image;
        this.transform = transform;
        this.type = (byte)type;
    }
}
