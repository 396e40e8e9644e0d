/*
 * Keeps cities, mother lines, lines and alarm timers in one SQLite file, with four tables created
 * on first open. Each reader queries one table with a fixed column list and copies cursor columns
 * into a model object by position. For that reason the column array order and the index passed to
 * each getter must match. Writers build one row per object and insert it with replace-on-conflict,
 * so an object whose id already exists overwrites that whole row. The line batch does this inside
 * one transaction. Timers are found and deleted by their alarm text, and a row id of 0 means none.
 */
package app.lansator.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.lansator.model.Alarme;
import app.lansator.model.Linhas;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's offline store: cities, mother lines, lines with their timetables, and alarm timers.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "lansator.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the database file does not exist yet, so these statements never
        // run against an existing install.
        db.execSQL("CREATE TABLE cities (id INTEGER PRIMARY KEY, name TEXT, url TEXT, extras TEXT, status INTEGER)");
        db.execSQL("CREATE TABLE line_mothers (id INTEGER PRIMARY KEY, name TEXT, last_update TEXT, city INTEGER, status INTEGER)");
        // timetable holds the Gson JSON of a line's previsoes, written by insertOrUpdateLineBatch
        // and returned unparsed by queryLines.
        db.execSQL("CREATE TABLE lines (id INTEGER PRIMARY KEY, name TEXT, city INTEGER, mother INTEGER, updated TEXT, timetable TEXT)");
        // AUTOINCREMENT ids start at 1, which is why getTimerId can use 0 to mean that no timer
        // exists.
        db.execSQL("CREATE TABLE timers (id INTEGER PRIMARY KEY AUTOINCREMENT, alarme TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns a city's lines sorted by name as Linhas, without their timetables. A motherId of 0
     * drops the mother filter, so it means every line of the city.
     */
    public List<Linhas> getAllLinhas(int cityId, int motherId) {
        List<Linhas> list = new ArrayList<>();
        // where and args are chosen by the same test, so the number of ? placeholders always
        // matches the number of values. For example, cityId 3 and motherId 0 give "city = ?" with
        // ["3"].
        String where = motherId == 0 ? "city = ?" : "city = ? AND mother = ?";
        String[] args = motherId == 0 ? new String[]{String.valueOf(cityId)}
                : new String[]{String.valueOf(cityId), String.valueOf(motherId)};
        // The column order id, name, updated, mother is the order of the indexes 0 to 3 read
        // below.
        try (Cursor c = getReadableDatabase().query("lines", new String[]{"id", "name", "updated", "mother"},
                where, args, null, null, "name")) {
            while (c.moveToNext()) {
                Linhas l = new Linhas();
                l.id = c.getInt(0);
                l.nome = c.getString(1);
                l.atualizado = c.getString(2);
                l.id_linha_mae = c.getInt(3);
                list.add(l);
            }
        }
        return list;
    }

    /**
     * Returns the first row with that id, or null when no row has it.
     */
    public Line getLine(int id) {
        List<Line> lines = queryLines("id = ?", String.valueOf(id));
        return lines.isEmpty() ? null : lines.get(0);
    }

    /**
     * Unlike getAllLinhas, a motherLineId of 0 is taken literally here, so it matches only lines
     * stored with mother 0.
     */
    public List<Line> getAllLines(int cityId, int motherLineId) {
        return queryLines("city = ? AND mother = ?", String.valueOf(cityId), String.valueOf(motherLineId));
    }

    /**
     * Shared by getLine and getAllLines: args bind in order to the ? marks in where. The timetable
     * is left as JSON text for the caller to parse.
     */
    private List<Line> queryLines(String where, String... args) {
        List<Line> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("lines", new String[]{"id", "name", "city", "mother", "timetable"},
                where, args, null, null, "name")) {
            while (c.moveToNext()) {
                Line l = new Line();
                l.id = c.getInt(0);
                l.name = c.getString(1);
                l.city = c.getInt(2);
                l.motherLine = c.getInt(3);
                l.timetable = c.getString(4);
                list.add(l);
            }
        }
        return list;
    }

    /** Stores the lines of a city and returns their ids, comma separated. */
    public String insertOrUpdateLineBatch(List<Linhas> lines, String cityId) {
        SQLiteDatabase db = getWritableDatabase();
        Gson gson = new Gson();
        StringBuilder ids = new StringBuilder();
        // All rows land together or none do: endTransaction in finally rolls back whenever
        // setTransactionSuccessful was not reached.
        db.beginTransaction();
        try {
            for (Linhas l : lines) {
                ContentValues v = new ContentValues();
                v.put("id", l.id);
                v.put("name", l.nome);
                // cityId is parsed again for every line. A non-numeric value throws
                // NumberFormatException before the transaction is marked successful, so nothing is
                // kept.
                v.put("city", Integer.parseInt(cityId));
                v.put("mother", l.id_linha_mae);
                v.put("updated", l.atualizado);
                v.put("timetable", l.previsoes == null ? null : gson.toJson(l.previsoes));
                // A row with the same id is replaced whole, which can move a line to this city and
                // mother.
                db.insertWithOnConflict("lines", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                // The comma goes only between ids, never before the first.
                if (ids.length() > 0)
                    ids.append(',');
                ids.append(l.id);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return ids.toString();
    }

    /**
     * Returns null when no row has that id; otherwise it fills the object through its setters in
     * column order.
     */
    public LineMother getLineMother(int id) {
        try (Cursor c = getReadableDatabase().query("line_mothers", new String[]{"id", "name", "last_update", "city", "status"},
                "id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            if (!c.moveToFirst())
                return null;
            LineMother m = new LineMother();
            m.setId(c.getInt(0));
            m.setName(c.getString(1));
            m.setLastUpdate(c.getString(2));
            m.setCityId(c.getInt(3));
            m.setStatus(c.getInt(4));
            return m;
        }
    }

    /**
     * Replaces any stored mother line with the same id.
     */
    public void insertOrUpdateLineMother(LineMother m) {
        ContentValues v = new ContentValues();
        v.put("id", m.getId());
        v.put("name", m.getName());
        v.put("last_update", m.getLastUpdate());
        v.put("city", m.getCityId());
        v.put("status", m.getStatus());
        getWritableDatabase().insertWithOnConflict("line_mothers", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Sets status 0 on every city row. getActiveCities then returns nothing until cities are
     * stored again with status 1.
     */
    public void disableAllCities() {
        ContentValues v = new ContentValues();
        v.put("status", 0);
        getWritableDatabase().update("cities", v, null, null);
    }

    public City getCity(int id) {
        List<City> cities = queryCities("id = ?", String.valueOf(id));
        return cities.isEmpty() ? null : cities.get(0);
    }

    /**
     * Matches only rows whose status is exactly 1.
     */
    public List<City> getActiveCities() {
        return queryCities("status = ?", "1");
    }

    /**
     * Shared by getCity and getActiveCities. extras is parsed back from the JSON text that
     * insertOrUpdateCity wrote.
     */
    private List<City> queryCities(String where, String... args) {
        List<City> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("cities", new String[]{"id", "name", "url", "extras", "status"},
                where, args, null, null, "name")) {
            while (c.moveToNext()) {
                City city = new City();
                city.id = c.getInt(0);
                city.name = c.getString(1);
                city.url = c.getString(2);
                // extras stays null when the column is NULL, the same way insertOrUpdateCity
                // writes a null extras.
                if (c.getString(3) != null)
                    city.extras = JsonParser.parseString(c.getString(3)).getAsJsonObject();
                city.status = c.getInt(4);
                list.add(city);
            }
        }
        return list;
    }

    public void insertOrUpdateCity(City city) {
        ContentValues v = new ContentValues();
        v.put("id", city.id);
        v.put("name", city.name);
        v.put("url", city.url);
        v.put("extras", city.extras == null ? null : city.extras.toString());
        v.put("status", city.status);
        getWritableDatabase().insertWithOnConflict("cities", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * True when at least one timer row has exactly this alarm text.
     */
    public boolean getTimer(String alarme) {
        return getTimerId(alarme) != 0;
    }

    /**
     * Returns the new row id, or -1 when the insert fails. No unique constraint exists on alarme,
     * so the same text can be stored twice.
     */
    public long insertTimer(Alarme alarme) {
        ContentValues v = new ContentValues();
        v.put("alarme", alarme.alarme);
        return getWritableDatabase().insert("timers", null, v);
    }

    /** The row id of the timer of that alarm, or 0 when there is none. */
    public long getTimerId(String alarme) {
        // With duplicate alarm texts, this takes whichever matching row the cursor returns first.
        try (Cursor c = getReadableDatabase().query("timers", new String[]{"id"}, "alarme = ?",
                new String[]{alarme}, null, null, null)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /**
     * Deletes every row with this alarm text, duplicates included.
     */
    public void deleteTimer(String alarme) {
        getWritableDatabase().delete("timers", "alarme = ?", new String[]{alarme});
    }
}
