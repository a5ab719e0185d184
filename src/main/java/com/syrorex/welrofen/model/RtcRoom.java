/*
 * Plain data holder pairing a String id with a long ttl.
 */
package com.syrorex.welrofen.model;

public class RtcRoom {
    public String id;
    public long ttl;
}
