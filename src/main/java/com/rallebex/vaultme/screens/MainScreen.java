/*
 * Shows the list of protected folders on a libGDX scene2d stage: a header with the logo and title,
 * a scrollable list of names, and DEL, ADD and OPEN buttons. show() has to load the folders before
 * build(), because the widgets are built lazily and read folderNames and the button visibility
 * when they are first created. Open and delete both go through an AuthenticateFolderDialog; on
 * success, open switches to a FolderScreen and delete asks a ConfirmDialog before removing the
 * folder, while add goes through an AddFolderDialog. Each change reloads the names with
 * loadFolders and refreshes the widgets with updateFolderList. The scroll offset and the selected
 * row sit in static fields so that build() can restore them.
 */
package com.rallebex.vaultme.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.FillViewport;
import com.rallebex.vaultme.SkinHelper;
import com.rallebex.vaultme.VaultMe;
import com.rallebex.vaultme.dialogs.AddFolderDialog;
import com.rallebex.vaultme.dialogs.AuthenticateFolderDialog;
import com.rallebex.vaultme.dialogs.ConfirmDialog;
import com.rallebex.vaultme.dialogs.ForbiddenDialog;
import com.rallebex.vaultme.dialogs.ProblemDialog;
import com.rallebex.vaultme.dtos.Folder;
import com.rallebex.vaultme.services.IAssetsService;
import com.rallebex.vaultme.services.ICallback;
import com.rallebex.vaultme.utils.Configuration;

public class MainScreen implements Screen, IAppScreen {

    /**
     * game and stage are static, so they are shared by every instance; stage is replaced on every
     * build().
     */
    static VaultMe game;
    static Stage stage;
    /**
     * The scroll offset and selected row are static so they outlast this instance and the next
     * build() can restore them; both start at 0.
     */
    static float scrollPaneY = 0;
    static int listSelectedIndex = 0;
    public IAssetsService assetsService;
    float menuHeight = 100;
    public float gameHeight;
    public float gameWidth;
    FillViewport viewPort;
    Skin skin;
    TextureAtlas atlas;
    Texture logoTexture;

    private Table mainTable;
    private Table headerTable;
    private Table footerTable;
    private Image logoImage;
    private Label headerLabel;
    private ScrollPane folderScrollPane;
    private List<String> folderList;
    private TextButton addFolderButton;
    private TextButton openFolderButton;
    private TextButton deleteFolderButton;

    /**
     * Kept in the same order as folderNames, so a list index picks the matching Folder.
     */
    public java.util.List<Folder> protectedFolders;

    /**
     * Lets the anonymous callbacks pass this screen to the dialogs, since inside them this means
     * the callback.
     */
    MainScreen self;

    public MainScreen(VaultMe game) {
        MainScreen.game = game;
        assetsService = VaultMe.assetsService;
        self = this;
    }

    @Override
    public void show() {
        loadFolders();
        build();
    }

    @Override
    public float getGameHeight() {
        return gameHeight;
    }

    @Override
    public float getGameWidth() {
        return gameWidth;
    }

    @Override
    public void setGameWidth(float gameWidth) {
        this.gameWidth = gameWidth;
    }

    @Override
    public void setGameHeight(float gameHeight) {
        this.gameHeight = gameHeight;
    }

    private void build() {
        // The world size is the pixel size times the display density, e.g. a 1080 px wide screen
        // at density 3 gives a world 3240 units wide.
        gameWidth = Gdx.graphics.getWidth() * Gdx.graphics.getDensity();
        gameHeight = Gdx.graphics.getHeight() * Gdx.graphics.getDensity();
        viewPort = new FillViewport(gameWidth, gameHeight);
        skin = SkinHelper.getSkin();
        // The font scale grows with density to stay readable in the enlarged world, e.g. 4 × 2 = 8
        // at density 2.
        skin.getFont("default-font").getData().setScale(4f * Gdx.graphics.getDensity());
        stage = new Stage(viewPort);
        // The stage takes all input, and every dialog shown later is added to this same stage.
        Gdx.input.setInputProcessor(stage);
        stage.addActor(getMainTable());
        // back from a folder: the list where it was
        getMainTable().validate();
        // setScrollY clamps to the scroll range that layout computes, so the table is validated
        // first; updateVisualScroll then jumps straight to the offset instead of animating there.
        getFolderScrollPane().setScrollY(scrollPaneY);
        getFolderScrollPane().updateVisualScroll();
    }

