/*
 * Plain data holder: numeric id, scope and query Strings, and a long ts.
 */
package com.syrorex.welrofen.model;

public class SearchEntry {
    public long id;
    public String scope;
    public String query;
    public long ts;
}
