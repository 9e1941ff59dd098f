/*
 * Shows one folder's encrypted images as a scrollable grid of thumbnails, with a footer to change
 * the column count and to add images. show() loads the folder's Data list from the assets service,
 * then builds a stage whose tables are created lazily by getter methods. Each thumbnail file is
 * read, decrypted and turned into a Texture kept in a list so it can be disposed when the grid is
 * rebuilt or the screen closes. Two static fields, the scroll offset and the column choice, carry
 * state over to the next FolderScreen, since returning from an image opens a new instance.
 */
package com.rallebex.vaultme.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.viewport.FillViewport;
import com.rallebex.vaultme.SkinHelper;
import com.rallebex.vaultme.VaultMe;
import com.rallebex.vaultme.dtos.Data;
import com.rallebex.vaultme.dtos.Folder;
import com.rallebex.vaultme.services.IAssetsService;
import com.rallebex.vaultme.services.ICallback;
import com.rallebex.vaultme.utils.Configuration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class FolderScreen implements Screen {
	Folder folder;
	ScrollPane imagesScrollPane;
	/**
	 * Static so the scroll offset survives leaving for ImageScreen and coming back; back() resets
	 * it to 0 so a folder reopened from MainScreen starts at the top.
	 */
	static float imagesScrollPaneY = 0;
	Group imagesContainer;
	/**
	 * Static index into nbColumns, so the chosen column count persists across FolderScreen
	 * instances.
	 */
	static int currentNbColumnIndex = 0;
	int[] nbColumns = { 3, 4, 6 };
	Table imagesTable;
	/**
	 * Every texture created by getTinyImage; disposeThumbnails releases them all and empties the
	 * list.
	 */
	List<Texture> thumbnails = new ArrayList<Texture>();
	float imageWidth;
	List<Data> datas;
	GestureDetector gestureDetector;
	Table footerTable;
	Skin skin;
	Table mainTable;
	TextButton addImageButton;
	TextButton nbColumnChangeButton;
	InputMultiplexer inputMultiplexer = new InputMultiplexer();
	boolean isPanning = false;
	int row = -1;
	float velocityY = 0;
	float friction = 1000;
	boolean isFling = false;
	float gameWidth;
	float gameHeight;
	FillViewport viewPort;
	/**
	 * Makes render() run its one-time positioning only after the first frame has been drawn and
	 * laid out.
	 */
	boolean firstDisplay = true;
	IAssetsService assetsService = VaultMe.assetsService;

	VaultMe game;
	Actor currentImageSelected;

	private Stage stage;

	public FolderScreen(VaultMe game, Folder folder) {
		// Tells the assets service which folder is current before any images are loaded or chosen.
		assetsService.setCurrentFolderName(folder.getName());
		this.folder = folder;
		this.game = game;
	}

	@Override
	public void show() {
		// datas must be loaded before build(), because building the grid iterates it.
		loadImages();
		build();
	}

	private void build() {
		// Logical size is the pixel size times the screen density, e.g. 1080 px at density 2 gives
		// 2160.
		gameWidth = Gdx.graphics.getWidth() * Gdx.graphics.getDensity();
		gameHeight = Gdx.graphics.getHeight() * Gdx.graphics.getDensity();
		imageWidth = gameWidth / 3;
		viewPort = new FillViewport(gameWidth, gameHeight);
		skin = SkinHelper.getSkin();
		skin.getFont("default-font").getData()
				.setScale(4 * Gdx.graphics.getDensity());
		stage = new Stage(viewPort) {
			// The BACK key only reaches this stage because render() enables catching it on the
			// first frame.
			public boolean keyDown(int keyCode) {
				if (keyCode == Keys.BACK) {
					back();
				}
				return super.keyDown(keyCode);
			}
		};

		Gdx.input.setInputProcessor(stage);
		stage.addActor(getMainTable());

	}

	private Table getMainTable() {
		if (mainTable == null) {
			mainTable = new Table(skin);
			mainTable.setFillParent(true);
			mainTable.setDebug(Configuration.tableDebug);
			mainTable.add("Folder : " + folder.getName()).expandX().fill();
			mainTable.row();
			mainTable.add(getImagesScrollPane()).top().left().expand().fill();
			mainTable.row();
			mainTable.add(getFooterTable()).top().left().expandX().fill();
		}
		return mainTable;
	}

	public Table getFooterTable() {
		if (footerTable == null) {
			footerTable = new Table(skin);
			footerTable.setDebug(Configuration.tableDebug);
			footerTable
					.add(getNbColumnChangeButton())
					.left().top().expandX().fill().pad(Configuration.cellPad);
			footerTable
					.add(getAddImageButton())
					.left().top().expandX().fill().pad(Configuration.cellPad);
		}
		return footerTable;
	}

	

	public TextButton getNbColumnChangeButton() {
		if (nbColumnChangeButton == null) {
			nbColumnChangeButton = new TextButton("Nb col", skin);
			nbColumnChangeButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					super.clicked(event, x, y);
					// Cycles through 3, 4, 6 columns: from index 2 the increment gives 3, which is
					// out of range and wraps to 0.
					currentNbColumnIndex++;
					if (currentNbColumnIndex >= nbColumns.length) {
						currentNbColumnIndex = 0;
					}
					recreateTable();
				}
			});
		}
		return nbColumnChangeButton;
	}

	private ScrollPane getImagesScrollPane() {
		if (imagesScrollPane == null) {
			imagesScrollPane = new ScrollPane(getImagesTable(), skin);
			// Only vertical scrolling is allowed; the grid width is fixed to the screen.
			imagesScrollPane.setScrollingDisabled(true, false);
			imagesScrollPane.setFlingTime(0.4f);
			imagesScrollPane.setSmoothScrolling(true);
			imagesScrollPane.setScrollY(imagesScrollPaneY);
		}
		return imagesScrollPane;
	}

	private Table getImagesTable() {
		if (imagesTable == null) {
			imagesTable = new Table(skin);
			imagesTable.setDebug(Configuration.tableDebug);
			int nbColumn = nbColumns[currentNbColumnIndex];
			for (int i = 0; i < datas.size(); i++) {
				// Starts a new row every nbColumn images; with 4 columns, images 0 to 3 form the
				// first row and image 4 opens the second.
				if (i > 0 && i % nbColumn == 0) {
					imagesTable.row();
				}
				// Each cell is at least a square of gameWidth / nbColumn, e.g. 2160 / 6 = 360, so
				// the row fills the width.
				imagesTable.add(getTinyImage(datas.get(i), i))
						.minSize(gameWidth / nbColumn, gameWidth / nbColumn)
						.top().left();

			}
		}
		return imagesTable;
	}

	private TextButton getAddImageButton() {
		if (addImageButton == null) {
			addImageButton = new TextButton("ADD Image", skin);
			addImageButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					super.clicked(event, x, y);
					assetsService.chooseAssets(folder, new ICallback() {

						@Override
						public void result(Object object) {
							// The result callback may arrive off the render thread, so reloading
							// and rebuilding, which create GL textures, are posted to it.
							Gdx.app.postRunnable(new Runnable() {
								@Override
								public void run() {
									loadImages();
									recreateTable();
									// scroll ImageScrollPane to y=100%
									getImagesScrollPane().setScrollPercentY(
											100);

								}
							});
						}

						@Override
						public void fail() {
						}
					});
				}
			});
		}
		return addImageButton;
	}

	/**
	 * Throws away the current grid and builds a new one from datas with the current column count.
	 */
	private void recreateTable() {
		getImagesTable().reset();
		// Clearing the field makes getImagesTable() rebuild instead of returning the old table.
		imagesTable = null;
		// Must run before the rebuild, because the rebuild adds fresh textures to the same list
		// and they would otherwise be disposed too.
		disposeThumbnails();
		getImagesScrollPane().setWidget(getImagesTable());
	}

	private void loadImages() {
		try {
			datas = assetsService.getDatas(folder.getName());
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null when reading, decrypting or decoding the thumbnail throws; the stack trace is
	 * printed.
	 */
	public Image getTinyImage(Data data, int index) {
		Image image;
		try {
			byte[] bytes = FileUtils.readFileToByteArray(new File(data.getPath()
					+ File.separator + data.getTiny()));
			byte[] decryptBytes = assetsService.decrypt(bytes);
			// Decodes the decrypted bytes as an image file into a Pixmap.
			Pixmap pixmap = new Pixmap(decryptBytes, 0, decryptBytes.length);
			Texture texture = new Texture(pixmap);
			// The Texture has its own copy of the pixels, so the Pixmap can be released at once.
			pixmap.dispose();
			thumbnails.add(texture);
			image = new Image(texture);
			image.setUserObject(data);
			image.setOrigin(imageWidth / 2, imageWidth / 2);
			image.addListener(new ClickListener() {

				@Override
				public void clicked(InputEvent event, float x, float y) {
					// Saves the scroll offset in the static field so the next FolderScreen can
					// restore it.
					imagesScrollPaneY = getImagesScrollPane()
							.getScrollY();
					game.setScreen(new ImageScreen(game, data, folder));
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
			image = null;
		}
		return image;
	}

	private void disposeThumbnails() {
		for (Texture texture : thumbnails) {
			texture.dispose();
		}
		thumbnails.clear();
	}

	private void back() {
		Gdx.app.log(this.getClass().getName(), "BACK");
		// Going back to the main list forgets the saved offset.
		imagesScrollPaneY = 0;
		game.setScreen(new MainScreen(game));
	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClearColor(0f, 0f, 0f, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		stage.act(delta);
		stage.draw();

		if (firstDisplay) {
			firstDisplay = false;
			// Set here, once, so BACK key presses go to the stage's keyDown.
			Gdx.input.setCatchBackKey(true);
			// By now the scroll pane has a laid-out height, so the table is placed and the saved
			// scroll offset applied.
			getImagesTable().setPosition(0, getImagesScrollPane().getHeight());
			getImagesScrollPane().setScrollY(imagesScrollPaneY);
		}

	}

	@Override
	public void resize(int width, int height) {
		// true recentres the camera on the viewport after each resize.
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
		// Each opening makes a new FolderScreen, so a hidden one is not shown again.
		dispose();
	}

	@Override
	public void dispose() {
		stage.dispose();
		skin.dispose();
		disposeThumbnails();
	}

}
