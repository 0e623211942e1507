/*
 * A HashMap of arbitrary entries tagged with a string id, a random UUID string unless one is
 * given.
 */
package com.mitavio.httprpc2;

import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

/**
 * equals and hashCode come from HashMap and ignore tokenID, so two empty tokens compare equal
 * whatever their ids.
 */
public class Token extends HashMap implements Serializable {

    private String tokenID = "";
    private static final long serialVersionUID = 3739012888853433048L;
    public Token() {
        setTokenID(UUID.randomUUID().toString());
    }

    public Token(String tokenid) {
        setTokenID(tokenid);
    }

    public String getTokenID() {
        return tokenID;
    }
    public void setTokenID(String tokenID) {
        this.tokenID = tokenID;
    }
}
