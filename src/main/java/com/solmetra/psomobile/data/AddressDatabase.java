/*
 * Keeps the app's local SQLite store of service addresses, the jobs (defendants) at them, field
 * attempts, notes, photos, saved and completed work, messages, licenses, US states and counties,
 * service notes and mailing defaults, all behind one shared helper. getInstance hands out a single
 * instance whose constructor opens the database, so SQLiteOpenHelper runs onCreate to build the
 * version-31 layout or onUpgrade to walk an older stored schema forward step by step. Most methods
 * take the static dbLock before using the shared database field, and most writes run in SQLite
 * transactions that endTransaction rolls back unless the method marked them successful. Local
 * attempt ids tie the tables together: rows whose attempt column holds -2 get the real id from
 * replaceTemporaryAttemptId, closeAttempt marks an attempt finished, the sync getters return rows
 * of finished attempts, and resetAttempt and deleteJob remove an attempt's or a job's rows across
 * tables.
 */
package com.solmetra.psomobile.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.solmetra.psomobile.settings.SessionState;

/**
 * SQLiteOpenHelper subclass that serves as the app-wide data access object. The first
 * getWritableDatabase call triggers onCreate or onUpgrade.
 */
public class AddressDatabase extends SQLiteOpenHelper {

    /**
     * Created lazily. The constructor is private and getInstance is its only caller, so every
     * caller shares this one helper and its open database.
     */
    private static AddressDatabase instance;
    /**
     * One static monitor guards the shared database field for most methods, so reads and
     * transactions from different threads run one after another. Java monitors are reentrant, so a
     * locked method can call other locked methods, as getOpenAttemptForAddress and getAddress do.
     */
    private static final Object dbLock = new Object();

    /**
     * A database stored on disk with a lower number triggers onUpgrade. Each step there is gated
     * by "oldVersion < N", so raising this number needs a matching new step, and onCreate must
     * build the same layout that the last step reaches.
     */
    private static final int DATABASE_VERSION = 31;
    private static final String DATABASE_NAME = "addressManager";
    private static final String TABLE_ADDRESSES = "addresses";
    private static final String TABLE_SAVED_SERVICE_WORK = "savedServiceWork";
    private static final String TABLE_DEFENDANTS = "defendants";
    private static final String TABLE_NOTES = "notes";
    private static final String TABLE_MESSAGES = "messages";
    private static final String TABLE_SAVED_NON_SERVICE_WORK = "savedNonServiceWork";
    private static final String TABLE_COMPLETED_WORK = "completedWork";
    private static final String TABLE_DYNAMIC_FORMS = "dynamicForms";
    private static final String TABLE_PHOTOS = "photos";
    private static final String TABLE_ATTEMPTS = "attempts";
    private static final String TABLE_MY_LICENSES = "newLicenses";
    private static final String TABLE_LICENSE_TYPES = "licenseTypes";
    private static final String TABLE_SERVICE_NOTES = "serviceNotes";
    private static final String TABLE_US_STATES = "usStates";
    private static final String TABLE_US_COUNTIES = "usCounties";
    private static final String TABLE_SAVED_HISTORY = "savedWorkHistory";
    private static final String TABLE_MAILING_INFORMATION = "mailingInformation";
    private static final String TABLE_ATTEMPTS_HISTORY = "attemptsHistory";

    //mailing table columns
    private static final String KEY_EDITED = "edited";

    /**
     * Each id_ column pairs with a text column below it (id_city with city, id_notary with notary,
     * and so on). updateMailingInformation writes 0 to an id when its paired value changes.
     */
    private static final String KEY_DATE_ID = "id_date";
    private static final String KEY_CITY_ID = "id_city";
    private static final String KEY_MAILING_STATE_ID = "id_state";
    private static final String KEY_POINT_ID = "id_point";
    private static final String KEY_TYPE_ID = "id_type";
    private static final String KEY_NOTARY_ID = "id_notary";

    private static final String KEY_DATE_VAL = "date";
    private static final String KEY_CITY_VAL = "city";
    private static final String KEY_STATE_VAL = "state";
    private static final String KEY_STATE_OF_RESIDENCE = "stateOfResidence";
    private static final String KEY_STATE_OF_RESIDENCE_ID = "id_stateOfResidence";
    private static final String KEY_POINT_VAL = "point";
    private static final String KEY_TYPE_VAL = "type";
    private static final String KEY_NOTARY_OR_NOT = "notary";

    //licenses table columns
    private static final String KEY_LICENSE_ID = "licId";
    /**
     * newLicenses has no primary key. licId holds the id from the Status item, and
     * migrateLegacyLicenses writes 0 for rows it brings over.
     */
    private static final String KEY_LIC_COL_DEFAULT = "defaultLicense";
    private static final String KEY_LIC_COL_SERVER_NAME = "serverName";
    private static final String KEY_LIC_COL_TYPE_ID = "licenseType";
    private static final String KEY_LIC_COL_NUMBER = "licenseNumber";
    private static final String KEY_LIC_COL_ARCHIVED = "archived";
    private static final String KEY_LIC_COL_EDITED = "edited";
    private static final String KEY_LIC_COL_STATE_ID = "stateId";
    private static final String KEY_LIC_COL_COUNTY_ID = "countyId";
    private static final String KEY_LIC_COL_COUNTY_NAME = "notaryCounty";

    //attempts table columns
    private static final String KEY_ATTEMPT_ID = "attRecordId";
    /**
     * Holds the server's id for an attempt. It keeps the column default -2 until updateAttempt
     * writes one, and hasServerAttempt treats only positive values as submitted.
     */
    private static final String KEY_ONLINE_ATTEMPT_ID = "jobAssignmentServiceAttemptId";
    private static final String KEY_ATTEMPT_DATE = "attemptedOn";
    /**
     * 0 while an attempt is open and 1 after closeAttempt. The sync getters join on finished=1,
     * and FILTER_OPEN_ATTEMPTS looks for 0.
     */
    private static final String KEY_FINISHED_COL = "finished";

    //license types columns
    private static final String KEY_LIC_TYPE_ID = "Id";
    private static final String KEY_LIC_COL_TYPE_NAME = "Name";
    private static final String KEY_NUMBER_MANDATORY = "NumberMandatory";
    private static final String KEY_LIC_TYPE_ARCHIVED = "Archived";

    // common state/county columns
    private static final String KEY_NORMAL_ID = "_id";
    /**
     * Both the states and the counties table label rows with this one column, which is why
     * getStateNameColumn and getCountyNameColumn return the same string.
     */
    private static final String KEY_NAME = "name";

    // counties columns
    private static final String KEY_STATE_ID = "stateId";

    // dynamic forms columns
    private static final String KEY_JOB_ID = "jobID";
    private static final String KEY_DYNAMIC_FORM = "dynamicForm";

    //addresses columns
    private static final String KEY_ADDRESS_ID = "addrID";
    /**
     * Unlike addrID, this id may repeat across address rows. getAddressesCursor groups on it, and
     * the default -1 is treated there as unknown, which makes each such address its own group.
     */
    private static final String KEY_ADDR_NOT_UNIQUE_ID = "jobAddrID";
    private static final String KEY_ADDRESS_1 = "address1";
    private static final String KEY_ADDRESS_2 = "address2";
    private static final String KEY_CITY = "city";
    private static final String KEY_STATE = "state";
    private static final String KEY_ZIP = "zip";
    private static final String KEY_EXPEDITED = "expedited";
    private static final String KEY_ACTIVATED = "activated";
    private static final String KEY_NEW = "new";
    private static final String KEY_LAT = "latitude";
    private static final String KEY_LON = "longitude";
    private static final String KEY_SERVER_ID = "serverId";
    /**
     * SORT_DISTANCE orders on this column. An address never given a distance keeps the column
     * default, and saveAddressDistance overwrites it.
     */
    private static final String KEY_DISTANCE = "distance";

    //savedServiceWork columns
    private static final String KEY_SSW_JOB_ID = "ss_jobId";
    private static final String KEY_SSW_SERVER_ID = "ss_serverId";
    private static final String KEY_SSW_STATUS_ID = "ss_statusId";
    private static final String KEY_SSW_WORK_DETAILS = "ss_workDetails";
    private static final String KEY_SSW_COMPLETE_SAVE = "ss_completeSave";

    /**
     * In a fresh table the service draft's attempt column has no default, unlike the non-service
     * and completed tables, whose attempt columns default to -2.
     */
    private static final String KEY_SSW_ATTEMPT_ID = "ss_attemptLocalDbId";

    //completedWork columns
    private static final String KEY_CW_JOB_ID = "cw_jobId";
    private static final String KEY_CW_SERVER_ID = "cw_serverId";
    private static final String KEY_CW_STATUS_ID = "cw_statusId";
    private static final String KEY_CW_WORK_DETAILS = "cw_workDetails";

    private static final String KEY_CW_ATTEMPT_ID = "cw_attemptLocalDbId";

    //defendant columns
    private static final String KEY_DEFENDANT_ADDRESS_ID = "addressID";
    private static final String KEY_DEFENDANT_ID = "defendantID";
    private static final String KEY_DEFENDANT_NAME = "defendantName";
    private static final String KEY_FILE_NUMBER = "fileNumber";
    private static final String KEY_STATUS_ID = "statusId";
    private static final String KEY_DEFENDANT_ACTIVATED = "activated";
    private static final String KEY_DEFENDANT_ACTIVATED_DATE = "activatedDate";
    private static final String KEY_DEFENDANT_COMPLETED = "completed";
    private static final String KEY_DEFENDANT_ACTIVATION_REPORTED = "activationReported";
    private static final String KEY_DEFENDANT_RECEIVED_REPORTED = "receivedReported";
    private static final String KEY_DEFENDANT_RECEIVED_DATE = "receivedDate";
    private static final String KEY_DEFENDANT_JOB_ID = "jobId";
    private static final String KEY_DEFENDANT_ASSIGNMENT_DATE = "assignedDate";
    private static final String KEY_DEFENDANT_CORPORATE = "corporate";
    private static final String KEY_DEFENDANT_CASE_ID = "caseID";
    private static final String KEY_CAS_COL_STATE = "caseState";
    private static final String KEY_CAS_COL_COUNTY = "caseCounty";
    /**
     * The defendant's current local attempt. resetAttempt, closeAttempt and clearAttemptForJob set
     * it back to -1, and the left joins in getDefendantsForAddress match drafts and completed work
     * against it.
     */
    private static final String KEY_CASE_ATTEMPT_ID = "attemptLocalDbId";
    private static final String KEY_DEFENDANT_JOB_CASE_ID = "jobCaseId";
    private static final String KEY_DEF_ADDR_NOT_UNIQUE_ID = "jobAddressID";

    // defendant, saved work, completed work joins
    private static final String KEY_SSW_ID = "ss_jobId";
    private static final String KEY_NSSW_ID = "ns_jobId";
    private static final String KEY_CW_ID = "cw_jobId";

    // savedNonServiceWork columns
    private static final String KEY_NSW_STATUS_ID = "ns_statusId";
    private static final String KEY_NSW_JOB_ID = "ns_jobId";
    private static final String KEY_NSW_ATTEMPT_ID = "ns_attemptLocalDbId";
    private static final String KEY_NSW_SERVER_ID = "ns_serverId";
    private static final String KEY_NSW_WORK_DETAILS = "ns_workDetails";
    private static final String KEY_NSW_COMPLETE_SAVE = "ns_completeSave";

    // saved work history
    private static final String KEY_SH_ITEM_ID = "sh_itemId";
    private static final String KEY_SH_JOB_ID = "sh_jobId";
    private static final String KEY_SH_SERVER_ID = "sh_serverId";
    private static final String KEY_SH_STATUS_ID = "sh_statusId";
    private static final String KEY_SH_WORK_DETAILS = "sh_workDetails";

    // photos columns
    private static final String KEY_PHOTO_ID = "itemID";
    private static final String KEY_PHOTO_SYNCED = "synced";
    private static final String KEY_PHOTO_JOB_ID = "jobID";
    private static final String KEY_PHOTO_DATE = "dateTaken";
    private static final String KEY_PHOTO_LAT = "latitude";
    private static final String KEY_PHOTO_LON = "longitude";
    private static final String KEY_PHOTO_TRUST = "turstIT";
    private static final String KEY_PHOTO_ATTEMPT_ID = "attemptLocalDbId";
    private static final String KEY_PHOTO_STREAM = "imageData";

    // notes columns
    private static final String KEY_NOTE_ID = "noteId";
    private static final String KEY_NOTE_CASE_ID = "caseId";
    private static final String KEY_NOTE_ATTEMPT_ID = "attemptLocalDbId";
    private static final String KEY_NOTE_ADDRESS_ID = "addressId";
    private static final String KEY_NOTE_DATE = "noteDate";
    private static final String KEY_NOTE_TEXT = "note";
    private static final String KEY_NOTE_SYNCED = "synced";
    private static final String KEY_NOTE_JOB_IDS = "jobIds";

    // service notes columns
    private static final String KEY_SN_SERVICE_ID = "serviceId";
    private static final String KEY_SN_STATE = "state";
    private static final String KEY_SN_NOTE = "note";
    private static final String KEY_SN_ORDER = "displayOrder";

    // messages columns
    private static final String KEY_MSG_ID = "msgID";
    private static final String KEY_MSG_ROW = "rowNumber";
    private static final String KEY_MSG_TEXT = "message";
    private static final String KEY_MSG_CONFIRMED = "confirmed";
    private static final String KEY_MSG_REPORTED = "reported";
    private static final String KEY_MSG_READED = "readed";

    // attempts history
    private static final String KEY_ATH_JOB_ID = "athJobId";
    private static final String KEY_ATH_HISTORY_OBJECT = "athHistoryObject";

    /**
     * Chooses the ORDER BY in getAddressesCursor. SORT_12, SORT_35 and SORT_5PLUS instead restrict
     * rows by assignment age and are then treated as SORT_NONE, so they add no ordering.
     */
    public enum SortOrder {
        SORT_NONE,
        SORT_AGE_ASC,
        SORT_AGE_DESC,
        SORT_CITY,
        SORT_12,
        SORT_35,
        SORT_5PLUS,
        SORT_DISTANCE,
        SORT_ADDRESS
    }

    /**
     * Row filters that getAddressesCursor turns into SQL conditions. FILTER_ALL adds no condition.
     */
    public enum FilterType {
        FILTER_ALL,
        FILTER_NEW,
        FILTER_EXPEDITES,
        FILTER_CORPORATE,
        FILTER_OVER_5_DAYS,
        FILTER_OPEN_ATTEMPTS
    }

    /**
     * The open handle used by the methods below. The constructor and onUpgrade assign it, and
     * getDynamicForm reopens it when it is still null.
     */
    private SQLiteDatabase database;

    private AddressDatabase(Context c) {
        super(c, DATABASE_NAME, null, DATABASE_VERSION);
        // onCreate or onUpgrade runs inside this call, before the field is assigned. onUpgrade
        // sets the field to its db argument first, because its steps use the field.
        database = getWritableDatabase();
    }

    /**
     * Synchronizing on the class stops two threads from building two helpers. Passing the
     * application context means the helper never keeps a shorter-lived context such as an
     * Activity.
     */
    public static synchronized AddressDatabase getInstance(Context c) {
        if (instance == null)
            instance = new AddressDatabase(c.getApplicationContext());
        return instance;
    }

    /**
     * Builds every table directly in the version-31 layout on a fresh install. The upgrade path
     * has to reach the same columns in the same order, because readDefendant counts columns and
     * several getters read columns by position.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createAddressesTable(db, TABLE_ADDRESSES);

        // The defendants table has no primary key. Job id serves as the lookup key in saveAddress
        // and most methods below, but the schema does not force it to be unique.
        String CREATE_DEFENDANTS_TABLE = ""
                + "CREATE TABLE " + TABLE_DEFENDANTS
                + "("
                + KEY_DEFENDANT_ID + " INTEGER,"
                + KEY_DEFENDANT_ADDRESS_ID + " INTEGER,"
                + KEY_DEFENDANT_NAME + " TEXT,"
                + KEY_FILE_NUMBER + " TEXT,"
                + KEY_STATUS_ID + " INTEGER,"
                + KEY_DEFENDANT_ACTIVATED + " INTEGER,"
                + KEY_DEFENDANT_ACTIVATED_DATE + " INTEGER,"
                + KEY_DEFENDANT_COMPLETED + " INTEGER,"
                + KEY_DEFENDANT_ACTIVATION_REPORTED + " INTEGER,"
                + KEY_DEFENDANT_RECEIVED_REPORTED + " INTEGER,"
                + KEY_DEFENDANT_RECEIVED_DATE + " INTEGER,"
                + KEY_DEFENDANT_JOB_ID + " INTEGER,"
                + KEY_DEFENDANT_ASSIGNMENT_DATE + " INTEGER,"
                + KEY_DEFENDANT_CORPORATE + " INTEGER,"
                + KEY_DEFENDANT_CASE_ID + " INTEGER,"
                + KEY_CAS_COL_STATE + " TEXT,"
                + KEY_CAS_COL_COUNTY + " TEXT,"
                + KEY_CASE_ATTEMPT_ID + " INTEGER DEFAULT -1,"
                + KEY_DEFENDANT_JOB_CASE_ID + " INTEGER DEFAULT -1,"
                + KEY_DEF_ADDR_NOT_UNIQUE_ID + " INTEGER DEFAULT -1"
                + ")";
        db.execSQL(CREATE_DEFENDANTS_TABLE);

        createNotesTable(db, TABLE_NOTES);

        // msgID is the message's own id as passed to saveMessage, which looks the message up by it
        // to choose between insert and update.
        String CREATE_MESSAGES_TABLE = ""
                + "CREATE TABLE " + TABLE_MESSAGES
                + "("
                + KEY_MSG_ID + " INTEGER PRIMARY KEY,"
                + KEY_MSG_ROW + " INTEGER,"
                + KEY_MSG_TEXT + " TEXT,"
                + KEY_MSG_CONFIRMED + " INTEGER,"
                + KEY_MSG_REPORTED + " INTEGER,"
                + KEY_MSG_READED + " INTEGER"
                + ")";
        db.execSQL(CREATE_MESSAGES_TABLE);

        // The three work tables are keyed by job id, so a job has at most one row in each. The
        // history table uses an autoincrement item id instead, so it can hold many rows per job.
        createSavedServiceWorkTable(TABLE_SAVED_SERVICE_WORK, db);
        createSavedNonServiceWorkTable(TABLE_SAVED_NON_SERVICE_WORK, db);
        createCompletedWorkTable(TABLE_COMPLETED_WORK, db);
        createSavedWorkHistoryTable(TABLE_SAVED_HISTORY, db);
        createDynamicFormsTable(db);
        createPhotosTable(db);
        // Adds DEFADDR_INDEX on defendants.addressID, the column that the per-address queries
        // filter and join on.
        createDefendantIndex(db);
        createServiceNotesTable(db);
        createLicenseTypesTable(db);
        createNewLicensesTable(db);
        // Creates both lookup tables and seeds each one with a "Select" row of id 0.
        createUsStatesAndCountiesTables(db);
        createAttemptsTable(db);
        createMailingInformationTable(db);
        createAttemptsHistoryTable(db);
    }

    /**
     * Takes the table name as a parameter, so migrateAddressesTable can build the same layout
     * under the temporary name TMP_ADDRESSES.
     */
    private void createAddressesTable(SQLiteDatabase db, String name) {
        String CREATE_ADDRESSES_TABLE = ""
                + "CREATE TABLE " + name
                + "("
                + KEY_ADDRESS_ID + " INTEGER PRIMARY KEY,"
                + KEY_ADDRESS_1 + " TEXT,"
                + KEY_ADDRESS_2 + " TEXT,"
                + KEY_CITY + " TEXT,"
                + KEY_STATE + " TEXT,"
                + KEY_ZIP + " TEXT,"
                + KEY_EXPEDITED + " INTEGER,"
                + KEY_ACTIVATED + " INTEGER,"
                + KEY_NEW + " INTEGER,"
                + KEY_LAT + " REAL DEFAULT NULL,"
                + KEY_LON + " REAL DEFAULT NULL,"
                + KEY_SERVER_ID + " INTEGER DEFAULT 123,"
                + KEY_DISTANCE + " INTEGER DEFAULT 40000000,"
                + KEY_ADDR_NOT_UNIQUE_ID + " INTEGER DEFAULT -1"
                + ")";
        db.execSQL(CREATE_ADDRESSES_TABLE);
    }

    /**
     * Takes the table name as a parameter for the same reason: migrateNotesTable builds TMP_NOTES
     * with it. New notes get attempt id -2 by default.
     */
    private void createNotesTable(SQLiteDatabase db, String name) {
        String CREATE_NOTES_TABLE = ""
                + "CREATE TABLE " + name
                + "("
                + KEY_NOTE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_NOTE_CASE_ID + " INTEGER,"
                + KEY_NOTE_ADDRESS_ID + " INTEGER,"
                + KEY_NOTE_DATE + " INTEGER,"
                + KEY_NOTE_TEXT + " TEXT,"
                + KEY_NOTE_SYNCED + " INTEGER,"
                + KEY_NOTE_ATTEMPT_ID + " INTEGER DEFAULT -2,"
                + KEY_NOTE_JOB_IDS + " TEXT"
                + ")";
        db.execSQL(CREATE_NOTES_TABLE);
    }

    /**
     * The name parameter lets this serve both onCreate and the step-24 rebuild, which creates
     * TMP_SSW_T first and renames it afterwards.
     */
    private void createSavedServiceWorkTable(String name, SQLiteDatabase db) {
        String CREATE_SAVED_SERVICE_WORK_TABLE = ""
                + "CREATE TABLE " + name
                + "("
                + KEY_SSW_JOB_ID + " INTEGER PRIMARY KEY,"
                + KEY_SSW_ATTEMPT_ID + " INTEGER,"
                + KEY_SSW_SERVER_ID + " INTEGER,"
                + KEY_SSW_STATUS_ID + " INTEGER,"
                + KEY_SSW_WORK_DETAILS + " TEXT,"
                + KEY_SSW_COMPLETE_SAVE + " INTEGER"
                + ")";
        db.execSQL(CREATE_SAVED_SERVICE_WORK_TABLE);
    }

    /**
     * The attempt column defaults to -2, the value that replaceTemporaryAttemptId later rewrites
     * to a real local attempt id.
     */
    private void createSavedNonServiceWorkTable(String name, SQLiteDatabase db) {
        String CREATE_SAVED_NON_SERVICE_WORK_TABLE = ""
                + "CREATE TABLE " + name
                + "("
                + KEY_NSW_JOB_ID + " INTEGER PRIMARY KEY,"
                + KEY_NSW_ATTEMPT_ID + " INTEGER DEFAULT -2,"
                + KEY_NSW_SERVER_ID + " INTEGER,"
                + KEY_NSW_STATUS_ID + " INTEGER,"
                + KEY_NSW_WORK_DETAILS + " TEXT,"
                + KEY_NSW_COMPLETE_SAVE + " INTEGER"
                + ")";
        db.execSQL(CREATE_SAVED_NON_SERVICE_WORK_TABLE);
    }

    /**
     * As for the non-service drafts, a completed-work row stored without an attempt id gets -2.
     */
    private void createCompletedWorkTable(String name, SQLiteDatabase db) {
        String CREATE_COMPLETED_TABLE = ""
                + "CREATE TABLE " + name
                + "("
                + KEY_CW_JOB_ID + " INTEGER PRIMARY KEY,"
                + KEY_CW_ATTEMPT_ID + " INTEGER DEFAULT -2,"
                + KEY_CW_SERVER_ID + " INTEGER,"
                + KEY_CW_STATUS_ID + " INTEGER,"
                + KEY_CW_WORK_DETAILS + " TEXT"
                + ")";
        db.execSQL(CREATE_COMPLETED_TABLE);
    }

