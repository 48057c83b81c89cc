package com.evrotro.plugin.qiyu;

/** @noinspection ALL*/
public final class R {
  /**
   * Private constructor to prevent instantiation.
   */
  private R() {}

  /**
   * Resource IDs for view identifiers, using {@code @+id/} prefix.
   */
  public static final class id {
    /** A resource identifier of type ID with id being {@code cardPopup}.    */
    public static int cardPopup = 0x7f090098;
    public static int text = 0x7f0902db;

    /**
     * Private constructor to prevent instantiation.
     */
    private id() {}
  }

  /**
   * Resource IDs for layout identifiers, using {@code @layout/} prefix.
   */
  public static final class layout {
    /** A resource identifier of type Layout with id being {@code custom_toast_layout}.    */
    public static int custom_toast_layout = 0x7f0c0028;

    /**
     * Private constructor to prevent instantiation.
     */
    private layout() {}
  }

}
