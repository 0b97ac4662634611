package com.jb.smartkit.smartdatabase.database;

/**
 * Where {@link SmartApi} sends a model.
 */
public class SmartApiConfig {

    /**
     * It goes to new URL unchanged; a malformed url ends in onError.
     */
    private final String url;

    public SmartApiConfig(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