    /**
     * No key and no uniqueness. saveNewLicenses deletes every row and reinserts the whole set each
     * time.
     */
    private void createNewLicensesTable(SQLiteDatabase db) {
        String CREATE_MY_LICENSES_TABLE = ""
                + "CREATE TABLE " + TABLE_MY_LICENSES
                + "("
                + KEY_LICENSE_ID + " INTEGER,"
                + KEY_LIC_COL_DEFAULT + " INTEGER,"
                + KEY_LIC_COL_SERVER_NAME + " TEXT,"
                + KEY_LIC_COL_TYPE_ID + " INTEGER,"
                + KEY_LIC_COL_NUMBER + " TEXT,"
                + KEY_LIC_COL_ARCHIVED + " INTEGER,"
                + KEY_LIC_COL_EDITED + " INTEGER,"
                + KEY_LIC_COL_STATE_ID + " INTEGER,"
                + KEY_LIC_COL_COUNTY_ID + " INTEGER,"
                + KEY_LIC_COL_COUNTY_NAME + " TEXT"
                + ")";
        db.execSQL(CREATE_MY_LICENSES_TABLE);
    }

    /**
     * jobID is the primary key, so there is one form per job. saveDynamicForm still deletes before
     * it inserts.
     */
    private void createDynamicFormsTable(SQLiteDatabase db) {
        String CREATE_DYNAMIC_FORM_TABLE = ""
                + "CREATE TABLE " + TABLE_DYNAMIC_FORMS
                + "("
                + KEY_JOB_ID + " INTEGER PRIMARY KEY,"
                + KEY_DYNAMIC_FORM + " TEXT"
                + ")";
        db.execSQL(CREATE_DYNAMIC_FORM_TABLE);
    }

    /**
     * IF NOT EXISTS lets step 10 run safely on a database that already has this table. Step 24
     * also reuses this method to build its TMP_SWH_T copy.
     */
    private void createSavedWorkHistoryTable(String name, SQLiteDatabase db) {
        String CREATE_SAVED_HISTORY_TABLE = ""
                + "CREATE TABLE IF NOT EXISTS " + name
                + "("
                + KEY_SH_ITEM_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_SH_JOB_ID + " INTEGER,"
                + KEY_SH_SERVER_ID + " INTEGER,"
                + KEY_SH_STATUS_ID + " INTEGER,"
                + KEY_SH_WORK_DETAILS + " TEXT"
                + ")";
        db.execSQL(CREATE_SAVED_HISTORY_TABLE);
    }

    /**
     * Image bytes are stored inline as a BLOB, while latitude and longitude are stored as text
     * rather than numbers.
     */
    private void createPhotosTable(SQLiteDatabase db) {
        String CREATE_PHOTOS_TABLE = ""
                + "CREATE TABLE " + TABLE_PHOTOS
                + "("
                + KEY_PHOTO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_PHOTO_SYNCED + " INTEGER,"
                + KEY_PHOTO_JOB_ID + " INTEGER,"
                + KEY_PHOTO_DATE + " INTEGER,"
                + KEY_PHOTO_LAT + " TEXT,"
                + KEY_PHOTO_LON + " TEXT,"
                + KEY_PHOTO_TRUST + " TEXT,"
                + KEY_PHOTO_ATTEMPT_ID + " INTEGER DEFAULT -2,"
                + KEY_PHOTO_STREAM + " BLOB"
                + ")";
        db.execSQL(CREATE_PHOTOS_TABLE);
    }

    /**
     * displayOrder drives the first sort key in getServiceNoteNames.
     */
    private void createServiceNotesTable(SQLiteDatabase db) {
        String CREATE_SERVICE_NOTES_TABLE = ""
                + "CREATE TABLE " + TABLE_SERVICE_NOTES
                + "("
                + KEY_NOTE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_SN_SERVICE_ID + " INTEGER,"
                + KEY_SN_STATE + " TEXT,"
                + KEY_SN_NOTE + " TEXT,"
                + KEY_SN_ORDER + " INTEGER"
                + ")";
        db.execSQL(CREATE_SERVICE_NOTES_TABLE);
    }

    /**
     * Id is the server's type id, which lets replaceLicenseTypes upsert with CONFLICT_REPLACE.
     */
    private void createLicenseTypesTable(SQLiteDatabase db) {
        String CREATE_LICENSE_TABLE = ""
                + "CREATE TABLE " + TABLE_LICENSE_TYPES
                + "("
                + KEY_LIC_TYPE_ID + " INTEGER PRIMARY KEY,"
                + KEY_LIC_COL_TYPE_NAME + " TEXT,"
                + KEY_NUMBER_MANDATORY + " INTEGER,"
                + KEY_LIC_TYPE_ARCHIVED + " INTEGER"
                + ")";
        db.execSQL(CREATE_LICENSE_TABLE);
    }

