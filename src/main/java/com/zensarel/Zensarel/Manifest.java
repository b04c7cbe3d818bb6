/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.zensarel.Zensarel;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.zensarel.Zensarel.permission.C2D_MESSAGE";
  }
}
