/*
 * Maps Provider objects to rows of the providers table and back. upsertAll writes a batch inside
 * one transaction. searchLocal builds a WHERE clause from the non-null filters, binds their
 * values, and reads every column back into new Provider objects.
 */
package com.syrorex.welrofen.data.local;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrorex.welrofen.model.Provider;

import java.util.ArrayList;
import java.util.List;

/** Reads and writes the providers table. */
public class ProviderDao {
    /**
     * This is the helper, not an open database; each call asks it for a readable or writable
     * database.
     */
    private final SQLiteOpenHelper db;

    ProviderDao(SQLiteOpenHelper db) {
        this.db = db;
    }

    /** Inserts each provider, replacing a row with the same id, all in one transaction. */
    public void upsertAll(List<Provider> list) {
        SQLiteDatabase w = db.getWritableDatabase();
        w.beginTransaction();
        // If any insert throws, setTransactionSuccessful is never reached, so endTransaction rolls
        // back the whole batch. An empty list commits an empty transaction.
        try {
            for (Provider p : list) {
                ContentValues v = new ContentValues();
                v.put("id", p.id);
                v.put("name", p.name);
                v.put("type", p.type);
                v.put("streamUrl", p.streamUrl);
                v.put("logoUrl", p.logoUrl);
                v.put("country", p.country);
                v.put("lang", p.lang);
                v.put("category", p.category);
                // CONFLICT_REPLACE removes the row with the same id and inserts the new one, so
                // every column is overwritten, nulls included.
                w.insertWithOnConflict("providers", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            w.setTransactionSuccessful();
        } finally {
            w.endTransaction();
        }
    }

    /** A null filter matches any value. */
    public List<Provider> searchLocal(String country, String lang, String category) {
        // "1=1" lets each filter append " AND ..." the same way. With all three filters null,
        // every row is selected.
        StringBuilder where = new StringBuilder("1=1");
        List<String> args = new ArrayList<>();
        String[][] filters = {{"country", country}, {"lang", lang}, {"category", category}};
        for (String[] f : filters) {
            if (f[1] == null) continue;
            where.append(" AND ").append(f[0]).append(" = ?");
            args.add(f[1]);
        }
        List<Provider> out = new ArrayList<>();
        // No ORDER BY is given, so row order is up to SQLite. The cursor is closed by
        // try-with-resources.
        try (Cursor c = db.getReadableDatabase().query("providers", null, where.toString(),
                args.toArray(new String[0]), null, null, null)) {
            while (c.moveToNext()) {
                Provider p = new Provider();
                // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing
                // from the table.
                p.id = c.getString(c.getColumnIndexOrThrow("id"));
                p.name = c.getString(c.getColumnIndexOrThrow("name"));
                p.type = c.getString(c.getColumnIndexOrThrow("type"));
                p.streamUrl = c.getString(c.getColumnIndexOrThrow("streamUrl"));
                p.logoUrl = c.getString(c.getColumnIndexOrThrow("logoUrl"));
                p.country = c.getString(c.getColumnIndexOrThrow("country"));
                p.lang = c.getString(c.getColumnIndexOrThrow("lang"));
                p.category = c.getString(c.getColumnIndexOrThrow("category"));
                out.add(p);
            }
        }
        return out;
    }
}
