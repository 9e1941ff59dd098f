/*
 * Modal, movable scene2d dialog with CANCEL and OK buttons that routes either press into an
 * ICallback. Subclasses add fields to the content table and override ok, while any press other
 * than OK ends in fail.
 */
package com.rallebex.vaultme.dialogs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.rallebex.vaultme.screens.IAppScreen;
import com.rallebex.vaultme.services.ICallback;
import com.rallebex.vaultme.utils.Configuration;

/**
 * Confirm Ok Dialog: OK gives the callback's result, CANCEL its fail.
 */
public class ConfirmDialog extends Dialog {

    ICallback callback;

    int width;

    public ConfirmDialog(IAppScreen screen, ICallback callback, int width, int height, Skin skin) {
        this("Confirm ?", callback, width, height, skin);
    }

    protected ConfirmDialog(String title, ICallback callback, int width, int height, Skin skin) {
        super(title, skin);
        this.callback = callback;
        this.width = width;

        getContentTable().defaults().expandX().fill().pad(Configuration.cellPad);
        // Both buttons share the given height, and uniformX gives them equal widths.
        getButtonTable().defaults().height(height).uniformX().expandX().fill().pad(Configuration.cellPad);
        // These strings are the objects that result later receives.
        button(new TextButton("CANCEL", skin), "cancel");
        button(new TextButton("OK", skin), "ok");

        setModal(true);
        setMovable(true);
        // Leaves room for the title label plus twice the cell padding, so the content starts below
        // the title.
        padTop(getTitleLabel().getPrefHeight() + 2 * Configuration.cellPad);
    }

    /**
     * Returns the width passed in, so pack sizes the dialog to it whatever its content prefers.
     */
    @Override
    public float getPrefWidth() {
        return width;
    }

    @Override
    protected void result(Object object) {
        // The keyboard is hidden first, whichever button was pressed.
        Gdx.input.setOnscreenKeyboardVisible(false);
        if ("ok".equals(object)) {
            ok();
        } else {
            callback.fail();
        }
    }

    protected void ok() {
        callback.result("ok");
    }

    /**
     * A masked password field; '*' since the default font has no bullet.
     */
    protected TextField newPasswordField(Skin skin) {
        TextField passwordField = new TextField("", skin);
        passwordField.setMessageText("Password");
        passwordField.setPasswordCharacter('*');
        passwordField.setPasswordMode(true);
        return passwordField;
    }
}
