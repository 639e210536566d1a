/*
 * Caches one sign-in in a SQLite table so a user can be recognized again without the server.
 * saveLogin deletes every row and inserts the new session, so afterwards the table holds one row.
 * The find methods read that row back, and only findLoginByUserName checks loggedUntil, returning
 * ids only while it is in the future. computeExpiry turns an ExpiryInterval into that
 * epoch-seconds value, and updateLoggedUntil and clearLoggedUntil rewrite it in place. Each method
 * opens its own writable handle and closes it, except clearLoggedUntil when a caller passes one
 * in.
 */
package com.solmetra.psomobile.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solmetra.psomobile.LoginScreen;
import com.solmetra.psomobile.settings.ExpiryInterval;

/**
 * Database holding the cached login.
 */
public class LoginDatabase extends SQLiteOpenHelper
{
    private static final String dbName = "loginDB";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old number, so each step there
     * is keyed to the version that needs it.
     */
    private static final int dbVersion = 3; //v2 added serverID; v3 resets loggedUntil
    private final Context context;

    public LoginDatabase(Context context)
    {
        super(context.getApplicationContext(), dbName, null, dbVersion);
        this.context = context;
    }

    /**
     * Returns Unix seconds as an int. NEVER gives 0 and ONE_HOUR gives now plus 3600. Any policy
     * without a case keeps the current second, which the strict greater-than test in
     * findLoginByUserName already treats as expired.
     */
    private int computeExpiry(ExpiryInterval expiryPolicy)
    {
        int expiry = (int) (System.currentTimeMillis() / 1000); // now
        switch (expiryPolicy)
        {
            case NEVER:
                expiry = 0;
                break;
            case ONE_HOUR:
                expiry += 60 * 60;
                break;
            case SIX_HOURS:
                expiry += 6 * 60 * 60;
                break;
            case TWELVE_HOURS:
                expiry += 12 * 60 * 60;
                break;
            case ONE_DAY:
                expiry += 24 * 60 * 60;
                break;
            default:
                break;
        }
        return expiry;
    }

