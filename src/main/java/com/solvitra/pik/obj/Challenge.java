/*
 * Holds a challenge's id, description and preview photo, with getters only; HomeActivity fills it
 * from the API or with Gson.
 */
package com.solvitra.pik.obj;

public class Challenge {

    private String id;
    private String description;
    private String previewPhoto;

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getPreviewPhoto() {
        return previewPhoto;
    }
}
