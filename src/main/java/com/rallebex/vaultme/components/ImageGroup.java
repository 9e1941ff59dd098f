package com.rallebex.vaultme.components;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.rallebex.vaultme.screens.ImageScreen;

/**
 * Holds the picture of an image screen and its loading label; the screen's table sizes it.
 */
public class ImageGroup extends Group {
    /**
     * The image screen that owns this group, as given to the constructor.
     */
    ImageScreen screen;

    public ImageGroup(ImageScreen screen) {
        this.screen = screen;
    }
}
