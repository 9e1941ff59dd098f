/*
 * Every style is registered under "default", so widgets built from the skin alone pick it up. Each
 * background is the one-pixel "white" texture, tinted and padded by getDrawable, so that texture
 * must be in the skin before the first getDrawable call. Label, button, list, window and text
 * field all share the one BitmapFont.
 */
package com.rallebex.vaultme;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * Builds the app's skin in code: libGDX's own font and tinted copies of one white pixel.
 */
public class SkinHelper {

    /**
     * A new skin on each call, since the screens dispose theirs.
     */
    public static Skin getSkin() {
        Skin skin = new Skin();
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();
        skin.add("white", new Texture(pixmap));
        // The Texture has copied the pixels, so the pixmap can go.
        pixmap.dispose();
        BitmapFont font = new BitmapFont();
        skin.add("default-font", font);

        skin.add("default", new Label.LabelStyle(font, Color.WHITE));

        // Up is blue and pressed is orange, each with 10 of padding on every side; there is no
        // checked look.
        TextButton.TextButtonStyle buttonStyle = new TextButton.TextButtonStyle(
                getDrawable(skin, new Color(0.2f, 0.3f, 0.5f, 1), 10),
                getDrawable(skin, new Color(0.75f, 0.35f, 0.05f, 1), 10), null, font);
        buttonStyle.fontColor = Color.WHITE;
        skin.add("default", buttonStyle);

        skin.add("default", new List.ListStyle(font, Color.WHITE, Color.WHITE,
                getDrawable(skin, new Color(0.1f, 0.45f, 0.7f, 1), 10)));
        // No background and no scroll bars.
        skin.add("default", new ScrollPane.ScrollPaneStyle());
        skin.add("default", new Window.WindowStyle(font, Color.WHITE,
                getDrawable(skin, new Color(0.3f, 0.3f, 0.35f, 1), 20)));

        Drawable cursor = getDrawable(skin, Color.WHITE, 0);
        // Tinted from a 1x1 texture, the cursor would be one pixel wide; 3 keeps it visible.
        cursor.setMinWidth(3);
        skin.add("default", new TextField.TextFieldStyle(font, Color.WHITE, cursor,
                getDrawable(skin, new Color(0.2f, 0.4f, 0.8f, 1), 0),
                getDrawable(skin, new Color(0.1f, 0.1f, 0.12f, 1), 10)));
        return skin;
    }

    /**
     * Tints the white pixel through newDrawable and sets the same padding on all four sides, which
     * widgets read as the inset between their background edge and their content.
     */
    private static Drawable getDrawable(Skin skin, Color color, float pad) {
        Drawable drawable = skin.newDrawable("white", color);
        drawable.setLeftWidth(pad);
        drawable.setRightWidth(pad);
        drawable.setTopHeight(pad);
        drawable.setBottomHeight(pad);
        return drawable;
    }
}
