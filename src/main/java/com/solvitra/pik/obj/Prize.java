/*
 * Holds a single prize string, exposed through a getter only.
 */
package com.solvitra.pik.obj;

public class Prize {

    private String prize;

    public String getPrize() {
        return prize;
    }
}
