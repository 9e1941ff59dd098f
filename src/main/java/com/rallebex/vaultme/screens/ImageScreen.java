/*
 * Shows one decrypted image fitted to the screen width, with a footer button that opens a confirm
 * dialog to unprotect it, and handles back, pan, double-tap and pinch-zoom. show() calls build(),
 * which creates the stage, the lazily built table tree and an input multiplexer that feeds the
 * stage before the gesture detector. The first render() submits a background task that reads and
 * decrypts the file. Later render() calls poll for the result and pass the bytes to updateImage()
 * on the render thread, which builds the texture and recenters it. During a pinch, pinch() fixes
 * the zoom centre, zoom() scales the image about it, and pinchStop() ends the gesture; hide()
 * disposes the stage, skin, texture and executor.
 */
package com.rallebex.vaultme.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.async.AsyncExecutor;
import com.badlogic.gdx.utils.async.AsyncResult;
import com.badlogic.gdx.utils.async.AsyncTask;
import com.badlogic.gdx.utils.viewport.FillViewport;
import com.rallebex.vaultme.SkinHelper;
import com.rallebex.vaultme.VaultMe;
import com.rallebex.vaultme.components.ImageGroup;
import com.rallebex.vaultme.components.ImageToolBar;
import com.rallebex.vaultme.dtos.Data;
import com.rallebex.vaultme.dtos.Folder;
import com.rallebex.vaultme.services.IAssetsService;
import com.rallebex.vaultme.utils.Configuration;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * 
 * Screen for managing images
 * 
 *
 */
public class ImageScreen implements Screen, GestureDetector.GestureListener {

	private Stage stage;
	FillViewport viewPort;
	VaultMe game;

	public Skin skin;

	Table mainTable;
	public float gameWidth;
	public float gameHeight;
	Table footerTable;
	Cell imageGroupCell;
	ImageToolBar toolBar;
	ImageGroup imageGroup;

	// The texture
	Texture textureCurrent;
	Image imgCurrent;

	// Scaling values
	float oldScaleX = 1;
	float oldScaleY = 1;
	float oldWidth;
	float oldHeight;
	float oldDistance = 0;

	// When zoomed by default
	boolean isZoomed = false;
	boolean isLandscape = false;

	Label loadingLabel;

	AssetManager manager = new AssetManager();

	float imageOriginalWidth = 0;
	float imageOriginalHeight = 0;

	IAssetsService assetsService;
	/**
	 * Pool of 10 threads, though this screen submits only one task, on the first render.
	 */
	AsyncExecutor asyncExecutor = new AsyncExecutor(10);

	TextButton unprotectButton;

	Folder folder;

	Data data;

	public ImageScreen(VaultMe game, Data data, Folder folder) {
		super();
		this.game = game;
		this.assetsService = VaultMe.assetsService;
		this.folder = folder;
		this.data = data;
	}

	/*
	 * Show screen and compute the table
	 * 
	 * (non-Javadoc)
	 * 
	 * @see com.badlogic.gdx.Screen#show()
	 */
	@Override
	public void show() {
		build();
	}


	InputMultiplexer inputMultiplexer;
	GestureDetector gestureDetector;

	/**
	 * Stage units are screen pixels times density, so on a density-2 device 1080 pixels become a
	 * world width of 2160. Catching the back key lets BACK reach the stage's keyDown instead of
	 * closing the app.
	 */
	public void build() {
		Gdx.input.setCatchBackKey(true);
		gameWidth = Gdx.graphics.getWidth() * Gdx.graphics.getDensity();
		gameHeight = Gdx.graphics.getHeight() * Gdx.graphics.getDensity();
		viewPort = new FillViewport(gameWidth, gameHeight);

		skin = SkinHelper.getSkin();
		skin.getFont("default-font").getData().setScale(4 * Gdx.graphics.getDensity());

		// Creating the stage
		stage = new Stage(viewPort) {
			@Override
			public boolean keyDown(int keyCode) {
				if (keyCode == Keys.BACK) {
					back();
				}
				// The key is still passed to the stage so its actors see it as well.
				return super.keyDown(keyCode);
			}
		};

		gestureDetector = new GestureDetector(this);
		gestureDetector.setTapCountInterval(600f);
		gestureDetector.setTapSquareSize(100);

		inputMultiplexer = new InputMultiplexer();
		// The stage is added before the gesture detector, so a touch the stage reports as handled,
		// such as one on the button, ends there and never becomes a gesture.
		inputMultiplexer.addProcessor(stage);
		inputMultiplexer.addProcessor(gestureDetector);
		Gdx.input.setInputProcessor(inputMultiplexer);

		// Adding the main table
		try {

			stage.addActor(getMainTable());

		} catch (Exception e) {
			// Should not happen
		}
	}