    private Table getMainTable() {
        // Each getter builds its widget once and returns the same one afterwards, so the layout
        // code can call it repeatedly.
        if (mainTable == null) {
            mainTable = new Table();
            mainTable.setFillParent(true);
            mainTable.setDebug(Configuration.tableDebug);
            // Three rows: the header stretched across, the list filling all remaining space, and
            // the footer pinned to the bottom.
            mainTable.add(getHeaderTable()).left().expandX().fill();
            mainTable.row();
            mainTable.add(getFolderScrollPane()).expand().fill();
            mainTable.row();
            mainTable.add(getFooterTable()).bottom().expandX().fill();
        }
        return mainTable;
    }

    private Table getHeaderTable() {
        if (headerTable == null) {
            headerTable = new Table(skin);
            headerTable.setDebug(Configuration.tableDebug);
            // The logo cell is square, with a side equal to the texture width times the density,
            // e.g. a texture 128 wide at density 2 gives 256.
            headerTable.add(getLogoImage()).size(getLogoImage().getWidth() * Gdx.graphics.getDensity()).pad(Configuration.cellPad);
            headerTable.add(getHeaderLabel()).expandX().left().pad(Configuration.cellPad);
        }
        return headerTable;
    }

    private Image getLogoImage() {
        if (logoImage == null) {
            logoTexture = new Texture(Gdx.files.internal("logo_128.png"));
            logoImage = new Image(logoTexture);
        }
        return logoImage;
    }

    private Label getHeaderLabel() {
        if (headerLabel == null) {
            headerLabel = new Label("VaultMe", skin);
        }
        return headerLabel;
    }

    private ScrollPane getFolderScrollPane() {
        if (folderScrollPane == null) {
            folderScrollPane = new ScrollPane(getFolderList());
            folderScrollPane.setSmoothScrolling(true);
            folderScrollPane.setTransform(true);
        }
        return folderScrollPane;
    }

    Array<String> folderNames;

