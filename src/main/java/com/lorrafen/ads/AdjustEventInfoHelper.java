/*
 * Maps event names to rows of a semicolon-separated CSV asset, with one immutable instance per row
 * holding a name, a key and two Adjust tokens. init stores the application context and asset path,
 * then loadEvents parses the file into a shared static map keyed by the NAME column. getFor and
 * existsFor read that map, and load it first while it is still empty, so lookups also work when
 * init ran late, as long as a context has been set. The initialized flag reports whether the
 * latest load finished without an I/O or null-context failure.
 */
package com.lorrafen.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.lorrafen.ads.internal.AdsLogger;
import com.lorrafen.ads.internal.LogCategory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

@SuppressLint("StaticFieldLeak")
public final class AdjustEventInfoHelper {
    private static final String DEFAULT_CSV_PATH = "sdk/analytics_events.csv";
    private static String csvPath;
    private static final String TAG = "EventInfo";
    private static Context appContext;
    /**
     * Keyed by event name. A later row with the same name replaces the earlier one, and entries
     * are never removed, so a repeated load adds to or overwrites what is already there.
     */
    private static Map<String, AdjustEventInfoHelper> helpersByName = new ArrayMap<>();
    private static boolean initError;
    private static boolean initialized;

    private final String name;
    private final String key;
    private final String adjustToken;
    private final String adjustTokenRel;

    //------------------------------------------------------------------------
    // Enum
    //------------------------------------------------------------------------
    private enum Column {
        /**
         * The constant order is the CSV column order, because the parser is handed these constants
         * as the header; record.get then finds a value by the constant's name.
         */
        NAME,
        KEY,
        ADJUST_TOKEN,
        ADJUST_TOKEN_REL
    }

    //------------------------------------------------------------------------
    // Public methods
    //------------------------------------------------------------------------
    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public String getAdjustToken() {
        return adjustToken;
    }

    //------------------------------------------------------------------------
    // Private methods
    //------------------------------------------------------------------------
    private AdjustEventInfoHelper(CSVRecord record) {
        name            = record.get(Column.NAME);
        key             = record.get(Column.KEY);
        adjustToken     = record.get(Column.ADJUST_TOKEN);
        adjustTokenRel  = record.get(Column.ADJUST_TOKEN_REL);
    }

    //------------------------------------------------------------------------
    // Public static methods
    //------------------------------------------------------------------------

    /**
     * Initializing AdjustEventInfoHelper with SDK default assets csv file.
     *
     * @param context - Application context
     */
    public static void init(final Context context) {
        init(context, DEFAULT_CSV_PATH);
    }

    /**
     * Initializing AdjustEventInfoHelper, helper will read the assets csv file containing adjust's events info.
     *
     * @param context - Application context.
     * @param pathCsv - Path for assets csv file, the default one is used if empty.
     */
    public static void init(final Context context, final String pathCsv) {

        AdsLogger.logInfo(LogCategory.SDK, "AdjustEventInfoHelper initialization start");

        // Only the application context is kept in the static field. A null context throws here,
        // before anything is loaded.
        appContext = context.getApplicationContext();

        // A null or empty path falls back to the default asset.
        if (TextUtils.isEmpty(pathCsv)) {
            csvPath = DEFAULT_CSV_PATH;
        } else {
            csvPath = pathCsv;
        }

        loadEvents();
    }

    private static void loadEvents() {
        initError = false;

        try {
            InputStream inputStream = appContext.getAssets().open(csvPath);
            Reader reader = new InputStreamReader(inputStream);

            // withFirstRecordAsHeader makes the parser skip the file's first line, and
            // withHeader(Column.class) then names the columns from the enum, so the file's own
            // header text plays no part in lookups.
            CSVParser parser = CSVFormat.EXCEL
                    .withDelimiter(';')
                    .withFirstRecordAsHeader()
                    .withHeader(Column.class)
                    .parse(reader);

            for (CSVRecord record : parser) {
                String name = record.get(Column.NAME);
                helpersByName.put(name, new AdjustEventInfoHelper(record));
            }
            parser.close();
        } catch (IOException e) {
            Log.e(TAG, "Can not read " + DEFAULT_CSV_PATH + " file", e);
            initError = true;
        } catch (NullPointerException e) {
            Log.e(TAG, "Context is null: " + (appContext == null), e);
            initError = true;
        }

        // Only the latest load counts, so a failed reload clears an earlier success.
        initialized = !initError;

        AdsLogger.logInfo(LogCategory.SDK, "AdjustEventInfoHelper " + (initError ? "initialization error" : "initialized"));
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns AdjustEventInfoHelper for event with provided name
     *
     * @param name event name for which AdjustEventInfoHelper is retrieved
     * @return AdjustEventInfoHelper instance if name for event exists,
     * null in other case
     */
    public static AdjustEventInfoHelper getFor(final String name) {

        // The map stays empty when the asset is missing or has only a header line, so every call
        // then reads the file again. Unknown names return null.
        if (helpersByName.isEmpty()) {
            // csv file is not loaded, possibly the helper was not initialized in App onCreate
            loadEvents();
        }

        return helpersByName.get(name);
    }

    public static boolean existsFor(final String name) {
        if (helpersByName.isEmpty()) {
            loadEvents();
        }
        return helpersByName.containsKey(name);
    }

    @Override
    public String toString() {
        return "{" +
                "name='" + name + '\'' +
                ", key='" + key + '\'' +
                ", adjustToken='" + adjustToken + '\'' +
                ", adjustTokenRel='" + adjustTokenRel + '\'' +
                '}';
    }
}
