/*
 * Screen contract that adds getters and setters for a logical game width and height.
 */
package com.rallebex.vaultme.screens;

import com.badlogic.gdx.Screen;

public interface IAppScreen extends Screen {

	public abstract float getGameWidth();

	public abstract void setGameWidth(float gameWidth);

	public abstract float getGameHeight();

	public abstract void setGameHeight(float gameHeight);

}
