/*
 * Reports an outcome: result carries a value on success, fail signals failure.
 */
package com.rallebex.vaultme.services;

public interface ICallback {
    public void result(Object object);
    public void fail();
}
