package com.game;

/**
 * A map tile, given by its row and column.
 */
public final class TilePoint {
        public short row;
        public short col;

        public TilePoint() {
        }

        public TilePoint(short row, short col) {
            this.row = row;
            this.col = col;
        }

        /**
         * Values outside the short range wrap.
         */
        public TilePoint(int row, int col) {
            this.row = (short) row;
            this.col = (short) col;
        }
    }
