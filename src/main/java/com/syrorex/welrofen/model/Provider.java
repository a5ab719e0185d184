/*
 * Public mutable fields only; id defaults to an empty string, the others to null.
 */
package com.syrorex.welrofen.model;

public class Provider {
    public String id = "";
    public String name;
    public String type;
    public String streamUrl;
    public String logoUrl;
    public String country;
    public String lang;
    public String category;
}
