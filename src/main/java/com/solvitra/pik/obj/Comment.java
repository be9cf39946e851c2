/*
 * Holds one comment's id, text, date and author, all fixed by the constructor; only the text and
 * the author can be read back.
 */
package com.solvitra.pik.obj;

import java.util.Date;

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

    public String getComment() {
        return comment;
    }

    public User getAuthor() {
        return author;
    }
}
