package com.solvitra.pik.obj;

/**
 * A push message's payload. For type "comment", id1 is the commented entry's id.
 */
public class NotificationMessage {

    private String type;
    private String title;
    private String desc;
    private String photo;
    private String id1;

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getPhoto() {
        return photo;
    }

    public String getId1() {
        return id1;
    }
}
