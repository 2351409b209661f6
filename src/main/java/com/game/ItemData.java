package com.game;

/**
 * Position and kind of one item; active starts false.
 */
public final class ItemData
{
	short x ;
	
	short y;
	
	byte kind;
	
	boolean active;
	
	public ItemData(short _x,short _y,byte _kind) 
	{
		this.x = _x ; this.y = _y ; this.kind = _kind ;
	}
}
