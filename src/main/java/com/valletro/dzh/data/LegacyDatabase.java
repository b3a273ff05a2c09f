package com.valletro.dzh.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The database of the former app version, read once so that its settings move into the
 * preferences: the stored index (table "setting", row "index") and the stock codes of the two
 * portfolios (table "portfolio": list 1 primary, 2 secondary, in "position" order). Without such
 * a database the index stays -1 and the code lists empty.
 */
public class LegacyDatabase {

    private static final String NAME = "mwinner.db";

    public static int storedIndex = -1;
    public static String[] primaryCodes = new String[0];
    public static String[] secondaryCodes = new String[0];

    private SQLiteDatabase database;

    public LegacyDatabase(Context context) {
        File file = context.getDatabasePath(NAME);
        if (!file.exists()) {
            return;
        }
        try {
            database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            storedIndex = readIndex();
            primaryCodes = readCodes(1);
            secondaryCodes = readCodes(2);
        } catch (SQLiteException e) {
            // an unreadable or foreign database has nothing to move
        }
    }

    public void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    private int readIndex() {
        Cursor cursor = database.query("setting", new String[] {"value"}, "name = ?", new String[] {"index"},
                null, null, null);
        try {
            return cursor.moveToFirst() ? Integer.parseInt(cursor.getString(0).trim()) : -1;
        } catch (NumberFormatException e) {
            return -1;
        } finally {
            cursor.close();
        }
    }

    private String[] readCodes(int list) {
        List<String> codes = new ArrayList<String>();
        Cursor cursor = database.query("portfolio", new String[] {"code"}, "list = ?",
                new String[] {String.valueOf(list)}, null, null, "position");
        try {
            while (cursor.moveToNext()) {
                codes.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return codes.toArray(new String[0]);
    }
}