    public void updateLoggedUntil(int serverId, ExpiryInterval expiryPolicy)
    {
        final SQLiteDatabase db = getWritableDatabase();
        int epochExpiry = computeExpiry(expiryPolicy);

        db.beginTransaction();
        final ContentValues loginValues = new ContentValues();
        loginValues.put("loggedUntil", epochExpiry);
        // The where clause "1" matches every row, so every cached login gets this expiry.
        db.update("loginCache", loginValues, "1", null);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    @SuppressWarnings("unused")
    public LoginSession loadLogin()
    {
        LoginSession session = new LoginSession();

        final String execStatement = String.format("SELECT %s,%s,%s,%s,%s FROM %s LIMIT 1",
            "userID",
            "firstName",
            "userName",
            "serverID",
            "password",
            "loginCache");

        final SQLiteDatabase db = getWritableDatabase();
        final Cursor data = db.rawQuery(execStatement, null);
        // The break makes the body run at most once. With no row, the session keeps its defaults:
        // userId -1 and empty strings.
        while (data.moveToFirst())
        {
            // get what we need
            session.userId = data.getInt(0);
            session.firstName = data.getString(1);
            session.userName = data.getString(2);
            session.serverId = data.getInt(3);
            session.password = data.getString(4);
            break;
        }

        data.close();
        db.close();
        return session;
    }

    public LoginSession findLoginByUserName(String userName)
    {
        LoginSession session = new LoginSession();

        final String execStatement = String.format("SELECT %s,%s,%s,%s FROM %s WHERE %s=%s",
            "userID",
            "firstName",
            "loggedUntil",
            "serverID",
            "loginCache",
            "userName",
            DatabaseUtils.sqlEscapeString(userName));

        final SQLiteDatabase dbLogin = getWritableDatabase();
        final Cursor data = dbLogin.rawQuery(execStatement, null);
        while (data.moveToFirst())
        {
            // get what we need
            session.firstName = data.getString(1);
            int loggedUntil = data.getInt(2);
            int now = (int) (System.currentTimeMillis() / 1000);
            // The name is filled in even for an expired login, but the ids stay -1, so callers
            // must treat the user as signed out. A loggedUntil of 0, from NEVER or a cleared row,
            // always fails this test.
            if (loggedUntil > now)
            {
                session.userId = data.getInt(0);
                session.serverId = data.getInt(3);
            }
            break;
        }
        data.close();
        dbLogin.close();
        if (session.firstName == null)
        {
            session.firstName = "";
        }
        return session;
    }

    public void saveLogin(LoginSession session, LoginScreen activity)
    {
        boolean dbRebuilt = false;

        final String where = String.format("%s=%s",
            "userName",
            DatabaseUtils.sqlEscapeString(session.userName));

        // save the user information to the cache
        final SQLiteDatabase db = getWritableDatabase();
        // If no cached row has this user name, a different user is signing in. All address tables
        // are cleared, and completeLogin is told the data was rebuilt.
        if (DatabaseUtils.queryNumEntries(db, "loginCache", where) == 0)
        {
            dbRebuilt = true;
            AddressDatabase.getInstance(context).clearAllTables();
        }

        int epochExpiry = computeExpiry(session.expiryPolicy);

        final ContentValues loginValues = new ContentValues();
        loginValues.put("userID", session.userId);
        loginValues.put("userName", session.userName);
        loginValues.put("password", session.password);
        loginValues.put("firstName", session.firstName);
        loginValues.put("loggedUntil", epochExpiry);
        loginValues.put("serverID", session.serverId);

        db.beginTransaction();

        // Deleting every row before the insert keeps at most one cached login.
        db.delete("loginCache", "1", null);

        // If the insert fails, the transaction ends without success, which rolls back the delete
        // and keeps the old row.
        if (-1 != db.insert("loginCache", null, loginValues))
        {
            // login was saved, so the transaction is kept
            db.setTransactionSuccessful();
        }
        db.endTransaction();
        db.close();

        activity.completeLogin(dbRebuilt);
    }

    public void clearLoggedUntil(SQLiteDatabase dbLogin)
    {
        boolean closeAfterUpdate = false;
        // A null handle means the caller has none, so one is opened here and closed at the end. A
        // handle passed in, as onUpgrade does, belongs to the caller and stays open.
        if (dbLogin == null)
        {
            closeAfterUpdate = true;
            dbLogin = getWritableDatabase();
        }

        dbLogin.beginTransaction();
        final ContentValues loginValues = new ContentValues();
        loginValues.put("loggedUntil", 0);
        dbLogin.update("loginCache", loginValues, "1", null);
        dbLogin.setTransactionSuccessful();
        dbLogin.endTransaction();

        if (closeAfterUpdate)
        {
            dbLogin.close();
        }
    }

    /**
     * Both user name and stored password must match exactly, and loggedUntil is not checked. With
     * no match, userId and serverId stay -1.
     */
    public LoginSession findLoginByCredentials(String userName, String password)
    {
        LoginSession session = new LoginSession();

        String execStatement = String.format("SELECT %s,%s,%s FROM %s WHERE %s=%s AND %s=%s",
            "userID",
            "firstName",
            "serverID",
            "loginCache",
            "userName",
            DatabaseUtils.sqlEscapeString(userName),
            "password",
            DatabaseUtils.sqlEscapeString(password));

        final SQLiteDatabase dbLogin = getWritableDatabase();
        final Cursor data = dbLogin.rawQuery(execStatement, null);
        while (data.moveToFirst())
        {
            // get what we need
            session.userId = data.getInt(0);
            session.firstName = data.getString(1);
            session.serverId = data.getInt(2);
            break;
        }

        data.close();
        dbLogin.close();
        return session;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE loginCache(userID INTEGER PRIMARY KEY,userName TEXT,password TEXT,"
            + "firstName TEXT,loggedUntil INTEGER,serverID INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (oldVersion < 2)
        {
            db.execSQL("ALTER TABLE loginCache ADD COLUMN serverID INTEGER");
        }
        if (oldVersion < 3)
        {
            // Setting loggedUntil to 0 expires every cached login, so findLoginByUserName returns
            // no ids until the next saveLogin.
            clearLoggedUntil(db);
        }
    }

    /**
     * userId and serverId of -1 mean no matching or no valid cached login.
     */
    public static class LoginSession
    {
        public int userId = -1;
        public int serverId = -1;
        public String userName = "";
        public String password = "";
        public String firstName = "";
        public ExpiryInterval expiryPolicy = ExpiryInterval.NEVER;
    }
}
