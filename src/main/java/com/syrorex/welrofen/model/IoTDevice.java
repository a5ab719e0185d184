/*
 * Plain data holder with four public mutable String fields and no behavior.
 */
package com.syrorex.welrofen.model;

public class IoTDevice {
    public String id;
    public String type;
    public String brand;
    public String capsJson;
}
