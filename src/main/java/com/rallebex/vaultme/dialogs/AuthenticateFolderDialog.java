/*
 * Password dialog for one named folder, which checks the typed password through the asset service
 * it is given rather than the static one.
 */
package com.rallebex.vaultme.dialogs;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.rallebex.vaultme.services.IAssetsService;
import com.rallebex.vaultme.services.ICallback;

/**
 * Asks the password of a folder: the right one gives the callback the folder's name, a wrong one
 * its fail.
 */
public class AuthenticateFolderDialog extends ConfirmDialog {

    IAssetsService assetsService;

    String folderName;

    TextField passwordField;

    public AuthenticateFolderDialog(Stage stage, IAssetsService assetsService, ICallback callback, int width, int height,
            String folderName, Skin skin) {
        // The folder's name is the dialog's title.
        super(folderName, callback, width, height, skin);
        this.assetsService = assetsService;
        this.folderName = folderName;
        passwordField = newPasswordField(skin);
        getContentTable().add(passwordField);
    }

    @Override
    protected void ok() {
        // Starting at false makes an exception from the check count as a wrong password: its trace
        // is printed and the callback gets fail.
        boolean authenticated = false;
        try {
            authenticated = assetsService.authenticateProtectedFolder(folderName, passwordField.getText());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Success passes the folder's name, not "ok", to result.
        if (authenticated) {
            callback.result(folderName);
        } else {
            callback.fail();
        }
    }
}
