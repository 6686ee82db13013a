/*
 * Keeps favorite forums in one SQLite table, one row per forum id, ordered by a sequence number
 * given when the row is added. Each public method opens the database and closes it before
 * returning, except open(), which returns the writable database to the caller. Rows map to
 * TapatalkForum through one column order shared by saving and reading.
 */
package com.syledor.tapatalkmuslmah.sqlhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.syledor.tapatalkmuslmah.bean.TapatalkForum;

import java.util.ArrayList;

/** Favorite forums, one row per forum id, in the order they were added. Each call closes the database it opened. */
public class FavoriateSqlHelper extends SQLiteOpenHelper {
    private static final String T = "favorite";
    /**
     * This order must match the array in values and the cursor indices in query.
     */
    private static final String[] COLS = {"forum_id", "name", "url", "icon", "username", "password", "user_id"};

    public FavoriateSqlHelper(Context c, String name, SQLiteDatabase.CursorFactory f, int version) {
        super(c, name, f, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + T + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, forum_id TEXT, name TEXT,"
                + " url TEXT, icon TEXT, username TEXT, password TEXT, user_id TEXT, sequence INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the writable database without closing it; the caller closes it.
     */
    public SQLiteDatabase open() {
        return getWritableDatabase();
    }

    public ArrayList<TapatalkForum> getFavrivate() {
        return query(null, null);
    }

    /** The favorite whose URL has this host ("www." ignored), or null. */
    public TapatalkForum getFavrivateByUrl(String host) {
        for (TapatalkForum f : getFavrivate()) {
            String h = Uri.parse(f.getUrl()).getHost();
            if (h != null && h.replaceFirst("^www\\.", "").equalsIgnoreCase(host.replaceFirst("^www\\.", ""))) return f;
        }
        return null;
    }

    public TapatalkForum getFavrivateByIdSequence(String id) {
        // More than one row can share an id; the first one in sequence order is returned.
        ArrayList<TapatalkForum> l = query("forum_id=?", new String[]{id});
        return l.isEmpty() ? null : l.get(0);
    }

    /** Adds the forum, or updates its row when the forum id is saved already. */
    public void saveFavoriate(TapatalkForum f) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = values(f);
        // The row is updated first; 0 changed rows means the forum is new and gets inserted.
        if (db.update(T, v, "forum_id=?", new String[]{f.getId()}) == 0) {
            // The sequence is the current row count, so with 3 rows the new one gets 3 and goes
            // last. After deletions, sequence numbers can repeat.
            v.put("sequence", DatabaseUtils.queryNumEntries(db, T));
            db.insert(T, null, v);
        }
        close();
    }

    /** Updates the saved row of the forum, keeping its place; an unsaved forum is not added. */
    public void saveFavoriateSequence(TapatalkForum f) {
        // When no row has this id, the update changes nothing.
        getWritableDatabase().update(T, values(f), "forum_id=?", new String[]{f.getId()});
        close();
    }

    public void deleteFavoriate(TapatalkForum f) {
        getWritableDatabase().delete(T, "forum_id=?", new String[]{f.getId()});
        close();
    }

    private static ContentValues values(TapatalkForum f) {
        String[] s = {f.getId(), f.getName(), f.getUrl(), f.getIconUrl(), f.getUserName(), f.getPassword(), f.getUserId()};
        ContentValues v = new ContentValues();
        for (int i = 0; i < COLS.length; i++) v.put(COLS[i], s[i]);
        return v;
    }

    private ArrayList<TapatalkForum> query(String where, String[] args) {
        ArrayList<TapatalkForum> l = new ArrayList<TapatalkForum>();
        // Sorting by _id after sequence keeps repeated sequence numbers in the order the rows were
        // inserted.
        Cursor c = getReadableDatabase().query(T, COLS, where, args, null, null, "sequence, _id");
        while (c.moveToNext()) {
            TapatalkForum f = new TapatalkForum();
            f.setId(c.getString(0));
            f.setName(c.getString(1));
            f.setUrl(c.getString(2));
            f.setIconUrl(c.getString(3));
            f.setUserName(c.getString(4));
            f.setPassword(c.getString(5));
            f.setUserId(c.getString(6));
            l.add(f);
        }
        c.close();
        // The cursor is closed before the database, then the list is returned.
        close();
        return l;
    }
}
