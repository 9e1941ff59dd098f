/*
 * Game whose constructor puts the asset service in a static field that dialogs and the launcher
 * read; create opens the main screen.
 */
package com.rallebex.vaultme;

import com.badlogic.gdx.Game;
import com.rallebex.vaultme.screens.MainScreen;
import com.rallebex.vaultme.services.IAssetsService;

public class VaultMe extends Game {
    public static IAssetsService assetsService;

    public VaultMe(IAssetsService assetsService) {
        VaultMe.assetsService = assetsService;
    }

    @Override
    public void create() {
        setScreen(new MainScreen(this));
    }
}
