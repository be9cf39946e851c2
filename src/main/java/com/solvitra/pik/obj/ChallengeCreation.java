package com.solvitra.pik.obj;

/**
 * The Pik API's answer to createChallenge: the challenge it made.
 */
public class ChallengeCreation {

    private Challenge challenge;
}
