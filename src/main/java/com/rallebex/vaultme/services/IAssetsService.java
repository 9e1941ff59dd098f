/*
 * Contract the screens use for protected folders: creating, authenticating, listing and deleting
 * them, picking and importing files, and decrypting or releasing stored data.
 */
package com.rallebex.vaultme.services;

import com.rallebex.vaultme.dtos.Data;
import com.rallebex.vaultme.dtos.Folder;

import java.util.List;

public interface IAssetsService {
    /**
     * Request code that chooseAssets passes to startActivityForResult for the picker.
     */
    int RESULT_CHOOSE_ASSETS = 1;

    String getCurrentFolderName();

    void setCurrentFolderName(String name);

    void addProtectedFolder(String folderName, String password) throws Exception;

    boolean authenticateProtectedFolder(String folderName, String password) throws Exception;

    List<Data> getDatas(String folderName);

    byte[] decrypt(byte[] bytes) throws Exception;

    void chooseAssets(Folder folder, ICallback callback);

    void unprotectData(Data data);

    void moveAsset(String sourcePath);

    void deleteFolder(String folderName);

    List<Folder> getFolders();

}
