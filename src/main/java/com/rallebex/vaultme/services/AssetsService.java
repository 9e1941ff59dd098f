/*
 * Keeps protected folders on external storage, one directory per folder. Each directory holds an
 * encrypted JSON db.vme with its Folder record, plus content and thumbnail files encrypted under
 * random UUID names. commitFolder writes a Folder by Jackson serialization and then encryption,
 * and getFolder reads it back, returning null on any failure. chooseAssets opens a system file
 * picker after storing the target folder name and callback in static fields, and moveAsset and
 * unprotectData later find their folder through that stored name. moveAsset encrypts an image and
 * a thumbnail into the folder and drops the original from the media store; unprotectData writes a
 * decrypted copy to the gallery and removes the protected files and their entry.
 */
package com.rallebex.vaultme.services;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rallebex.vaultme.dtos.Data;
import com.rallebex.vaultme.dtos.Folder;
import com.rallebex.vaultme.utils.AssetsUtils;
import com.rallebex.vaultme.utils.Configuration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.output.ByteArrayOutputStream;

public class AssetsService implements IAssetsService {
    /**
     * Thumbnail size; both sides are fixed, so the aspect ratio is not kept.
     */
    public static final int RESCALE_SIZE_WIDTH = 100;
    public static final int RESCALE_SIZE_HEIGHT = 100;
    public static final String DB_FILE_NAME = "db.vme";
    /**
     * Static, so the folder picked for the file picker outlives this call and every instance sees
     * it.
     */
    public static String currentFolderName;
    /**
     * Holds the callback given to chooseAssets until the picker result is handled.
     */
    public static ICallback callback;
    protected Context appContext;
    private ObjectMapper objectMapper;
    private String protectedFoldersPath;

    public AssetsService(Context appContext) {
        this.appContext = appContext;
        objectMapper = new ObjectMapper();
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Every protected folder lives in vaultme/protected under the external storage root.
        protectedFoldersPath = rootPath + File.separator + "vaultme" + File.separator + "protected";
    }

    public String getCurrentFolderName() {
        return currentFolderName;
    }

    public void setCurrentFolderName(String name) {
        currentFolderName = name;
    }

    public void addProtectedFolder(String folderName, String password) throws Exception {
        // A null password becomes empty, and both values are trimmed, so " a " and "a" name the
        // same folder.
        password = password == null ? "" : password.trim();
        folderName = folderName != null ? folderName.trim() : folderName;
        String newFolderPath = protectedFoldersPath + File.separator + folderName;
        File newFolder = new File(newFolderPath);
        // A folder that already exists is left untouched and no error is raised.
        if (!newFolder.exists()) {
            boolean result = newFolder.mkdirs();
            if (!result) {
                String err = "Impossible de créer le repertoire";
                Log.e("ERR", err);
                throw new Exception(err);
            } else {
                File dbFile = new File(newFolderPath + File.separator + DB_FILE_NAME);
                if (!dbFile.exists()) {
                    // Only a freshly created directory gets a db file holding the folder name and
                    // hashed password.
                    dbFile.createNewFile();
                    Folder folder = new Folder();
                    folder.setName(folderName);
                    folder.setPassword(AssetsUtils.hashPassword(password));
                    commitFolder(folder);
                }
            }
        }
    }

    public boolean authenticateProtectedFolder(String folderName, String password) throws Exception {
        String folderPath = protectedFoldersPath + File.separator + folderName;
        File folderFile = new File(folderPath);
        // Stays false when the directory is missing or its db cannot be read.
        boolean authenticated = false;
        if (folderFile.exists()) {
            Folder folder = getFolder(folderName);
            if (folder != null) {
                authenticated = AssetsUtils.checkPassword(password, folder.getPassword());
                // checkPassword alone decides success; the equality test additionally catches a
                // stored value that matches the typed password as it is.
                if (authenticated && folder.getPassword().equals(password)) {
                    // kept plain by an older db.vme: hashed from now on
                    folder.setPassword(AssetsUtils.hashPassword(password));
                    commitFolder(folder);
                }
            }
        }
        return authenticated;
    }

