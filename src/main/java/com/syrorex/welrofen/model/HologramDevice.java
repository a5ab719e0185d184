/*
 * Plain data holder with five public mutable String fields and no behavior.
 */
package com.syrorex.welrofen.model;

public class HologramDevice {
    public String id;
    public String name;
    public String status;
    public String connectionType;
    public String capsJson;
}
