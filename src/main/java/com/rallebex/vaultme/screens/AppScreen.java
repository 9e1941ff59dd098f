/*
 * Base for screens that store a logical game width and height through the IAppScreen accessors;
 * subclasses get an empty show() and share a viewport, skin and stage.
 */
package com.rallebex.vaultme.screens;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.viewport.StretchViewport;

public abstract class AppScreen implements IAppScreen {
	protected StretchViewport viewPort;
	/**
	 * Static, so one Stage is shared by every AppScreen subclass instance, not held per screen.
	 */
	protected static Stage stage;
	protected Skin skin;
	private float gameWidth;
	private float gameHeight;

	@Override
	public float getGameWidth() {
		return gameWidth;
	}

	@Override
	public void setGameWidth(float gameWidth) {
		this.gameWidth = gameWidth;
	}

	@Override
	public float getGameHeight() {
		return gameHeight;
	}

	@Override
	public void setGameHeight(float gameHeight) {
		this.gameHeight = gameHeight;
	}

	@Override
	public void show() {
	}

}
