/*
 * Holds mutable static settings shared by all code in the process.
 */
package com.rallebex.vaultme.utils;

public class Configuration {

    public static float cellPad = 10f;
    public static boolean tableDebug = false;

    public static String unprotectedFolderName = "vaultme";

}
