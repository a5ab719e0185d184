/*
 * Plain data holder with public mutable fields: id, userId, type, itemId and ts.
 */
package com.syrorex.welrofen.model;

public class Favorite {
    public long id;
    public String userId;
    public String type;
    public String itemId;
    public long ts;
}
