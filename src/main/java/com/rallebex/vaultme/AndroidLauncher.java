/*
 * Android activity that runs the libGDX game with an AssetsService built on this activity, and
 * takes the result of the file picker. Each chosen Uri is turned into a file path by getPath and
 * passed to the shared VaultMe.assetsService to be moved. Only after every move does the static
 * AssetsService.callback get the Uris; it gets fail instead when the picker was cancelled or
 * returned no intent.
 */
package com.rallebex.vaultme;

import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.rallebex.vaultme.services.AssetsService;
import com.rallebex.vaultme.services.IAssetsService;

import java.util.ArrayList;
import java.util.List;

public class AndroidLauncher extends AndroidApplication {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        initialize(new VaultMe(new AssetsService(this)), config);
    }

    /**
     * Result of the picker that chooseAssets starts: moves each picked file into the vault.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes leave the callback untouched.
        if (requestCode != IAssetsService.RESULT_CHOOSE_ASSETS) {
            return;
        }
        if (resultCode == RESULT_OK && data != null) {
            List<Uri> uris = new ArrayList<Uri>();
            ClipData clipData = data.getClipData();
            // A multiple selection arrives as ClipData, while a single pick may come only through
            // getData; with neither, an empty list still reaches result.
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    uris.add(clipData.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            for (Uri uri : uris) {
                VaultMe.assetsService.moveAsset(getPath(uri));
            }
            AssetsService.callback.result(uris);
        } else {
            AssetsService.callback.fail();
        }
    }

    private String getPath(Uri uri) {
        // The Uri's own path is the fallback. A non-null DATA column from the resolver replaces
        // it, and a failing query only prints its trace.
        String path = uri.getPath();
        try (Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                path = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }
}
