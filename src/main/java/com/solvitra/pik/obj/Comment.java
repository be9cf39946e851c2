package com.solvitra.pik.obj;

import java.util.Date;

/**
 * Two comments with the same id are equal, so a placeholder can be removed by its id alone.
 */
public class Comment {

    private String id;
    private String comment;
    private Date date;
    private User author;

    public Comment(String id, String comment, Date date, User author) {
        this.id = id;
        this.comment = comment;
        this.date = date;
        this.author = author;
    }

    public Comment(String id) {
        this.id = id;
    }

    public String getComment() {
        return comment;
    }

    public User getAuthor() {
        return author;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Comment && id != null && id.equals(((Comment) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
