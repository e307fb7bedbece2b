/*
 * Holds one process-wide session object that carries a number, a key and a list of strings for
 * other classes to read and change. It is created lazily on the first getInstance call.
 */
package com.alpha.newcontacts;

import java.util.ArrayList;

public class AppSession {
    private static AppSession instance;

        String number;
        String key;
    public ArrayList<String> items = new ArrayList<String>();

    public static AppSession getInstance(){
        if (instance == null){
            instance = new AppSession();
        }
        return instance;
    }

    public void setNumber(String number){
        this.number = number;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