	// Main table
	private Table getMainTable() {
		if (mainTable == null) {
			mainTable = new Table(skin);
			mainTable.setFillParent(true);
			mainTable.setDebug(Configuration.tableDebug);

			// The cell is kept because recenter() uses its preferred size to centre the image
			// vertically.
			imageGroupCell = mainTable.add(getImageGroup());
			imageGroupCell.top().left().fill().expand();
			mainTable.row();

			mainTable.add(getFooterTable()).expandX().right().fill();
			mainTable.row();
		}
		return mainTable;
	}

	// Footer table
	private Table getFooterTable() {
		if (footerTable == null) {
			footerTable = new Table(skin);
			footerTable.setDebug(Configuration.tableDebug);
			footerTable.add(getUnprotectButton()).right().pad(Configuration.cellPad).expandX().fill();
		}
		return footerTable;
	}

	private TextButton getUnprotectButton() {
		if (unprotectButton == null) {
			unprotectButton = new TextButton("UNPROTECT", skin);
			unprotectButton.addListener(new ClickListener() {

				@Override
				public void clicked(InputEvent event, float x, float y) {
					super.clicked(event, x, y);
					// A new dialog is built on every click.
					final ConfirmDialog dialog = new ConfirmDialog(ImageScreen.this, data, skin);
					dialog.show(stage);
				}
			});
		}
		return unprotectButton;
	}

