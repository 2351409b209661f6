/*
 * Holds a grid row, column, kind code and active flag.
 */
package com.game;

public final class ItemData
{
	short row ;
	
	short col;
	
	byte kind;
	
	boolean active;
	
	public ItemData(short _row,short _col,byte _kind) 
	{
		this.row = _row ; this.col = _col ; this.kind = _kind ;
	}
}
