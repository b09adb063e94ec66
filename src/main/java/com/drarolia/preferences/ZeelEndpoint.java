/*
 * Mutable API server description whose display name falls back to the url, then "?".
 */
package com.drarolia.preferences;

public class ZeelEndpoint {
    public String name;
    public String url;
    public boolean isPrivate = false;
    public boolean isLive = false;
    public boolean addAuthHeaders = false;

    public String getName() {
        return name != null ? name : url != null ? url : "?";
    }
}