    /**
     * Both CREATE statements use IF NOT EXISTS, so step 18 can call this method on a database that
     * already has the tables.
     */
    private void createUsStatesAndCountiesTables(SQLiteDatabase db) {
        // create states table
        String CREATE_STATES_TABLE = ""
                + "CREATE TABLE IF NOT EXISTS " + TABLE_US_STATES
                + "("
                + KEY_NORMAL_ID + " INTEGER PRIMARY KEY,"
                + KEY_NAME + " TEXT"
                + ")";
        db.execSQL(CREATE_STATES_TABLE);

        ContentValues statesValues = new ContentValues();
        statesValues.put(KEY_NORMAL_ID, 0);
        statesValues.put(KEY_NAME, "Select");
        // CONFLICT_REPLACE makes the seeding repeatable: a second call rewrites the id-0 row
        // instead of failing on the primary key.
        db.insertWithOnConflict(TABLE_US_STATES, null, statesValues, SQLiteDatabase.CONFLICT_REPLACE);

        // create counties table
        String CREATE_COUNTIES_TABLE = ""
                + "CREATE TABLE IF NOT EXISTS " + TABLE_US_COUNTIES
                + "("
                + KEY_NORMAL_ID + " INTEGER PRIMARY KEY,"
                + KEY_STATE_ID + " INTEGER,"
                + KEY_NAME + " TEXT"
                + ")";
        db.execSQL(CREATE_COUNTIES_TABLE);

        // The placeholder county has stateId 0, which getCountiesForState includes in every
        // state's list.
        ContentValues countiesValues = new ContentValues();
        countiesValues.put(KEY_NORMAL_ID, 0);
        countiesValues.put(KEY_STATE_ID, 0);
        countiesValues.put(KEY_NAME, "Select");
        db.insertWithOnConflict(TABLE_US_COUNTIES, null, countiesValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * attRecordId is an INTEGER PRIMARY KEY, so it takes the rowid that SQLite assigns on insert,
     * which insertAttempt returns as the local attempt id.
     */
    private void createAttemptsTable(SQLiteDatabase db) {
        String CREATE_ATTEMPTS_TABLE = ""
                + "CREATE TABLE " + TABLE_ATTEMPTS
                + "("
                + KEY_ATTEMPT_ID + " INTEGER PRIMARY KEY,"
                + KEY_ONLINE_ATTEMPT_ID + " INTEGER DEFAULT -2,"
                + KEY_ATTEMPT_DATE + " INTEGER,"
                + KEY_FINISHED_COL + " INTEGER DEFAULT 0"
                + ")";
        db.execSQL(CREATE_ATTEMPTS_TABLE);
    }

    /**
     * The table is kept to a single row: saveMailingInformation deletes all rows before inserting,
     * and updateMailingInformation inserts only when an update matched nothing.
     */
    private void createMailingInformationTable(SQLiteDatabase db) {
        String CREATE_MAILING_INFORMATION_TABLE = ""
                + "CREATE TABLE " + TABLE_MAILING_INFORMATION
                + "("
                + KEY_CITY_ID + " INTEGER,"
                + KEY_MAILING_STATE_ID + " INTEGER,"
                + KEY_DATE_ID + " INTEGER,"
                + KEY_POINT_ID + " INTEGER,"
                + KEY_TYPE_ID + " INTEGER,"
                + KEY_NOTARY_ID + " INTEGER,"
                + KEY_STATE_OF_RESIDENCE_ID + " INTEGER,"
                + KEY_CITY_VAL + " TEXT,"
                + KEY_STATE_VAL + " TEXT,"
                + KEY_DATE_VAL + " TEXT,"
                + KEY_POINT_VAL + " TEXT,"
                + KEY_TYPE_VAL + " TEXT,"
                + KEY_NOTARY_OR_NOT + " TEXT,"
                + KEY_STATE_OF_RESIDENCE + " TEXT,"
                + KEY_EDITED + " INTEGER"
                + ")";
        db.execSQL(CREATE_MAILING_INFORMATION_TABLE);
    }

    /**
     * One history array per job. saveAttemptHistory replaces it through INSERT OR REPLACE on this
     * primary key.
     */
    private void createAttemptsHistoryTable(SQLiteDatabase db) {
        String CREATE_ATTEMPTS_HISTORY_TABLE = ""
                + "CREATE TABLE " + TABLE_ATTEMPTS_HISTORY
                + "("
                + KEY_ATH_JOB_ID + " INTEGER PRIMARY KEY,"
                + KEY_ATH_HISTORY_OBJECT + " TEXT"
                + ")";
        db.execSQL(CREATE_ATTEMPTS_HISTORY_TABLE);
    }

    private void createDefendantIndex(SQLiteDatabase db) {
        String command = String.format("CREATE INDEX %s ON %s(%s)", "DEFADDR_INDEX", TABLE_DEFENDANTS, KEY_DEFENDANT_ADDRESS_ID);
        db.execSQL(command);
    }

    /**
     * Walks an older schema forward one numbered step at a time. Every step whose number exceeds
     * oldVersion runs, in order, so a database at version 20 runs steps 21 through 31. Most steps
     * from 16 on sit in try/catch blocks, so an ALTER on a column that already exists, or a CREATE
     * of a table that already exists, is swallowed and the later steps still run.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        database = db;
        // Below version 5 all data is wiped, and notes are dropped and rebuilt in the current
        // layout. The notes columns that later steps add therefore already exist, and those ALTERs
        // fail into their catch blocks.
        if (oldVersion < 5) {
            clearAllTables();
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTES);
            createNotesTable(db, TABLE_NOTES);
        }
        // Rebuilds defendants with 15 columns. The copy below uses a positional SELECT *, so the
        // old table must have exactly these 15 columns in this order.
        if (oldVersion < 6) {
            String CREATE_TEMP_TABLE = ""
                    + "CREATE TABLE TEMP_DEF_TABLE"
                    + "("
                    + KEY_DEFENDANT_ID + " INTEGER,"
                    + KEY_DEFENDANT_ADDRESS_ID + " INTEGER,"
                    + KEY_DEFENDANT_NAME + " TEXT,"
                    + KEY_FILE_NUMBER + " TEXT,"
                    + KEY_STATUS_ID + " INTEGER,"
                    + KEY_DEFENDANT_ACTIVATED + " INTEGER,"
                    + KEY_DEFENDANT_ACTIVATED_DATE + " INTEGER,"
                    + KEY_DEFENDANT_COMPLETED + " INTEGER,"
                    + KEY_DEFENDANT_ACTIVATION_REPORTED + " INTEGER,"
                    + KEY_DEFENDANT_RECEIVED_REPORTED + " INTEGER,"
                    + KEY_DEFENDANT_RECEIVED_DATE + " INTEGER,"
                    + KEY_DEFENDANT_JOB_ID + " INTEGER,"
                    + KEY_DEFENDANT_ASSIGNMENT_DATE + " INTEGER,"
                    + KEY_DEFENDANT_CORPORATE + " INTEGER,"
                    + KEY_DEFENDANT_CASE_ID + " INTEGER"
                    + ")";
            db.execSQL(CREATE_TEMP_TABLE);

            // copy data from defendants to TEMP_DEF_TABLE
            db.execSQL("INSERT INTO TEMP_DEF_TABLE SELECT * FROM defendants");

            // drop defendants table
            db.execSQL("DROP TABLE " + TABLE_DEFENDANTS);

            // rename TEMP_DEF_TABLE to defendants
            db.execSQL("ALTER TABLE TEMP_DEF_TABLE RENAME TO " + TABLE_DEFENDANTS);
        }
        // Adds the completeSave flag to both draft tables. These ALTERs have no catch, so a column
        // that is already there makes the upgrade throw.
        if (oldVersion < 7) {
            // add ss_completeSave
            String ADD_COMPLETE_SAVE_SW = ""
                    + "ALTER TABLE " + TABLE_SAVED_SERVICE_WORK
                    + " ADD COLUMN " + KEY_SSW_COMPLETE_SAVE + " INTEGER"
                    + "";
            db.execSQL(ADD_COMPLETE_SAVE_SW);

            // add ns_completeSave
            String ADD_COMPLETE_SAVE_NSW = ""
                    + "ALTER TABLE " + TABLE_SAVED_NON_SERVICE_WORK
                    + " ADD COLUMN " + KEY_NSW_COMPLETE_SAVE + " INTEGER"
                    + "";
            db.execSQL(ADD_COMPLETE_SAVE_NSW);
        }
        if (oldVersion < 8) {
            migrateDynamicFormsTable(db);
        }
        // Probes the dynamic forms table with a query for job 0. An SQLiteException from the probe
        // triggers the migration a second time.
        if (oldVersion < 9) {
            // check if problem persists
            try {
                getDynamicForm(0);
            } catch (SQLiteException e) {
                // try the migration again
                migrateDynamicFormsTable(db);
            }
        }
        if (oldVersion < 10) {
            createSavedWorkHistoryTable(TABLE_SAVED_HISTORY, db);
        }
        // Rebuilds addresses and notes in the current layout inside a nested transaction. On
        // databases this old, the ALTERs of steps 21, 23 and 28 then meet existing columns and
        // fall into their catch blocks.
        if (oldVersion < 11) {
            // rebuild addresses and notes tables
            db.beginTransaction();
            migrateAddressesTable(db);
            migrateNotesTable(db);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        // Photos are created in the current layout, including attemptLocalDbId with default -2, so
        // the photos ALTER in step 21 has nothing left to add.
        if (oldVersion < 12) {
            createPhotosTable(db);
        }
        if (oldVersion < 13) {
            createDefendantIndex(db);
        }
        if (oldVersion < 14) {
            createServiceNotesTable(db);
        }
        if (oldVersion < 15) {
            // add case state and county to defendants
            String ADD_CASE_STATE_COUNTY = ""
                    + "ALTER TABLE " + TABLE_DEFENDANTS
                    + " ADD COLUMN " + KEY_CAS_COL_STATE + " TEXT"
                    + "";
            db.execSQL(ADD_CASE_STATE_COUNTY);

            String ADD_CASE_COUNTY = ""
                    + "ALTER TABLE " + TABLE_DEFENDANTS
                    + " ADD COLUMN " + KEY_CAS_COL_COUNTY + " TEXT"
                    + "";
            db.execSQL(ADD_CASE_COUNTY);
        }
        if (oldVersion < 16) {
            try {
                // add display order to service notes
                String ADD_ORDER_SNOTES = ""
                        + "ALTER TABLE " + TABLE_SERVICE_NOTES
                        + " ADD COLUMN " + KEY_SN_ORDER + " INTEGER"
                        + "";
                db.execSQL(ADD_ORDER_SNOTES);
            } catch (SQLiteException e) {
                // no effect
            }
        }
        // Both license tables are created in the current layout, so the ALTERs of steps 18 and 19
        // find their columns present and are caught.
        if (oldVersion < 17) {
            // add license types table
            createLicenseTypesTable(db);

            // add my licenses table
            createNewLicensesTable(db);
        }
        // If the first ALTER fails, the second is skipped because both share one try. The states
        // and counties tables are created after the try either way.
        if (oldVersion < 18) {
            try {
                String ADD_STATE_ID = ""
                        + "ALTER TABLE " + TABLE_MY_LICENSES
                        + " ADD COLUMN " + KEY_LIC_COL_STATE_ID + " INTEGER"
                        + "";
                db.execSQL(ADD_STATE_ID);
                String ADD_COUNTY_ID = ""
                        + "ALTER TABLE " + TABLE_MY_LICENSES
                        + " ADD COLUMN " + KEY_LIC_COL_COUNTY_ID + " INTEGER"
                        + "";
                db.execSQL(ADD_COUNTY_ID);
            } catch (SQLiteException e) {
                // no effect
            }

            // create US states and counties
            createUsStatesAndCountiesTables(db);
        }
        if (oldVersion < 19) {
            try {
                String ADD_NOTARY_COUNTY = ""
                        + "ALTER TABLE " + TABLE_MY_LICENSES
                        + " ADD COLUMN " + KEY_LIC_COL_COUNTY_NAME + " TEXT"
                        + "";
                db.execSQL(ADD_NOTARY_COUNTY);
            } catch (SQLiteException e) {
                // no effect
            }
        }
        if (oldVersion < 20) {
            try {
                createAttemptsTable(db);
            } catch (SQLiteException e) {
                // no effect
            }
        }
        // A failure on the notes ALTER skips the photos ALTER that follows it in the same try.
        if (oldVersion < 21) {
            try {
                String ADD_ATTEMPT_ID_NOTES = ""
                        + "ALTER TABLE " + TABLE_NOTES
                        + " ADD COLUMN " + KEY_NOTE_ATTEMPT_ID + " INTEGER DEFAULT -1"
                        + "";
                db.execSQL(ADD_ATTEMPT_ID_NOTES);

                String ADD_ATTEMPT_ID_PHOTOS = ""
                        + "ALTER TABLE " + TABLE_PHOTOS
                        + " ADD COLUMN " + KEY_PHOTO_ATTEMPT_ID + " INTEGER DEFAULT -1"
                        + "";
                db.execSQL(ADD_ATTEMPT_ID_PHOTOS);
            } catch (SQLiteException e) {
                // no effect
            }
        }
        // Adds attempt ids to the three work tables, with default -1. Step 24 then moves these
        // columns into second place.
        if (oldVersion < 22) {
            try {
                // add attempt id to work tables
                String ADD_ATTEMPT_ID_CW = ""
                        + "ALTER TABLE " + TABLE_COMPLETED_WORK
                        + " ADD COLUMN " + KEY_CW_ATTEMPT_ID + " INTEGER DEFAULT -1"
                        + "";
                db.execSQL(ADD_ATTEMPT_ID_CW);

                String ADD_ATTEMPT_ID_SSW = ""
                        + "ALTER TABLE " + TABLE_SAVED_SERVICE_WORK
                        + " ADD COLUMN " + KEY_SSW_ATTEMPT_ID + " INTEGER DEFAULT -1"
                        + "";
                db.execSQL(ADD_ATTEMPT_ID_SSW);

                String ADD_ATTEMPT_ID_NSSW = ""
                        + "ALTER TABLE " + TABLE_SAVED_NON_SERVICE_WORK
                        + " ADD COLUMN " + KEY_NSW_ATTEMPT_ID + " INTEGER DEFAULT -1"
                        + "";
                db.execSQL(ADD_ATTEMPT_ID_NSSW);
            } catch (SQLiteException e) {
                // no effect
            }
        }
        if (oldVersion < 23) {
            try {
                String ADD_JOB_IDS = ""
                        + "ALTER TABLE " + TABLE_NOTES
                        + " ADD COLUMN " + KEY_NOTE_JOB_IDS + " TEXT"
                        + "";
                db.execSQL(ADD_JOB_IDS);
            } catch (SQLiteException e) {
                // no effect
            }
        }
        // Rebuilds the four work tables in the current layout, through temporary names. The copies
        // name their columns, since the attempt ids that version 22 appended move to second place.
        if (oldVersion < 24) {
            // rebuild the work tables
            createSavedServiceWorkTable("TMP_SSW_T", db);
            createSavedNonServiceWorkTable("TMP_SNSW_T", db);
            createCompletedWorkTable("TMP_CW_T", db);
            createSavedWorkHistoryTable("TMP_SWH_T", db);

            // For example, the service draft copy runs "INSERT INTO TMP_SSW_T
            // (ss_jobId,ss_attemptLocalDbId,...) SELECT ss_jobId,ss_attemptLocalDbId,... FROM
            // savedServiceWork", so every value lands in the column of the same name whatever
            // order the old table used.
            String ssw = TextUtils.join(",", new String[]{KEY_SSW_JOB_ID, KEY_SSW_ATTEMPT_ID, KEY_SSW_SERVER_ID, KEY_SSW_STATUS_ID, KEY_SSW_WORK_DETAILS, KEY_SSW_COMPLETE_SAVE});
            String nsw = TextUtils.join(",", new String[]{KEY_NSW_JOB_ID, KEY_NSW_ATTEMPT_ID, KEY_NSW_SERVER_ID, KEY_NSW_STATUS_ID, KEY_NSW_WORK_DETAILS, KEY_NSW_COMPLETE_SAVE});
            String cw = TextUtils.join(",", new String[]{KEY_CW_JOB_ID, KEY_CW_ATTEMPT_ID, KEY_CW_SERVER_ID, KEY_CW_STATUS_ID, KEY_CW_WORK_DETAILS});
            db.execSQL("INSERT INTO TMP_SSW_T (" + ssw + ") SELECT " + ssw + " FROM " + TABLE_SAVED_SERVICE_WORK);
            db.execSQL("INSERT INTO TMP_SNSW_T (" + nsw + ") SELECT " + nsw + " FROM " + TABLE_SAVED_NON_SERVICE_WORK);
            db.execSQL("INSERT INTO TMP_CW_T (" + cw + ") SELECT " + cw + " FROM " + TABLE_COMPLETED_WORK);
            // The history temp table comes from the same create method as the table it copies, so
            // a positional copy lines up column for column.
            db.execSQL("INSERT INTO TMP_SWH_T SELECT * FROM " + TABLE_SAVED_HISTORY);

            // The old tables are dropped only after all four copies have run, and then the temp
            // tables take over the real names.
            db.execSQL("DROP TABLE " + TABLE_SAVED_SERVICE_WORK);
            db.execSQL("DROP TABLE " + TABLE_SAVED_NON_SERVICE_WORK);
            db.execSQL("DROP TABLE " + TABLE_COMPLETED_WORK);
            db.execSQL("DROP TABLE " + TABLE_SAVED_HISTORY);

            db.execSQL("ALTER TABLE TMP_SSW_T RENAME TO " + TABLE_SAVED_SERVICE_WORK);
            db.execSQL("ALTER TABLE TMP_SNSW_T RENAME TO " + TABLE_SAVED_NON_SERVICE_WORK);
            db.execSQL("ALTER TABLE TMP_CW_T RENAME TO " + TABLE_COMPLETED_WORK);
            db.execSQL("ALTER TABLE TMP_SWH_T RENAME TO " + TABLE_SAVED_HISTORY);
        }
        if (oldVersion < 25) {
            try {
                // add attempt id for a defendant
                String ADD_ATTEMPT_ID_CASE = ""
                        + "ALTER TABLE " + TABLE_DEFENDANTS
                        + " ADD COLUMN " + KEY_CASE_ATTEMPT_ID + " INTEGER DEFAULT -1"
                        + "";
                db.execSQL(ADD_ATTEMPT_ID_CASE);
            } catch (SQLiteException e) {
                // no effect
            }
        }
        // The mailing table is created in the current layout, so step 29's ALTERs for the
        // state-of-residence columns fail and are caught.
        if (oldVersion < 26) {
            try {
                createMailingInformationTable(db);
            } catch (SQLiteException e) {

            }
        }
        // Table creation and the ALTER share one try, so if the history table already exists, the
        // jobCaseId column is not added by this step.
        if (oldVersion < 27) {
            try {
                createAttemptsHistoryTable(db);

                String ADD_JOBCASE_ID_DEFENDANT = ""
                        + "ALTER TABLE " + TABLE_DEFENDANTS
                        + " ADD COLUMN " + KEY_DEFENDANT_JOB_CASE_ID + " INTEGER DEFAULT -1"
                        + "";
                db.execSQL(ADD_JOBCASE_ID_DEFENDANT);
            } catch (SQLiteException e) {

            }
        }
        if (oldVersion < 28) {
            try {
                String ADD_ADDRESS_UNIQUE_ID_ADDRESS = ""
                        + "ALTER TABLE " + TABLE_ADDRESSES
                        + " ADD COLUMN " + KEY_ADDR_NOT_UNIQUE_ID + " INTEGER DEFAULT -1"
                        + "";
                db.execSQL(ADD_ADDRESS_UNIQUE_ID_ADDRESS);
            } catch (SQLiteException e) {

            }
        }
        // Adds the state-of-residence id with default 0, matching the 0 that
        // updateMailingInformation writes for a changed or unknown value.
        if (oldVersion < 29) {
            try {
                String ADD_STATE_OF_RESIDENCE_ID = ""
                        + "ALTER TABLE " + TABLE_MAILING_INFORMATION
                        + " ADD COLUMN " + KEY_STATE_OF_RESIDENCE_ID + " INTEGER DEFAULT 0"
                        + "";
                db.execSQL(ADD_STATE_OF_RESIDENCE_ID);

                String ADD_STATE_OF_RESIDENCE = ""
                        + "ALTER TABLE " + TABLE_MAILING_INFORMATION
                        + " ADD COLUMN " + KEY_STATE_OF_RESIDENCE + " TEXT"
                        + "";
                db.execSQL(ADD_STATE_OF_RESIDENCE);
            } catch (SQLiteException e) {

            }
        }
        if (oldVersion < 30) {
            try {
                String ADD_UNIQUE_ADDRESS_ID_DEFENDANTS = ""
                        + "ALTER TABLE " + TABLE_DEFENDANTS
                        + " ADD COLUMN " + KEY_DEF_ADDR_NOT_UNIQUE_ID + " INTEGER DEFAULT -1"
                        + "";
                db.execSQL(ADD_UNIQUE_ADDRESS_ID_DEFENDANTS);
            } catch (SQLiteException e) {

            }
        }
        // Runs after steps 28 and 30 have added both job address id columns, and copies each
        // address's value into its defendants.
        if (oldVersion < 31) {
            try {
                updateDefendantAddressIds(db);
            } catch (SQLiteException e) {
                // do nothing
            }
        }
    }

    /**
     * Empties every table, including the lookups and their "Select" placeholder rows, in one
     * transaction under dbLock. It uses the database field, which onUpgrade assigns before step 5
     * calls this method. An SQLiteException stops the remaining deletes, and the deletes before it
     * still commit.
     */
    void clearAllTables() {
        synchronized (dbLock) {
            database.beginTransaction();
            try {
                database.delete(TABLE_ADDRESSES, "1=1", null);
                database.delete(TABLE_DEFENDANTS, "1=1", null);
                database.delete(TABLE_MESSAGES, "1=1", null);
                database.delete(TABLE_NOTES, "1=1", null);
                database.delete(TABLE_COMPLETED_WORK, "1=1", null);
                database.delete(TABLE_SAVED_SERVICE_WORK, "1=1", null);
                database.delete(TABLE_SAVED_NON_SERVICE_WORK, "1=1", null);
                database.delete(TABLE_DYNAMIC_FORMS, "1=1", null);
                database.delete(TABLE_SAVED_HISTORY, "1=1", null);
                database.delete(TABLE_PHOTOS, "1=1", null);
                database.delete(TABLE_MY_LICENSES, "1=1", null);
                database.delete(TABLE_LICENSE_TYPES, "1=1", null);
                database.delete(TABLE_SERVICE_NOTES, "1=1", null);
                database.delete(TABLE_US_STATES, "1=1", null);
                database.delete(TABLE_US_COUNTIES, "1=1", null);
                database.delete(TABLE_ATTEMPTS, "1=1", null);
                database.delete(TABLE_MAILING_INFORMATION, "1=1", null);
                database.delete(TABLE_ATTEMPTS_HISTORY, "1=1", null);
            } catch (SQLiteException e) {
                // no effect
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Rebuilds dynamicForms through a temporary table with a positional copy, then rewrites each
     * jobID: the UPDATE finds the defendant whose defendantID equals the stored jobID and takes
     * that defendant's jobId. A row with no such defendant gets NULL. All steps share one
     * transaction, which is committed only if every statement ran.
     */
    private void migrateDynamicFormsTable(SQLiteDatabase db) {
        synchronized (dbLock) {
            db.beginTransaction();
            try {
                String CREATE_NEW_DYNAMIC_FORM_TABLE = ""
                        + "CREATE TABLE TEMP_DYNFORM_TABLE"
                        + "("
                        + KEY_JOB_ID + " INTEGER PRIMARY KEY,"
                        + KEY_DYNAMIC_FORM + " TEXT"
                        + ")";
                db.execSQL(CREATE_NEW_DYNAMIC_FORM_TABLE);

                // copy data from old dynamic form table
                db.execSQL("INSERT INTO TEMP_DYNFORM_TABLE SELECT * FROM " + TABLE_DYNAMIC_FORMS);

                // drop the old table
                db.execSQL("DROP TABLE " + TABLE_DYNAMIC_FORMS);

                // rename the newly created table
                db.execSQL("ALTER TABLE TEMP_DYNFORM_TABLE RENAME TO " + TABLE_DYNAMIC_FORMS);

                // set jobID to the matching defendants.jobId
                String UPDATE_JOB_ID_DYN_FORM = String.format(Locale.US, ""
                                + "UPDATE %s SET %s = (SELECT %s.%s FROM %s WHERE %s.%s = %s.%s LIMIT 1)",
                        TABLE_DYNAMIC_FORMS, KEY_JOB_ID,
                        TABLE_DEFENDANTS, KEY_DEFENDANT_JOB_ID,
                        TABLE_DEFENDANTS,
                        TABLE_DEFENDANTS, KEY_DEFENDANT_ID,
                        TABLE_DYNAMIC_FORMS, KEY_JOB_ID
                );
                db.execSQL(UPDATE_JOB_ID_DYN_FORM);
                db.setTransactionSuccessful();
            } catch (SQLiteException e) {
                // no effect
            }
            db.endTransaction();
        }
    }

    /**
     * Copies the listed columns by name into a fresh current-layout table. serverId and jobAddrID
     * are not copied, so every old row takes their column defaults.
     */
    private void migrateAddressesTable(SQLiteDatabase db) {
        createAddressesTable(db, "TMP_ADDRESSES");

        // copy data
        db.execSQL("INSERT INTO TMP_ADDRESSES ("
                + KEY_ADDRESS_ID + ","
                + KEY_ADDRESS_1 + ","
                + KEY_ADDRESS_2 + ","
                + KEY_CITY + ","
                + KEY_STATE + ","
                + KEY_ZIP + ","
                + KEY_EXPEDITED + ","
                + KEY_ACTIVATED + ","
                + KEY_NEW + ","
                + KEY_LAT + ","
                + KEY_LON + ","
                + KEY_DISTANCE
                + ") SELECT " + KEY_ADDRESS_ID + ","
                + KEY_ADDRESS_1 + ","
                + KEY_ADDRESS_2 + ","
                + KEY_CITY + ","
                + KEY_STATE + ","
                + KEY_ZIP + ","
                + KEY_EXPEDITED + ","
                + KEY_ACTIVATED + ","
                + KEY_NEW + ","
                + KEY_LAT + ","
                + KEY_LON + ","
                + KEY_DISTANCE
                + " FROM " + TABLE_ADDRESSES
        );

        // drop addresses table
        db.execSQL("DROP TABLE " + TABLE_ADDRESSES);

        // rename new table
        db.execSQL("ALTER TABLE TMP_ADDRESSES RENAME TO " + TABLE_ADDRESSES);
    }

    /**
     * Uses the same pattern for notes. attemptLocalDbId and jobIds are not copied, so old notes
     * get -2 and NULL.
     */
    private void migrateNotesTable(SQLiteDatabase db) {
        createNotesTable(db, "TMP_NOTES");

        // copy data
        db.execSQL("INSERT INTO TMP_NOTES ("
                + KEY_NOTE_ID + ","
                + KEY_NOTE_CASE_ID + ","
                + KEY_NOTE_ADDRESS_ID + ","
                + KEY_NOTE_DATE + ","
                + KEY_NOTE_TEXT + ","
                + KEY_NOTE_SYNCED
                + ") SELECT " + KEY_NOTE_ID + ","
                + KEY_NOTE_CASE_ID + ","
                + KEY_NOTE_ADDRESS_ID + ","
                + KEY_NOTE_DATE + ","
                + KEY_NOTE_TEXT + ","
                + KEY_NOTE_SYNCED
                + " FROM " + TABLE_NOTES
        );

        // drop old table
        db.execSQL("DROP TABLE " + TABLE_NOTES);

        // rename new one
        db.execSQL("ALTER TABLE TMP_NOTES RENAME TO " + TABLE_NOTES);
    }

    /**
     * Inserts an attempt that carries only its date, as epoch milliseconds. The online id defaults
     * to -2 and finished to 0. The new rowid is cast to int and returned; a failed insert returns
     * -1, and the transaction still commits.
     */
    public int insertAttempt(Date date) {
        int result;
        synchronized (dbLock) {
            database.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(KEY_ATTEMPT_DATE, date.getTime());
            long insertId = database.insert(TABLE_ATTEMPTS, null, values);
            result = (int) insertId;
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        return result;
    }

    /**
     * Writes the server id and the finished flag to the row with this local id. The boolean is
     * stored as 1 or 0, the form that readAttempt and the finished=1 filters expect. If no row
     * matches, the transaction does not commit.
     */
    public void updateAttempt(ScheduleSlot attempt) {
        synchronized (dbLock) {
            database.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(KEY_ONLINE_ATTEMPT_ID, attempt.onlineId);
            values.put(KEY_FINISHED_COL, attempt.finished);
            String whereClause = String.format(Locale.US, "%s=%d", KEY_ATTEMPT_ID, attempt.localId);
            int count = database.update(TABLE_ATTEMPTS, values, whereClause, null);
            if (count > 0)
                database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Finds an unfinished attempt for an address through its photos. For each job, in the order
     * getDefendantsForAddress returns them, it looks up the attempt of each photo and returns the
     * first attempt that exists and is not finished. An unknown address, an address without
     * photos, or one with only finished attempts gives null.
     */
    public ScheduleSlot getOpenAttemptForAddress(int addrID) {
        synchronized (dbLock) {
            ServiceAddress address = getAddress(addrID);
            if (null != address) {
                for (Visit visit : address.defendants) {
                    for (int attemptId : getPhotoAttemptIds(visit.jobId)) {
                        ScheduleSlot attempt = getAttemptById(attemptId);
                        if (null != attempt && !attempt.finished)
                            return attempt;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Returns null when no attempts row has this local id. getAddress relies on that for notes
     * whose attempt row is gone.
     */
    private ScheduleSlot getAttemptById(long localID) {
        synchronized (dbLock) {
            ScheduleSlot result = null;
            String query = String.format(Locale.US, "SELECT * FROM %s WHERE %s=%d",
                    TABLE_ATTEMPTS, KEY_ATTEMPT_ID, localID
            );
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst())
                result = readAttempt(cursor);
            cursor.close();
            return result;
        }
    }

    /**
     * Returns the attempt id of every photo of the job, duplicates included. An attempt with three
     * photos appears three times, and photos still on -2 come back as -2, which getAttemptById
     * then cannot find.
     */
    private List<Integer> getPhotoAttemptIds(int jobId) {
        synchronized (dbLock) {
            List<Integer> result = new ArrayList<>();
            String query = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d",
                    KEY_PHOTO_ATTEMPT_ID, TABLE_PHOTOS,
                    KEY_PHOTO_JOB_ID, jobId
            );
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    result.add(cursor.getInt(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Maps a local attempt id to the server's id. -1 and -123 both return -123 without a query. An
     * id with no row returns -1 and is logged, and a row that updateAttempt has not yet touched
     * returns its default -2.
     */
    public int getOnlineAttemptId(long localID) {
        synchronized (dbLock) {
            if (-1 == localID)
                return -123;
            if (-123 == localID)
                return -123;
            String query = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d",
                    KEY_ONLINE_ATTEMPT_ID, TABLE_ATTEMPTS,
                    KEY_ATTEMPT_ID, localID
            );
            Cursor cursor = database.rawQuery(query, null);
            int result = -1;
            if (cursor.moveToFirst())
                result = cursor.getInt(0);
            cursor.close();
            if (-1 == result)
                Log.d("Attempts", String.format("We have no online ID for %d", localID));
            return result;
        }
    }

    /**
     * Undoes everything tied to one local attempt: defendants pointing at it go back to attempt -1
     * and not completed, and its photos, completed work, drafts, notes and the attempts row itself
     * are deleted. With transaction false the caller owns the transaction, as in
     * deleteAnyTracesOfAttempt; with true this method opens and commits its own.
     */
    public void resetAttempt(boolean transaction, int attemptLocalDbId) {
        synchronized (dbLock) {
            if (transaction)
                database.beginTransaction();

            // update defendants
            ContentValues values = new ContentValues();
            values.put(KEY_CASE_ATTEMPT_ID, -1);
            values.put(KEY_DEFENDANT_COMPLETED, 0);
            int count = database.update(TABLE_DEFENDANTS, values, String.format(
                    Locale.US, "%s=%d",
                    KEY_CASE_ATTEMPT_ID, attemptLocalDbId
            ), null);
            Log.d("Attempts", "    -- defendants: " + count);

            // clear photos
            count = database.delete(TABLE_PHOTOS, String.format(
                    Locale.US, "%s=%d",
                    KEY_PHOTO_ATTEMPT_ID, attemptLocalDbId
            ), null);
            Log.d("Attempts", "    -- photos: " + count);

            // completed work
            count = database.delete(TABLE_COMPLETED_WORK, String.format(
                    Locale.US, "%s=%d",
                    KEY_CW_ATTEMPT_ID, attemptLocalDbId
            ), null);
            Log.d("Attempts", "    -- completed work: " + count);

            // saved service
            count = database.delete(TABLE_SAVED_SERVICE_WORK, String.format(
                    Locale.US, "%s=%d",
                    KEY_SSW_ATTEMPT_ID, attemptLocalDbId
            ), null);
            Log.d("Attempts", "    -- saved service: " + count);

            // saved non-service
            count = database.delete(TABLE_SAVED_NON_SERVICE_WORK, String.format(
                    Locale.US, "%s=%d",
                    KEY_NSW_ATTEMPT_ID, attemptLocalDbId
            ), null);
            Log.d("Attempts", "    -- saved non-service: " + count);

            // notes
            count = database.delete(TABLE_NOTES, String.format(
                    Locale.US, "%s=%d",
                    KEY_NOTE_ATTEMPT_ID, attemptLocalDbId
            ), null);
            Log.d("Attempts", "    -- notes: " + count);

            // clear attempt
            count = database.delete(TABLE_ATTEMPTS, String.format(
                    Locale.US, "%s=%d",
                    KEY_ATTEMPT_ID, attemptLocalDbId
            ), null);
            Log.d("Attempts", "    -- attempts: " + count);

            if (transaction)
                database.setTransactionSuccessful();
        }
        if (transaction)
            database.endTransaction();
    }

    /**
     * Moves every photo, completed-work, draft and note row still marked -2 to realAttemptId in
     * one transaction, so all pending work from before the call joins that attempt. Defendants are
     * matched by job id instead: allJobsIds [12, 15] gives "jobId IN (12,15)". A null list leaves
     * defendants untouched.
     */
    public void replaceTemporaryAttemptId(int realAttemptId, List<Integer> allJobsIds) {
        synchronized (dbLock) {
            Log.d("Attempts", "replaceStockAttemptId begin");
            database.beginTransaction();

            // update photos
            ContentValues values = new ContentValues();
            values.put(KEY_PHOTO_ATTEMPT_ID, realAttemptId);
            String whereClause = String.format(Locale.US, "%s=-2",
                    KEY_PHOTO_ATTEMPT_ID
            );
            int count = database.update(TABLE_PHOTOS, values, whereClause, null);
            Log.d("Attempts", "    -- photos: " + count);

            // completed work
            values.clear();
            values.put(KEY_CW_ATTEMPT_ID, realAttemptId);
            whereClause = String.format(Locale.US, "%s=-2",
                    KEY_CW_ATTEMPT_ID
            );
            count = database.update(TABLE_COMPLETED_WORK, values, whereClause, null);
            Log.d("Attempts", "    -- completed work: " + count);

            // saved work
            values.clear();
            values.put(KEY_SSW_ATTEMPT_ID, realAttemptId);
            whereClause = String.format(Locale.US, "%s=-2",
                    KEY_SSW_ATTEMPT_ID
            );
            count = database.update(TABLE_SAVED_SERVICE_WORK, values, whereClause, null);
            Log.d("Attempts", "    -- saved service work: " + count);

            values.clear();
            values.put(KEY_NSW_ATTEMPT_ID, realAttemptId);
            whereClause = String.format(Locale.US, "%s=-2",
                    KEY_NSW_ATTEMPT_ID
            );
            count = database.update(TABLE_SAVED_NON_SERVICE_WORK, values, whereClause, null);
            Log.d("Attempts", "    -- saved non-service work: " + count);

            // update notes
            values.clear();
            values.put(KEY_NOTE_ATTEMPT_ID, realAttemptId);
            whereClause = String.format(Locale.US, "%s=-2",
                    KEY_NOTE_ATTEMPT_ID
            );
            count = database.update(TABLE_NOTES, values, whereClause, null);
            Log.d("Attempts", "    -- notes: " + count);

            // update defendants
            if (null != allJobsIds) {
                values.clear();
                values.put(KEY_CASE_ATTEMPT_ID, realAttemptId);
                whereClause = String.format(Locale.US, "%s IN (%s)",
                        KEY_DEFENDANT_JOB_ID, TextUtils.join(",", allJobsIds)
                );
                count = database.update(TABLE_DEFENDANTS, values, whereClause, null);
                Log.d("Attempts", "    -- jobs: " + count);
            }

            database.setTransactionSuccessful();
            database.endTransaction();
            Log.d("Attempts", "replaceStockAttemptId end");
        }
    }

    /**
     * Wraps the cleanup of every listed attempt in one transaction, so the nested calls run with
     * transaction false and commit or roll back together. With closed true, an attempt is removed
     * only if finished=1; an unfinished one is skipped and keeps its rows. A null list returns
     * before any transaction starts.
     */
    public void deleteAttempts(List<Integer> attemptIds, boolean closed) {
        synchronized (dbLock) {
            if (null == attemptIds)
                return;
            database.beginTransaction();
            for (Integer integer : attemptIds) {
                deleteAnyTracesOfAttempt(false, integer, closed);
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Deletes the attempts row first and calls resetAttempt only when that delete removed a row.
     * An id that is unknown, or unfinished when closed is set, therefore leaves the other tables
     * untouched. For example, localId 7 with closed gives "attRecordId=7 AND finished=1".
     */
    private void deleteAnyTracesOfAttempt(boolean transaction, int localId, boolean closed) {
        synchronized (dbLock) {
            if (transaction)
                database.beginTransaction();
            String whereClause = String.format(Locale.US, "%s=%d",
                    KEY_ATTEMPT_ID, localId
            );
            if (closed)
                whereClause = String.format("%s AND %s=1",
                        whereClause, KEY_FINISHED_COL
                );
            // remove attempt
            Log.d("Attempts", "deleteAnyTracesOfAttempt begin");
            int count = database.delete(TABLE_ATTEMPTS, whereClause, null);
            Log.d("Attempts", "    -- attempts: " + count);
            if (count > 0) {
                resetAttempt(false, localId);
                if (transaction)
                    database.setTransactionSuccessful();
            }
            Log.d("Attempts", "deleteAnyTracesOfAttempt end");
            if (transaction)
                database.endTransaction();
        }
    }

    /**
     * Returns finished attempts only. With onlyUnsubmitted the query becomes "... WHERE finished=1
     * AND jobAssignmentServiceAttemptId = -2", keeping attempts that have no server id yet.
     * Without it the filter is empty, and only a trailing space remains.
     */
    public List<ScheduleSlot> getAttempts(boolean onlyUnsubmitted) {
        synchronized (dbLock) {
            List<ScheduleSlot> result = new ArrayList<>();
            String filter = "";
            if (onlyUnsubmitted)
                filter = String.format(Locale.US, "AND %s = %d",
                        KEY_ONLINE_ATTEMPT_ID, -2
                );
            String query = String.format(Locale.US, "SELECT * FROM %s WHERE %s=1 %s",
                    TABLE_ATTEMPTS, KEY_FINISHED_COL, filter
            );
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    result.add(readAttempt(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Reads by column name, so it works on any SELECT * from attempts. The date comes back from
     * epoch milliseconds, and finished is true only for exactly 1.
     */
    private ScheduleSlot readAttempt(Cursor cursor) {
        ScheduleSlot attempt = new ScheduleSlot();
        attempt.localId = cursor.getInt(cursor.getColumnIndex(KEY_ATTEMPT_ID));
        attempt.attemptedOn = new Date(cursor.getLong(cursor.getColumnIndex(KEY_ATTEMPT_DATE)));
        attempt.onlineId = cursor.getInt(cursor.getColumnIndex(KEY_ONLINE_ATTEMPT_ID));
        attempt.finished = 1 == cursor.getInt(cursor.getColumnIndex(KEY_FINISHED_COL));
        return attempt;
    }

    /**
     * Decides whether a joined row counts as submitted. A cursor without the online id column
     * gives false, includePreSubmit accepts any row that has the column, and otherwise the online
     * id must be positive, so -2 and -1 fail.
     */
    private boolean hasServerAttempt(Cursor cursor, boolean includePreSubmit) {
        synchronized (dbLock) {

            int colIndex = cursor.getColumnIndex(KEY_ONLINE_ATTEMPT_ID);
            if (-1 == colIndex)
                return false;
            if (includePreSubmit)
                return true;
            return 0 < cursor.getInt(colIndex);
        }
    }

    /**
     * Counts attempts with finished=0, which includes attempts that have never been closed.
     */
    public int countUnfinishedAttempts() {
        int result;
        synchronized (dbLock) {
            String query = String.format(Locale.US, "%s=0", KEY_FINISHED_COL);
            result = (int) DatabaseUtils.queryNumEntries(database, TABLE_ATTEMPTS, query);
        }
        return result;
    }

    /**
     * Stores a new unsynced note and marks its jobs completed in one transaction. jobIds is a
     * JSONArray: its text, such as [4,9], is stored as is, and with the brackets stripped it
     * becomes "jobId IN (4,9)" for the defendant update. An empty array gives "IN ()", which
     * SQLite evaluates as false, so no defendant changes. If the insert fails, nothing commits.
     */
    public void insertNote(CaseNote note) {
        synchronized (dbLock) {
            database.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(KEY_NOTE_ADDRESS_ID, note.addressId);
            values.put(KEY_NOTE_CASE_ID, note.caseId);
            values.put(KEY_NOTE_ATTEMPT_ID, note.localAttemptKey);
            values.put(KEY_NOTE_DATE, note.noteDate.getTime());
            values.put(KEY_NOTE_TEXT, note.noteText);
            values.put(KEY_NOTE_SYNCED, 0);
            values.put(KEY_NOTE_JOB_IDS, note.jobIds.toString());
            if (-1 != database.insert(TABLE_NOTES, null, values)) {
                // set the defendants to completed
                ContentValues defValues = new ContentValues();
                defValues.put(KEY_DEFENDANT_COMPLETED, 1);
                String jobIdsCsv = note.jobIds.toString();
                jobIdsCsv = jobIdsCsv.replace("[", "");
                jobIdsCsv = jobIdsCsv.replace("]", "");
                String whereClause = String.format(Locale.US, "%s IN (%s)", KEY_DEFENDANT_JOB_ID, jobIdsCsv);
                database.update(TABLE_DEFENDANTS, defValues, whereClause, null);
                database.setTransactionSuccessful();
            }
            database.endTransaction();
        }
    }

    /**
     * Builds a CaseNote by column name from any cursor with the notes columns, including the join
     * with attempts. The synced flag is read and discarded. A NULL jobIds becomes an empty array,
     * and unparsable text is logged, leaving jobIds as the new CaseNote had it.
     */
    private CaseNote readNote(Cursor cursor) {
        CaseNote note = new CaseNote();
        note.noteId = cursor.getInt(cursor.getColumnIndex(KEY_NOTE_ID));
        note.caseId = cursor.getInt(cursor.getColumnIndex(KEY_NOTE_CASE_ID));
        note.addressId = cursor.getInt(cursor.getColumnIndex(KEY_NOTE_ADDRESS_ID));
        note.localAttemptKey = cursor.getInt(cursor.getColumnIndex(KEY_NOTE_ATTEMPT_ID));
        note.noteDate = new Date(cursor.getLong(cursor.getColumnIndex(KEY_NOTE_DATE)));
        note.noteText = cursor.getString(cursor.getColumnIndex(KEY_NOTE_TEXT));
        cursor.getInt(cursor.getColumnIndex(KEY_NOTE_SYNCED));
        try {
            String jobIds = cursor.getString(cursor.getColumnIndex(KEY_NOTE_JOB_IDS));
            if (null != jobIds)
                note.jobIds = new JSONArray(jobIds);
            else
                note.jobIds = new JSONArray();
        } catch (JSONException e) {
            Log.e("getNoteFromCursor", e.getMessage());
        }
        return note;
    }

    /**
     * True when at least one note of this attempt still has synced=0.
     */
    public boolean hasUnsyncedNote(int localAttemptId) {
        synchronized (dbLock) {

            String query = String.format(Locale.US, "%s=%d AND %s=0",
                    KEY_NOTE_ATTEMPT_ID, localAttemptId,
                    KEY_NOTE_SYNCED
            );
            return 0 < DatabaseUtils.queryNumEntries(database, TABLE_NOTES, query);
        }
    }

    /**
     * Collects notes to upload in two passes over the notes table and returns them in one list.
     */
    public List<CaseNote> getUnsyncedNotes(boolean includePreSubmit) {
        synchronized (dbLock) {
            List<CaseNote> result = new ArrayList<>();
            // The first pass takes every note whose attempt id is -1, whatever its synced flag.
            String query = String.format(Locale.US, "SELECT * FROM %s WHERE %s=-1",
                    TABLE_NOTES, KEY_NOTE_ATTEMPT_ID
            );
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    result.add(readNote(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();

            // The second pass joins unsynced notes to their attempt row and keeps those with a
            // real attempt id whose attempt is finished. Each row is then kept only when
            // hasServerAttempt accepts it, so with includePreSubmit false the attempt must already
            // have a positive online id.
            query = String.format(Locale.US, "SELECT * FROM %s JOIN %s ON %s.%s = %s.%s WHERE %s=0 AND %s.%s<>-2 AND %s.%s=1",
                    TABLE_NOTES,
                    TABLE_ATTEMPTS,
                    TABLE_NOTES, KEY_NOTE_ATTEMPT_ID,
                    TABLE_ATTEMPTS, KEY_ATTEMPT_ID,
                    KEY_NOTE_SYNCED,
                    TABLE_NOTES, KEY_NOTE_ATTEMPT_ID,
                    TABLE_ATTEMPTS, KEY_FINISHED_COL
            );
            cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    int index = cursor.getColumnIndex(KEY_NOTE_ATTEMPT_ID);
                    if (-1 == cursor.getInt(index) || hasServerAttempt(cursor, includePreSubmit))
                        result.add(readNote(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();

            return result;
        }
    }

    /**
     * Commits only when a row with that note id was removed.
     */
    public void deleteNote(int noteId) {

        synchronized (dbLock) {
            String whereClause = String.format(Locale.US, "%s=%d", KEY_NOTE_ID, noteId);
            database.beginTransaction();
            if (database.delete(TABLE_NOTES, whereClause, null) > 0)
                database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Carries the ids of the defendant that an activate method touched. activateDefendant fills
     * activated with the state read before the call; activateDefendantsByStatus leaves it false.
     */
    public static class ActivationResult {
        int addressId;
        int defendantId;
        public boolean activated;
    }

    /**
     * Activates every defendant with the given status, and the addresses they sit at. For each row
     * it sets addresses.activated=1, and it activates the defendant only if not yet active,
     * stamping localDate, or the current time when null. Once set, that date is reused for the
     * remaining rows. One transaction covers all rows and commits if any update hit a row. The
     * result holds the last row's ids, and null means no defendant had the status.
     */
    public ActivationResult activateDefendantsByStatus(int status, Date localDate) {
        synchronized (dbLock) {
            ActivationResult result = null;
            String query = String.format(Locale.US, "SELECT %s,%s,%s FROM %s WHERE %s=%d",
                    KEY_DEFENDANT_ACTIVATED, KEY_DEFENDANT_ADDRESS_ID, KEY_DEFENDANT_ID,
                    TABLE_DEFENDANTS,
                    KEY_STATUS_ID, status
            );
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                database.beginTransaction();
                boolean success = false;
                do {
                    result = new ActivationResult();
                    result.addressId = cursor.getInt(cursor.getColumnIndex(KEY_DEFENDANT_ADDRESS_ID));
                    result.defendantId = cursor.getInt(cursor.getColumnIndex(KEY_DEFENDANT_ID));

                    // activate the address
                    ContentValues values = new ContentValues();
                    values.put(KEY_DEFENDANT_ACTIVATED, 1);

                    String whereClause = String.format(Locale.US, "%s=%d",
                            KEY_ADDRESS_ID, result.addressId
                    );
                    if (database.update(TABLE_ADDRESSES, values, whereClause, null) > 0)
                        success = true;

                    // activate the defendant
                    if (null == localDate)
                        localDate = new Date();
                    ContentValues defendantValues = new ContentValues();
                    defendantValues.put(KEY_DEFENDANT_ACTIVATED, 1);
                    defendantValues.put(KEY_DEFENDANT_ACTIVATED_DATE, localDate.getTime());
                    whereClause = String.format(Locale.US, "%s=%d AND %s=0",
                            KEY_DEFENDANT_ID, result.defendantId,
                            KEY_DEFENDANT_ACTIVATED
                    );
                    if (database.update(TABLE_DEFENDANTS, defendantValues, whereClause, null) > 0)
                        success = true;
                } while (cursor.moveToNext());
                if (success)
                    database.setTransactionSuccessful();
                database.endTransaction();
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Looks up one defendant by address, defendant and case id, and reports whether it was already
     * active. Only when it was not does it activate the address and then the defendant. The
     * defendant update runs only if the address update hit a row, and the transaction commits when
     * both did. An unknown combination returns null.
     */
    public ActivationResult activateDefendant(int addrId, int defId, int caseId) {
        synchronized (dbLock) {
            ActivationResult result = null;
            String query = String.format(Locale.US, "SELECT %s,%s,%s FROM %s WHERE %s=%d AND %s=%d AND %s=%d",
                    KEY_DEFENDANT_ACTIVATED, KEY_DEFENDANT_ADDRESS_ID, KEY_DEFENDANT_ID,
                    TABLE_DEFENDANTS,
                    KEY_DEFENDANT_ADDRESS_ID, addrId,
                    KEY_DEFENDANT_ID, defId,
                    KEY_DEFENDANT_CASE_ID, caseId
            );
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                result = new ActivationResult();
                result.activated = 1 == cursor.getInt(0);
                result.addressId = cursor.getInt(1);
                result.defendantId = cursor.getInt(2);
            }
            cursor.close();
            if (null != result && !result.activated) {
                database.beginTransaction();
                // activate the address
                ContentValues values = new ContentValues();
                values.put(KEY_DEFENDANT_ACTIVATED, 1);

                String whereClause = String.format(Locale.US, "%s=%d",
                        KEY_ADDRESS_ID, result.addressId
                );
                if (database.update(TABLE_ADDRESSES, values, whereClause, null) > 0) {
                    // activate the defendant
                    values = new ContentValues();
                    values.put(KEY_DEFENDANT_ACTIVATED, 1);
                    values.put(KEY_DEFENDANT_ACTIVATED_DATE, new Date().getTime());
                    whereClause = String.format(Locale.US, "%s=%d AND %s=%d AND %s=%d",
                            KEY_DEFENDANT_ADDRESS_ID, addrId,
                            KEY_DEFENDANT_ID, defId,
                            KEY_DEFENDANT_CASE_ID, caseId
                    );
                    if (database.update(TABLE_DEFENDANTS, values, whereClause, null) > 0)
                        database.setTransactionSuccessful();
                }

                database.endTransaction();
            }
            return result;
        }
    }

    /**
     * Takes the address of the job's first defendant row, activates that address, then activates
     * the job's still-inactive defendant rows and records reported in activationReported. Returns
     * true only when both updates hit rows. An unknown job returns false with no writes; an
     * already active job also returns false, and its address update rolls back.
     */
    public boolean activateJob(int jobId, Date localDate, boolean reported) {
        synchronized (dbLock) {
            String query = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d",
                    KEY_DEFENDANT_ADDRESS_ID,
                    TABLE_DEFENDANTS,
                    KEY_DEFENDANT_JOB_ID, jobId
            );

            int addressId = -1;
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                addressId = cursor.getInt(cursor.getColumnIndex(KEY_DEFENDANT_ADDRESS_ID));
            }
            cursor.close();

            if (-1 == addressId)
                return false;

            database.beginTransaction();

            boolean success = false;
            // activate the address
            ContentValues values = new ContentValues();
            values.put(KEY_DEFENDANT_ACTIVATED, 1);

            String whereClause = String.format(Locale.US, "%s=%d",
                    KEY_ADDRESS_ID, addressId
            );
            if (database.update(TABLE_ADDRESSES, values, whereClause, null) > 0) {
                // activate the job's defendant
                if (null == localDate)
                    localDate = new Date();
                values = new ContentValues();
                values.put(KEY_DEFENDANT_ACTIVATED, 1);
                values.put(KEY_DEFENDANT_ACTIVATED_DATE, localDate.getTime());
                values.put(KEY_DEFENDANT_ACTIVATION_REPORTED, reported);
                whereClause = String.format(Locale.US, "%s=%d AND %s=0",
                        KEY_DEFENDANT_JOB_ID, jobId,
                        KEY_DEFENDANT_ACTIVATED
                );
                if (database.update(TABLE_DEFENDANTS, values, whereClause, null) > 0) {
                    database.setTransactionSuccessful();
                    success = true;
                }
            }

            database.endTransaction();

            return success;
        }
    }

    /**
     * Sets confirmed=1 and resets reported to 0, which places the message in getUnreportedMessages
     * until markMessageReported sets reported=1. Commits only if exactly one row matched.
     */
    public void confirmMessage(int messageId) {

        synchronized (dbLock) {

            ContentValues values = new ContentValues();
            values.put(KEY_MSG_CONFIRMED, 1);
            values.put(KEY_MSG_REPORTED, 0);

            database.beginTransaction();

            String whereClause = String.format(Locale.US, "%s=%d", KEY_MSG_ID, messageId);
            int count = database.update(TABLE_MESSAGES, values, whereClause, null);

            if (1 == count)
                database.setTransactionSuccessful();

            database.endTransaction();
        }
    }

    /**
     * Sets readed=1, which removes the message from countUnreadMessages. Commits only on exactly
     * one match.
     */
    public void markMessageRead(int messageId) {
        synchronized (dbLock) {

            ContentValues values = new ContentValues();
            values.put(KEY_MSG_READED, 1);

            database.beginTransaction();

            String whereClause = String.format(Locale.US, "%s=%d", KEY_MSG_ID, messageId);
            int count = database.update(TABLE_MESSAGES, values, whereClause, null);

            if (1 == count)
                database.setTransactionSuccessful();

            database.endTransaction();
        }
    }

    /**
     * Reads columns by position in table order: msgID, rowNumber, message, confirmed, reported,
     * readed. Index 4 (reported) is not copied. Rows come back ordered by rowNumber.
     */
    public List<OutboundMessage> getMessages() {
        synchronized (dbLock) {

            List<OutboundMessage> result = new ArrayList<>();

            String query = String.format(Locale.US, "SELECT * FROM %s ORDER BY %s", TABLE_MESSAGES, KEY_MSG_ROW);
            Cursor cursor = database.rawQuery(query, null);

            if (cursor.moveToFirst()) {

                do {

                    OutboundMessage message = new OutboundMessage();

                    message.id = cursor.getInt(0);
                    message.rowNumber = cursor.getInt(1);
                    message.text = cursor.getString(2);
                    message.isConfirmed = cursor.getInt(3) > 0;
                    message.isRead = cursor.getInt(5) > 0;

                    result.add(message);

                } while (cursor.moveToNext());

            }

            cursor.close();

            return result;

        }
    }

    /**
     * A message saved but never confirmed has reported NULL, not 0, so it stays out of this list
     * until confirmMessage writes 0. isRead is not filled here.
     */
    public List<OutboundMessage> getUnreportedMessages() {
        synchronized (dbLock) {

            List<OutboundMessage> result = new ArrayList<>();

            String query = String.format(Locale.US, "SELECT * FROM %s WHERE %s=1 AND %s=0",
                    TABLE_MESSAGES, KEY_MSG_CONFIRMED, KEY_MSG_REPORTED);
            Cursor cursor = database.rawQuery(query, null);

            if (cursor.moveToFirst()) {

                do {

                    OutboundMessage message = new OutboundMessage();

                    message.id = cursor.getInt(0);
                    message.rowNumber = cursor.getInt(1);
                    message.text = cursor.getString(2);
                    message.isConfirmed = cursor.getInt(3) > 0;

                    result.add(message);

                } while (cursor.moveToNext());

            }

            cursor.close();

            return result;

        }
    }

    public void markMessageReported(int messageId) {

        synchronized (dbLock) {

            ContentValues values = new ContentValues();
            values.put(KEY_MSG_REPORTED, 1);

            String whereClause = String.format(Locale.US, "%s=%d", KEY_MSG_ID, messageId);

            database.beginTransaction();

            int count = database.update(TABLE_MESSAGES, values, whereClause, null);

            if (count > 0)
                database.setTransactionSuccessful();

            database.endTransaction();

        }
    }

    /**
     * Returns the job id of every defendant row, with no filter and in no set order.
     */
    public List<Integer> getAllJobIds() {

        synchronized (dbLock) {
            List<Integer> result = new ArrayList<>();
            String query = String.format(Locale.US, "SELECT %s FROM %s",
                    KEY_DEFENDANT_JOB_ID, TABLE_DEFENDANTS
            );
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    int jobId = cursor.getInt(0);
                    result.add(jobId);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Lists the job ids of every defendant row whose addressID matches. isCompletedWorkComplete
     * uses the size of this list as the count it expects.
     */
    public List<Integer> getJobIdsForAddress(int addrID) {

        synchronized (dbLock) {
            List<Integer> result = new ArrayList<>();
            String query = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d",
                    KEY_DEFENDANT_JOB_ID, TABLE_DEFENDANTS,
                    KEY_DEFENDANT_ADDRESS_ID, addrID
            );
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(0);
                    result.add(id);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Returns the jobs at this address whose receipt has not yet been reported.
     */
    public List<Integer> getPendingJobIds(int addressId) {

        synchronized (dbLock) {
            List<Integer> result = new ArrayList<>();
            String query = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=? AND %s=0",
                    KEY_DEFENDANT_JOB_ID, TABLE_DEFENDANTS,
                    KEY_DEFENDANT_ADDRESS_ID, KEY_DEFENDANT_RECEIVED_REPORTED
            );
            Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(addressId)});
            if (cursor.moveToFirst()) {
                do {
                    result.add(cursor.getInt(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Returns the case id of the first defendant with this job case id, or -1 when none matches.
     * Rows whose jobCaseId still holds the default -1 can match an input of -1.
     */
    public int getCaseIdForJobCase(int jobCaseId) {
        String query = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d",
                KEY_DEFENDANT_CASE_ID, TABLE_DEFENDANTS,
                KEY_DEFENDANT_JOB_CASE_ID, jobCaseId
        );
        Cursor cursor = database.rawQuery(query, null);
        int result = -1;
        if (cursor.moveToFirst())
            result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * Lists the job case id of each defendant at the address, one entry per row and duplicates
     * included. Rows never given a job case id return the column default -1.
     */
    public List<Integer> getJobCaseIds(int addrID) {
        synchronized (dbLock) {
            List<Integer> result = new ArrayList<>();
            String query = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d",
                    KEY_DEFENDANT_JOB_CASE_ID, TABLE_DEFENDANTS,
                    KEY_DEFENDANT_ADDRESS_ID, addrID
            );
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(0);
                    result.add(id);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return result;
        }
    }

    /**
     * True when any completed-work row carries this attempt id.
     */
    public boolean hasCompletedWork(int attemptId) {
        synchronized (dbLock) {
            String whereClause = String.format(Locale.US, "%s=%d",
                    KEY_CW_ATTEMPT_ID, attemptId
            );
            return 0 < DatabaseUtils.queryNumEntries(database, TABLE_COMPLETED_WORK, whereClause);
        }
    }

    /**
     * Upserts completed work keyed by job id, marks the job's defendant completed, and deletes any
     * saved service or non-service draft for the job, all in one transaction. It commits only when
     * the upsert succeeded and exactly one defendant row has the job id, so a job shared by two
     * rows, or one with no row, leaves everything as it was.
     */
    public void saveCompletedWork(ApiResult result) {
        synchronized (dbLock) {

            ContentValues values = new ContentValues();

            // save it
            values.put(KEY_CW_JOB_ID, result.jobId);
            values.put(KEY_CW_SERVER_ID, result.serverId);
            values.put(KEY_CW_ATTEMPT_ID, result.attemptId);
            values.put(KEY_CW_WORK_DETAILS, result.json.toString());

            // Checked before the transaction opens. True means no row exists yet for this job, so
            // the row is inserted rather than updated.
            boolean rowAdded = 0L == DatabaseUtils.queryNumEntries(database,
                    TABLE_COMPLETED_WORK,
                    String.format(Locale.US, "%s=%d",
                            KEY_CW_JOB_ID, result.jobId
                    )
            );

            database.beginTransaction();

            boolean success = false;
            if (rowAdded) {
                if (-1 != database.insert(TABLE_COMPLETED_WORK, null, values))
                    success = true;
                else
                    success = false;
            } else {
                if (1 == database.update(TABLE_COMPLETED_WORK, values,
                        String.format(Locale.US, "%s=%d",
                                KEY_CW_JOB_ID, result.jobId
                        ),
                        null)
                ) {
                    success = true;
                } else {
                    success = false;
                }
            }

            // set defendant completed
            values = new ContentValues();
            values.put(KEY_DEFENDANT_COMPLETED, 1);
            int updated = database.update(TABLE_DEFENDANTS, values,
                    String.format(Locale.US, "%s=%d",
                            KEY_DEFENDANT_JOB_ID, result.jobId
                    ),
                    null);
            if (1 != updated)
                success = false;

            // remove saved work
            database.delete(TABLE_SAVED_SERVICE_WORK,
                    String.format(Locale.US, "%s=%d",
                            KEY_SSW_JOB_ID, result.jobId
                    ),
                    null
            );

            database.delete(TABLE_SAVED_NON_SERVICE_WORK,
                    String.format(Locale.US, "%s=%d",
                            KEY_NSW_JOB_ID, result.jobId
                    ),
                    null
            );

            if (success)
                database.setTransactionSuccessful();

            database.endTransaction();
        }
    }

    /**
     * Returns completed work of finished attempts, skipping rows still on -2, and keeps a row only
     * when hasServerAttempt accepts it, so includePreSubmit decides whether a missing server id is
     * acceptable.
     */
    public List<ApiResult> getFinishedCompletedWork(boolean includePreSubmit) {
        synchronized (dbLock) {
            List<ApiResult> result = new ArrayList<>();
            String query = String.format(Locale.US, "SELECT * FROM %s JOIN %s ON %s.%s = %s.%s WHERE %s.%s<>-2 AND %s.%s=1",
                    TABLE_COMPLETED_WORK,
                    TABLE_ATTEMPTS,
                    TABLE_COMPLETED_WORK, KEY_CW_ATTEMPT_ID,
                    TABLE_ATTEMPTS, KEY_ATTEMPT_ID,
                    TABLE_COMPLETED_WORK, KEY_CW_ATTEMPT_ID,
                    TABLE_ATTEMPTS, KEY_FINISHED_COL
            );
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    if (hasServerAttempt(cursor, includePreSubmit)) {
                        ApiResult work = new ApiResult();
                        work.jobId = cursor.getInt(cursor.getColumnIndex(KEY_CW_JOB_ID));
                        work.serverId = cursor.getInt(cursor.getColumnIndex(KEY_CW_SERVER_ID));
                        work.statusId = cursor.getInt(cursor.getColumnIndex(KEY_CW_STATUS_ID));
                        work.attemptId = cursor.getInt(cursor.getColumnIndex(KEY_CW_ATTEMPT_ID));
                        try {
                            work.json = new JSONObject(cursor.getString(cursor.getColumnIndex(KEY_CW_WORK_DETAILS)));
                        } catch (JSONException e) {
                            // In a do-while, continue jumps to the moveToNext condition, so a row
                            // with unparsable details is skipped and the loop still advances.
                            continue;
                        }
                        result.add(work);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return result;
        }
    }

    /**
     * True when every job at the address has a completed-work row under this attempt. For jobs 11,
     * 12 and 13, the rows with that attempt and jobId IN (11,12,13) must number 3. An address with
     * no jobs gives "IN ()", a count of 0, and so true.
     */
    public boolean isCompletedWorkComplete(int attemptId, int addressID) {

        synchronized (dbLock) {

            List<Integer> jobIds = getJobIdsForAddress(addressID);

            String whereClause = String.format(Locale.US, "%s=%d AND %s IN (%s)",
                    KEY_CW_ATTEMPT_ID, attemptId,
                    KEY_CW_JOB_ID, TextUtils.join(",", jobIds));

            return DatabaseUtils.queryNumEntries(database, TABLE_COMPLETED_WORK, whereClause) == jobIds.size();

        }

    }

    /**
     * Finds the job's service draft when it belongs to the defendant's current attempt or is still
     * pending on -2. Absent details leave json null, and unparsable ones are ignored; completeSave
     * is true only for 1. Null means no such draft exists.
     */
    public ApiResult getSavedServiceWork(Visit defendant) {

        synchronized (dbLock) {

            String query = String.format(Locale.US, "SELECT * FROM %s WHERE %s=%d AND (%s=%d OR %s=-2)",
                    TABLE_SAVED_SERVICE_WORK,
                    KEY_SSW_JOB_ID, defendant.jobId,
                    KEY_SSW_ATTEMPT_ID, defendant.caseAttemptId,
                    KEY_SSW_ATTEMPT_ID
            );

            Cursor cursor = database.rawQuery(query, null);

            ApiResult result = null;
            if (cursor.moveToFirst()) {

                result = new ApiResult();

                result.jobId = cursor.getInt(cursor.getColumnIndex(KEY_SSW_JOB_ID));
                result.serverId = cursor.getInt(cursor.getColumnIndex(KEY_SSW_SERVER_ID));
                result.statusId = cursor.getInt(cursor.getColumnIndex(KEY_SSW_STATUS_ID));
                result.attemptId = cursor.getInt(cursor.getColumnIndex(KEY_SSW_ATTEMPT_ID));
                try {
                    String details = cursor.getString(cursor.getColumnIndex(KEY_SSW_WORK_DETAILS));
                    if (null != details)
                        result.json = new JSONObject(details);
                } catch (JSONException e) {
                    // no effect
                }

                result.completeSave = 1 == cursor.getInt(cursor.getColumnIndex(KEY_SSW_COMPLETE_SAVE));

            }

            cursor.close();

            return result;
        }
    }

    /**
     * Same lookup as getSavedServiceWork, run against the non-service draft table with its own
     * column names.
     */
    public ApiResult getSavedNonServiceWork(Visit defendant) {

        synchronized (dbLock) {

            String query = String.format(Locale.US, "SELECT * FROM %s WHERE %s=%d AND (%s=%d OR %s=-2)",
                    TABLE_SAVED_NON_SERVICE_WORK,
                    KEY_NSW_JOB_ID, defendant.jobId,
                    KEY_NSW_ATTEMPT_ID, defendant.caseAttemptId,
                    KEY_NSW_ATTEMPT_ID
            );

            Cursor cursor = database.rawQuery(query, null);

            ApiResult result = null;
            if (cursor.moveToFirst()) {

                result = new ApiResult();

                result.jobId = cursor.getInt(cursor.getColumnIndex(KEY_NSW_JOB_ID));
                result.serverId = cursor.getInt(cursor.getColumnIndex(KEY_NSW_SERVER_ID));
                result.statusId = cursor.getInt(cursor.getColumnIndex(KEY_NSW_STATUS_ID));
                result.attemptId = cursor.getInt(cursor.getColumnIndex(KEY_NSW_ATTEMPT_ID));
                try {
                    result.json = new JSONObject(cursor.getString(cursor.getColumnIndex(KEY_NSW_WORK_DETAILS)));
                } catch (JSONException e) {
                    // no effect
                }

                result.completeSave = 1 == cursor.getInt(cursor.getColumnIndex(KEY_NSW_COMPLETE_SAVE));

            }

            cursor.close();

            return result;
        }
    }

    /**
     * Commits whether or not a row matched, so deleting a draft that does not exist is harmless.
     */
    public void deleteSavedServiceWork(int jobId) {
        synchronized (dbLock) {
            database.beginTransaction();
            String whereClause = String.format(Locale.US, "%s=%d",
                    KEY_SSW_JOB_ID, jobId
            );
            database.delete(TABLE_SAVED_SERVICE_WORK, whereClause, null);
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    public void deleteSavedNonServiceWork(int jobId) {
        synchronized (dbLock) {
            database.beginTransaction();
            String whereClause = String.format(Locale.US, "%s=%d",
                    KEY_NSW_JOB_ID, jobId
            );
            database.delete(TABLE_SAVED_NON_SERVICE_WORK, whereClause, null);
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Deletes by the autoincrement item id, which getSavedWorkHistory exposes as historyId, not by
     * job id.
     */
    public void deleteSavedWorkHistory(int savedHistoryItemId) {
        synchronized (dbLock) {
            database.beginTransaction();
            String whereClause = String.format(Locale.US, "%s=%d",
                    KEY_SH_ITEM_ID, savedHistoryItemId
            );
            database.delete(TABLE_SAVED_HISTORY, whereClause, null);
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * True when any service draft is tied to this attempt id.
     */
    public boolean hasSavedServiceWork(int attemptId) {
        synchronized (dbLock) {
            String whereClause = String.format(Locale.US, "%s=%d",
                    KEY_SSW_ATTEMPT_ID, attemptId
            );
            return 0 < DatabaseUtils.queryNumEntries(database, TABLE_SAVED_SERVICE_WORK, whereClause);
        }
    }

    /**
     * True when any non-service draft is tied to this attempt id.
     */
    public boolean hasSavedNonServiceWork(int attemptId) {
        synchronized (dbLock) {
            String whereClause = String.format(Locale.US, "%s=%d",
                    KEY_NSW_ATTEMPT_ID, attemptId
            );
            return 0 < DatabaseUtils.queryNumEntries(database, TABLE_SAVED_NON_SERVICE_WORK, whereClause);
        }
    }

    /**
     * Reads by position: sh_itemId, sh_jobId, sh_serverId, sh_statusId, sh_workDetails. attemptId
     * is set to -123, a value that getOnlineAttemptId returns unchanged without a lookup. Rows
     * with unparsable details are skipped.
     */
    public List<ApiResult> getSavedWorkHistory() {
        synchronized (dbLock) {
            List<ApiResult> result = new ArrayList<>();
            String query = String.format(Locale.US, "SELECT * FROM %s",
                    TABLE_SAVED_HISTORY
            );
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    ApiResult savedWork = new ApiResult();
                    savedWork.attemptId = -123;
                    savedWork.historyId = cursor.getInt(0);
                    savedWork.jobId = cursor.getInt(1);
                    savedWork.serverId = cursor.getInt(2);
                    savedWork.statusId = cursor.getInt(3);
                    try {
                        savedWork.json = new JSONObject(cursor.getString(4));
                    } catch (JSONException e) {
                        continue;
                    }
                    result.add(savedWork);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Saves a non-service draft keyed by job id. If a draft already exists and
     * overwriteIfSecondTime is false, the stored draft is kept and the call still counts as a
     * success; otherwise it updates or inserts. The job's service draft is deleted in the same
     * transaction, so through these save methods a job keeps a draft in only one of the two
     * tables.
     */
    public void saveNonServiceWork(ApiResult result, boolean overwriteIfSecondTime) {

        synchronized (dbLock) {

            ContentValues values = new ContentValues();

            values.put(KEY_NSW_JOB_ID, result.jobId);
            values.put(KEY_NSW_SERVER_ID, result.serverId);
            values.put(KEY_NSW_STATUS_ID, result.statusId);
            values.put(KEY_NSW_ATTEMPT_ID, result.attemptId);
            values.put(KEY_NSW_WORK_DETAILS, result.json.toString());
            values.put(KEY_NSW_COMPLETE_SAVE, result.completeSave ? 1 : 0);

            boolean alreadyThere = 0 != DatabaseUtils.queryNumEntries(database, TABLE_SAVED_NON_SERVICE_WORK,
                    String.format(Locale.US, "%s=%d",
                            KEY_NSW_JOB_ID, result.jobId
                    ));

            database.beginTransaction();

            boolean success = false;

            if (alreadyThere) {

                if(!overwriteIfSecondTime) {

                    success = true;

                } else if (1 == database.update(TABLE_SAVED_NON_SERVICE_WORK, values,
                        String.format(Locale.US, "%s=%d",
                                KEY_NSW_JOB_ID, result.jobId
                        ),
                        null)) {

                    success = true;

                }

            } else {

                if (-1 != database.insert(TABLE_SAVED_NON_SERVICE_WORK, null, values)) {

                    success = true;

                }

            }

            // remove saved service work too
            database.delete(TABLE_SAVED_SERVICE_WORK,
                    String.format(Locale.US, "%s=%d",
                            KEY_SSW_JOB_ID, result.jobId),
                    null
            );

            if (success)
                database.setTransactionSuccessful();

            database.endTransaction();

        }

    }

    /**
     * Mirror of saveNonServiceWork with the tables swapped: it writes the service draft and
     * removes the job's non-service draft, with the same overwrite rule.
     */
    public void saveServiceWork(ApiResult result, boolean overwriteIfSecondTime) {

        synchronized (dbLock) {

            ContentValues values = new ContentValues();

            values.put(KEY_SSW_JOB_ID, result.jobId);
            values.put(KEY_SSW_SERVER_ID, result.serverId);
            values.put(KEY_SSW_STATUS_ID, result.statusId);
            values.put(KEY_SSW_ATTEMPT_ID, result.attemptId);
            values.put(KEY_SSW_WORK_DETAILS, result.json.toString());
            values.put(KEY_SSW_COMPLETE_SAVE, result.completeSave ? 1 : 0);

            boolean alreadyThere = 0 != DatabaseUtils.queryNumEntries(database, TABLE_SAVED_SERVICE_WORK,
                    String.format(Locale.US, "%s=%d",
                            KEY_SSW_JOB_ID, result.jobId
                    ));

            database.beginTransaction();

            boolean success = false;

            if (alreadyThere) {

                if(!overwriteIfSecondTime) {

                    success = true;

                } else if (1 == database.update(TABLE_SAVED_SERVICE_WORK, values,
                        String.format(Locale.US, "%s=%d",
                                KEY_SSW_JOB_ID, result.jobId
                        ),
                        null)) {

                    success = true;

                }

            } else {

                if (-1 != database.insert(TABLE_SAVED_SERVICE_WORK, null, values)) {

                    success = true;

                }

            }

            // remove saved non-service work too
            database.delete(TABLE_SAVED_NON_SERVICE_WORK,
                    String.format(Locale.US, "%s=%d",
                            KEY_NSW_JOB_ID, result.jobId),
                    null
            );

            if (success)
                database.setTransactionSuccessful();

            database.endTransaction();

        }

    }

    /**
     * Appends a history row. Unlike the drafts, it never replaces an existing row, so one job can
     * gather many entries, each with its own item id.
     */
    public void saveWorkHistory(ApiResult result) {
        synchronized (dbLock) {
            ContentValues values = new ContentValues();
            values.put(KEY_SH_JOB_ID, result.jobId);
            values.put(KEY_SH_SERVER_ID, result.serverId);
            values.put(KEY_SH_STATUS_ID, result.statusId);
            values.put(KEY_SH_WORK_DETAILS, result.json.toString());
            database.beginTransaction();
            if (-1 != database.insert(TABLE_SAVED_HISTORY, null, values))
                database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Replaces the job's form by deleting and then inserting, without a transaction of its own;
     * both steps run under dbLock. A failed insert leaves the job with no form at all.
     */
    public void saveDynamicForm(int jobId, String jsonObject) {
        synchronized (dbLock) {
            deleteDynamicForm(jobId);
            ContentValues values = new ContentValues();
            values.put(KEY_JOB_ID, jobId);
            values.put(KEY_DYNAMIC_FORM, jsonObject);
            database.insert(TABLE_DYNAMIC_FORMS, null, values);
        }
    }

    /**
     * Fills each defendant's jobAddressID from the addresses row whose addrID equals the
     * defendant's addressID. A defendant whose address is missing gets NULL from the empty
     * subquery. Called from step 31 of onUpgrade, inside its catch.
     */
    private void updateDefendantAddressIds(SQLiteDatabase db) {
        db.beginTransaction();
        String UPDATE_ADDRESS_DEF_ID = String.format(Locale.US, ""
                        + "UPDATE %s SET %s = (SELECT %s FROM %s WHERE %s.%s=%s.%s)",
                TABLE_DEFENDANTS, KEY_DEF_ADDR_NOT_UNIQUE_ID,
                KEY_ADDR_NOT_UNIQUE_ID,
                TABLE_ADDRESSES,
                TABLE_ADDRESSES, KEY_ADDRESS_ID,
                TABLE_DEFENDANTS, KEY_DEFENDANT_ADDRESS_ID
        );
        db.execSQL(UPDATE_ADDRESS_DEF_ID);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns the stored form parsed as JSON, or null when the job has none or the text does not
     * parse. onUpgrade calls it with job 0 as a probe at step 9, where a missing or broken table
     * raises SQLiteException.
     */
    public JSONObject getDynamicForm(int jobId) {
        synchronized (dbLock) {
            if (null == database)
                database = getWritableDatabase();
            String query = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d",
                    KEY_DYNAMIC_FORM, TABLE_DYNAMIC_FORMS,
                    KEY_JOB_ID, jobId
            );
            Cursor cursor = database.rawQuery(query, null);
            JSONObject result = null;
            if (cursor.moveToFirst()) {
                String jsonString = cursor.getString(0);
                try {
                    result = new JSONObject(jsonString);
                } catch (JSONException e) {
                    // no effect
                }
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Has no transaction of its own. Called from deleteJob, it becomes part of that transaction;
     * called from saveDynamicForm, it runs on its own.
     */
    private void deleteDynamicForm(int jobId) {
        synchronized (dbLock) {
            String whereClause = String.format(Locale.US, "%s=%d",
                    KEY_JOB_ID, jobId
            );
            database.delete(TABLE_DYNAMIC_FORMS, whereClause, null);
        }
    }

    /**
     * Counts rows with readed=0. saveMessage inserts new messages with 0, and markMessageRead sets
     * 1.
     */
    public int countUnreadMessages() {

        synchronized (dbLock) {
            return (int) DatabaseUtils.queryNumEntries(database, TABLE_MESSAGES, KEY_MSG_READED + "=" + 0);
        }

    }

    /**
     * With onlyActivated set, only activated addresses count; otherwise every address counts.
     */
    public int countActiveAddresses() {
        int result;
        synchronized (dbLock) {
            // "1 = 1" is a neutral starting condition, so the activated test can always be
            // attached with AND.
            String whereCondition = "1 = 1";
            if (SessionState.onlyActivated)
                whereCondition = String.format(Locale.US, "%s AND %s=1",
                        whereCondition, KEY_ACTIVATED
                );
            result = (int) DatabaseUtils.queryNumEntries(database, TABLE_ADDRESSES, whereCondition);
        }
        return result;
    }

    /**
     * Applies the same onlyActivated rule to defendant rows instead of addresses.
     */
    public int countActiveDefendants() {
        synchronized (dbLock) {
            String whereCondition = "1 = 1";
            if (SessionState.onlyActivated)
                whereCondition = String.format(Locale.US, "%s AND %s=1",
                        whereCondition, KEY_DEFENDANT_ACTIVATED
                );
            return (int) DatabaseUtils.queryNumEntries(database, TABLE_DEFENDANTS, whereCondition);
        }
    }

    /**
     * Counts addresses flagged new, the flag saveAddress sets on first insert and
     * clearNewAddressFlag clears, further limited to activated addresses when onlyActivated is
     * set.
     */
    public int countNewAddresses() {
        synchronized (dbLock) {
            String whereClause = String.format(Locale.US, "%s=%d",
                    KEY_NEW, 1
            );
            if (SessionState.onlyActivated)
                whereClause = String.format(Locale.US, "%s AND %s=1",
                        whereClause, KEY_ACTIVATED
                );
            return (int) DatabaseUtils.queryNumEntries(database, TABLE_ADDRESSES, whereClause);
        }
    }

    /**
     * Counts distinct addresses with at least one corporate defendant. With onlyActivated set this further
     * requires that defendant to be activated.
     */
    public int countCorporateAddresses() {
        synchronized (dbLock) {
            String query = String.format(
                    "SELECT COUNT(DISTINCT %s) FROM %s WHERE %s=1",
                    KEY_DEFENDANT_ADDRESS_ID, TABLE_DEFENDANTS,
                    KEY_DEFENDANT_CORPORATE
            );
            // Gives "... WHERE corporate=1 AND activated=1". Both columns belong to defendants,
            // since this query reads no other table.
            if (SessionState.onlyActivated)
                query = String.format(Locale.US, "%s AND %s=1",
                        query, KEY_DEFENDANT_ACTIVATED
                );
            Cursor cursor = database.rawQuery(query, null);
            int corporate = 0;
            if (cursor.moveToFirst())
                corporate = cursor.getInt(0);
            cursor.close();
            return corporate;
        }
    }

    /**
     * Counts expedited addresses, with the same optional activated restriction as
     * countNewAddresses.
     */
    public int countExpeditedAddresses() {
        synchronized (dbLock) {
            String whereClause = String.format(Locale.US, "%s=%d",
                    KEY_EXPEDITED, 1
            );
            if (SessionState.onlyActivated)
                whereClause = String.format(Locale.US, "%s AND %s=1",
                        whereClause, KEY_ACTIVATED
                );
            return (int) DatabaseUtils.queryNumEntries(database, TABLE_ADDRESSES, whereClause);
        }
    }

    /**
     * Reads only the address fields, by column name, so it works both on getAddressesCursor's
     * joined rows and on getAddress. The new flag is read and discarded, and coordinates,
     * distance, activation, defendants and notes are not set here.
     */
    public ServiceAddress readAddress(Cursor cursor) {
        ServiceAddress address = new ServiceAddress();
        address.id = cursor.getInt(cursor.getColumnIndex(KEY_ADDRESS_ID));
        address.street = cursor.getString(cursor.getColumnIndex(KEY_ADDRESS_1));
        address.suite = cursor.getString(cursor.getColumnIndex(KEY_ADDRESS_2));
        address.city = cursor.getString(cursor.getColumnIndex(KEY_CITY));
        address.state = cursor.getString(cursor.getColumnIndex(KEY_STATE));
        address.zip = cursor.getString(cursor.getColumnIndex(KEY_ZIP));
        address.isExpedited = 1 == cursor.getInt(cursor.getColumnIndex(KEY_EXPEDITED));
        cursor.getInt(cursor.getColumnIndex(KEY_NEW));
        address.jobAddressId = cursor.getInt(cursor.getColumnIndex(KEY_ADDR_NOT_UNIQUE_ID));
        return address;
    }

    /**
     * Builds a Visit from a defendants row by column name. Dates are stored as epoch milliseconds,
     * so the activatedDate 0 that saveAddress writes for inactive rows becomes the epoch start,
     * not null.
     */
    private Visit readDefendant(Cursor cursor) {
        synchronized (dbLock) {
            Visit visit = new Visit();
            visit.defendantId = cursor.getInt(cursor.getColumnIndex(KEY_DEFENDANT_ID));
            visit.defendantName = cursor.getString(cursor.getColumnIndex(KEY_DEFENDANT_NAME));
            visit.fileNumber = cursor.getString(cursor.getColumnIndex(KEY_FILE_NUMBER));
            visit.statusId = cursor.getInt(cursor.getColumnIndex(KEY_STATUS_ID));
            visit.isActivated = 1 == cursor.getInt(cursor.getColumnIndex(KEY_DEFENDANT_ACTIVATED));
            visit.activatedDate = new Date(cursor.getLong(cursor.getColumnIndex(KEY_DEFENDANT_ACTIVATED_DATE)));
            visit.isCompleted = 1 == cursor.getInt(cursor.getColumnIndex(KEY_DEFENDANT_COMPLETED));
            visit.jobId = cursor.getInt(cursor.getColumnIndex(KEY_DEFENDANT_JOB_ID));
            visit.scheduledDate = new Date(cursor.getLong(cursor.getColumnIndex(KEY_DEFENDANT_ASSIGNMENT_DATE)));
            visit.isCorporate = 1 == cursor.getInt(cursor.getColumnIndex(KEY_DEFENDANT_CORPORATE));
            visit.caseId = cursor.getInt(cursor.getColumnIndex(KEY_DEFENDANT_CASE_ID));
            visit.jobCaseId = cursor.getInt(cursor.getColumnIndex(KEY_DEFENDANT_JOB_CASE_ID));
            visit.caseState = cursor.getString(cursor.getColumnIndex(KEY_CAS_COL_STATE));
            visit.caseCounty = cursor.getString(cursor.getColumnIndex(KEY_CAS_COL_COUNTY));
            visit.caseAttemptId = cursor.getInt(cursor.getColumnIndex(KEY_CASE_ATTEMPT_ID));
            visit.jobAddressId = cursor.getInt(cursor.getColumnIndex(KEY_DEF_ADDR_NOT_UNIQUE_ID));
            // saved work columns are only present when joined
            if (cursor.getColumnCount() > 22) {
                visit.hasSavedServiceWork = !cursor.isNull(cursor.getColumnIndex(KEY_SSW_ID));
                visit.hasSavedNonServiceWork = !cursor.isNull(cursor.getColumnIndex(KEY_NSSW_ID));
                // When both drafts exist, the service draft's completeSave is the one used.
                if (visit.hasSavedServiceWork)
                    visit.savedWorkComplete = 1 == cursor.getInt(cursor.getColumnIndex(KEY_SSW_COMPLETE_SAVE));
                else if (visit.hasSavedNonServiceWork)
                    visit.savedWorkComplete = 1 == cursor.getInt(cursor.getColumnIndex(KEY_NSW_COMPLETE_SAVE));
            }
            // getColumnIndex returns -1 when completed work was not joined, as in
            // getDefendantByJobId, so hasCompletedWork is false there.
            visit.hasCompletedWork = -1 != cursor.getColumnIndex(KEY_CW_ID) && !cursor.isNull(cursor.getColumnIndex(KEY_CW_ID));
            return visit;
        }
    }

    /**
     * Saved and completed work are joined on both job id and the defendant's current attempt, so a
     * draft left from another attempt does not show. Defendants match either by job address id or
     * by address id; a job address id of -1 is unknown and matches by address id only.
     */
    private List<Visit> getDefendantsForAddress(ServiceAddress address) {
        synchronized (dbLock) {
            List<Visit> result = new ArrayList<>();
            String query = String.format(Locale.US, "SELECT * FROM %s LEFT OUTER JOIN %s ON (%s.%s = %s.%s AND %s.%s = %s.%s) LEFT OUTER JOIN %s ON (%s.%s = %s.%s AND %s.%s = %s.%s) LEFT OUTER JOIN %s ON (%s.%s = %s.%s AND %s.%s = %s.%s) WHERE (%s.%s = %d AND %s.%s <> -1) OR %s.%s = %d",
                    TABLE_DEFENDANTS,
                    TABLE_SAVED_SERVICE_WORK, TABLE_SAVED_SERVICE_WORK, KEY_SSW_ID, TABLE_DEFENDANTS, KEY_DEFENDANT_JOB_ID,
                    TABLE_SAVED_SERVICE_WORK, KEY_SSW_ATTEMPT_ID, TABLE_DEFENDANTS, KEY_CASE_ATTEMPT_ID,
                    TABLE_SAVED_NON_SERVICE_WORK, TABLE_SAVED_NON_SERVICE_WORK, KEY_NSSW_ID, TABLE_DEFENDANTS, KEY_DEFENDANT_JOB_ID,
                    TABLE_SAVED_NON_SERVICE_WORK, KEY_NSW_ATTEMPT_ID, TABLE_DEFENDANTS, KEY_CASE_ATTEMPT_ID,
                    TABLE_COMPLETED_WORK, TABLE_COMPLETED_WORK, KEY_CW_ID, TABLE_DEFENDANTS, KEY_DEFENDANT_JOB_ID,
                    TABLE_COMPLETED_WORK, KEY_CW_ATTEMPT_ID, TABLE_DEFENDANTS, KEY_CASE_ATTEMPT_ID,
                    TABLE_DEFENDANTS, KEY_DEF_ADDR_NOT_UNIQUE_ID, address.jobAddressId,
                    TABLE_DEFENDANTS, KEY_DEF_ADDR_NOT_UNIQUE_ID,
                    TABLE_DEFENDANTS, KEY_DEFENDANT_ADDRESS_ID, address.id
            );
            // AND binds more tightly than OR, so the appended activated test attaches only to the
            // address id branch of the WHERE.
            if (SessionState.onlyActivated)
                query = String.format(Locale.US, "%s AND %s=1",
                        query, KEY_DEFENDANT_ACTIVATED
                );
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    result.add(readDefendant(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Loads one address with its defendants and notes, or returns null when the id is unknown. The
     * address cursor is closed before the nested queries run.
     */
    public ServiceAddress getAddress(int addrID) {
        synchronized (dbLock) {
            String query = String.format(Locale.US, "SELECT %s AS _id,* FROM %s WHERE %s=%d",
                    KEY_ADDRESS_ID, TABLE_ADDRESSES,
                    KEY_ADDRESS_ID, addrID
            );
            ServiceAddress address = null;
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                address = readAddress(cursor);
                cursor.close();
                address.defendants = getDefendantsForAddress(address);
                List<CaseNote> notes = new ArrayList<>();
                query = String.format(Locale.US, "SELECT * FROM %s WHERE %s=%d",
                        TABLE_NOTES, KEY_NOTE_ADDRESS_ID, address.id
                );
                Cursor notesCursor = database.rawQuery(query, null);
                if (notesCursor.moveToFirst()) {
                    do {
                        CaseNote note = readNote(notesCursor);
                        notes.add(note);
                        // A note marks a defendant completed when its jobIds contain the job and
                        // its attempt is missing or unfinished. For example, a note with jobIds
                        // [5] on unfinished attempt 3 sets isCompleted on job 5's Visit, while a
                        // finished attempt leaves the stored flag as it was.
                        try {
                            // a note of an attempt that is not finished marks its jobs completed
                            for (Visit visit : address.defendants) {
                                for (int i = 0; i < note.jobIds.length(); ++i) {
                                    if (visit.jobId == note.jobIds.getInt(i)) {
                                        ScheduleSlot attempt = getAttemptById(note.localAttemptKey);
                                        if (null == attempt || !attempt.finished)
                                            visit.isCompleted = true;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // no effect
                        }
                    } while (notesCursor.moveToNext());
                }
                notesCursor.close();
                address.notes = notes.toArray(new CaseNote[0]);
            } else {
                cursor.close();
            }
            return address;
        }
    }

    /**
     * Turns getAddressesCursor's rows into ServiceAddress objects with address fields only;
     * defendants and notes stay unset.
     */
    public List<ServiceAddress> getAddresses(String search, FilterType filter, SortOrder sort) {
        synchronized (dbLock) {
            List<ServiceAddress> result = new ArrayList<>();
            Cursor cursor = getAddressesCursor(search, filter, sort);
            if (cursor.moveToFirst()) {
                do {
                    result.add(readAddress(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Builds one SELECT for the address list from the search text, the filter and the sort. While
     * no WHERE exists yet, conditions are appended to the ON clause of the last inner JOIN, where
     * they filter rows as a WHERE would; canAppend tells whether a clause is open to take " AND
     * ...". The caller owns the returned cursor and must close it.
     */
    public Cursor getAddressesCursor(String search, FilterType filter, SortOrder sort) {
        Cursor cursor;
        synchronized (dbLock) {
            // The _id alias gives the rows the column name Android cursor adapters expect, holding
            // the address id.
            String query = String.format(Locale.US, "SELECT DISTINCT %s AS _id,* FROM %s",
                    KEY_ADDRESS_ID, TABLE_ADDRESSES
            );
            boolean joined;
            if (SessionState.onlyActivated) {
                // With onlyActivated set the defendants join is added and "activated=1" is
                // appended to its ON clause. Addresses with no activated defendant then drop out
                // of the inner join.
                query = String.format(Locale.US, "%s AND %s.%s=1",
                        String.format(Locale.US, "%s JOIN %s ON %s.%s = %s.%s",
                                query, TABLE_DEFENDANTS,
                                TABLE_DEFENDANTS, KEY_DEFENDANT_ADDRESS_ID,
                                TABLE_ADDRESSES, KEY_ADDRESS_ID),
                        TABLE_DEFENDANTS, KEY_DEFENDANT_ACTIVATED
                );
                joined = true;
            } else {
                joined = false;
            }
            // once set, further conditions are appended with AND
            boolean canAppend;
            // These three filters test defendant, photo or attempt columns, so they need the
            // defendants join. The other filters test address columns and, with no join, open a
            // WHERE later.
            if (FilterType.FILTER_OVER_5_DAYS != filter && FilterType.FILTER_CORPORATE != filter
                    && FilterType.FILTER_OPEN_ATTEMPTS != filter) {
                canAppend = false;
            } else {
                if (!joined) {
                    query = String.format(Locale.US, "%s JOIN %s ON %s.%s = %s.%s",
                            query, TABLE_DEFENDANTS,
                            TABLE_DEFENDANTS, KEY_DEFENDANT_ADDRESS_ID,
                            TABLE_ADDRESSES, KEY_ADDRESS_ID
                    );
                    joined = true;
                }
                if (FilterType.FILTER_OPEN_ATTEMPTS == filter) {
                    // For open attempts, defendants are joined to their photos (alias POZE) and
                    // each photo to its attempt (alias ATEMPTURI), so only addresses with a photo
                    // tied to an existing attempt row remain. The finished test is added in the
                    // filter switch below.
                    query = String.format(Locale.US, "%s INNER JOIN %s AS ATEMPTURI ON POZE.%s = ATEMPTURI.%s",
                            String.format(Locale.US, "%s INNER JOIN %s AS POZE ON %s.%s = POZE.%s",
                                    query, TABLE_PHOTOS,
                                    TABLE_DEFENDANTS, KEY_DEFENDANT_JOB_ID,
                                    KEY_PHOTO_JOB_ID),
                            TABLE_ATTEMPTS, KEY_PHOTO_ATTEMPT_ID, KEY_ATTEMPT_ID
                    );
                }
                canAppend = true;
            }
            SortOrder sortOrder = sort;
            // Any sort, including the age windows that filter on assignedDate, needs the
            // defendants columns, so the join is added here if still missing.
            if (SortOrder.SORT_NONE != sort && !joined) {
                query = String.format(Locale.US, "%s JOIN %s ON %s.%s = %s.%s",
                        query, TABLE_DEFENDANTS,
                        TABLE_DEFENDANTS, KEY_DEFENDANT_ADDRESS_ID,
                        TABLE_ADDRESSES, KEY_ADDRESS_ID
                );
                joined = true;
                canAppend = true;
            }
            // Search adds one parenthesized OR group. For "Ann" it appends "AND
            // (defendants.defendantName LIKE '%Ann%' OR CAST(defendants.caseID AS TEXT) LIKE
            // 'Ann%' OR CAST(defendants.fileNumber AS TEXT) LIKE 'Ann%' OR addresses.address1 ||
            // addresses.address2 || ' ' LIKE '%Ann%')". Names and street text match anywhere; case
            // and file numbers match only as prefixes.
            if (null != search && !search.isEmpty()) {
                // Doubling each quote keeps the text inside its SQL literal. % and _ are passed
                // through unchanged and act as LIKE wildcards.
                String escaped = search.replaceAll("'", "''");
                // The join always exists before the AND group is written, so the group lands in
                // its ON clause.
                if (!joined) {
                    query = String.format(Locale.US, "%s JOIN %s ON %s.%s = %s.%s",
                            query, TABLE_DEFENDANTS,
                            TABLE_DEFENDANTS, KEY_DEFENDANT_ADDRESS_ID,
                            TABLE_ADDRESSES, KEY_ADDRESS_ID
                    );
                }
                query = String.format(Locale.US, "%s OR %s.%s || %s.%s || ' ' LIKE '%%%s%%'",
                        String.format(Locale.US, "%s OR CAST(%s.%s AS TEXT) LIKE '%s%%'",
                                String.format(Locale.US, "%s OR CAST(%s.%s AS TEXT) LIKE '%s%%'",
                                        String.format(Locale.US, "%s AND (%s.%s LIKE '%%%s%%'",
                                                query, TABLE_DEFENDANTS, KEY_DEFENDANT_NAME, escaped),
                                        TABLE_DEFENDANTS, KEY_DEFENDANT_CASE_ID, escaped),
                                TABLE_DEFENDANTS, KEY_FILE_NUMBER, escaped),
                        TABLE_ADDRESSES, KEY_ADDRESS_1,
                        TABLE_ADDRESSES, KEY_ADDRESS_2, escaped) + ")";
                canAppend = true;
            }
            // This is the query's only WHERE keyword when onlyActivated is set, so every condition
            // added after it uses AND.
            if (SessionState.onlyActivated) {
                query = String.format(Locale.US, "%s WHERE %s.%s=1",
                        query, TABLE_ADDRESSES, KEY_ACTIVATED
                );
                canAppend = true;
            }
            // FILTER_ALL adds nothing. FILTER_CORPORATE and FILTER_OPEN_ATTEMPTS always follow a
            // join, so they can use AND directly.
            switch (filter) {
                case FILTER_OVER_5_DAYS: {
                    // 432000000 ms is five days (5 × 86400000), so the condition keeps jobs
                    // assigned more than five days before now.
                    long limit = new Date().getTime() - 432000000L;
                    if (canAppend) {
                        query = String.format(Locale.US, "%s AND %s < %d", query, KEY_DEFENDANT_ASSIGNMENT_DATE, limit);
                    } else {
                        query = String.format(Locale.US, "%s WHERE %s < %d", query, KEY_DEFENDANT_ASSIGNMENT_DATE, limit);
                        canAppend = true;
                    }
                    break;
                }
                case FILTER_NEW:
                    if (canAppend) {
                        query = String.format(Locale.US, "%s AND %s=1", query, KEY_NEW);
                    } else {
                        query = String.format(Locale.US, "%s WHERE %s=1", query, KEY_NEW);
                        canAppend = true;
                    }
                    break;
                case FILTER_EXPEDITES:
                    if (canAppend) {
                        query = String.format(Locale.US, "%s AND %s=1", query, KEY_EXPEDITED);
                    } else {
                        query = String.format(Locale.US, "%s WHERE %s=1", query, KEY_EXPEDITED);
                        canAppend = true;
                    }
                    break;
                case FILTER_CORPORATE:
                    query = String.format(Locale.US, "%s AND %s=1", query, KEY_DEFENDANT_CORPORATE);
                    break;
                case FILTER_OPEN_ATTEMPTS:
                    // Keeps addresses with at least one photo on an attempt that is still at
                    // finished=0.
                    query = String.format(Locale.US, "%s AND ATEMPTURI.%s=0", query, KEY_FINISHED_COL);
                    break;
                default:
                    break;
            }
            // age ranges filter by assignment date and are not sorted
            switch (sort) {
                case SORT_12: {
                    Date now = new Date();
                    // With one day as 86400000 ms, the window runs from two days back (172800000)
                    // to one day back, inclusive under BETWEEN. A job assigned 36 hours ago falls
                    // inside it.
                    long newest = now.getTime() - 86400000L;
                    long oldest = now.getTime() - 172800000L;
                    if (canAppend)
                        query = String.format(Locale.US, "%s AND %s BETWEEN %d AND %d", query,
                                KEY_DEFENDANT_ASSIGNMENT_DATE, oldest, newest);
                    else
                        query = String.format(Locale.US, "%s WHERE %s BETWEEN %d AND %d", query,
                                KEY_DEFENDANT_ASSIGNMENT_DATE, oldest, newest);
                    // Reset to SORT_NONE, so no ORDER BY is added below.
                    sortOrder = SortOrder.SORT_NONE;
                    break;
                }
                case SORT_35: {
                    Date now = new Date();
                    // The window runs from five days back (432000000) to three days back
                    // (259200000); a job assigned four days ago matches.
                    long newest = now.getTime() - 259200000L;
                    long oldest = now.getTime() - 432000000L;
                    if (canAppend)
                        query = String.format(Locale.US, "%s AND %s BETWEEN %d AND %d", query,
                                KEY_DEFENDANT_ASSIGNMENT_DATE, oldest, newest);
                    else
                        query = String.format(Locale.US, "%s WHERE %s BETWEEN %d AND %d", query,
                                KEY_DEFENDANT_ASSIGNMENT_DATE, oldest, newest);
                    sortOrder = SortOrder.SORT_NONE;
                    break;
                }
                case SORT_5PLUS: {
                    // Same five-day cutoff as FILTER_OVER_5_DAYS. Used together with that filter,
                    // the condition simply appears twice.
                    long limit = new Date().getTime() - 432000000L;
                    if (canAppend)
                        query = String.format(Locale.US, "%s AND %s < %d", query, KEY_DEFENDANT_ASSIGNMENT_DATE, limit);
                    else
                        query = String.format(Locale.US, "%s WHERE %s < %d", query, KEY_DEFENDANT_ASSIGNMENT_DATE, limit);
                    sortOrder = SortOrder.SORT_NONE;
                    break;
                }
                default:
                    break;
            }
            // The query returns one row per jobAddrID, and one per address whose jobAddrID is
            // the unknown -1. SQLite fills the other columns of each group from one of its rows,
            // so the defendant columns used for age sorting come from whichever defendant that
            // row holds.
            String finalQuery = String.format(Locale.US, "%s GROUP BY %s.%s, CASE WHEN %s.%s = -1 THEN %s.%s END",
                    query, TABLE_ADDRESSES, KEY_ADDR_NOT_UNIQUE_ID,
                    TABLE_ADDRESSES, KEY_ADDR_NOT_UNIQUE_ID, TABLE_ADDRESSES, KEY_ADDRESS_ID
            );
            // SORT_NONE, including the age windows reset to it, adds no ORDER BY and leaves rows
            // in SQLite's own output order.
            if (SortOrder.SORT_NONE != sortOrder) {
                String orderBy = "";
                switch (sortOrder) {
                    case SORT_AGE_ASC:
                        orderBy = String.format(Locale.US, "%s.%s", TABLE_DEFENDANTS, KEY_DEFENDANT_ASSIGNMENT_DATE);
                        break;
                    case SORT_AGE_DESC:
                        orderBy = String.format(Locale.US, "%s.%s DESC", TABLE_DEFENDANTS, KEY_DEFENDANT_ASSIGNMENT_DATE);
                        break;
                    case SORT_CITY:
                        orderBy = String.format(Locale.US, "%s.%s", TABLE_ADDRESSES, KEY_CITY);
                        break;
                    case SORT_ADDRESS:
                        orderBy = String.format(Locale.US, "%s.%s, %s.%s",
                                TABLE_ADDRESSES, KEY_ADDRESS_1, TABLE_ADDRESSES, KEY_ADDRESS_2);
                        break;
                    case SORT_DISTANCE:
                        orderBy = String.format(Locale.US, "%s.%s", TABLE_ADDRESSES, KEY_DISTANCE);
                        break;
                    default:
                        break;
                }
                if (!orderBy.isEmpty())
                    finalQuery = String.format(Locale.US, "%s ORDER BY %s", finalQuery, orderBy);
            }
            // The cursor is opened inside the lock but read by the caller after the lock is
            // released.
            cursor = database.rawQuery(finalQuery, null);
        }
        return cursor;
    }

    /**
     * Stores a server address with its defendants and synced notes in one transaction that commits
     * only if every write succeeded. The address row is inserted with new=1 or updated in place,
     * defendants are upserted by job id, and the address's synced notes are replaced by the
     * incoming ones while unsynced local notes remain.
     */
    public void saveAddress(ServiceAddress address) {
        synchronized (dbLock) {

            // address should be activated if defendants are
            boolean activated = false;
            // The address counts as activated when any incoming defendant is. This value is
            // written on update too, so a refresh without active defendants sets the address flag
            // back to 0.
            if (null != address.defendants) {
                for (Visit vis : address.defendants) {
                    if (vis.isActivated) {
                        activated = true;
                        break;
                    }
                }
            }

            // prepare the address values
            ContentValues aValues = new ContentValues();
            aValues.put(KEY_ADDRESS_1, address.street);
            aValues.put(KEY_ADDRESS_2, address.suite);
            aValues.put(KEY_CITY, address.city);
            aValues.put(KEY_STATE, address.state);
            aValues.put(KEY_ZIP, address.zip);
            aValues.put(KEY_EXPEDITED, address.isExpedited ? 1 : 0);
            aValues.put(KEY_ACTIVATED, activated);
            aValues.put(KEY_ADDR_NOT_UNIQUE_ID, address.jobAddressId);

            // see if the address exists already
            boolean addressInserted = false;
            boolean saveFailed = false;
            String query = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d",
                    KEY_ACTIVATED, TABLE_ADDRESSES,
                    KEY_ADDRESS_ID, address.id
            );
            // Only the row count of this lookup matters: an empty result means the address id is
            // new.
            Cursor cursorActivated = database.rawQuery(query, null);
            // save the address
            database.beginTransaction();
            if (null == cursorActivated || 0 == cursorActivated.getCount()) {
                // add new address
                aValues.put(KEY_ADDRESS_ID, address.id);
                // New rows start flagged new. On update aValues has no new column, so the stored
                // flag is kept.
                aValues.put(KEY_NEW, 1);
                addressInserted = true;
                long newRowId = database.insert(TABLE_ADDRESSES, null, aValues);
                // addressInserted is already true on this path, so saveFailed alone carries an
                // insert failure.
                if (-1 == newRowId) {
                    saveFailed = true;
                }
            } else {
                // update existing address
                String whereClause = String.format(Locale.US, "%s=%d",
                        KEY_ADDRESS_ID, address.id
                );
                // The update must hit exactly one row, keyed by addrID.
                if (1 == database.update(TABLE_ADDRESSES, aValues, whereClause, null))
                    addressInserted = true;
                else
                    addressInserted = false;
            }
            cursorActivated.close();
            if (!addressInserted) {
                saveFailed = true;
            }

            // save defendants at one address
            if (!saveFailed) {
                if (null != address.defendants) {
                    for (int i = 0; i < address.defendants.size(); ++i) {
                        Visit visit = address.defendants.get(i);

                        // insert or update the defendant
                        boolean defendantAdded = false;
                        ContentValues dValues = new ContentValues();
                        dValues.put(KEY_DEFENDANT_ADDRESS_ID, address.id);
                        dValues.put(KEY_DEF_ADDR_NOT_UNIQUE_ID, address.jobAddressId);
                        dValues.put(KEY_DEFENDANT_NAME, visit.defendantName);
                        dValues.put(KEY_FILE_NUMBER, visit.fileNumber);
                        dValues.put(KEY_STATUS_ID, visit.statusId);
                        dValues.put(KEY_DEFENDANT_JOB_ID, visit.jobId);
                        dValues.put(KEY_DEFENDANT_ASSIGNMENT_DATE, visit.scheduledDate.getTime());
                        dValues.put(KEY_DEFENDANT_CORPORATE, visit.isCorporate ? 1 : 0);
                        dValues.put(KEY_DEFENDANT_CASE_ID, visit.caseId);
                        dValues.put(KEY_DEFENDANT_JOB_CASE_ID, visit.jobCaseId);
                        dValues.put(KEY_CAS_COL_STATE, visit.caseState);
                        dValues.put(KEY_CAS_COL_COUNTY, visit.caseCounty);
                        // An activatedDate marks the defendant active. Without one it is written
                        // inactive with date 0, on update as well, so a server copy without a date
                        // clears a local activation.
                        if (null != visit.activatedDate) {
                            dValues.put(KEY_DEFENDANT_ACTIVATED, 1);
                            dValues.put(KEY_DEFENDANT_ACTIVATED_DATE, visit.activatedDate.getTime());
                        } else {
                            dValues.put(KEY_DEFENDANT_ACTIVATED, 0);
                            dValues.put(KEY_DEFENDANT_ACTIVATED_DATE, 0);
                        }
                        // see if this defendant already exist
                        query = String.format(Locale.US, "%s=%d",
                                KEY_DEFENDANT_JOB_ID, visit.jobId
                        );
                        // The job id decides between insert and update. The fields set only on
                        // insert (defendant id, completed, the two report flags, received date)
                        // are kept on later saves, so local completion and reporting state survive
                        // a refresh.
                        if (0L == DatabaseUtils.queryNumEntries(database, TABLE_DEFENDANTS, query)) {
                            // no such defendant yet
                            dValues.put(KEY_DEFENDANT_ID, visit.defendantId);
                            dValues.put(KEY_DEFENDANT_COMPLETED, visit.isCompleted);
                            // A defendant that arrives already active counts as reported.
                            // receivedReported starts at 0, so getUnreceivedReports picks the job
                            // up with the insert time as its date.
                            dValues.put(KEY_DEFENDANT_ACTIVATION_REPORTED, null != visit.activatedDate ? 1 : 0);
                            dValues.put(KEY_DEFENDANT_RECEIVED_REPORTED, 0);
                            dValues.put(KEY_DEFENDANT_RECEIVED_DATE, new Date().getTime());
                            // insert them
                            if (-1 != database.insert(TABLE_DEFENDANTS, null, dValues)) {
                                defendantAdded = true;
                            } else {
                                defendantAdded = false;
                            }
                        } else {
                            query = String.format(Locale.US, "%s=%d",
                                    KEY_DEFENDANT_JOB_ID, visit.jobId
                            );
                            // Writes every field in dValues except the insert-only ones, and
                            // exactly one row must carry the job id.
                            if (1 == database.update(TABLE_DEFENDANTS, dValues, query, null))
                                defendantAdded = true;
                            else
                                defendantAdded = false;
                        }
                        if (!defendantAdded) {
                            saveFailed = true;
                        }
                    }
                }
            }

            // populate address notes
            // purge synced notes
            query = String.format(Locale.US, "%s=%d AND %s=1",
                    KEY_NOTE_ADDRESS_ID, address.id,
                    KEY_NOTE_SYNCED
            );
            // Synced notes of this address are removed and re-inserted from the server copy below;
            // notes with synced=0 are left alone.
            database.delete(TABLE_NOTES, query, null);

            // insert notes
            if (null != address.notes) {
                // Server notes go in with synced=1, no job ids and the attempt column default, so
                // getJobIdsForAttempt, which reads synced=0 only, skips them. A failed insert
                // fails the whole save.
                for (CaseNote note : address.notes) {
                    ContentValues noteValues = new ContentValues();
                    noteValues.put(KEY_NOTE_ADDRESS_ID, note.addressId);
                    noteValues.put(KEY_NOTE_CASE_ID, note.caseId);
                    noteValues.put(KEY_NOTE_DATE, note.noteDate.getTime());
                    noteValues.put(KEY_NOTE_TEXT, note.noteText);
                    noteValues.put(KEY_NOTE_SYNCED, 1);
                    if (-1 == database.insert(TABLE_NOTES, null, noteValues))
                        saveFailed = true;
                }
            }

            if (!saveFailed)
                database.setTransactionSuccessful();

            database.endTransaction();
        }
    }

    /**
     * Only a row still flagged new is updated, so repeat calls match nothing and do not commit.
     */
    public void clearNewAddressFlag(int addressID) {
        synchronized (dbLock) {
            ContentValues values = new ContentValues();
            values.put(KEY_NEW, 0);
            String whereClause = String.format(Locale.US, "%s=%d AND %s=1",
                    KEY_ADDRESS_ID, addressID,
                    KEY_NEW
            );
            database.beginTransaction();

            int count = database.update(TABLE_ADDRESSES, values, whereClause, null);
            if (count > 0)
                database.setTransactionSuccessful();

            database.endTransaction();
        }
    }

    /**
     * Commits whether or not the address exists. The values are what getAddressCoordinates reads
     * back.
     */
    public void saveAddressCoordinates(int addressID, double latitude, double longitude) {
        synchronized (dbLock) {
            ContentValues values = new ContentValues();
            values.put(KEY_LAT, latitude);
            values.put(KEY_LON, longitude);
            String whereClause = String.format(Locale.US, "%s=%d",
                    KEY_ADDRESS_ID, addressID
            );
            database.beginTransaction();
            database.update(TABLE_ADDRESSES, values, whereClause, null);
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Stores the distance that SORT_DISTANCE orders by, and commits whether or not the address
     * exists.
     */
    public void saveAddressDistance(int addressID, double distance) {
        synchronized (dbLock) {
            ContentValues values = new ContentValues();
            values.put(KEY_DISTANCE, distance);
            String whereClause = String.format(Locale.US, "%s=%d",
                    KEY_ADDRESS_ID, addressID
            );
            database.beginTransaction();
            database.update(TABLE_ADDRESSES, values, whereClause, null);
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Returns false when the job is unknown or already at that address, because the "<>" test then
     * matches nothing.
     */
    public boolean moveJobToAddress(int jobId, int addressID) {
        synchronized (dbLock) {
            database.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(KEY_DEFENDANT_ADDRESS_ID, addressID);
            String whereClause = String.format(Locale.US, "%s=%d AND %s<>%d",
                    KEY_DEFENDANT_JOB_ID, jobId,
                    KEY_DEFENDANT_ADDRESS_ID, addressID
            );
            boolean success = false;
            if (database.update(TABLE_DEFENDANTS, values, whereClause, null) > 0) {
                database.setTransactionSuccessful();
                success = true;
            }
            database.endTransaction();
            return success;
        }
    }

    /**
     * Removes a job and the rows that depend on it in one transaction: its form, completed work,
     * drafts, optionally photos, then its defendant rows. Addresses left with no defendant are
     * deleted next, and then notes whose address is gone or whose case id belongs to no defendant.
     * The order matters, because each cleanup sees the deletions made before it.
     */
    public void deleteJob(int jobId, boolean clearPhotos) {
        synchronized (dbLock) {
            database.beginTransaction();

            // clear the dynamic form
            deleteDynamicForm(jobId);

            // clear completed work
            database.delete(TABLE_COMPLETED_WORK,
                    String.format(Locale.US, "%s=%d",
                            KEY_CW_JOB_ID, jobId
                    ),
                    null);

            // clear saved work
            database.delete(TABLE_SAVED_SERVICE_WORK,
                    String.format(Locale.US, "%s=%d",
                            KEY_SSW_JOB_ID, jobId
                    ),
                    null);

            database.delete(TABLE_SAVED_NON_SERVICE_WORK,
                    String.format(Locale.US, "%s=%d",
                            KEY_NSW_JOB_ID, jobId
                    ),
                    null);

            // clear photos
            if (clearPhotos) {
                database.delete(TABLE_PHOTOS,
                        String.format(Locale.US, "%s=%d",
                                KEY_PHOTO_JOB_ID, jobId
                        ),
                        null);
            }

            // clear defendant
            String whereClause = String.format(Locale.US, "%s=%d",
                    KEY_DEFENDANT_JOB_ID, jobId
            );

            database.delete(TABLE_DEFENDANTS, whereClause, null);
            // clear empty addresses
            whereClause = String.format(Locale.US, "%s NOT IN (SELECT %s FROM %s)",
                    KEY_ADDRESS_ID, KEY_DEFENDANT_ADDRESS_ID, TABLE_DEFENDANTS
            );
            database.delete(TABLE_ADDRESSES, whereClause, null);
            // clear unlinked notes
            whereClause = String.format(Locale.US, "(%s NOT IN (SELECT %s FROM %s)) OR (%s NOT IN (SELECT %s FROM %s))",
                    KEY_NOTE_ADDRESS_ID, KEY_ADDRESS_ID, TABLE_ADDRESSES,
                    KEY_NOTE_CASE_ID, KEY_DEFENDANT_CASE_ID, TABLE_DEFENDANTS
            );
            // Unsynced notes are also deleted here when their address or case is gone.
            database.delete(TABLE_NOTES, whereClause, null);

            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Prunes photos whose job is gone, then attempts that no photo, defendant or note points at,
     * then every synced note. Photos go first, so an attempt whose last photo was just removed is
     * pruned in the same pass. Nothing commits unless at least one delete removed rows.
     */
    public void cleanLeftovers() {
        synchronized (dbLock) {
            database.beginTransaction();

            // photos of jobs that are gone
            String whereClause = String.format(Locale.US, "%s NOT IN (SELECT %s FROM %s)",
                    KEY_PHOTO_JOB_ID, KEY_DEFENDANT_JOB_ID, TABLE_DEFENDANTS
            );
            int count = database.delete(TABLE_PHOTOS, whereClause, null);
            boolean changed = count > 0;
            Log.d("Attempts", "Cleaned " + count + " leftover photos");

            // attempts nothing refers to
            whereClause = String.format("(%s) AND (%s) AND (%s)",
                    String.format(Locale.US, "%s NOT IN (SELECT %s FROM %s)",
                            KEY_ATTEMPT_ID, KEY_PHOTO_ATTEMPT_ID, TABLE_PHOTOS),
                    String.format(Locale.US, "%s NOT IN (SELECT %s FROM %s)",
                            KEY_ATTEMPT_ID, KEY_CASE_ATTEMPT_ID, TABLE_DEFENDANTS),
                    String.format(Locale.US, "%s NOT IN (SELECT %s FROM %s)",
                            KEY_ATTEMPT_ID, KEY_NOTE_ATTEMPT_ID, TABLE_NOTES)
            );
            count = database.delete(TABLE_ATTEMPTS, whereClause, null);
            if (count > 0)
                changed = true;
            Log.d("Attempts", "Cleaned " + count + " leftover attempts");

            // synced notes
            whereClause = String.format(Locale.US, "%s=1", KEY_NOTE_SYNCED);
            count = database.delete(TABLE_NOTES, whereClause, null);
            if (count > 0)
                changed = true;
            Log.d("Attempts", "Cleaned " + count + " leftover notes");

            if (changed)
                database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Plain holder for one photo row. attemptLocalDbId names the attempt the photo belongs to, and
     * a -2 there is rewritten by replaceTemporaryAttemptId.
     */
    public static class Photo {
        public int jobId;
        public long attemptLocalDbId;
        public Date dateTaken;
        public String latitude;
        public String longitude;
        public String trustFlag;
        public byte[] imageData;
    }

    /**
     * Stores an unsynced photo and returns its new itemID. It returns -1 when the image is missing
     * or empty, which is checked before any write, or when the insert fails. The two row counts
     * are computed and discarded.
     */
    public long insertPhoto(Photo photo) {
        synchronized (dbLock) {
            DatabaseUtils.queryNumEntries(database, TABLE_PHOTOS);
            // check for valid image
            if (null == photo.imageData || 0 == photo.imageData.length)
                return -1;
            ContentValues values = new ContentValues();
            values.put(KEY_PHOTO_JOB_ID, photo.jobId);
            values.put(KEY_PHOTO_SYNCED, 0);
            values.put(KEY_PHOTO_DATE, photo.dateTaken.getTime());
            values.put(KEY_PHOTO_LAT, photo.latitude);
            values.put(KEY_PHOTO_LON, photo.longitude);
            values.put(KEY_PHOTO_TRUST, photo.trustFlag);
            values.put(KEY_PHOTO_ATTEMPT_ID, photo.attemptLocalDbId);
            values.put(KEY_PHOTO_STREAM, photo.imageData);
            database.beginTransaction();
            long index = database.insert(TABLE_PHOTOS, null, values);
            if (-1 != index)
                database.setTransactionSuccessful();
            database.endTransaction();
            DatabaseUtils.queryNumEntries(database, TABLE_PHOTOS);
            return index;
        }
    }

    /**
     * Returns null for an unknown id. The itemID itself is not copied into Photo.
     */
    public Photo getPhoto(int photoId) {
        synchronized (dbLock) {
            Photo photo = null;
            String query = String.format(Locale.US, "SELECT * FROM %s WHERE %s=%d",
                    TABLE_PHOTOS, KEY_PHOTO_ID, photoId
            );
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                photo = new Photo();
                photo.jobId = cursor.getInt(cursor.getColumnIndex(KEY_PHOTO_JOB_ID));
                photo.dateTaken = new Date(cursor.getLong(cursor.getColumnIndex(KEY_PHOTO_DATE)));
                photo.latitude = cursor.getString(cursor.getColumnIndex(KEY_PHOTO_LAT));
                photo.longitude = cursor.getString(cursor.getColumnIndex(KEY_PHOTO_LON));
                photo.trustFlag = cursor.getString(cursor.getColumnIndex(KEY_PHOTO_TRUST));
                photo.attemptLocalDbId = cursor.getLong(cursor.getColumnIndex(KEY_PHOTO_ATTEMPT_ID));
                photo.imageData = cursor.getBlob(cursor.getColumnIndex(KEY_PHOTO_STREAM));
            }
            cursor.close();
            return photo;
        }
    }

    /**
     * Returns -1 when no photo has this id.
     */
    public int getPhotoJobId(int photoId) {
        synchronized (dbLock) {
            int result = -1;
            String query = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d",
                    KEY_PHOTO_JOB_ID, TABLE_PHOTOS,
                    KEY_PHOTO_ID, photoId
            );
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst())
                result = cursor.getInt(cursor.getColumnIndex(KEY_PHOTO_JOB_ID));
            cursor.close();
            return result;
        }
    }

    /**
     * Commits only when a photo row was removed.
     */
    public void deletePhoto(int photoId) {
        synchronized (dbLock) {
            database.beginTransaction();
            if (database.delete(TABLE_PHOTOS,
                    String.format(Locale.US, "%s=%d", KEY_PHOTO_ID, photoId),
                    null) > 0)
                database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Lists unsynced photos whose attempt exists and is finished, excluding photos still on -2.
     * The finished and synced tests sit in the ON clause. The column names differ between the two
     * tables, so none needs a table prefix.
     */
    public List<Integer> getPhotoIdsToSync() {
        synchronized (dbLock) {
            List<Integer> result = new ArrayList<>();
            String query = String.format(Locale.US, "SELECT * FROM %s JOIN %s ON %s=%s AND %s=1 AND %s=0 WHERE %s<>-2",
                    TABLE_PHOTOS,
                    TABLE_ATTEMPTS,
                    KEY_PHOTO_ATTEMPT_ID,
                    KEY_ATTEMPT_ID,
                    KEY_FINISHED_COL,
                    KEY_PHOTO_SYNCED,
                    KEY_PHOTO_ATTEMPT_ID
            );
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    int photoId = cursor.getInt(cursor.getColumnIndex(KEY_PHOTO_ID));
                    result.add(photoId);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Returns the distinct note texts for a service in the given state, plus those with no state,
     * ordered by displayOrder and then by text. DISTINCT with NOCASE merges texts that differ only
     * in letter case. A null state is bound as the string "null", so only rows without a state
     * then match.
     */
    public List<String> getServiceNoteNames(int serviceId, String state) {
        synchronized (dbLock) {
            List<String> result = new ArrayList<>();
            String query = String.format(Locale.US, "SELECT DISTINCT %s COLLATE NOCASE FROM %s WHERE %s=%d AND (%s=? OR %s IS NULL) ORDER BY %s,%s COLLATE NOCASE",
                    KEY_SN_NOTE, TABLE_SERVICE_NOTES,
                    KEY_SN_SERVICE_ID, serviceId,
                    KEY_SN_STATE,
                    KEY_SN_STATE,
                    KEY_SN_ORDER, KEY_SN_NOTE
            );
            Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(state)});
            if (cursor.moveToFirst()) {
                do {
                    String longNote = cursor.getString(0);
                    result.add(longNote);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Replaces the notes of one state. Rows whose state equals the first item's state (or are NULL
     * when that state is null) are deleted, then every item is inserted with its own state. An
     * empty list changes nothing, and insert results are not checked, so the transaction commits
     * regardless.
     */
    public void replaceServiceNotes(List<CustomerRecord> notes) {
        synchronized (dbLock) {
            if (notes.isEmpty())
                return;
            String state = notes.get(0).state;
            database.beginTransaction();
            String whereClause = null == state ? String.format(Locale.US, "%s IS NULL",
                    KEY_SN_STATE
            ) : String.format(Locale.US, "%s=?",
                    KEY_SN_STATE
            );
            String[] whereArgs = null == state ? null : new String[]{state};
            database.delete(TABLE_SERVICE_NOTES, whereClause, whereArgs);
            for (CustomerRecord note : notes) {
                ContentValues values = new ContentValues();
                values.put(KEY_SN_SERVICE_ID, note.serviceId);
                values.put(KEY_SN_STATE, note.state);
                values.put(KEY_SN_NOTE, note.text);
                values.put(KEY_SN_ORDER, note.displayOrder);
                database.insert(TABLE_SERVICE_NOTES, null, values);
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Deletes notes for states that no defendant case uses. Under SQL NOT IN rules, notes with a
     * NULL state are kept, and if any defendant's caseState is NULL the test is never true, so
     * nothing is deleted.
     */
    public void deleteUnusedServiceNotes() {
        synchronized (dbLock) {
            database.beginTransaction();
            String whereClause = String.format(Locale.US, "%s NOT IN (SELECT DISTINCT %s FROM %s)",
                    KEY_SN_STATE, KEY_CAS_COL_STATE, TABLE_DEFENDANTS
            );
            if (database.delete(TABLE_SERVICE_NOTES, whereClause, null) > 0)
                database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Lists states named by defendant cases or by addresses that have no service notes yet. The
     * subqueries drop NULL states so the NOT IN tests can be true, and UNION removes duplicates
     * across the two sources. NULL and empty values are skipped in the loop.
     */
    public List<String> getStatesInUse() {
        synchronized (dbLock) {
            List<String> result = new ArrayList<>();
            String query = String.format(Locale.US, "SELECT DISTINCT %s FROM %s WHERE %s NOT IN (SELECT DISTINCT %s FROM %s WHERE %s IS NOT NULL) UNION SELECT DISTINCT %s FROM %s WHERE %s NOT IN (SELECT DISTINCT %s FROM %s WHERE %s IS NOT NULL)",
                    KEY_CAS_COL_STATE, TABLE_DEFENDANTS,
                    KEY_CAS_COL_STATE,
                    KEY_SN_STATE, TABLE_SERVICE_NOTES, KEY_SN_STATE,
                    KEY_STATE, TABLE_ADDRESSES,
                    KEY_STATE,
                    KEY_SN_STATE, TABLE_SERVICE_NOTES, KEY_SN_STATE
            );
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    if (!cursor.isNull(0)) {
                        String state = cursor.getString(0);
                        if (!state.isEmpty()) {
                            result.add(state);
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Combines the job ids from the attempt's unsynced notes, parsed from their JSON text, with
     * those of its completed work. A job that has both appears twice.
     */
    public ArrayList<Integer> getJobIdsForAttempt(int localAttemptId) {
        synchronized (dbLock) {
            ArrayList<Integer> result = new ArrayList<>();
            String query = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=0 AND %s=%d",
                    KEY_NOTE_JOB_IDS, TABLE_NOTES,
                    KEY_NOTE_SYNCED,
                    KEY_NOTE_ATTEMPT_ID, localAttemptId
            );
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    String jobIdsString = cursor.getString(cursor.getColumnIndex(KEY_NOTE_JOB_IDS));
                    if (null != jobIdsString) {
                        try {
                            JSONArray jobIdsArray = new JSONArray(jobIdsString);
                            for (int i = 0; i < jobIdsArray.length(); ++i)
                                result.add(jobIdsArray.getInt(i));
                        } catch (JSONException e) {
                            // no effect
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            query = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d",
                    KEY_CW_JOB_ID, TABLE_COMPLETED_WORK,
                    KEY_CW_ATTEMPT_ID, localAttemptId
            );
            cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    int jobId = cursor.getInt(0);
                    result.add(jobId);
                } while (cursor.moveToNext());
            }
            cursor.close();

            return result;
        }
    }

    /**
     * Lists active defendants whose activation has not been reported, with the activation time
     * read back from epoch milliseconds.
     */
    public List<TimestampedRecord> getUnreportedActivations() {
        synchronized (dbLock) {
            List<TimestampedRecord> result = new ArrayList<>();
            String query = String.format(Locale.US, "SELECT %s,%s FROM %s WHERE %s=1 AND %s=0",
                    KEY_DEFENDANT_JOB_ID, KEY_DEFENDANT_ACTIVATED_DATE,
                    TABLE_DEFENDANTS,
                    KEY_DEFENDANT_ACTIVATED, KEY_DEFENDANT_ACTIVATION_REPORTED
            );
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    TimestampedRecord job = new TimestampedRecord();
                    job.jobId = cursor.getInt(0);
                    job.date = new Date(cursor.getLong(1));
                    result.add(job);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Commits when at least one defendant row carries the job id.
     */
    public void markActivationReported(int jobId) {
        synchronized (dbLock) {
            ContentValues values = new ContentValues();
            values.put(KEY_DEFENDANT_ACTIVATION_REPORTED, 1);
            String whereClause = String.format(Locale.US, "%s=%d",
                    KEY_DEFENDANT_JOB_ID, jobId
            );

            database.beginTransaction();

            if (database.update(TABLE_DEFENDANTS, values, whereClause, null) > 0) {
                database.setTransactionSuccessful();
            }

            database.endTransaction();
        }
    }

    /**
     * Lists jobs whose receipt is unreported, dated with the time saveAddress first inserted them.
     */
    public List<TimestampedRecord> getUnreceivedReports() {
        synchronized (dbLock) {
            List<TimestampedRecord> result = new ArrayList<>();
            String query = String.format(Locale.US, "SELECT %s,%s FROM %s WHERE %s=0",
                    KEY_DEFENDANT_JOB_ID, KEY_DEFENDANT_RECEIVED_DATE,
                    TABLE_DEFENDANTS,
                    KEY_DEFENDANT_RECEIVED_REPORTED
            );
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    TimestampedRecord job = new TimestampedRecord();
                    job.jobId = cursor.getInt(0);
                    job.date = new Date(cursor.getLong(1));
                    result.add(job);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Builds one IN list: for jobs 3 and 8 the builder holds "jobId IN (3,8," and the trailing
     * comma is replaced, giving "jobId IN (3,8)". The update commits whatever it matched.
     */
    public void markReceivedReported(List<TimestampedRecord> receivedDates) {
        synchronized (dbLock) {
            ContentValues values = new ContentValues();
            values.put(KEY_DEFENDANT_RECEIVED_REPORTED, 1);

            StringBuilder builder = new StringBuilder(String.format(Locale.US, "%s IN (", KEY_DEFENDANT_JOB_ID));
            for (TimestampedRecord item : receivedDates) {
                builder.append(item.jobId).append(",");
            }
            builder = new StringBuilder(builder.substring(0, builder.length() - 1) + ")");

            database.beginTransaction();
            database.update(TABLE_DEFENDANTS, values, builder.toString(), null);
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Deletes the job's completed work and clears the completed flag. Drafts that
     * saveCompletedWork deleted earlier are not restored.
     */
    public void markJobUncompleted(int jobId) {
        synchronized (dbLock) {
            database.beginTransaction();

            // delete the completed work record for jobId
            database.delete(TABLE_COMPLETED_WORK,
                    String.format(Locale.US, "%s=%d",
                            KEY_CW_JOB_ID, jobId
                    ),
                    null);

            // mark defendant uncompleted
            ContentValues values = new ContentValues();
            values.put(KEY_DEFENDANT_COMPLETED, 0);
            String whereClause = String.format(Locale.US, "%s=%d",
                    KEY_DEFENDANT_JOB_ID, jobId
            );
            database.update(TABLE_DEFENDANTS, values, whereClause, null);
            database.setTransactionSuccessful();

            database.endTransaction();
        }
    }

    /**
     * Queries without the work joins, so readDefendant leaves the draft and completed-work flags
     * false.
     */
    public Visit getDefendant(int addressID, int defendantID, int caseID) {
        synchronized (dbLock) {
            Visit result = null;
            String query = String.format(Locale.US, "SELECT * FROM %s WHERE %s=%d AND %s=%d AND %s=%d",
                    TABLE_DEFENDANTS,
                    KEY_DEFENDANT_ADDRESS_ID, addressID,
                    KEY_DEFENDANT_ID, defendantID,
                    KEY_DEFENDANT_CASE_ID, caseID
            );
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                result = readDefendant(cursor);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Joins both draft tables on job id only, not on attempt as getDefendantsForAddress does, so a
     * draft from any attempt sets the flags. Completed work is not joined.
     */
    public Visit getDefendantByJobId(int jobId) {
        synchronized (dbLock) {
            Visit result = null;
            String query = String.format(Locale.US, "SELECT * FROM %s LEFT OUTER JOIN %s ON %s.%s = %s.%s LEFT OUTER JOIN %s ON %s.%s = %s.%s WHERE %s.%s = %d",
                    TABLE_DEFENDANTS,
                    TABLE_SAVED_SERVICE_WORK, TABLE_SAVED_SERVICE_WORK, KEY_SSW_ID, TABLE_DEFENDANTS, KEY_DEFENDANT_JOB_ID,
                    TABLE_SAVED_NON_SERVICE_WORK, TABLE_SAVED_NON_SERVICE_WORK, KEY_NSSW_ID, TABLE_DEFENDANTS, KEY_DEFENDANT_JOB_ID,
                    TABLE_DEFENDANTS, KEY_DEFENDANT_JOB_ID, jobId
            );
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                result = readDefendant(cursor);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Returns the first defendant with this status, or null.
     */
    public Visit getDefendantByStatus(int statusId) {
        synchronized (dbLock) {
            Visit result = null;
            String query = String.format(Locale.US, "SELECT * FROM %s WHERE %s=%d",
                    TABLE_DEFENDANTS, KEY_STATUS_ID, statusId
            );
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst())
                result = readDefendant(cursor);
            cursor.close();
            return result;
        }
    }

    /**
     * Upserts a message by id. New rows start unconfirmed and unread, with reported left NULL.
     * Updates write only id, row number and text, so the local flags survive. The existence cursor
     * is read before the transaction opens.
     */
    public void saveMessage(OutboundMessage message) {
        synchronized (dbLock) {
            ContentValues values = new ContentValues();
            values.put(KEY_MSG_ID, message.id);
            values.put(KEY_MSG_ROW, message.rowNumber);
            values.put(KEY_MSG_TEXT, message.text);
            // check if we have it
            String query = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d",
                    KEY_MSG_CONFIRMED, TABLE_MESSAGES,
                    KEY_MSG_ID, message.id
            );
            Cursor cursor = database.rawQuery(query, null);
            // save the message
            boolean saveError = false;
            database.beginTransaction();
            if (0 == cursor.getCount()) {
                // add new message
                values.put(KEY_MSG_CONFIRMED, 0);
                values.put(KEY_MSG_READED, 0);
                if (-1 == database.insert(TABLE_MESSAGES, null, values))
                    saveError = true;
            } else {
                // update existing message
                String whereClause = String.format(Locale.US, "%s=%d",
                        KEY_MSG_ID, message.id
                );
                if (1 != database.update(TABLE_MESSAGES, values, whereClause, null))
                    saveError = true;
            }
            cursor.close();
            if (!saveError)
                database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Detaches the job from its attempt without deleting any work rows, and commits when a row
     * matched.
     */
    public void clearAttemptForJob(int jobId) {
        synchronized (dbLock) {

            database.beginTransaction();

            ContentValues values = new ContentValues();
            values.put(KEY_CASE_ATTEMPT_ID, -1);
            int count = database.update(TABLE_DEFENDANTS, values,
                    String.format(Locale.US, "%s=%d",
                            KEY_DEFENDANT_JOB_ID, jobId
                    ),
                    null
            );

            if (count > 0)
                database.setTransactionSuccessful();

            database.endTransaction();
        }
    }

    /**
     * Like getStatesInUse but without the service-notes test: every distinct, non-empty state from
     * cases and addresses.
     */
    public List<String> getKnownStates() {
        synchronized (dbLock) {
            List<String> result = new ArrayList<>();
            String query = String.format(Locale.US, "SELECT DISTINCT %s FROM %s UNION SELECT DISTINCT %s FROM %s",
                    KEY_CAS_COL_STATE, TABLE_DEFENDANTS,
                    KEY_STATE, TABLE_ADDRESSES
            );
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    if (!cursor.isNull(0)) {
                        String state = cursor.getString(0);
                        if (!state.isEmpty()) {
                            result.add(state);
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Commits only when at least one archived license was removed.
     */
    public void deleteArchivedLicenses() {
        synchronized (dbLock) {
            database.beginTransaction();
            int deletions = database.delete(TABLE_MY_LICENSES, String.format("%s=1", KEY_LIC_COL_ARCHIVED), null);
            if (deletions > 0)
                database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Upserts every type by Id, then deletes archived types, so an archived type that is sent in
     * is removed locally. Types missing from the collection stay in the table.
     */
    public void replaceLicenseTypes(Collection<SyncSettings> types) {
        synchronized (dbLock) {
            database.beginTransaction();

            for (SyncSettings item : types) {
                ContentValues values = new ContentValues();
                values.put(KEY_LIC_TYPE_ID, item.id);
                values.put(KEY_LIC_COL_TYPE_NAME, item.name);
                values.put(KEY_NUMBER_MANDATORY, item.numberMandatory);
                values.put(KEY_LIC_TYPE_ARCHIVED, item.archived);
                database.insertWithOnConflict(TABLE_LICENSE_TYPES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }

            // clear archived
            database.delete(TABLE_LICENSE_TYPES, String.format("%s = 1", KEY_LIC_TYPE_ARCHIVED), null);

            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    public long countLicenseTypes() {
        synchronized (dbLock) {
            return DatabaseUtils.queryNumEntries(database, TABLE_LICENSE_TYPES, "1=1");
        }
    }

    /**
     * Runs migrateLegacyLicenses in a transaction outside dbLock. Any exception is logged and
     * skips setTransactionSuccessful, so the endTransaction in finally rolls the migration back.
     */
    public void upgradeLicenseTable() {
        try {
            database.beginTransaction();
            migrateLegacyLicenses();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("upgradeLicenseTable", e.getMessage());
        } finally {
            database.endTransaction();
        }
    }

    // check if we need to move data from licenses to newLicenses
    private void migrateLegacyLicenses() {
        // check if the table is there
        String query = "SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = 'licenses'";
        // sqlite_master lists every table, so no row named licenses means there is no legacy data
        // to move.
        Cursor tableCheck = database.rawQuery(query, null);
        if (0 == tableCheck.getCount()) {
            // nothing to upgrade
            tableCheck.close();
            return;
        }
        tableCheck.close();

        // now check if we have anything there
        long licensesFound = DatabaseUtils.queryNumEntries(database, TABLE_MY_LICENSES, "1=1");
        if (0 < licensesFound) {
            // we have what we need in newLicenses
            // we remove old licenses and move on
            database.execSQL("DROP TABLE IF EXISTS licenses");
            return;
        }

        // read licenses from old format
        query = String.format("SELECT * FROM %s", "licenses");
        // Old rows are read by position: column 0 is read and discarded, 1 holds the default flag
        // as text for Boolean.parseBoolean, 2 the server name, 3 the type name, 4 the number.
        Cursor licensesCursor = database.rawQuery(query, null);
        List<ServerConfig> supportedLicenses = new ArrayList<>();
        if (licensesCursor.moveToFirst()) {
            do {
                ServerConfig license = new ServerConfig();
                licensesCursor.getInt(0);
                license.isDefault = Boolean.parseBoolean(licensesCursor.getString(1));
                license.serverName = licensesCursor.getString(2);
                license.typeName = licensesCursor.getString(3);
                license.number = licensesCursor.getString(4);
                supportedLicenses.add(license);
            } while (licensesCursor.moveToNext());
        }
        licensesCursor.close();

        // save new licenses
        for (ServerConfig license : supportedLicenses) {
            // get type id from type name
            query = String.format("SELECT %s FROM %s WHERE %s LIKE ?",
                    KEY_LIC_TYPE_ID, TABLE_LICENSE_TYPES,
                    KEY_LIC_COL_TYPE_NAME
            );
            // Type names are matched with LIKE, which is case-insensitive for ASCII, against
            // licenseTypes. A license whose type is not found is skipped and is lost when the old
            // table is dropped below.
            Cursor typesCursor = database.rawQuery(query, new String[]{String.valueOf(license.typeName)});
            if (typesCursor.moveToFirst()) {
                Status incomingLicense = new Status();
                incomingLicense.id = 0;
                incomingLicense.number = license.number;
                incomingLicense.typeId = typesCursor.getInt(0);
                incomingLicense.serverName = license.serverName;
                incomingLicense.isDefault = license.isDefault;
                // save the license
                insertLicense(incomingLicense);
            }
            typesCursor.close();
        }

        // drop licenses table
        database.execSQL("DROP TABLE IF EXISTS licenses");
    }

    /**
     * Replaces all licenses: the delete and every insert share one transaction. "&=" keeps
     * inserting after a failure, but any failure rolls everything back, the old rows included.
     */
    public void saveNewLicenses(Collection<Status> licenses) {
        synchronized (dbLock) {
            database.beginTransaction();
            database.delete(TABLE_MY_LICENSES, "1=1", null);
            boolean success = true;
            for (Status item : licenses) {
                success &= insertLicense(item);
            }
            if (success)
                database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * A null number is stored as an empty string, and booleans are stored as 1 or 0. Returns false
     * when the insert fails.
     */
    private boolean insertLicense(Status license) {
        synchronized (dbLock) {
            ContentValues values = new ContentValues();
            values.put(KEY_LICENSE_ID, license.id);
            values.put(KEY_LIC_COL_DEFAULT, license.isDefault);
            values.put(KEY_LIC_COL_SERVER_NAME, license.serverName);
            values.put(KEY_LIC_COL_TYPE_ID, license.typeId);
            values.put(KEY_LIC_COL_NUMBER, null == license.number ? "" : license.number);
            values.put(KEY_LIC_COL_ARCHIVED, license.isArchived);
            values.put(KEY_LIC_COL_EDITED, license.isEdited);
            values.put(KEY_LIC_COL_STATE_ID, license.stateId);
            values.put(KEY_LIC_COL_COUNTY_ID, license.countyId);
            values.put(KEY_LIC_COL_COUNTY_NAME, license.notaryCounty);
            long index = database.insert(TABLE_MY_LICENSES, null, values);
            return -1 != index;
        }
    }

    /**
     * Joins each license to its type, which drops licenses whose type is missing. Columns are read
     * by position: 0-9 are the newLicenses columns in creation order and 10-11 the type's Id and
     * Name, so index 11 holds the type name.
     */
    public List<Status> getNewLicenses(boolean includeArchived) {
        synchronized (dbLock) {
            List<Status> result = new ArrayList<>();
            String where = "";
            if (!includeArchived)
                where = String.format("WHERE %s.%s=0",
                        TABLE_MY_LICENSES, KEY_LIC_COL_ARCHIVED
                );
            String query = String.format(Locale.US, "SELECT * FROM %s JOIN %s ON %s.%s = %s.%s %s",
                    TABLE_MY_LICENSES,
                    TABLE_LICENSE_TYPES,
                    TABLE_MY_LICENSES, KEY_LIC_COL_TYPE_ID,
                    TABLE_LICENSE_TYPES, KEY_LIC_TYPE_ID,
                    where
            );
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    Status item = new Status();
                    item.id = cursor.getInt(0);
                    item.isDefault = 1 == cursor.getInt(1);
                    item.serverName = cursor.getString(2);
                    item.typeId = cursor.getInt(3);
                    item.number = cursor.getString(4);
                    item.isArchived = 1 == cursor.getInt(5);
                    item.isEdited = 1 == cursor.getInt(6);
                    item.stateId = cursor.getInt(7);
                    item.countyId = cursor.getInt(8);
                    item.notaryCounty = cursor.getString(9);
                    if (cursor.getColumnCount() > 10)
                        item.typeName = cursor.getString(11);
                    result.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Both lookup tables keep their label in "name", so this getter and getCountyNameColumn return
     * the same string.
     */
    public static String getStateNameColumn() {
        return KEY_NAME;
    }

    public static String getCountyNameColumn() {
        return KEY_NAME;
    }

    /**
     * Upserts each state and its counties by id inside one transaction, and stops at the first
     * failed write, which rolls back everything. States or counties missing from the input are
     * kept.
     */
    public void replaceUsStates(SparseArray<ValidationResult> states) {
        synchronized (dbLock) {
            database.beginTransaction();
            boolean success = true;
            for (int i = 0; i < states.size(); ++i) {
                if (!success)
                    break;
                ValidationResult state = states.valueAt(i);
                ContentValues values = new ContentValues();
                values.put(KEY_NORMAL_ID, state.id);
                values.put(KEY_NAME, state.name);
                if (-1 != database.insertWithOnConflict(TABLE_US_STATES, null, values, SQLiteDatabase.CONFLICT_REPLACE)) {
                    for (ErrorInfo item : state.counties) {
                        ContentValues countyValues = new ContentValues();
                        countyValues.put(KEY_NORMAL_ID, item.id);
                        countyValues.put(KEY_STATE_ID, item.stateId);
                        countyValues.put(KEY_NAME, item.name);
                        if (-1 == database.insertWithOnConflict(TABLE_US_COUNTIES, null, countyValues, SQLiteDatabase.CONFLICT_REPLACE)) {
                            success = false;
                            break;
                        }
                    }
                } else {
                    success = false;
                }
            }
            if (success)
                database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Each table starts with one "Select" placeholder row, so more than one row in both means real
     * data has been loaded. After clearAllTables both are empty, and this returns true.
     */
    public boolean needsStatesUpdate() {
        synchronized (dbLock) {
            if (DatabaseUtils.queryNumEntries(database, TABLE_US_STATES, "1=1") > 1L
                    && DatabaseUtils.queryNumEntries(database, TABLE_US_COUNTIES, "1=1") > 1L)
                return false;
            return true;
        }
    }

    /**
     * Replaces the job's history row. sqlEscapeString wraps the JSON in single quotes and doubles
     * any quote inside, so text such as it's stays one SQL literal.
     */
    public void saveAttemptHistory(int jobId, JSONArray history) {
        synchronized (dbLock) {
            database.beginTransaction();
            String attempts = history.toString();
            attempts = DatabaseUtils.sqlEscapeString(attempts);
            attempts = String.format(Locale.US, "INSERT OR REPLACE INTO %s (%s, %s) VALUES(%d, %s)",
                    TABLE_ATTEMPTS_HISTORY, KEY_ATH_JOB_ID, KEY_ATH_HISTORY_OBJECT,
                    jobId, attempts
            );
            database.execSQL(attempts);
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Concatenates the history arrays of the given jobs into one array in cursor order. A row that
     * fails to parse is logged and skipped, and an empty job list gives "IN ()" and an empty
     * result.
     */
    public JSONArray getAttemptsHistory(List<Integer> allJobsIds) {
        synchronized (dbLock) {
            JSONArray result = new JSONArray();
            String query = String.format(Locale.US, "SELECT %s FROM %s WHERE %s IN (%s)",
                    KEY_ATH_HISTORY_OBJECT, TABLE_ATTEMPTS_HISTORY,
                    KEY_ATH_JOB_ID, TextUtils.join(",", allJobsIds)
            );
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    try {
                        JSONArray part = new JSONArray(cursor.getString(0));
                        for (int i = 0; i < part.length(); ++i)
                            result.put(part.get(i));
                    } catch (JSONException e) {
                        Log.e("attemptHistoryForJobId", e.getLocalizedMessage());
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return result;
        }
    }

    /**
     * The caller must close the cursor. It includes the id-0 placeholder row.
     */
    public Cursor getUsStatesCursor() {
        synchronized (dbLock) {
            Cursor result;
            String query = String.format("SELECT * FROM %s", TABLE_US_STATES);
            result = database.rawQuery(query, null);
            return result;
        }
    }

    /**
     * IN (0, stateId) adds the placeholder county, whose stateId is 0, to the state's own
     * counties; for stateId 6 the query ends "WHERE stateId IN (0, 6)".
     */
    public Cursor getCountiesForState(int stateId) {
        synchronized (dbLock) {
            Cursor result;
            String query = String.format(Locale.US, "SELECT * FROM %s WHERE %s IN (0, %d)",
                    TABLE_US_COUNTIES, KEY_STATE_ID, stateId
            );
            result = database.rawQuery(query, null);
            return result;
        }
    }

    /**
     * Selects counties by the state's stored name, so it returns nothing until the states table
     * holds a row with that name.
     */
    public Cursor getNewYorkCounties() {
        synchronized (dbLock) {
            Cursor result;
            String query = String.format("SELECT * FROM %s WHERE %s IN (SELECT %s FROM %s WHERE %s='New York')",
                    TABLE_US_COUNTIES, KEY_STATE_ID,
                    KEY_NORMAL_ID, TABLE_US_STATES,
                    KEY_NAME
            );
            result = database.rawQuery(query, null);
            return result;
        }
    }

    /**
     * Reads by position: Id, Name, NumberMandatory, Archived, the order the table was created in.
     */
    public List<SyncSettings> getLicenseTypes() {
        synchronized (dbLock) {
            List<SyncSettings> result = new ArrayList<>();
            String query = String.format("SELECT * FROM %s", TABLE_LICENSE_TYPES);
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    SyncSettings item = new SyncSettings();
                    item.id = cursor.getInt(0);
                    item.name = cursor.getString(1);
                    item.numberMandatory = 1 == cursor.getInt(2);
                    item.archived = 1 == cursor.getInt(3);
                    result.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Marks the attempt finished. Only when the attempt row exists does it discard the attempt's
     * saved drafts and set its defendants back to attempt -1 and not completed. Completed work,
     * photos and notes stay, and the finished-only sync getters return them from then on.
     */
    public void closeAttempt(int attemptLocalDbId) {
        synchronized (dbLock) {

            database.beginTransaction();

            ContentValues values = new ContentValues();
            values.put(KEY_FINISHED_COL, 1);

            String whereClause = String.format(Locale.US, "%s=%d",
                    KEY_ATTEMPT_ID, attemptLocalDbId
            );

            Log.d("Attempts", "Closing attempt " + attemptLocalDbId);

            if (database.update(TABLE_ATTEMPTS, values, whereClause, null) > 0) {

                int count = database.delete(TABLE_SAVED_SERVICE_WORK,
                        String.format(Locale.US, "%s=%s",
                                KEY_SSW_ATTEMPT_ID, attemptLocalDbId
                        ),
                        null
                );

                if(count > 0) {
                    Log.d("Attempts", "Discarded " + count + " saved service work");
                }

                count = database.delete(TABLE_SAVED_NON_SERVICE_WORK,
                        String.format(Locale.US, "%s=%s",
                                KEY_NSW_ATTEMPT_ID, attemptLocalDbId
                        ),
                        null
                );

                if(count > 0) {
                    Log.d("Attempts", "Discarded " + count + " saved non-service work");
                }

                database.setTransactionSuccessful();

                // clear attempt ID for defendants
                ContentValues defendantValues = new ContentValues();
                defendantValues.put(KEY_DEFENDANT_COMPLETED, 0);
                defendantValues.put(KEY_CASE_ATTEMPT_ID, -1);
                String defendantWhereClause = String.format(Locale.US, "%s=%d",
                        KEY_CASE_ATTEMPT_ID, attemptLocalDbId
                );
                database.update(TABLE_DEFENDANTS, defendantValues, defendantWhereClause, null);

            }

            database.endTransaction();

        }
    }

    /**
     * Returns [latitude, longitude], or null when the address is unknown or either value is 0.0.
     */
    public double[] getAddressCoordinates(int addrID) {
        synchronized (dbLock) {

            String query = String.format(Locale.US, "SELECT %s,%s FROM %s WHERE %s=%d",
                    KEY_LAT, KEY_LON,
                    TABLE_ADDRESSES,
                    KEY_ADDRESS_ID, addrID
            );

            Cursor cursor = database.rawQuery(query, null);
            double[] result = null;
            if (cursor.moveToFirst()) {
                result = new double[2];
                result[0] = cursor.getDouble(0);
                result[1] = cursor.getDouble(1);
                if (0.0 == result[0] || 0.0 == result[1]) {
                    result = null;
                }
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Clears the edited flag, which getMailingInformation reads as needsUpload, and commits when
     * the row exists.
     */
    public void resetMailingEdited() {
        synchronized (dbLock) {
            database.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(KEY_EDITED, false);
            if (database.update(TABLE_MAILING_INFORMATION, values, "1=1", null) > 0)
                database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Returns "N/A" when no county has the id.
     */
    public String getCountyName(int countyId) {
        synchronized (dbLock) {
            String result = "N/A";
            String query = String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d",
                    KEY_NAME, TABLE_US_COUNTIES,
                    KEY_NORMAL_ID, countyId
            );
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Keeps the table at one row: all rows are deleted, then the given values and ids are inserted
     * with edited false. insert returns the new rowid, which is positive on success, hence the ">
     * 0" test.
     */
    public void saveMailingInformation(FieldDefaults values) {
        synchronized (dbLock) {
            database.beginTransaction();
            database.delete(TABLE_MAILING_INFORMATION, "1=1", null);
            ContentValues cValues = new ContentValues();
            cValues.put(KEY_EDITED, false);
            cValues.put(KEY_DATE_ID, values.dateId);
            cValues.put(KEY_CITY_ID, values.cityId);
            cValues.put(KEY_MAILING_STATE_ID, values.stateId);
            cValues.put(KEY_POINT_ID, values.pointId);
            cValues.put(KEY_TYPE_ID, values.typeId);
            cValues.put(KEY_NOTARY_ID, values.notaryId);
            cValues.put(KEY_STATE_OF_RESIDENCE_ID, values.stateOfResidenceId);
            cValues.put(KEY_DATE_VAL, values.mailingDate);
            cValues.put(KEY_CITY_VAL, values.city);
            cValues.put(KEY_STATE_VAL, values.state);
            cValues.put(KEY_POINT_VAL, values.mailingPoint);
            cValues.put(KEY_TYPE_VAL, values.mailingType);
            cValues.put(KEY_NOTARY_OR_NOT, values.notaryCounty);
            cValues.put(KEY_STATE_OF_RESIDENCE, values.stateOfResidence);
            if (database.insert(TABLE_MAILING_INFORMATION, null, cValues) > 0)
                database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Updates the single row and marks it edited. A changed value gets id 0, since the server's id
     * was that of the old value. With no row yet, it inserts one with every id column set to 0.
     */
    public void updateMailingInformation(FieldDefaults values) {
        synchronized (dbLock) {
            // The stored row is read before the transaction, only to compare values. For example,
            // changing city from "A" to "B" writes id_city 0 and leaves the other ids as stored.
            FieldDefaults stored = getMailingInformation();
            database.beginTransaction();
            ContentValues cValues = new ContentValues();
            cValues.put(KEY_EDITED, true);
            cValues.put(KEY_DATE_VAL, values.mailingDate);
            cValues.put(KEY_CITY_VAL, values.city);
            cValues.put(KEY_STATE_VAL, values.state);
            cValues.put(KEY_POINT_VAL, values.mailingPoint);
            cValues.put(KEY_TYPE_VAL, values.mailingType);
            cValues.put(KEY_NOTARY_OR_NOT, values.notaryCounty);
            cValues.put(KEY_STATE_OF_RESIDENCE, values.stateOfResidence);
            if (null != stored) {
                if (!TextUtils.equals(stored.mailingDate, values.mailingDate)) cValues.put(KEY_DATE_ID, 0);
                if (!TextUtils.equals(stored.city, values.city)) cValues.put(KEY_CITY_ID, 0);
                if (!TextUtils.equals(stored.state, values.state)) cValues.put(KEY_MAILING_STATE_ID, 0);
                if (!TextUtils.equals(stored.mailingPoint, values.mailingPoint)) cValues.put(KEY_POINT_ID, 0);
                if (!TextUtils.equals(stored.mailingType, values.mailingType)) cValues.put(KEY_TYPE_ID, 0);
                if (!TextUtils.equals(stored.notaryCounty, values.notaryCounty)) cValues.put(KEY_NOTARY_ID, 0);
                if (!TextUtils.equals(stored.stateOfResidence, values.stateOfResidence)) cValues.put(KEY_STATE_OF_RESIDENCE_ID, 0);
            }
            // "1=1" updates every row, which is the single row that the save methods keep.
            if (database.update(TABLE_MAILING_INFORMATION, cValues, "1=1", null) > 0) {
                database.setTransactionSuccessful();
            } else {
                cValues.put(KEY_DATE_ID, 0);
                cValues.put(KEY_CITY_ID, 0);
                cValues.put(KEY_MAILING_STATE_ID, 0);
                cValues.put(KEY_POINT_ID, 0);
                cValues.put(KEY_TYPE_ID, 0);
                cValues.put(KEY_NOTARY_ID, 0);
                cValues.put(KEY_STATE_OF_RESIDENCE_ID, 0);
                if (database.insert(TABLE_MAILING_INFORMATION, null, cValues) > 0)
                    database.setTransactionSuccessful();
            }
            database.endTransaction();
        }
    }

    /**
     * Reads the first row by column name, or returns null when the table is empty. needsUpload is
     * true only when edited holds 1.
     */
    public FieldDefaults getMailingInformation() {
        synchronized (dbLock) {
            FieldDefaults result = null;
            String query = String.format("SELECT * FROM %s", TABLE_MAILING_INFORMATION);
            Cursor cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                result = new FieldDefaults();
                result.needsUpload = (1 == cursor.getInt(cursor.getColumnIndex(KEY_EDITED)));
                result.dateId = cursor.getInt(cursor.getColumnIndex(KEY_DATE_ID));
                result.cityId = cursor.getInt(cursor.getColumnIndex(KEY_CITY_ID));
                result.stateId = cursor.getInt(cursor.getColumnIndex(KEY_MAILING_STATE_ID));
                result.pointId = cursor.getInt(cursor.getColumnIndex(KEY_POINT_ID));
                result.typeId = cursor.getInt(cursor.getColumnIndex(KEY_TYPE_ID));
                result.notaryId = cursor.getInt(cursor.getColumnIndex(KEY_NOTARY_ID));
                result.stateOfResidenceId = cursor.getInt(cursor.getColumnIndex(KEY_STATE_OF_RESIDENCE_ID));
                result.mailingDate = cursor.getString(cursor.getColumnIndex(KEY_DATE_VAL));
                result.city = cursor.getString(cursor.getColumnIndex(KEY_CITY_VAL));
                result.state = cursor.getString(cursor.getColumnIndex(KEY_STATE_VAL));
                result.mailingPoint = cursor.getString(cursor.getColumnIndex(KEY_POINT_VAL));
                result.mailingType = cursor.getString(cursor.getColumnIndex(KEY_TYPE_VAL));
                result.notaryCounty = cursor.getString(cursor.getColumnIndex(KEY_NOTARY_OR_NOT));
                result.stateOfResidence = cursor.getString(cursor.getColumnIndex(KEY_STATE_OF_RESIDENCE));
            }
            cursor.close();
            return result;
        }
    }
}
