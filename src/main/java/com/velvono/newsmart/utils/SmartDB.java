/*
 * Local cache in SQLite with four tables, each keeping JSON text under its key columns: families,
 * per-family order lists, gateway devices by mac and scenes by mac and id. Every public method is
 * synchronized on the single instance so multi-step writes are not interleaved. Inserts go through
 * put, which replaces a row with the same key, and list reads return rows in rowid order.
 */
package com.velvono.newsmart.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地缓存：家庭、设备/情景排序、网关设备列表与情景。SQLiteDatabase 自身串行访问，方法同步保证多步操作完整。
 */
public class SmartDB extends SQLiteOpenHelper {
    private static SmartDB instance = null;

    /**
     * Built lazily on first use with the application context; later calls ignore their argument.
     */
    public static synchronized SmartDB getInstance(Context context) {
        if (instance == null)
            instance = new SmartDB(context.getApplicationContext());
        return instance;
    }

    private SmartDB(Context context) {
        // Schema version 1; onUpgrade leaves existing tables as they are.
        super(context, "smart.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE family(id TEXT PRIMARY KEY, json TEXT)");
        db.execSQL("CREATE TABLE orders(familyId TEXT, kind TEXT, json TEXT, PRIMARY KEY(familyId, kind))");
        db.execSQL("CREATE TABLE device(mac TEXT PRIMARY KEY, json TEXT)");
        db.execSQL("CREATE TABLE scene(mac TEXT, sceneId TEXT, json TEXT, PRIMARY KEY(mac, sceneId))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the first column of the first row, or null when nothing matches.
     */
    private String query(String sql, String... args) {
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Rows holding invalid JSON are logged and skipped, so the list can be shorter than the row
     * count.
     */
    private List<JSONObject> jsonList(String sql, String... args) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                try {
                    list.add(new JSONObject(c.getString(0)));
                } catch (Exception e) {
                    Logcat.e("SmartDB bad json==>" + e.toString());
                }
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * kv alternates column and value and must have even length, as in put("family", "id", id,
     * "json", json); a clash on the primary key replaces the old row, which moves it to the end of
     * the rowid order.
     */
    private void put(String table, String... kv) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < kv.length; i += 2)
            cv.put(kv[i], kv[i + 1]);
        getWritableDatabase().insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized List<JSONObject> getFamilys() {
        return jsonList("SELECT json FROM family ORDER BY rowid");
    }

    public synchronized void setFamilys(List<JSONObject> familys) {
        SQLiteDatabase db = getWritableDatabase();
        // The delete and all inserts commit together, so readers never see a half-written family
        // list.
        db.beginTransaction();
        try {
            db.delete("family", null, null);
            for (JSONObject fam : familys)
                put("family", "id", fam.optString("_id"), "json", fam.toString());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void addFamily(String id, String json) {
        put("family", "id", id, "json", json);
    }

    public synchronized void updateFamily(String id, String json) {
        ContentValues cv = new ContentValues();
        cv.put("json", json);
        // Unlike addFamily, this only changes an existing row and creates none when the id is
        // absent.
        getWritableDatabase().update("family", cv, "id=?", new String[]{id});
    }

    public synchronized void delFamily(String id) {
        getWritableDatabase().delete("family", "id=?", new String[]{id});
    }

    public synchronized String getFamily(String id) {
        return query("SELECT json FROM family WHERE id=?", id);
    }

    /** 退出登录/没有家庭：忘掉所有缓存 */
    public synchronized void clear() {
        // Four separate deletes, not wrapped in a transaction.
        SQLiteDatabase db = getWritableDatabase();
        db.delete("family", null, null);
        db.delete("orders", null, null);
        db.delete("device", null, null);
        db.delete("scene", null, null);
    }

    public synchronized String getOrder(String familyId, String kind) {
        return query("SELECT json FROM orders WHERE familyId=? AND kind=?", familyId, kind);
    }

    public synchronized void saveOrder(String familyId, String kind, String order) {
        put("orders", "familyId", familyId, "kind", kind, "json", order);
    }

    public synchronized void updateOrder(String familyId, String kind, String order) {
        ContentValues cv = new ContentValues();
        cv.put("json", order);
        // Only changes an existing order row; saveOrder creates or replaces one.
        getWritableDatabase().update("orders", cv, "familyId=? AND kind=?", new String[]{familyId, kind});
    }

    public synchronized void insertDev(String mac, String message) {
        put("device", "mac", mac, "json", message);
    }

    public synchronized String getDev(String mac) {
        return query("SELECT json FROM device WHERE mac=?", mac);
    }

    public synchronized void insertScene(String mac, String sceneId, String json) {
        put("scene", "mac", mac, "sceneId", sceneId, "json", json);
    }

    public synchronized void deleteScene(String mac, String sceneId) {
        getWritableDatabase().delete("scene", "mac=? AND sceneId=?", new String[]{mac, sceneId});
    }

    public synchronized List<JSONObject> getScene(String mac) {
        return jsonList("SELECT json FROM scene WHERE mac=? ORDER BY rowid", mac);
    }

    /**
     * Removes every scene stored for the given mac.
     */
    public synchronized void deleteSceneByTopicid(String mac) {
        getWritableDatabase().delete("scene", "mac=?", new String[]{mac});
    }
}
