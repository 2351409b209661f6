package com.game;

/**
 * What every unit on the map has: its id, name, hit points and pixel position. Unit extends it.
 */
class Actor {
    int id;
    String name;
    int hp;
    int maxHp;
    int x;
    int y;
    int origin_hp;
    int origin_maxHp;
}
