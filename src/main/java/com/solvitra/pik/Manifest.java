/*
 * Holds this app's C2D_MESSAGE permission name as a constant.
 */
package com.solvitra.pik;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.solvitra.pik.permission.C2D_MESSAGE";
  }
}
