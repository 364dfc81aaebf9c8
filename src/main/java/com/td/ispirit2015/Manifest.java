package com.td.ispirit2015;

/**
 * Required {@code <uses-permission>} elements:
 * <ul>
 * <li>com.td.ispirit2015.permission.JPUSH_MESSAGE</li>
 * </ul>
 */
public final class Manifest {
  /**
   * Holds the custom permission name listed in this class's doc comment.
   */
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.td.ispirit2015.permission.JPUSH_MESSAGE";
  }
}
