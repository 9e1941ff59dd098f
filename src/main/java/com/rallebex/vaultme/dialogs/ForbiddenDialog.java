package com.rallebex.vaultme.dialogs;

import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.rallebex.vaultme.screens.IAppScreen;

/**
 * Tells that the password was wrong; OK closes it.
 */
public class ForbiddenDialog extends ProblemDialog {

    /**
     * Same as ProblemDialog, but with the title "Forbidden".
     */
    public ForbiddenDialog(IAppScreen screen, String message, Skin skin) {
        super("Forbidden", screen, message, skin);
    }
}
