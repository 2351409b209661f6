/*
 * Wraps one tile set's tiles and records the ids of its first and last tiles, which the map uses
 * for range lookups.
 */
package unnamed;

public final class TileGroup {
    public Tile[] tiles;
    public int firstId;
    public int lastId;

    public TileGroup(Tile[] tiles) {
        this.tiles = tiles;
        this.firstId = tiles[0].id;
        this.lastId = tiles[tiles.length - 1].id;
    }
}
