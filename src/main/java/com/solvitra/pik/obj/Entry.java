/*
 * One photo entry with its id, photo, author, vote and comment counts, and the hasVoted and
 * hasReported flags, all set by the constructor. Only votes, comments and hasVoted have setters,
 * so only those can change later; HomeActivity and the tests find an entry by its id.
 */
package com.solvitra.pik.obj;

public class Entry {

    private String id;
    private String photo;
    private int votes;
    private int comments;
    private User author;
    private boolean hasVoted;
    private boolean hasReported;

    public Entry(String id, String photo, int votes, int comments, User author, boolean hasVoted,
                 boolean hasReported) {
        this.id = id;
        this.photo = photo;
        this.votes = votes;
        this.comments = comments;
        this.author = author;
        this.hasVoted = hasVoted;
        this.hasReported = hasReported;
    }

    public String getId() {
        return id;
    }

    public String getPhoto() {
        return photo;
    }

    public int getVotes() {
        return votes;
    }

    public void setVotes(int votes) {
        this.votes = votes;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public User getAuthor() {
        return author;
    }

    public boolean isHasVoted() {
        return hasVoted;
    }

    public void setHasVoted(boolean hasVoted) {
        this.hasVoted = hasVoted;
    }
}
