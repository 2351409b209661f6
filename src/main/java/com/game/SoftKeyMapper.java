package com.game;

import javax.microedition.lcdui.Canvas;

/**
 * Fixed screen areas for touch-to-key mapping.
 */
public final class SoftKeyMapper
{
	
	// Maps a touch point to a key code, or -100 when no area is hit.
	protected final int mapTouchToKey(final int x , final int y){
		int code=-100;
		// Areas are tested in order; the first match wins.
		if(inRect(x,y,100,329,43,14)){
			code=Canvas.KEY_NUM2 ;
		}else if(inRect(x,y,65,350,23,23)){
			code=Canvas.KEY_NUM4;
		}else if(inRect(x,y,92,346,57,26)){
			code=Canvas.KEY_NUM5;
		}else if(inRect(x,y,152,350,23,23)){
			code=Canvas.KEY_NUM6;
		}else if(inRect(x,y,60,280,60,40)){
			code=Canvas.KEY_NUM7;
		}else if(inRect(x,y,120,280,60,40)){
			code=Canvas.KEY_NUM9 ;
		}
		
		else if(inRect(x,y,0,280,60,40)){
			code=-6;
		}else if(inRect(x,y,180,280,60,40)){
			code=-7 ;
		}
		
		return code;
	}

	/**
	 * Comparisons are strict, so border pixels are outside: x = 100 misses a rectangle starting at
	 * 100.
	 */
	private static boolean inRect(int touchX,int touchY,int x,int y,int width,int height){
		boolean in; 
		if(touchX>x&&touchX<x+width){
			if(touchY>y&&touchY<y+height){
				in=true;
			}else {
				in=false;
			}

		}else{
			in=false;
		}
		return in;
	}
	
}
