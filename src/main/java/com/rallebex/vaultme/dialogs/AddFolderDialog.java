/*
 * Dialog that collects a folder name and a password and creates the folder through
 * VaultMe.assetsService.
 */
package com.rallebex.vaultme.dialogs;

import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.rallebex.vaultme.VaultMe;
import com.rallebex.vaultme.screens.IAppScreen;
import com.rallebex.vaultme.services.ICallback;

/**
 * Asks a name and a password and creates the protected folder; the callback gets its name.
 */
public class AddFolderDialog extends ConfirmDialog {

    IAppScreen screen;

    TextField nameField;

    TextField passwordField;

    public AddFolderDialog(IAppScreen screen, ICallback callback, Skin skin) {
        // The dialog is two thirds of the game's width, for example 480 for 720, and its buttons
        // are 200 high.
        super("New folder", callback, (int) (screen.getGameWidth() * 2 / 3), 200, skin);
        this.screen = screen;
        nameField = new TextField("", skin);
        nameField.setMessageText("Name");
        passwordField = newPasswordField(skin);
        getContentTable().add(nameField).row();
        getContentTable().add(passwordField);
    }

    @Override
    protected void ok() {
        // Only the name is trimmed; the password is kept exactly as typed, spaces included.
        String name = nameField.getText().trim();
        try {
            VaultMe.assetsService.addProtectedFolder(name, passwordField.getText());
            callback.result(name);
        } catch (Exception e) {
            // Any failure, such as one thrown by addProtectedFolder, shows its message in a
            // ProblemDialog on this stage, and the callback hears neither result nor fail.
            new ProblemDialog(screen, e.getMessage(), getSkin()).show(getStage());
        }
    }
}
