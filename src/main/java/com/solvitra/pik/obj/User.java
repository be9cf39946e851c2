/*
 * Holds a user's id, name and avatar with their statistics: shutter points, challenges won, votes
 * received, photos uploaded and ranking position. There are no setters or constructor here; Gson
 * fills the fields, for example when it decodes an Entry's author in HomeActivity.
 */
package com.solvitra.pik.obj;

public class User {

    private String id;
    private String name;
    private String avatar;
    private int shutterPoints;
    private int challengesWon;
    private int votesReceived;
    private int photosUploaded;
    private int rankingPosition;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getShutterPoints() {
        return shutterPoints;
    }

    public int getChallengesWon() {
        return challengesWon;
    }

    public int getVotesReceived() {
        return votesReceived;
    }

    public int getPhotosUploaded() {
        return photosUploaded;
    }

    public int getRankingPosition() {
        return rankingPosition;
    }
}
