package com.game;

/**
 * Unit reads tileX as a row and tileY as a column.
 */
public final class TilePoint {
        public short tileX;
        public short tileY;

        public TilePoint() {
        }

        public TilePoint(short x, short y) {
            this.tileX = x;
            this.tileY = y;
        }

        /**
         * Values outside the short range wrap.
         */
        public TilePoint(int x, int y) {
            this.tileX = (short) x;
            this.tileY = (short) y;
        }
    }
