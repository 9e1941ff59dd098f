/*
 * Modal, movable message dialog with a single OK button, sized from the screen's game width.
 */
package com.rallebex.vaultme.dialogs;

import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.rallebex.vaultme.screens.IAppScreen;
import com.rallebex.vaultme.utils.Configuration;

/**
 * Tells of a problem; OK closes it.
 */
public class ProblemDialog extends Dialog {

    IAppScreen screen;

    public ProblemDialog(IAppScreen screen, String message, Skin skin) {
        this("Problem", screen, message, skin);
    }

    protected ProblemDialog(String title, IAppScreen screen, String message, Skin skin) {
        super(title, skin);
        // screen must be set before the next line, since getPrefWidth reads it.
        this.screen = screen;
        // The label width is the dialog's preferred width less its side padding and two cell pads;
        // for a game 720 wide, the preferred width is 480.
        float width = getPrefWidth() - getPadLeft() - getPadRight() - 2 * Configuration.cellPad;
        Label messageLabel = new Label(message, skin);
        // Wrapping needs this fixed width, so a long message breaks into lines instead of widening
        // the dialog.
        messageLabel.setWrap(true);
        messageLabel.setWidth(width);
        getContentTable().add(messageLabel).width(width).pad(Configuration.cellPad);
        getButtonTable().defaults().expandX().fill().pad(Configuration.cellPad);
        button(new TextButton("OK", skin), "ok");

        setModal(true);
        setMovable(true);
        padTop(getTitleLabel().getPrefHeight() + 2 * Configuration.cellPad);
    }

    @Override
    public float getPrefWidth() {
        return 2 * screen.getGameWidth() / 3;
    }
}