    public List<Data> getDatas(String folderName) {
        Folder folder = getFolder(folderName);
        // An unreadable db gives an empty list, not null.
        if (folder == null) {
            return new ArrayList<Data>();
        } else {
            return folder.getDatas();
        }
    }

    @Override
    public byte[] decrypt(byte[] bytes) throws Exception {
        return AssetsUtils.decrypt(bytes);
    }

    @Override
    public void chooseAssets(Folder folder, ICallback callback) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        try {
            // Asks the document picker for any MIME type, with multiple selection.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            setCurrentFolderName(folder.getName());
            // The name and callback are stored before the activity starts, so they are set when
            // the result arrives; appContext must be an Activity for this cast.
            AssetsService.callback = callback;
            ((Activity) appContext).startActivityForResult(intent, RESULT_CHOOSE_ASSETS);
        } catch (ActivityNotFoundException e) {
            // When no app handles the open-document action, the same request is retried with
            // get-content.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            setCurrentFolderName(folder.getName());
            AssetsService.callback = callback;
            ((Activity) appContext).startActivityForResult(intent, RESULT_CHOOSE_ASSETS);
        }
    }

    public void unprotectData(Data data) {
        // The destination is the gallery's unprotected folder, and the file keeps its original
        // name.
        String toImagePath = AssetsUtils.getGalleryPath() + Configuration.unprotectedFolderName + File.separator + data.getName();
        try {
            // The encrypted content is stored under the data's uid.
            File dataFile = new File(data.getPath() + File.separator + data.getUid());
            byte[] protectedBytes = FileUtils.readFileToByteArray(dataFile);
            FileUtils.writeByteArrayToFile(new File(toImagePath), decrypt(protectedBytes));

            // create content values
            String fileName = data.getName();
            ContentValues image = new ContentValues();
            // The MIME type comes from the extension: "photo.jpg" gives "image/jpg"; with no dot,
            // lastIndexOf returns -1 and the whole name is used, so "photo" gives "image/photo".
            image.put(MediaStore.Images.Media.MIME_TYPE, "image/" + fileName.substring(fileName.lastIndexOf(".") + 1));
            image.put(MediaStore.Images.Media.DATA, toImagePath);
            appContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
            // The thumbnail and the encrypted file are removed only after the decrypted copy is
            // written and registered.
            FileUtils.forceDelete(new File(data.getPath() + File.separator + data.getTiny()));
            FileUtils.forceDelete(dataFile);

            // update DB
            Folder folder = getFolder(getCurrentFolderName());
            if (folder != null) {
                List<Data> datas = folder.getDatas();
                for (Data d : datas) {
                    if (data.getUid().equals(d.getUid())) {
                        datas.remove(d);
                        break;
                    }
                }
                commitFolder(folder);
            }
            // All done
        } catch (Exception e) {
            // Any failure is only printed, and steps done before it stay done.
            e.printStackTrace();
        }
    }

    /**
     * Joins lines with no separators, e.g. "a\nb" becomes "ab"; IO errors are printed and whatever
     * was read so far is returned.
     */
    private static String readStream(InputStream in) {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return builder.toString();
    }

    public void moveAsset(String sourcePath) {
        try {
            File f = new File(sourcePath);
            // Only an existing regular file is imported.
            if (f.exists() && f.isFile()) {
                Bitmap originalBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                // Scaled to exactly 100×100, e.g. a 4000×3000 image is squeezed, not cropped.
                Bitmap tinyBitmap = Bitmap.createScaledBitmap(originalBitmap, RESCALE_SIZE_WIDTH, RESCALE_SIZE_HEIGHT, true);
                Folder folder = getFolder(getCurrentFolderName());

                // Random UUIDs name the stored files, so the original name survives only in the
                // Data record.
                String dataUid = UUID.randomUUID().toString();
                String tinyUid = UUID.randomUUID().toString();

                Data data = new Data();
                data.setName(f.getName());
                data.setPathOrigin(f.getAbsolutePath());
                data.setPath(protectedFoldersPath + File.separator + getCurrentFolderName());
                data.setUid(dataUid);
                data.setTiny(tinyUid);

                // Write tiny
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so Android ignores the quality of 50.
                tinyBitmap.compress(Bitmap.CompressFormat.PNG, 50, baos);
                baos.close();
                byte[] encryptedTinyBytes = AssetsUtils.encrypt(baos.toByteArray());
                File tinyFile = new File(data.getPath() + File.separator + tinyUid);
                tinyFile.createNewFile();
                FileUtils.writeByteArrayToFile(tinyFile, encryptedTinyBytes);

                // Encrypt original data
                byte[] dataBytes = FileUtils.readFileToByteArray(f);
                File dataEncryptedFile = new File(data.getPath() + File.separator + dataUid);
                dataEncryptedFile.createNewFile();
                byte[] dataEncryptedBytes = AssetsUtils.encrypt(dataBytes);
                FileUtils.writeByteArrayToFile(dataEncryptedFile, dataEncryptedBytes);

                // Write DB, once the encrypted files are written
                folder.getDatas().add(data);
                commitFolder(folder);

                // Delete original data
                try {
                    // Removes the media store row whose DATA column matches the original path; a
                    // failure here is only printed, since the protected copy and the db entry are
                    // already in place.
                    appContext.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[] { f.getPath() });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // All done
            }
        } catch (Exception e) {
            // Any other failure shows a toast, and files written before it remain.
            Toast.makeText(appContext, "Erreur", Toast.LENGTH_LONG).show();
        }
    }

    private void commitFolder(Folder folder) throws Exception {
        // The JSON is encoded as UTF-8, encrypted, and overwrites db.vme; Commons IO creates any
        // missing parent directories.
        String json = objectMapper.writeValueAsString(folder);
        String dbFilePath = protectedFoldersPath + File.separator + folder.getName() + File.separator + DB_FILE_NAME;
        File dbFile = new File(dbFilePath);
        FileUtils.writeByteArrayToFile(dbFile, AssetsUtils.encrypt(json.getBytes("utf-8")));
    }

    private Folder getFolder(String folderName) {
        // Returns null on any failure, such as a missing file or a decryption or JSON error, and
        // callers check for it.
        Folder folder = null;
        try {
            String dbFilePath = protectedFoldersPath + File.separator + folderName + File.separator + DB_FILE_NAME;
            File dbFile = new File(dbFilePath);
            byte[] encryptedDbBytes = FileUtils.readFileToByteArray(dbFile);
            folder = objectMapper.readValue(new String(AssetsUtils.decrypt(encryptedDbBytes), "utf-8"), Folder.class);
        } catch (Exception e) {
        }
        return folder;
    }

    public void deleteFolder(String folderName) {
        String folderPath = protectedFoldersPath + File.separator + folderName;
        try {
            File dir = new File(folderPath);
            // forceDelete removes the directory recursively, with its db and encrypted files; an
            // IOException is printed, not rethrown.
            FileUtils.forceDelete(dir);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<Folder> getFolders() {
        File dirsource = new File(protectedFoldersPath);
        List<Folder> folders = new ArrayList<Folder>();
        if (dirsource != null && dirsource.exists() && dirsource.isDirectory()) {
            // Only subdirectories are listed; each Folder carries just its name, since db.vme is
            // not read here.
            File[] dirs = dirsource.listFiles((FileFilter) DirectoryFileFilter.DIRECTORY);
            if (dirs != null) {
                for (File dir : dirs) {
                    Folder folder = new Folder();
                    folder.setName(dir.getName());
                    folders.add(folder);
                    Log.e(getClass().getName(), dir.getName());
                }
            }
        }
        // Sorted ignoring case, e.g. "beta" and "Alpha" become "Alpha", "beta"; a missing root
        // gives an empty list.
        Collections.sort(folders, new Comparator<Folder>() {
            @Override
            public int compare(Folder lhs, Folder rhs) {
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });
        return folders;
    }
}
