package com.rallebex.vaultme.components;

/**
 * Tool bar of the image screen; the screen only declares a field of this type.
 */
public class ImageToolBar {
}