    private List<String> getFolderList() {
        if (folderList == null) {
            folderList = new List<>(skin);
            // folderNames must already be filled by loadFolders, which show() runs before build().
            folderList.setItems(folderNames);
            // The selection is restored only when there are rows, since an empty list has no index
            // to select.
            if (folderNames != null && folderNames.size > 0) {
                folderList.setSelectedIndex(listSelectedIndex);
            }
            folderList.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    // Stored in the static field, so the delete action uses it and a rebuilt list
                    // starts on the same row.
                    listSelectedIndex = getFolderList().getSelectedIndex();
                }
            });
        }
        return folderList;
    }

    private Table getFooterTable() {
        if (footerTable == null) {
            footerTable = new Table();
            footerTable.add(getDeleteFolderButton()).expandX().fill().pad(Configuration.cellPad);
            footerTable.add(getAddFolderButton()).expandX().fill().pad(Configuration.cellPad);
            footerTable.add(getOpenFolderButton()).expandX().fill().pad(Configuration.cellPad);
        }
        return footerTable;
    }

    private TextButton getDeleteFolderButton() {
        if (deleteFolderButton == null) {
            deleteFolderButton = new TextButton("DEL", skin);
            // DEL and OPEN are hidden while there are no folders; updateFolderList shows them
            // again once one exists.
            deleteFolderButton.setVisible(folderNames != null && folderNames.size > 0);
            deleteFolderButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    delProtectedFolderConfirm();
                }
            });
        }
        return deleteFolderButton;
    }

    private TextButton getAddFolderButton() {
        if (addFolderButton == null) {
            addFolderButton = new TextButton("ADD", skin);
            addFolderButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    addProtectedFolder();
                }
            });
        }
        return addFolderButton;
    }

    private TextButton getOpenFolderButton() {
        if (openFolderButton == null) {
            openFolderButton = new TextButton("OPEN", skin);
            openFolderButton.setVisible(folderNames != null && folderNames.size > 0);
            openFolderButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    openProtectedFolder();
                }
            });
        }
        return openFolderButton;
    }

    private void openProtectedFolder() {
        // Saved before leaving this screen, so build() can put the list back at this offset.
        MainScreen.scrollPaneY = getFolderScrollPane().getScrollY();
        // This works because protectedFolders and folderNames share the same order; it relies on a
        // row being selected.
        final Folder protectedFolder = protectedFolders.get(getFolderList().getSelectedIndex());
        // On success the screen switches to the folder's content; on failure a ForbiddenDialog is
        // shown. The dialog is two thirds of gameWidth wide, e.g. 3240 gives 2160.
        AuthenticateFolderDialog d = new AuthenticateFolderDialog(stage, assetsService, new ICallback() {
            @Override
            public void result(Object object) {
                game.setScreen(new FolderScreen(game, protectedFolder));
            }

            @Override
            public void fail() {
                ForbiddenDialog d = new ForbiddenDialog(self, "", skin);
                d.show(stage);
            }
        }, (int) (gameWidth * 2f / 3), 200, protectedFolder.getName(), skin);
        d.show(stage);
    }

    public void loadFolders() {
        // The name array is rebuilt from scratch; a null or empty result leaves it empty rather
        // than null.
        protectedFolders = assetsService.getFolders();
        folderNames = new Array<>();
        if (protectedFolders != null && protectedFolders.size() > 0) {
            for (Folder f : protectedFolders) {
                folderNames.add(f.getName());
            }
        }
    }


    public void updateFolderList(String selectedItem) {
        // Replaces the rows with the current names; a given name becomes the selection, as with a
        // newly added folder.
        getFolderList().setItems(folderNames);
        if (selectedItem != null) {
            getFolderList().setSelected(selectedItem);
        }
        // Invalidating the hierarchy lets the scroll pane pick up the list's new height.
        getFolderList().invalidateHierarchy();
        getFolderList().layout();
        getOpenFolderButton().setVisible(folderNames != null && folderNames.size > 0);
        getDeleteFolderButton().setVisible(folderNames != null && folderNames.size > 0);
    }

    private void delProtectedFolderConfirm() {
        // The row comes from the static index that the list listener keeps up to date.
        final String protectedFolderName = protectedFolders.get(MainScreen.listSelectedIndex).getName();
        // The password dialog comes first, and only its success opens the ConfirmDialog. Here the
        // width uses integer division, e.g. a gameWidth of 1000.9 gives 1000 × 2 / 3 = 666.
        AuthenticateFolderDialog d = new AuthenticateFolderDialog(stage, assetsService, new ICallback() {
            @Override
            public void result(Object object) {
                // authenticated: ask for confirmation before deleting
                ConfirmDialog dialog = new ConfirmDialog(self, new ICallback() {
                    @Override
                    public void result(Object object) {
                        // Removes the folder on disk, reloads the names and refreshes with no
                        // selection; any exception is shown in a ProblemDialog.
                        try {
                            assetsService.deleteFolder(protectedFolderName);
                            loadFolders();
                            updateFolderList(null);
                        } catch (Exception e) {
                            ProblemDialog problemDialog = new ProblemDialog(self, e.getMessage(), skin);
                            problemDialog.show(stage);
                        }
                    }

                    @Override
                    public void fail() {

                    }
                }, (int) gameWidth, 200, skin);
                dialog.show(stage);
            }

            @Override
            public void fail() {
                ForbiddenDialog d = new ForbiddenDialog(self, "", skin);
                d.show(stage);
            }
        }, (int) gameWidth * 2 / 3, 200, protectedFolderName, skin);
        d.show(stage);
    }

    private void addProtectedFolder() {
        try {
            AddFolderDialog d = new AddFolderDialog(self, new ICallback() {
                // The dialog passes back the new folder's name, which is reloaded and then
                // selected.
                public void result(Object object) {
                    loadFolders();
                    updateFolderList((String) object);
                }

                @Override
                public void fail() {
                }
            }, skin);
            d.show(stage);
        } catch (Exception e) {
            ProblemDialog problemDialog = new ProblemDialog(self, e.getMessage(), skin);
            problemDialog.show(stage);
        }
    }

    @Override
    public void render(float delta) {
        // Clears to opaque black each frame, then advances actions by delta before drawing.
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // Passing true recentres the camera, so the world stays centred after a resize.
        viewPort.update(width, height, true);
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void hide() {

    }

    @Override
    public void dispose() {
        stage.dispose();
        skin.dispose();
        logoTexture.dispose();
        // atlas is optional, so it is disposed only when it is set.
        if (atlas != null) {
            atlas.dispose();
        }
    }
}
