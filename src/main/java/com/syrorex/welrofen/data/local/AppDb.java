/*
 * Opens the app's SQLite file through one cached helper per Application context. The helper
 * creates the providers table on first open and hands out a single ProviderDao bound to itself.
 */
package com.syrorex.welrofen.data.local;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's SQLite database: one helper per process, holding the providers cache. */
public final class AppDb extends SQLiteOpenHelper {
    private static AppDb instance;
    private final Context app;
    /**
     * ProviderDao only stores the helper, so building it here opens no database.
     */
    private final ProviderDao providerDao = new ProviderDao(this);

    private AppDb(Context app) {
        super(app, "welrofen.db", null, 1);
        this.app = app;
    }

    /** A new Application (a new process, or a new test) gets a new helper. */
    public static synchronized AppDb get(Context ctx) {
        Context app = ctx.getApplicationContext();
        // The context is compared by identity; any other Application object replaces the cached
        // helper.
        if (instance == null || instance.app != app) instance = new AppDb(app);
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE providers (id TEXT PRIMARY KEY NOT NULL, name TEXT, type TEXT,"
                + " streamUrl TEXT, logoUrl TEXT, country TEXT, lang TEXT, category TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    public ProviderDao providerDao() {
        return providerDao;
    }
}
