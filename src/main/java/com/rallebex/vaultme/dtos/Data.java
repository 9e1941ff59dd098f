package com.rallebex.vaultme.dtos;

/**
 * A picture held in a folder: its original name and place, the folder's path, and the file names
 * (uids) of its encrypted bytes and of its encrypted thumbnail.
 */
public class Data {
    private String name;
    /**
     * Where the picture lay before it was put into the folder.
     */
    private String pathOrigin;
    private String path;
    /**
     * uid and tiny are file names, not paths. Their files sit under path.
     */
    private String uid;
    private String tiny;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPathOrigin() {
        return pathOrigin;
    }

    public void setPathOrigin(String pathOrigin) {
        this.pathOrigin = pathOrigin;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTiny() {
        return tiny;
    }

    public void setTiny(String tiny) {
        this.tiny = tiny;
    }
}
