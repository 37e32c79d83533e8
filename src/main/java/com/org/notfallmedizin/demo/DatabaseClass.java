package com.org.notfallmedizin.demo;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DatabaseClass {
    DataBaseHelper myDbHelper;
    Context context;
    SQLiteDatabase database;
    public boolean favouritesOnly = false;

    /**
     * get the content of the entry
     *
     * @param id the id
     * @return the entry
     */
    public String getEntry(int id) {
        // The id is bound as a string parameter. An id with no row returns "".
        Cursor c = database.query("content", new String[]{"text"}, "id = ?",
                new String[]{"" + id}, null, null, null);

        String content = "";

        if (c.moveToFirst()) {
            content = c.getString(0);
        }
        c.close();
        return content;
    }

    /**
     * get the name of the entry
     *
     * @param id the id
     * @return the name of the entry
     */
    public String getEntryPrimaryName(int id) {
        // isKeyword = 0 selects the primary name and leaves out keyword rows that share the same
        // reference.
        Cursor c = database.query("lists", new String[]{"name"},
                "reference = ? AND isKeyword = 0", new String[]{"" + id}, null,
                null, null);

        String content = "";

        if (c.moveToFirst()) {
            content = c.getString(0);
        }
        c.close();
        return content;
    }

    /**
     * Closes the database
     */
    public void close() {
        if (database != null) {
            database.close();
        }
    }

    /**
     * @param name the name of the entry
     * @return the id of the entry, 0 if not found
     */
    public int getEntryId(String name) {
        // Returns the reference of the first matching row, or 0 for an unknown name. A name held
        // by several rows yields whichever row comes first.
        Cursor c = database.query("lists", new String[]{"reference"},
                "name = ?", new String[]{name}, null, null, null);

        int id = 0;

        if (c.moveToFirst()) {
            id = c.getInt(0);
        }
        c.close();
        return id;
    }

    /**
     * @param name the name
     * @return the password for the name
     */
    private String getPasswordForName(String name) {
        // The name appears twice, around a fixed middle part, so each name gives its own key and
        // the same name always gives the same key.
        return "notfallmedizin.app.password." + name + "PASSWORD_SALT_PLACEHOLDER" + name + ".password.app.notfallmedizin";
    }

    /**
     * @param a the character
     * @return the code of the first character
     */
    private int Asc(String a) {
        // Only the first char is read; an empty string throws.
        return (int) a.charAt(0);
    }

    /**
     * Extract a characters from string
     *
     * @param a The string
     * @param s The start position
     * @param c The number of chars
     * @return the extracted characters
     */
    private String StringMid(String a, int s, int c) {
        // Throws StringIndexOutOfBoundsException when s + c exceeds a.length().
        return a.substring(s, s + c);
    }

    /**
     * conversion between decimal and hex
     *
     * @param hex the hex values
     * @return the decimal value
     */
    private int Dec(String hex) {
        // Parses hex digits, upper or lower case. Example: "1F" gives 1 * 16 + 15 = 31.
        char c;
        int CountA, a, p, b;

        a = 0;
        for (CountA = 0; CountA < hex.length(); CountA++) {

            c = hex.toUpperCase().charAt(CountA);
            if (c == 'A')
                b = 10;
            else if (c == 'B')
                b = 11;
            else if (c == 'C')
                b = 12;
            else if (c == 'D')
                b = 13;
            else if (c == 'E')
                b = 14;
            else if (c == 'F')
                b = 15;
            else
                b = c - 48;

            // Any non-hex character counts as digit 0, so "G1" gives 0 * 16 + 1 = 1.
            if (b > 15 || b < 0)
                b = 0;
            // p is 16 raised to the number of digits to the right. Callers here pass two digits,
            // so p is 16 or 1 and the result stays within 0..255.
            p = 1;
            for (int j = hex.length() - 1; j > CountA; j--)
                p *= 16;
            a += b * p;
        }
        return a;
    }

    /**
     * Decrypts the text
     *
     * @param encryptedText The encrypted text
     * @param password      The password
     * @return the plain text
     */
    public String rc4Decrypt(String encryptedText, String password) {
        final int MAX_SIZE = 256;
        int CountA, CountB, CountC, CountD, CountE, Swap, CountG, CountH;
        int[][] Box = new int[MAX_SIZE][2]; // set up an array for the s-box
        String Modified;
        String Cipher = "";
        // The whole decode runs twice, and the output of round one is the input of round two.
        // Stored text must therefore be encoded twice in the same way.
        for (int i=0;i<2;i++) {
            CountB = 0;
            CountC = 0;
            CountD = 0;
            Cipher = "";
            Modified = "";
            Box = new int[MAX_SIZE][2]; // set up an array for the s-box

            for (CountA = 0; CountA < MAX_SIZE; CountA++) // add new key
            {
                // Column 1 repeats the password cyclically across all 256 slots. An empty password
                // is not allowed, because % 0 throws ArithmeticException.
                Box[CountA][1] = Asc(StringMid(password,
                        (CountA % password.length()), 1));
                Box[CountA][0] = CountA;
            }

            // Column 0 starts as the identity 0..255 and is permuted by swaps driven by the
            // running index CountB.
            for (CountA = 0; CountA < MAX_SIZE; CountA++)// set up the s-box
            {
                CountB = (CountB + Box[CountA][0] + Box[CountA][1]) % MAX_SIZE;
                // get the index to swap with
                Swap = Box[CountA][0];
                Box[CountA][0] = Box[CountB][0];
                // swap the i and j index in s-box
                Box[CountB][0] = Swap;
            }
            // The input is read as pairs of hex digits, and an odd trailing digit is ignored, so
            // "4A3" decodes only "4A".
            for (CountA = 0; CountA < encryptedText.length() - 1; CountA += 2) // create the cipher string
            {
                CountC = (CountC + 1) % MAX_SIZE;
                CountD = (Box[CountC][0] + CountD) % MAX_SIZE;
                CountE = Box[(Box[CountC][0] + Box[CountD][0]) % MAX_SIZE][0];
                // Each pair becomes one char, XORed with the next keystream value; both operands
                // are below 256.
                Cipher += (char) (Dec(StringMid(encryptedText, CountA, 2)) ^ CountE);
                // Perform XOR of INT with next byte of cipher
            }
            CountH = 0;
            // The second pass works on the decoded chars, not on the hex text.
            encryptedText = Cipher;
            // Each char is XORed with the cycled password char and then with 0xFF. CountH runs
            // 1..length and wraps back to 1.
            for (CountG = 1; CountG <= encryptedText.length(); CountG++) // XOR each char with the password and 0xFF
            {
                if (CountH == password.length()) // cycle through the password characters
                    CountH = 1;
                else
                    CountH++;
                Modified += (char) (0xFF
                        ^ (Asc(StringMid(encryptedText, CountG - 1, 1)) ^ Asc(StringMid(password, CountH - 1, 1)))
                );
            }
            // Round two parses this value again as hex pairs, so round one must itself produce hex
            // text.
            encryptedText = Modified;
        }
        return encryptedText;
    }

    public class DataBaseHelper extends SQLiteOpenHelper {
        // The Android's default system path of your application database.
        private String DB_PATH = "/data/data/com.org.notfallmedizin/databases/";
        private static final String DB_NAME = "content.jet";
        private SQLiteDatabase myDataBase;
        private final Context myContext;
        private boolean hasToSetVersion = false;
        int latestVersion;

        /**
         * Constructor Takes and keeps a reference of the passed context in
         * order to access to the application assets and resources.
         *
         * @param context
         */
        public DataBaseHelper(Context context) {

            // Version 1 is fixed and onCreate/onUpgrade are empty. The content version lives in
            // the database's own version table instead.
            super(context, DB_NAME, null, 1);
            // Replaces the hard-coded path above with the platform path for DB_NAME.
            DB_PATH = context.getDatabasePath(DB_NAME).getAbsolutePath();

            Log.d("db path0", DB_PATH);

            this.myContext = context;
        }

        /**
         * Creates a empty database on the system and rewrites it with your own
         * database.
         *
         * @throws PackageManager.NameNotFoundException
         */
        public synchronized boolean createDataBase() throws IOException,
                PackageManager.NameNotFoundException {

            // Uses the outer class's context, which the DatabaseClass constructor assigns before
            // building this helper.
            latestVersion = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
            Log.d("latestVersion", latestVersion + "");

            // checkDataBase deletes a copy whose stored version differs from the app's
            // versionCode, so each app version copies the asset again.
            boolean dbExist = checkDataBase();
            boolean completelyCopied = false;

            if (!dbExist) {
                // By calling this method an empty database will be created into
                // the default system path of your application so we are gonna
                // be able to overwrite that database with our database.
                this.getReadableDatabase();
                // getReadableDatabase above creates the file and its directory first; the asset
                // bytes then overwrite that file.
                copyDataBase();
                completelyCopied = true;

                // The version row of a fresh copy is written later, in openDataBase.
                hasToSetVersion = true;
            }

            return completelyCopied;
        }

        private int getVersion(SQLiteDatabase current) {
            final String logTag = "db version";
            Log.d(logTag, "looking...");
            Cursor c = current.query("version", new String[]{"current"}, null,
                    null, null, null, null);

            // Stays -1 when the table has no row. A missing table throws SQLiteException, which
            // checkDataBase reports as no database.
            int version = -1;
            if (c.moveToFirst()) {
                version = c.getInt(0);
                Log.d(logTag, version + "");
            }
            c.close();
            return version;
        }

        private void setVersion() {
            final String logTag = "version";
            Log.d(logTag, "set version to " + latestVersion);
            // The table is dropped and recreated so it holds exactly one row.
            myDataBase.beginTransaction();
            try {
                myDataBase.execSQL("DROP TABLE IF EXISTS version");
                myDataBase
                        .execSQL("CREATE TABLE IF NOT EXISTS version (current INTEGER PRIMARY KEY)");
                ContentValues params = new ContentValues();
                params.put("current", latestVersion);
                myDataBase.insert("version", null, params);
            } catch (Throwable t) {
                Log.d("throw", t.toString());
            }
            myDataBase.setTransactionSuccessful();
            myDataBase.endTransaction();
        }

        /**
         * Check if the database already exists to avoid re-copying the file
         * each time you open the application.
         *
         * @return true if it exists, false if it doesn't
         */
        private synchronized boolean checkDataBase() {
            SQLiteDatabase checkDB = null;

            try {
                // A missing file throws SQLiteException, which is reported as false.
                checkDB = SQLiteDatabase.openDatabase(DB_PATH, null,
                        SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                int version = getVersion(checkDB);
                // Any mismatch, older or newer, deletes the file so the asset is copied again.
                if (version != latestVersion) {
                    checkDB.close();
                    File file = new File(DB_PATH);
                    file.delete();
                    return false;
                }
            } catch (SQLiteException e) {
                // database does't exist yet.
                Log.d("exception", e.toString());
                e.printStackTrace();
                return false;
            }

            if (checkDB != null) {
                checkDB.close();
            }

            return checkDB != null;
        }

        /**
         * Copies your database from your local assets-folder to the just
         * created empty database in the system folder, from where it can be
         * accessed and handled. This is done by transferring bytestream.
         */
        private synchronized void copyDataBase() throws IOException {

            // Open your local db as the input stream
            InputStream myInput = myContext.getResources().getAssets()
                    .open(DB_NAME);

            // Path to the just created empty db
            String outFileName = DB_PATH;

            // Open the empty db as the output stream
            OutputStream myOutput = new FileOutputStream(outFileName);

            // transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            // Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();

        }

        public void openDataBase() throws SQLException {
            // Open the database
            myDataBase = SQLiteDatabase.openDatabase(DB_PATH, null,
                    SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            // Set only after a fresh copy, so the version row is written once per copy.
            if (hasToSetVersion) {
                setVersion();
            }

        }

        @Override
        public synchronized void close() {
            if (myDataBase != null) {
                myDataBase.close();
            }
            super.close();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

    }

    /**
     * @param context  the context
     * @param errorMsg the handler for errors
     */
    public DatabaseClass(Context context, Handler errorMsg) {
        this.context = context;
        myDbHelper = new DataBaseHelper(context);

        try {

            // Errors from the version check or the copy go to the handler as what = 0 with obj =
            // {Throwable, Context}. Opening is still attempted afterwards.
            myDbHelper.createDataBase();

        } catch (Throwable ioe) {
            sendError(errorMsg, ioe);
        }

        try {

            myDbHelper.openDataBase();

        } catch (SQLException sqle) {
            sendError(errorMsg, sqle);
        }

        // The query methods require this to be non-null, which holds only after a successful open.
        database = myDbHelper.myDataBase;

    }

    /**
     * Sends t to errorMsg as what = 0 with obj = {Throwable, Context}; a null handler only logs it.
     */
    private void sendError(Handler errorMsg, Throwable t) {
        Message msg = new Message();
        msg.what = 0;
        msg.obj = new Object[]{t, context};
        Log.d("exception", t.toString());
        if (errorMsg != null) {
            errorMsg.sendMessage(msg);
        }
    }

    /**
     * the database list
     */
    public class DatabaseList {
        String name;
        int id;

        /*
         * @param n The name
         *
         * @param i The ID
         */
        DatabaseList(String n, int i) {
            name = n;
            id = i;
        }
    }

    /**
     * Returns all entries for a category.
     *
     * @param catId  the category-ID
     * @param filter A filter-string. "" for all entries.
     * @return A list of all entries
     */
    public List<DatabaseList> getAllEntries(int catId, String filter) {
        SharedPreferences p = PreferenceManager
                .getDefaultSharedPreferences(context);

        String add = "";
        UserDatabaseClass userDatabase = new UserDatabaseClass(context);
        // showAll defaults to true. When it is off, keyword rows are excluded.
        if (!p.getBoolean("showAll", true)) {
            add = " AND isKeyword = 0";
        }

        Cursor c;

        // An empty filter lists the whole category; otherwise names starting with filter match.
        // filter must not be null.
        if (filter.equals("")) {
            c = database.query("lists", new String[]{"name,reference"},
                    "cat = ?" + add, new String[]{"" + catId}, null, null,
                    "UPPER(name)");
        } else {
            c = database.query("lists", new String[]{"name,reference"},
                    "cat = ? AND name LIKE ?" + add, new String[]{"" + catId,
                    filter + "%"}, null, null, "UPPER(name)");
        }

        ArrayList<DatabaseList> list = null;

        if (c.moveToFirst()) {
            list = new ArrayList<DatabaseList>();

            do {
                DatabaseList dl = new DatabaseList(c.getString(0), c.getInt(1));

                // With favouritesOnly set, every row triggers a favourite lookup by name in the
                // user database.
                if (!favouritesOnly || userDatabase.getFavourite(c.getString(0)))
                    list.add(dl);
            } while (c.moveToNext());

            // Callers get null, never an empty list, both when no rows match and when every row is
            // filtered out.
            if (list.size() == 0) {
                list = null;
            }
        }
        c.close();
        userDatabase.close();

        return list;
    }

    @Override
    protected void finalize() throws Throwable {

        if (database != null) {
            database.close();
        }

        super.finalize();
    }
}
