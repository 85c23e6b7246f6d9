/*
 * Stand-in for the device vendor's full-screen game canvas, which no registry serves: a plain
 * GameCanvas that hands key presses and releases on to KEYPRESSED and KEYRELEASED.
 */
package com.hellomoto.fullscreen.game;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen game canvas with upper-case key callbacks
 */
public abstract class GAMECANVAS extends GameCanvas
{

	/**
	 * @param suppressKeyEvents
	 */
	protected GAMECANVAS(boolean suppressKeyEvents) {
		super(suppressKeyEvents);
	}

	/**
	 * Hands a key press on to KEYPRESSED
	 */
	protected void keyPressed(int keyCode) {
		KEYPRESSED(keyCode);
	}

	/**
	 * Hands a key release on to KEYRELEASED
	 */
	protected void keyReleased(int keyCode) {
		KEYRELEASED(keyCode);
	}

	/**
	 * Called when a key goes down
	 * 
	 * @param keyCode
	 */
	public abstract void KEYPRESSED(int keyCode);

	/**
	 * Called when a key goes up
	 * 
	 * @param keyCode
	 */
	public abstract void KEYRELEASED(int keyCode);
}