	private Group getImageGroup() {

		if (imageGroup == null) {
			imageGroup = new ImageGroup(this);
			try {
				// The image is added before the label, so the label draws on top of it.
				imageGroup.addActor(getImage());
				imageGroup.addActor(getLoadingLabel());

				imageGroup.setDebug(Configuration.tableDebug);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return imageGroup;
	}

	public Label getLoadingLabel() {
		if (loadingLabel == null) {
			loadingLabel = new Label("loading", skin);
			loadingLabel.setVisible(true);
		}
		return loadingLabel;
	}

	public Image getImage() {
		if (imgCurrent == null) {
			imgCurrent = new Image();
			imgCurrent.setDebug(Configuration.tableDebug);
			imgCurrent.setUserObject(data);
		}
		return imgCurrent;
	}

	public byte[] loadImage() throws Exception {
		// The file is named by the item's uid inside its path. It is read whole and then
		// decrypted. This runs on an executor thread, and any exception is caught in the task,
		// which then returns null.
		byte[] bytes = FileUtils.readFileToByteArray(new File(data.getPath() + File.separator + data.getUid()));
		return assetsService.decrypt(bytes);
	}

	/**
	 * Must run on the render thread, because creating a Texture needs the GL context. The previous
	 * texture is disposed before a new one replaces it.
	 */
	private void updateImage(byte[] bytes) {
		if (textureCurrent != null) {
			textureCurrent.dispose();
		}
		if (bytes != null) {
			// The pixmap decodes the image bytes. It can be disposed once the Texture has been
			// created from it.
			Pixmap pixmap = new Pixmap(bytes, 0, bytes.length);
			textureCurrent = new Texture(pixmap);

			imgCurrent.setDrawable(new TextureRegionDrawable(new TextureRegion(textureCurrent)));

			imageOriginalWidth = textureCurrent.getTextureData().getWidth();
			imageOriginalHeight = textureCurrent.getTextureData().getHeight();
			pixmap.dispose();

			// Kept up to date on each load, though nothing reads it.
			isLandscape = imageOriginalWidth > imageOriginalHeight;
		}

		recenter();

		getLoadingLabel().setVisible(false);
	}

	/**
	 * Recenter image in group
	 */
	public void recenter() {
		// Fits the image to the stage width and keeps its aspect ratio. For example, a 2000x1000
		// image with gameWidth 1080 gives a ratio of 2 and a height of 540, placed 270 below the
		// cell's vertical middle.
		float ratio = imageOriginalWidth / imageOriginalHeight;
		float newHeight = gameWidth / ratio;

		getImage().setWidth(gameWidth);
		getImage().setHeight(newHeight);
		getImage().setPosition(0, imageGroupCell.getPrefHeight() / 2 - getImage().getHeight() / 2);
		// The label is centred horizontally, and its y follows the image's top-left offset.
		getLoadingLabel().setPosition(imageGroupCell.getPrefWidth() / 2 - getLoadingLabel().getWidth() / 2,
				imageGroupCell.getPrefHeight() / 2 - getImage().getHeight() / 2);

	}

	private void back() {
		Gdx.app.log(getClass().getName(), "BACK");
		game.setScreen(new FolderScreen(game, folder));
	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClearColor(0, 0, 0, 1f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		// Drawing the stage
		stage.act(delta);
		stage.draw();

		// On first display
		if (firstDisplay) {
			firstDisplay = false;
			recenter();
			loadingLabel.setVisible(true);
			taskResult = asyncExecutor.submit(new AsyncTask<byte[]>() {

				@Override
				public byte[] call() {
					byte[] decryptedBytes = null;
					try {
						decryptedBytes = loadImage();
					} catch (Exception e) {
					}
					return decryptedBytes;
				}
			});
		} else
			// Update the image load in background
			if (taskResult != null && taskResult.isDone()) {
				// get() returns at once because isDone() was checked. Clearing taskResult makes
				// updateImage() run only once.
				byte[] decryptedBytes = taskResult.get();
				taskResult = null;
				updateImage(decryptedBytes);
			}

	}

	/*
	 * General resizing
	 * 
	 * (non-Javadoc)
	 * 
	 * @see com.badlogic.gdx.Screen#resize(int, int)
	 */
	@Override
	public void resize(int width, int height) {
		// Passing true recentres the camera on the new world size.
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
		// The game's setScreen() hides the old screen, which frees its stage, skin, texture and
		// executor here.
		dispose();
	}

	@Override
	public void dispose() {

		stage.dispose();
		skin.dispose();

		if (textureCurrent != null) {
			textureCurrent.dispose();
		}

		if (asyncExecutor != null) {
			asyncExecutor.dispose();
		}
	}

	// TAP
	@Override
	public boolean touchDown(float x, float y, int pointer, int button) {
		return false;
	}

	@Override
	public boolean tap(float x, float y, int count, int button) {
		// A double tap returns the image to its fitted size. Single taps are consumed too.
		if (count == 2) {
			recenter();
		}
		return true;
	}

	@Override
	public boolean longPress(float x, float y) {
		return false;
	}

	@Override
	public boolean fling(float velocityX, float velocityY, int button) {
		return false;
	}

	@Override
	public boolean pan(float x, float y, float deltaX, float deltaY) {
		Image img = getImage();

		// y is subtracted because screen y grows downward while stage y grows upward.
		float newX = img.getX() + toStageUnits(deltaX);
		float newY = img.getY() - toStageUnits(deltaY);

		// Horizontal panning keeps the image covering the screen. With width 2000 and gameWidth
		// 1080, newX stays within [-920, 0]. Vertical panning is not limited.
		if (newX > 0) {
			newX = 0;
		}

		if ((getImage().getWidth() + newX < gameWidth)) {
			newX = gameWidth - img.getWidth();
		}

		img.setPosition(newX, newY);

		return true;
	}

	@Override
	public boolean panStop(float x, float y, int pointer, int button) {
		return false;
	}

	/**
	 * Snapshot of the image at the start of a pinch. Each zoom() call scales from this start
	 * geometry, so scale steps do not compound.
	 */
	boolean pinching = false;

	float pinchingInitialWidth = 0;
	float pinchingInitialHeight = 0;
	float pinchingInitialX = 0;
	float pinchingInitialY = 0;
	float pinchingPointX = 0;
	float pinchingPointY = 0;
	float pinchingOldDistance = 0;

	/**
	 * Zoom with touch
	 */
	@Override
	public boolean zoom(float initialDistance, float distance) {

		// The GestureDetector calls pinch() before zoom() on each drag, so the zoom centre is set
		// before this first reads it.
		float ratio = imageOriginalWidth / imageOriginalHeight;

		if (!pinching) {
			pinchingInitialWidth = getImage().getWidth();
			pinchingInitialHeight = getImage().getHeight();
			pinchingInitialX = getImage().getX();
			pinchingInitialY = getImage().getY();

			pinchingOldDistance = initialDistance;
			pinching = true;
		}
		float deltaX = toStageUnits(distance - pinchingOldDistance);

		// The scale is the change in finger distance, in stage units, added to the start width. For
		// example, with a start width of 1000 and fingers 200 apart moving to 300, the ratio is 1.1.
		float ratioHomo = (pinchingInitialWidth + deltaX) / pinchingInitialWidth;

		float zoomCenterX = pinchingPointX;
		float zoomCenterY = pinchingPointY;

		float posAX1 = pinchingInitialX;
		float posAY1 = pinchingInitialY;
		float posBX1 = pinchingInitialX + pinchingInitialWidth;
		float posBY1 = pinchingInitialY + pinchingInitialHeight;

		// Each corner is scaled about the centre as (p - c) * r + c. For example, centre 540,
		// start x 0, width 1080 and r 1.1 give corners -54 and 1134, a width of 1188.
		float posAX2 = (posAX1 - zoomCenterX) * ratioHomo + zoomCenterX;
		float posAY2 = (posAY1 - zoomCenterY) * ratioHomo + zoomCenterY;
		float posBX2 = (posBX1 - zoomCenterX) * ratioHomo + zoomCenterX;
		float posBY2 = (posBY1 - zoomCenterY) * ratioHomo + zoomCenterY;

		float newWidth = posBX2 - posAX2;
		float newHeight = newWidth / ratio;

		float newX = posAX2;

		// A zoom that would make the image narrower than the screen is refused, and the image
		// keeps its last accepted size.
		if (newWidth < gameWidth) {
			return false;
		} else

		{
			// Both axes use the same ratio, so the aspect ratio is kept.
			getImage().setSize(posBX2 - posAX2, posBY2 - posAY2);
			getImage().setPosition(posAX2, posAY2);
			return true;
		}

	}

	@Override
	public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
		if (!pinching) {
			// Midpoint between the fingers, in stage coordinates. It is set only before the pinch is
			// marked active, so it stays fixed for the whole gesture.
			Vector2 point1 = stage.screenToStageCoordinates(new Vector2(pointer1));
			Vector2 point2 = stage.screenToStageCoordinates(new Vector2(pointer2));
			pinchingPointX = (Math.min(point1.x, point2.x) + Math.max(point1.x, point2.x)) / 2f;
			pinchingPointY = (Math.min(point1.y, point2.y) + Math.max(point1.y, point2.y)) / 2f;
		}

		return false;
	}

	/**
	 * A gesture's length in screen pixels, in the stage's density-scaled units.
	 */
	private float toStageUnits(float pixels) {
		// Converts by the world-to-screen width ratio: with world 2160 and screen 1080, 10 pixels
		// become 20 units.
		return pixels * viewPort.getWorldWidth() / viewPort.getScreenWidth();
	}

	@Override
	public void pinchStop() {
		// Clearing the flag makes the next pinch take a fresh snapshot and centre.
		pinching = false;
	}

	/**
	 * Null until the load is submitted, and again once its result is used.
	 */
	AsyncResult<byte[]> taskResult;
	boolean firstDisplay = true;

	/**
	 * Confirm Ok Dialog
	 * 
	 * 
	 */
	public static class ConfirmDialog extends Dialog {

		Table tableButtons = new Table();
		/**
		 * This initializer runs after Dialog's constructor has set the skin, so getSkin() is not
		 * null here.
		 */
		TextButton buttonOk = new TextButton("OK", getSkin());
		TextButton buttonCancel;

		ImageScreen screen;

		Data data;

		public ConfirmDialog(final ImageScreen screen, final Data data, Skin skin) {
			super("Confirm ?", skin);

			buttonOk.addListener(new ChangeListener() {
				@Override
				public void changed(ChangeEvent event, Actor actor) {
					// These buttons sit in the content table, not the button table, so result() is
					// called directly.
					result("ok");
				}
			});

			buttonCancel = new TextButton("CANCEL", getSkin());
			buttonCancel.addListener(new ChangeListener() {
				@Override
				public void changed(ChangeEvent event, Actor actor) {
					hide();
					Gdx.input.setOnscreenKeyboardVisible(false);
				}
			});

			tableButtons.add(buttonCancel).expand().left().fill();
			tableButtons.add(buttonOk).expand().right().fill();

			getContentTable().add(tableButtons).expand().fill();

			this.screen = screen;
			this.data = data;

			// Default size for buttons
			getButtonTable().defaults().height(100).width(screen.gameWidth);
			getContentTable().defaults().width(screen.gameWidth);

			setModal(true);
			setMovable(true);

			padTop(100);

		}

		@Override
		public float getPrefWidth() {
			// The dialog takes two thirds of the stage width.
			return 2 * screen.gameWidth / 3;
		}

		@Override
		protected void result(Object object) {

			// Only "ok" acts. If unprotecting throws, the screen stays as it is, and the dialog
			// closes either way.
			if ("ok".equals(object.toString())) {
				try {
					screen.assetsService.unprotectData(screen.data);
					screen.game.setScreen(new FolderScreen(screen.game, screen.folder));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Gdx.input.setOnscreenKeyboardVisible(false);
			hide();
		}
	}
}
