/*
 * Plain data holder with five public mutable String fields and no behavior.
 */
package com.syrorex.welrofen.model;

public class HologramAsset {
    public String id;
    public String type;
    public String title;
    public String format;
    public String url;
}
