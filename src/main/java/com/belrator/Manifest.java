/*
 * Declares the custom C2D_MESSAGE permission name as a constant.
 */
package com.belrator;

public final  class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.belrator.SaratogaForager.permission.C2D_MESSAGE";
  }
}
