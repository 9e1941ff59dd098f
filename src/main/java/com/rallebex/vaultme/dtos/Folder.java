package com.rallebex.vaultme.dtos;

import java.util.ArrayList;
import java.util.List;

/**
 * A protected folder as written in its db.vme: its name, its password (as AssetsUtils.hashPassword
 * keeps it) and its pictures.
 */
public class Folder {
    private String name;
    /**
     * Holds a salted hash, so check it with AssetsUtils.checkPassword, not equals.
     */
    private String password;
    /**
     * Starts as an empty list and is null only if setDatas is given null.
     */
    private List<Data> datas = new ArrayList<Data>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public List<Data> getDatas() {
        return datas;
    }

    public void setDatas(List<Data> datas) {
        this.datas = datas;
    }
}
