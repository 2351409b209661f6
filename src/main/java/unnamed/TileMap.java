/*
 * Loads a binary map file of tile sets, tile layers, placed objects and sprites, then draws the
 * first layer through an off-screen buffer that wraps in both axes. loadMap must run before paint,
 * since it builds the groups, layers and buffer that paint and findTile read. The camera, moved by
 * scrollBy or centerOn, selects the visible tile range. paint draws only the rows and columns that
 * came into view since its last call, then copies the buffer to the screen in up to four pieces.
 * Placed objects and sprites are drawn on top each frame, and findTile maps tile ids to tiles both
 * for drawing and for terrainAt.
 */
package unnamed;

import com.game.GameAssets;
import com.game.GameCanvas;
import com.game.GraphicsUtil;
import com.game.ImageCache;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    private TileGroup[] tileGroups;
    private MapSprite[] sprites;
    private short[][][] layers;
    private short[] objectTiles;
    private short[] objectX;
    private short[] objectY;
    /**
     * Shared image cache that supplies tile images by folder and name.
     */
    private ImageCache loader;
    private int mapColumns;
    private int mapRows;
    /**
     * Visible area in pixels, taken from the screen size; it fixes the buffer size and the range
     * of tiles that paint covers.
     */
    private int viewWidth = GameAssets.screenWidth;
    private int viewHeight = GameAssets.screenHeight;
    private int startRow;
    private int startCol;
    private int clampedRow;
    private int clampedCol;
    /**
     * Defaults that loadMap replaces with the sizes read from the map file before the buffer is
     * created.
     */
    private int tileWidth = GameAssets.TILE_SIZE;
    private int tileHeight = GameAssets.cellHeight;
    /**
     * Tile range held in the buffer after the last paint, used to draw only the strips that scroll
     * into view.
     */
    private int cachedStartCol;
    private int cachedEndCol;
    private int cachedStartRow;
    private int cachedEndRow;
    /**
     * Set by loadMap and centerOn so that the next paint draws the whole visible range instead of
     * only the new strips.
     */
    private boolean needsRedraw;
    /**
     * Ring buffer two tiles wider and taller than the view, addressed modulo its size so that
     * tiles already drawn never need to be shifted.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    private int drawOffsetX;
    private int drawOffsetY;
    /**
     * Tile of the placed object being drawn; paint keeps it from one entry to the next and clears
     * it afterwards.
     */
    private Tile currentTile;
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;
    /**
     * Pixel position of the view's top-left corner on the map.
     */
    public int cameraX;
    public int cameraY;

    public TileMap() {
        this.loader = ImageCache.getInstance();
    }

    /**
     * Reads the file in order: an ignored int, a tileset section, then a map section. Any
     * exception is printed and swallowed, and the draw buffer is still created afterwards.
     */
    public final void loadMap(String path) {
        try {
            DataInputStream stream = new DataInputStream(GameCanvas.getResourceStream(this.getClass(), path));
            stream.readInt();
            int type = 0;
            String section;
            if ((section = stream.readUTF()).equalsIgnoreCase("tileset")) {
                // The stored byte is one more than the number of groups read; for example, a byte
                // of 4 yields three groups.
                byte groupCount = (byte) (stream.readByte() - 1);
                this.tileGroups = new TileGroup[groupCount];

                for (int group = 0; group < groupCount; ++group) {
                    // Each group entry is a folder name and a short tile count, followed for each
                    // tile by a short id, an image name and an int transform.
                    String folder = stream.readUTF();
                    short tileCount;
                    Tile[] tiles = new Tile[tileCount = stream.readShort()];

                    for (int index = 0; index < tileCount; ++index) {
                        short id = stream.readShort();
                        String name = stream.readUTF();
                        Image image = this.loader.getImage(folder, name);
                        // the first letter of the image name selects the tile type
                        if (name.charAt(0) == 't') {
                            type = 1;
                        } else if (name.charAt(0) == 'm') {
                            type = 2;
                        } else if (name.charAt(0) == 'w') {
                            type = 3;
                        } else if (name.charAt(0) == 's') {
                            type = 4;
                        } else if (name.charAt(0) == 'r') {
                            type = 5;
                        } else if (name.charAt(0) == 'h') {
                            type = 6;
                        } else if (name.charAt(0) == 'a') {
                            type = 7;
                        } else if (name.charAt(0) == 'b') {
                            type = 8;
                        } else if (name.charAt(0) == 'c') {
                            type = 9;
                        } else if (name.charAt(0) == 'd') {
                            type = 10;
                        } else if (name.charAt(0) == 'e') {
                            type = 11;
                        } else if (name.charAt(0) == 'f') {
                            type = 12;
                        } else if (name.charAt(0) == 'z') {
                            type = 13;
                        } else if (name.charAt(0) == 'j') {
                            type = 14;
                        }

                        int transform = stream.readInt();
                        tiles[index] = new Tile(image, id, transform, type);
                        // Resetting here means a name with none of the listed first letters gets
                        // type 0 instead of the previous tile's type.
                        type = 0;
                    }

                    TileGroup tileGroup = new TileGroup(tiles);
                    this.tileGroups[group] = tileGroup;
                }
            }

            // Header: int columns, int rows, byte tile width and height, byte layer count, then
            // two ignored bytes. The tile sizes replace the defaults and set the buffer size
            // below.
            if ((section = stream.readUTF()).equalsIgnoreCase("map")) {
                this.mapColumns = stream.readInt();
                this.mapRows = stream.readInt();
                this.tileWidth = stream.readByte();
                this.tileHeight = stream.readByte();
                byte layerCount = stream.readByte();
                stream.readByte();
                stream.readByte();
                this.layers = new short[layerCount][this.mapRows][this.mapColumns];
                byte layer = 0;
                // object blocks alternate between placed tiles (1) and sprites (2)
                byte block = 1;
                byte marker;

                // Markers: -6 is a full layer grid, -5 an object block and -4 a skipped boolean,
                // while 0 ends the section. Any other value is ignored and reading continues with
                // the next byte.
                while ((marker = stream.readByte()) != 0) {
                    if (marker == -6) {
                        // Each grid is stored row by row, each row holding mapColumns shorts;
                        // layers fill in the order they appear.
                        for (int row = 0; row < this.mapRows; ++row) {
                            for (int col = 0; col < this.mapColumns; ++col) {
                                this.layers[layer][row][col] = stream.readShort();
                            }
                        }

                        ++layer;
                    } else if (marker == -5) {
                        int count = stream.readInt();
                        if (block == 1) {
                            this.objectTiles = new short[count];
                            this.objectX = new short[count];
                            this.objectY = new short[count];

                            // Entries are x, y and tile id; y is the bottom edge, because paint
                            // anchors these images at their bottom-left corner.
                            for (int index = 0; index < count; ++index) {
                                this.objectX[index] = stream.readShort();
                                this.objectY[index] = stream.readShort();
                                this.objectTiles[index] = stream.readShort();
                            }

                            ++block;
                        } else if (block == 2) {
                            this.sprites = new MapSprite[count];

                            for (int index = 0; index < count; ++index) {
                                short spriteX = stream.readShort();
                                short spriteY = stream.readShort();
                                short tileId = stream.readShort();
                                // Each sprite looks up its tile here, which relies on the tileset
                                // section having been read first.
                                this.sprites[index] = new MapSprite(spriteX, spriteY, this.findTile(tileId));
                            }

                            block = 1;
                        }
                    } else if (marker == -4) {
                        stream.readBoolean();
                    }
                }
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.buffer = null;
        this.bufferGraphics = null;
        this.needsRedraw = true;
        // Two spare tiles per axis leave room for the partial tiles at both edges; for example, a
        // 240 by 320 view with 16-pixel tiles gives a 272 by 352 buffer.
        this.buffer = Image.createImage((this.viewWidth / this.tileWidth + 2) * this.tileWidth, (this.viewHeight / this.tileHeight + 2) * this.tileHeight);
        this.bufferGraphics = this.buffer.getGraphics();
    }

    /**
     * Map size in pixels, from the dimensions read by loadMap.
     */
    public final int getPixelWidth() {
        return this.mapColumns * this.tileWidth;
    }

    public final int getPixelHeight() {
        return this.mapRows * this.tileHeight;
    }

    public final int getCols() {
        return this.mapColumns;
    }

    public final int getRows() {
        return this.mapRows;
    }

    /**
     * Updates the buffer for the current camera and copies it to the screen. It then restores the
     * caller's clip and draws placed objects and sprites on top.
     */
    public final void paint(Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        // Visible tile range plus one extra tile on the far side. For example, cameraX 40, tile
        // width 16 and a 240-pixel view give columns 2 through 18, cut to mapColumns - 1 at the
        // map's right edge.
        int firstCol = this.cameraX / this.tileWidth;
        int lastCol = firstCol + this.viewWidth / this.tileWidth + 1;
        int firstRow = this.cameraY / this.tileHeight;
        int lastRow = firstRow + this.viewHeight / this.tileHeight + 1;
        int fromCol = firstCol < 0 ? 0 : firstCol;
        int toCol = lastCol < this.mapColumns ? lastCol : this.mapColumns - 1;
        int fromRow = firstRow < 0 ? 0 : firstRow;
        int toRow = lastRow < this.mapRows ? lastRow : this.mapRows - 1;

        // A full redraw fills the buffer and records its range as the cached one that the strip
        // logic below compares against.
        if (this.needsRedraw) {
            this.needsRedraw = false;
            this.drawTileRange(this.bufferGraphics, fromCol, fromRow, toCol, toRow);
            this.cachedStartCol = fromCol;
            this.cachedStartRow = fromRow;
            this.cachedEndCol = toCol;
            this.cachedEndRow = toRow;
        }

        // only the newly visible columns and rows are drawn into the buffer
        if (this.cachedStartCol != fromCol) {
            // scrollBy() sets no redraw flag, so a scroll is caught up here by drawing only the strip
            // past the previously cached edge.
            if (this.cachedStartCol < fromCol) {
                // Moving right: draw from the column after the old cached end up to the new end.
                this.drawTileRange(this.bufferGraphics, this.cachedEndCol + 1, fromRow, toCol, toRow);
            } else {
                // Moving left: draw from the new start up to the column before the old cached
                // start.
                this.drawTileRange(this.bufferGraphics, fromCol, fromRow, this.cachedStartCol - 1, toRow);
            }

            this.cachedStartCol = fromCol;
            this.cachedEndCol = toCol;
        }

        // The same strip logic for vertical movement, using the column range just updated.
        if (this.cachedStartRow != fromRow) {
            if (this.cachedStartRow < fromRow) {
                this.drawTileRange(this.bufferGraphics, fromCol, this.cachedEndRow + 1, toCol, toRow);
            } else {
                this.drawTileRange(this.bufferGraphics, fromCol, fromRow, toCol, this.cachedStartRow - 1);
            }

            this.cachedStartRow = fromRow;
            this.cachedEndRow = toRow;
        }

        // the buffer wraps around, so the view may need up to four pieces
        int srcX = this.cameraX % this.buffer.getWidth();
        int srcY = this.cameraY % this.buffer.getHeight();
        // width and height are the wrapped positions of the view's far edges; if one is greater
        // than the start, the view does not cross the buffer edge on that axis. For example, with
        // buffer width 272, cameraX 100 and a 240-pixel view, srcX is 100 and width is 68, so a
        // 172-pixel piece from x 100 goes to screen x 0 and a 68-pixel piece from x 0 goes to
        // screen x 172.
        int width = (this.cameraX + this.viewWidth) % this.buffer.getWidth();
        int height = (this.cameraY + this.viewHeight) % this.buffer.getHeight();
        if (width > srcX) {
            if (height > srcY) {
                this.drawClipped(graphics, srcX, srcY, this.viewWidth, this.viewHeight, 0, 0);
            } else {
                this.drawClipped(graphics, srcX, srcY, this.viewWidth, this.viewHeight - height, 0, 0);
                this.drawClipped(graphics, srcX, 0, this.viewWidth, height, 0, 0 + this.viewHeight - height);
            }
        } else if (height > srcY) {
            this.drawClipped(graphics, srcX, srcY, this.viewWidth - width, this.viewHeight, 0, 0);
            this.drawClipped(graphics, 0, srcY, width, this.viewHeight, this.viewWidth - width, 0);
        } else {
            this.drawClipped(graphics, srcX, srcY, this.viewWidth - width, this.viewHeight - height, 0, 0);
            this.drawClipped(graphics, srcX, 0, this.viewWidth - width, height, 0, 0 + this.viewHeight - height);
            this.drawClipped(graphics, 0, srcY, width, this.viewHeight - height, this.viewWidth - width, 0);
            this.drawClipped(graphics, 0, 0, width, height, this.viewWidth - width, 0 + this.viewHeight - height);
        }

        // The caller's clip is restored after drawClipped narrowed it, then saved so that each
        // object draw below starts from it.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        this.savedClipX = graphics.getClipX();
        this.savedClipY = graphics.getClipY();
        this.savedClipWidth = graphics.getClipWidth();
        this.savedClipHeight = graphics.getClipHeight();

        for (int index = 0; index < this.objectTiles.length; ++index) {
            // A zero id keeps the tile found for the previous entry.
            if (this.objectTiles[index] != 0) {
                this.currentTile = this.findTile(this.objectTiles[index]);
            }

            // Culling subtracts the image height because objectY is the bottom edge; anchor 36 is
            // BOTTOM|LEFT, and the draw position is taken relative to the camera.
            if (GraphicsUtil.intersects(this.objectX[index], this.objectY[index] - this.currentTile.image.getHeight(), this.currentTile.image.getWidth(), this.currentTile.image.getHeight(), this.cameraX, this.cameraY, this.viewWidth, this.viewHeight)) {
                graphics.drawRegion(this.currentTile.image, 0, 0, this.currentTile.image.getWidth(), this.currentTile.image.getHeight(), this.currentTile.transform, this.objectX[index] - this.cameraX, this.objectY[index] - this.cameraY, 36);
            }

            graphics.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
        }

        this.currentTile = null;

        // Sprites are drawn last, each given the camera position so it can place itself relative
        // to the view.
        for (int index = 0; index < this.sprites.length; ++index) {
            this.sprites[index].draw(graphics, this.cameraX, this.cameraY);
        }
    }

    /**
     * Copies one buffer rectangle to the screen. It clips to the destination rectangle, then draws
     * the whole buffer shifted by destination minus source with TOP|LEFT anchoring (20), so only
     * the chosen part appears.
     */
    private void drawClipped(Graphics g, int srcX, int srcY, int width, int height, int dstX, int dstY) {
        g.setClip(dstX, dstY, width, height);
        g.clipRect(dstX, dstY, width, height);
        this.drawOffsetX = dstX - srcX;
        this.drawOffsetY = dstY - srcY;
        g.drawImage(this.buffer, this.drawOffsetX, this.drawOffsetY, 20);
    }

    /**
     * Moves the camera without bounds checks.
     */
    public final void scrollBy(int deltaX, int deltaY) {
        this.cameraX += deltaX;
        this.cameraY += deltaY;
    }

    /**
     * Centers the view on the target, clamped so the view stays inside the map, and forces a full
     * buffer redraw on the next paint. For example, with a 240-pixel view and an 800-pixel map,
     * target 100 gives cameraX 0, target 750 gives 560 and target 400 gives 280.
     */
    public final void centerOn(int targetX, int targetY) {
        this.cameraX = targetX;
        this.cameraY = targetY;
        if (targetX <= this.viewWidth >> 1) {
            this.cameraX = 0;
        } else if (targetX >= this.mapColumns * this.tileWidth - (this.viewWidth >> 1)) {
            this.cameraX = this.mapColumns * this.tileWidth - this.viewWidth;
        } else {
            this.cameraX -= this.viewWidth >> 1;
        }

        if (targetY <= this.viewHeight >> 1) {
            this.cameraY = 0;
        } else if (targetY >= this.mapRows * this.tileHeight - (this.viewHeight >> 1)) {
            this.cameraY = this.mapRows * this.tileHeight - this.viewHeight;
        } else {
            this.cameraY -= this.viewHeight >> 1;
        }

        this.startCol = this.cameraX / this.tileWidth;
        this.startRow = this.cameraY / this.tileHeight;
        this.clampedRow = this.startRow;
        this.clampedCol = this.startCol;
        if (this.clampedRow > 0) {
            this.clampedRow = 0;
        }

        if (this.clampedCol > 0) {
            this.clampedCol = 0;
        }

        this.needsRedraw = true;
    }

    /**
     * Draws layer 0 tiles for the inclusive range into the buffer at each tile's map position
     * modulo the buffer size, which matches the offsets paint uses to read the buffer back. Id 0
     * cells are filled black, and ids with no matching tile leave the buffer unchanged.
     */
    private void drawTileRange(Graphics g, int startCol, int startRow, int endCol, int endRow) {
        int drawX = startCol * this.tileWidth % this.buffer.getWidth();

        for (int col = startCol; col <= endCol; ++col) {
            // The row position restarts for each column because drawY advances down the column.
            int drawY = startRow * this.tileHeight % this.buffer.getHeight();

            for (int row = startRow; row <= endRow; ++row) {
                short tileId;
                if ((tileId = this.layers[0][row][col]) != 0) {
                    Tile tile;
                    if ((tile = this.findTile(tileId)) != null) {
                        Image image = tile.image;
                        int transform = tile.transform;
                        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, drawX, drawY, 0);
                    }
                } else if (tileId == 0) {
                    g.setColor(0);
                    g.fillRect(drawX, drawY, this.tileWidth, this.tileHeight);
                }

                // Wrapping keeps positions inside the buffer; for example, a 352-pixel buffer with
                // 16-pixel tiles puts row 22 back at y 0.
                drawY = (drawY + this.tileHeight) % this.buffer.getHeight();
            }

            drawX = (drawX + this.tileWidth) % this.buffer.getWidth();
        }
    }

    /**
     * Type code of the layer 0 tile at a cell; the arguments come row first, then column.
     */
    public final byte terrainAt(int row, int col) {
        return this.findTile(this.layers[0][row][col]).type;
    }

    /**
     * Scans the groups in order and returns the first match, or null if no group holds the id.
     * When ids ascend within a group, a tile's index is never above id minus firstId, so the
     * search starts there, clamped to the last slot. For example, ids 10, 11 and 13 with target 13
     * give offset 3, which is clamped to index 2, where the id matches.
     */
    private Tile findTile(int targetId) {
        for (int groupIndex = 0; groupIndex < this.tileGroups.length; ++groupIndex) {
            TileGroup group = this.tileGroups[groupIndex];
            Tile found;
            if (targetId >= group.firstId && targetId <= group.lastId) {
                int offset = targetId - group.firstId;
                int index = offset < group.tiles.length ? offset : group.tiles.length - 1;
                found = null;

                // ids may have gaps, so search downwards from the expected slot
                for (; index >= 0; --index) {
                    if (group.tiles[index].id == targetId) {
                        found = group.tiles[index];
                        break;
                    }
                }
            } else {
                found = null;
            }

            if (found != null) {
                return found;
            }
        }

        return null;
    }
}
