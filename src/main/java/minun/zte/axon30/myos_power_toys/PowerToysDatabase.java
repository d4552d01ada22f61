/*
 * Keeps the app's SQLite store behind one process-wide helper: preferences as name/value rows,
 * local image copies keyed by UUID, widget rows keyed by appWidgetId, and presets keyed by UUID.
 * Widget and preset rows hold a type string and a configuration text, which
 * parseWidgetConfiguration hands to the image, shortcut or decoration service to parse. Each write
 * is an upsert: inside a transaction it counts the key, then inserts or updates only its own
 * columns. Because of this, layout info and configuration can reach the same widget row in either
 * order. Local image URIs and layout info are cached in maps with their own locks. Configuration
 * saves and hidden-state changes are pushed to registered listeners after the write.
 */
package minun.zte.axon30.myos_power_toys;

import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.icu.text.Collator;
import android.net.Uri;
import android.os.UserHandle;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import minun.zte.axon30.myos_power_toys.decoration_widget.DecorationWidgetService;
import minun.zte.axon30.myos_power_toys.image_widget.ImageWidgetService;
import minun.zte.axon30.myos_power_toys.model.WidgetConfiguration;
import minun.zte.axon30.myos_power_toys.model.WidgetConfigurationListener;
import minun.zte.axon30.myos_power_toys.model.WidgetLaunchable;
import minun.zte.axon30.myos_power_toys.model.WidgetLayoutInfo;
import minun.zte.axon30.myos_power_toys.model.WidgetPreset;
import minun.zte.axon30.myos_power_toys.shortcut_widget.ShortcutWidgetService;
import minun.zte.axon30.myos_power_toys.utility.WidgetApi;

/**
 * Power Toys preference database
 * - Widget configurations
 * - Key-value pairs for preferences
 */
public class PowerToysDatabase extends SQLiteOpenHelper {
    /**
     * Created lazily by getInstance. It is volatile so that the double-checked read outside the
     * lock sees a fully built helper.
     */
    private static volatile PowerToysDatabase globalInstance = null;

    /**
     * When this number is higher than the stored version, SQLiteOpenHelper calls onUpgrade with
     * the stored version, and onUpgrade handles old versions 1 to 3.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "power_toys";
    /**
     * Cache of local image URIs, filled only by getLocalImageUri. It is guarded by its own
     * monitor, not by this.
     */
    private final Map<UUID, Uri> localImageMap = new HashMap<>();
    /**
     * Layout info by appWidgetId. getWidgetLayoutInfo caches only rows that pass its zero check,
     * saveWidgetLayoutInfo writes through it, and restoreWidgets drops the ids it moves.
     */
    private final Map<Integer, WidgetLayoutInfo> layoutInfoMap = new HashMap<>();

    /**
     * Guarded by this. notifyWidgetConfigurationChange copies it under that lock before calling
     * out.
     */
    private final List<WidgetConfigurationListener> listenerList = new ArrayList<>();

    /**
     * Double-checked locking: the unlocked null test keeps later calls lock-free. The second test
     * inside the lock stops two threads that both saw null from each building a helper. The
     * application context is stored, so the shared instance does not hold whatever context the
     * caller passed.
     */
    public static PowerToysDatabase getInstance(Context context) {
        if (globalInstance == null) {
            synchronized (PowerToysDatabase.class) {
                if (globalInstance == null) {
                    globalInstance = new PowerToysDatabase(context.getApplicationContext());
                }
            }
        }
        return globalInstance;
    }

    public PowerToysDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void addWidgetConfigurationListener(WidgetConfigurationListener listener) {
        synchronized (this) {
            listenerList.add(listener);
        }
    }

    public void removeWidgetConfigurationListener(WidgetConfigurationListener listener) {
        synchronized (this) {
            listenerList.remove(listener);
        }
    }

    /**
     * Listeners run on the caller's thread after the lock is released, so they can add or remove
     * listeners. An exception from one listener is logged and the loop moves on, so the rest still
     * hear about the change.
     */
    public void notifyWidgetConfigurationChange(int appWidgetId) {
        // Listeners may re-enter, so notify from a local copy
        List<WidgetConfigurationListener> localList;
        synchronized (this) {
            localList = new ArrayList<>(listenerList);
        }
        for (final WidgetConfigurationListener listener : localList) {
            try {
                listener.onConfigurationChange(appWidgetId);
            } catch (Exception e) {
                PowerToysLogger.L.error("Failed to notify configuration changes of widget[" + appWidgetId + "]");
                PowerToysLogger.L.error(e);
            }
        }
    }

    /**
     * SQLiteOpenHelper calls this only when no database file exists yet, so it builds the full
     * version-4 schema at once. onUpgrade must end at the same column set for older installs.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Key-value pairs for preferences
        db.execSQL("create table if not exists power_toys_preferences(" +
                "name text primary key, " +
                "value text, " +
                "time timestamp " + // from 1970, in seconds
                ")");

        // Locally backed up images
        db.execSQL("create table if not exists power_toys_local_images(" +
                "id text primary key, " + // UUID
                "create_time timestamp, " + // from 1970, in seconds
                "origin_uri text, " + // URI to the original image
                "local_uri text " + // URI to the local image after backed up
                ")");

        // Widget configurations
        db.execSQL("create table if not exists power_toys_app_widgets(" +
                "id integer primary key, " + // = appWidgetId
                "create_time timestamp, " + // from 1970, in seconds
                "type text, " + // e.g. "image"
                "configuration text, " + // see: model.WidgetConfiguration
                "columns integer, " + // layout info of the widget
                "rows integer, " + // ..
                "width float, " + // ..
                "height float, " + // ..
                "density float, " + // ..
                "is_hidden boolean " + // '1' - hidden, '0' otherwise
                ")");

        // Presets for widget configurations
        db.execSQL("create table if not exists power_toys_presets(" +
                "id text primary key, " + // UUID
                "create_time timestamp, " + // from 1970, in seconds
                "type text, " + // e.g. "image"
                "configuration text, " + // see: model.WidgetConfiguration
                "is_hidden boolean " + // '1' - hidden, '0' otherwise
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Case 1 has no break, so a version-1 database runs every step: copy the old image table,
        // create presets, then the column additions after the switch. A version-3 database gets
        // only the column additions. Any other old version returns without changes.
        switch (oldVersion) {
            case 1:
                db.execSQL("create table if not exists power_toys_app_widgets(" +
                        "id integer primary key, " + // = appWidgetId
                        "create_time timestamp, " + // from 1970, in seconds
                        "type text, " + // e.g. "image"
                        "configuration text, " + // see: model.WidgetConfiguration
                        "is_hidden boolean " + // '1' - hidden, '0' otherwise
                        ")");

                // Every version-1 row is an image widget, so the type is the literal 'image' and
                // the old image_list text becomes the configuration. The old table is dropped only
                // after the copy.
                db.execSQL("insert into power_toys_app_widgets(id, create_time, type, configuration, is_hidden)" +
                        "select id, create_time, 'image', image_list, is_hidden from power_toys_image_app_widgets");

                db.execSQL("drop table power_toys_image_app_widgets");
            case 2:
                db.execSQL("create table if not exists power_toys_presets(" +
                        "id text primary key, " + // UUID
                        "create_time timestamp, " + // from 1970, in seconds
                        "type text, " + // e.g. "image"
                        "configuration text, " + // see: model.WidgetConfiguration
                        "is_hidden boolean " + // '1' - hidden, '0' otherwise
                        ")");
                // Leaves the switch and runs the layout column additions below, which case 1 also
                // reaches by falling through.
                break;
            case 3:
                break;
            default:
                // Returns before the alter statements; in SQLite, adding a column that already
                // exists is an error.
                return;
        }

        // Adds the five layout columns, so an upgraded table has the same columns as the one
        // onCreate builds. Existing rows get null in each new column.
        db.execSQL("alter table power_toys_app_widgets add column columns integer");
        db.execSQL("alter table power_toys_app_widgets add column rows integer");
        db.execSQL("alter table power_toys_app_widgets add column width float");
        db.execSQL("alter table power_toys_app_widgets add column height float");
        db.execSQL("alter table power_toys_app_widgets add column density float");
    }

    /**
     * Checks the in-memory map first, then the table. A found row is cached. A missing id returns
     * null and is not cached, so each later lookup of it queries again.
     */
    public Uri getLocalImageUri(UUID id) {
        synchronized (localImageMap) {
            Uri result = localImageMap.get(id);
            if (result != null) {
                return result;
            }
        }
        SQLiteDatabase db = getReadableDatabase();
        String[] args = new String[]{id.toString()};
        Cursor cursor = db.rawQuery("select local_uri from power_toys_local_images " +
                "where id = ?", args);
        try {
            if (!cursor.moveToNext()) {
                return null;
            }
            // local_uri holds the text written by saveLocalImage from Uri.toString, and it is
            // parsed back into a Uri here.
            Uri result = Uri.parse(cursor.getString(cursor.getColumnIndex("local_uri")));
            synchronized (localImageMap) {
                localImageMap.put(id, result);
            }
            return result;
        } finally {
            cursor.close();
        }
    }

    /**
     * Upsert in one transaction: count the id, then either insert or update. An insert stamps
     * create_time in whole seconds (milliseconds / 1000 with integer division, so 12345 ms gives
     * 12). An update changes only the two URIs and keeps the first create_time.
     */
    public void saveLocalImage(UUID id, Uri originalUri, Uri localUri) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            int idCount;
            Cursor cursor = db.rawQuery("select count(*) as count from power_toys_local_images " +
                    "where id = ?", new String[]{id.toString()
            });
            // count(*) always yields exactly one row, so the result of moveToNext is not checked.
            cursor.moveToNext();
            try {
                idCount = cursor.getInt(cursor.getColumnIndex("count"));
            } finally {
                cursor.close();
            }

            if (idCount == 0) {
                db.execSQL("insert into power_toys_local_images(id, create_time, origin_uri," +
                        " local_uri) values(?, ?, ?, ?)", new Object[]{
                        id.toString(),
                        new Date().getTime() / 1000,
                        originalUri.toString(),
                        localUri.toString()
                });
            } else {
                db.execSQL("update power_toys_local_images set origin_uri = ?, local_uri = ? " +
                        "where id = ?", new Object[]{
                        originalUri.toString(),
                        localUri.toString(),
                        id.toString()
                });
            }
            // Without this mark endTransaction rolls back, so an exception anywhere above discards
            // the write.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Walks the user profiles in the order LauncherApps returns them and returns the first
     * launchable activity of the package. Returns null if no profile has one.
     */
    public WidgetLaunchable getLaunchable(Context context, String packageName) {
        LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        for (UserHandle userHandle : launcherApps.getProfiles()) {
            for (LauncherActivityInfo activityInfo : launcherApps.getActivityList(packageName, userHandle)) {
                WidgetLaunchable result = new WidgetLaunchable(
                        activityInfo.getComponentName().getPackageName(),
                        activityInfo.getComponentName().getClassName(),
                        activityInfo.getLabel().toString()
                );
                return result;
            }
        }
        return null;
    }

    /**
     * Asks for the icon at the screen's densityDpi. Only an activity whose class name equals
     * activityName matches; the first match across profiles wins, otherwise the result is null.
     */
    public Drawable getLaunchableIconDrawable(Context context, String packageName, String activityName) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int iconDpi = dm.densityDpi;
        LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        for (UserHandle userHandle : launcherApps.getProfiles()) {
            for (LauncherActivityInfo activityInfo : launcherApps.getActivityList(packageName, userHandle)) {
                if (!activityName.equals(activityInfo.getComponentName().getClassName())) {
                    continue;
                }
                return activityInfo.getIcon(iconDpi);
            }
        }
        return null;
    }

    public List<WidgetLaunchable> getAllLaunchableList(Context context) {
        List<WidgetLaunchable> result = new ArrayList<>();
        LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        for (UserHandle userHandle : launcherApps.getProfiles()) {
            // A null package lists every launchable activity in the profile, so an app installed
            // in several profiles appears once per profile.
            for (LauncherActivityInfo activityInfo : launcherApps.getActivityList(null, userHandle)) {
                result.add(new WidgetLaunchable(
                        activityInfo.getComponentName().getPackageName(),
                        activityInfo.getComponentName().getClassName(),
                        activityInfo.getLabel().toString()
                ));
            }
        }

        // Labels are ordered with a Chinese-locale collator, not by code point, so the order
        // follows that locale's collation rules.
        Collator collator = Collator.getInstance(Locale.CHINA);
        result.sort((o1, o2) -> collator.compare(o1.getLabel(), o2.getLabel()));

        return result;
    }

    /**
     * Returns presets of one type, newest create_time first. shouldIncludeHiddenItems drops the
     * is_hidden = 0 filter, and rows whose type has no parser are skipped.
     */
    public List<WidgetPreset> getAllPresetList(Context context, String type, boolean shouldIncludeHiddenItems) {
        List<WidgetPreset> result = new ArrayList<>();
        String[] args = new String[]{type};
        Cursor cursor;
        if (shouldIncludeHiddenItems) {
            cursor = getReadableDatabase().rawQuery("select id, is_hidden, type, configuration, create_time" +
                    " from power_toys_presets where type = ? order by create_time desc", args);
        } else {
            cursor = getReadableDatabase().rawQuery("select id, is_hidden, type, configuration, create_time" +
                    " from power_toys_presets where is_hidden = 0 and type = ? order by create_time desc", args);
        }
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("id"));
                // Presets have no appWidgetId, so -1 is passed to the parser.
                WidgetConfiguration configuration = parseWidgetConfiguration(context, -1, cursor);
                if (configuration != null) {
                    result.add(new WidgetPreset(UUID.fromString(id), configuration));
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns null both when the id has no row and when its type has no parser.
     */
    public WidgetPreset loadPreset(Context context, UUID presetId) {
        Cursor cursor = getReadableDatabase().rawQuery("select id, is_hidden, type, configuration, create_time" +
                " from power_toys_presets where id = ?", new String[]{presetId.toString()});
        try {
            if (cursor.moveToNext()) {
                WidgetConfiguration configuration = parseWidgetConfiguration(context, -1, cursor);
                if (configuration != null) {
                    return new WidgetPreset(presetId, configuration);
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Returns widgets by descending appWidgetId. A row created only by saveWidgetLayoutInfo has no
     * type or is_hidden yet. It fails the is_hidden = 0 filter, and parseWidgetConfiguration
     * returns null for it, so it is left out in both modes.
     */
    public List<WidgetConfiguration> getAllWidgetList(Context context, boolean shouldIncludeHiddenItems) {
        List<WidgetConfiguration> result = new ArrayList<>();
        Cursor cursor;
        if (shouldIncludeHiddenItems) {
            cursor = getReadableDatabase().rawQuery("select id, is_hidden, type, configuration, create_time" +
                    " from power_toys_app_widgets order by id desc", new String[0]);
        } else {
            cursor = getReadableDatabase().rawQuery("select id, is_hidden, type, configuration, create_time" +
                    " from power_toys_app_widgets where is_hidden = 0 order by id desc", new String[0]);
        }
        try {
            while (cursor.moveToNext()) {
                int appWidgetId = cursor.getInt(cursor.getColumnIndex("id"));
                WidgetConfiguration configuration = parseWidgetConfiguration(context, appWidgetId, cursor);
                if (configuration != null) {
                    result.add(configuration);
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * The id is already known, so it is not selected and the parser takes it from the argument.
     * Returns null when there is no row or the type has no parser.
     */
    public WidgetConfiguration loadWidget(Context context, int appWidgetId) {
        Cursor cursor = getReadableDatabase().rawQuery("select is_hidden, type, configuration, " +
                "create_time from power_toys_app_widgets where id = ?", new String[]{appWidgetId + ""});
        try {
            if (!cursor.moveToNext()) {
                return null;
            }
            return parseWidgetConfiguration(context, appWidgetId, cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * A single update with no transaction. Listeners are notified even when no row has this id.
     */
    public void updateWidgetHiddenState(int appWidgetId, boolean isHidden) {
        SQLiteDatabase db = getWritableDatabase();
        Object[] args = new Object[]{isHidden ? 1 : 0, appWidgetId};
        db.execSQL("update power_toys_app_widgets set is_hidden = ? " +
                "where id = ?", args);
        notifyWidgetConfigurationChange(appWidgetId);
    }

    /**
     * Dispatches on the stored type string. A null or unknown type returns null, which every
     * caller treats as a row to skip or as a missing result.
     */
    private WidgetConfiguration parseWidgetConfiguration(Context context,
                                                         int appWidgetId, Cursor cursor) {
        String type = cursor.getString(cursor.getColumnIndex("type"));
        // Any non-zero is_hidden counts as hidden.
        boolean isHidden = cursor.getInt(cursor.getColumnIndex("is_hidden")) != 0;
        String configuration = cursor.getString(cursor.getColumnIndex("configuration"));
        if ("image".equals(type)) {
            return ImageWidgetService.parseImageWidgetConfiguration(context, appWidgetId, isHidden, configuration);
        } else if ("shortcut".equals(type)) {
            return ShortcutWidgetService.parseShortcutWidgetConfiguration(context, appWidgetId, isHidden, configuration);
        } else if ("decoration".equals(type)) {
            return DecorationWidgetService.parseDecorationWidgetConfiguration(context, appWidgetId, isHidden, configuration);
        } else {
            return null;
        }
    }

    /**
     * Checks the cache first. On a miss, the stored row is used only if rows, columns, cell width,
     * cell height and density are all non-zero. Otherwise, and also when no row exists, the result
     * comes from WidgetApi.extractWidgetLayoutInfo and is not cached, so the next call tries the
     * table again.
     */
    public WidgetLayoutInfo getWidgetLayoutInfo(Context context, int appWidgetId) {
        synchronized (layoutInfoMap) {
            WidgetLayoutInfo layoutInfo = layoutInfoMap.get(appWidgetId);
            if (layoutInfo != null) {
                return layoutInfo;
            }
        }
        Cursor cursor = getReadableDatabase().rawQuery("select rows, columns, width, height, " +
                "density from power_toys_app_widgets where id = ?", new String[]{appWidgetId + ""});
        try {
            if (!cursor.moveToNext()) {
                return WidgetApi.extractWidgetLayoutInfo(context, appWidgetId);
            }
            // width and height are stored as floats but read with getInt, which drops the fraction
            // (81.75 becomes 81). Density keeps its fraction. The radius is always
            // WidgetLayoutInfo.WIDGET_RADIUS, not a stored column.
            WidgetLayoutInfo layoutInfo = new WidgetLayoutInfo(
                    cursor.getInt(cursor.getColumnIndex("rows")),
                    cursor.getInt(cursor.getColumnIndex("columns")),
                    cursor.getInt(cursor.getColumnIndex("width")),
                    cursor.getInt(cursor.getColumnIndex("height")),
                    WidgetLayoutInfo.WIDGET_RADIUS,
                    cursor.getFloat(cursor.getColumnIndex("density"))
            );
            if (layoutInfo.getCellHeight() == 0 || layoutInfo.getCellWidth() == 0
                    || layoutInfo.getRows() == 0 || layoutInfo.getColumns() == 0
                    || layoutInfo.getDensity() == 0) {
                PowerToysLogger.L.warn("Invalid widget layout info");
                return WidgetApi.extractWidgetLayoutInfo(context, appWidgetId);
            }
            synchronized (layoutInfoMap) {
                layoutInfoMap.put(appWidgetId, layoutInfo);
            }
            return layoutInfo;
        } finally {
            cursor.close();
        }
    }

    /**
     * The cache is written before the database, so getWidgetLayoutInfo returns this info from this
     * line on. No listeners are notified for layout changes.
     */
    public void saveWidgetLayoutInfo(int appWidgetId, WidgetLayoutInfo layoutInfo) {
        synchronized (layoutInfoMap) {
            layoutInfoMap.put(appWidgetId, layoutInfo);
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            Cursor cursor = db.rawQuery("select count(*) as count from power_toys_app_widgets " +
                    "where id = ?", new String[]{appWidgetId + ""});
            int count;
            try {
                cursor.moveToNext();
                count = cursor.getInt(cursor.getColumnIndex("count"));
            } finally {
                cursor.close();
            }
            // A new row gets only id, create_time and the layout columns. Type, configuration and
            // is_hidden stay null until saveWidgetConfiguration updates the row.
            if (count == 0) {
                db.execSQL("insert into power_toys_app_widgets" +
                        "(id, create_time, rows, columns, width, height, density) " +
                        "values(?, ?, ?, ?, ?, ?, ?)", new Object[]{
                        appWidgetId,
                        new Date().getTime() / 1000,
                        layoutInfo.getRows(),
                        layoutInfo.getColumns(),
                        layoutInfo.getCellWidth(),
                        layoutInfo.getCellHeight(),
                        layoutInfo.getDensity(),
                });
            } else {
                // The update touches only the layout columns, so any stored type, configuration
                // and is_hidden are kept.
                db.execSQL("update power_toys_app_widgets" +
                        " set rows = ?, columns = ?, width = ?, height = ?, density = ?" +
                        " where id = ?", new Object[]{
                        layoutInfo.getRows(),
                        layoutInfo.getColumns(),
                        layoutInfo.getCellWidth(),
                        layoutInfo.getCellHeight(),
                        layoutInfo.getDensity(),
                        appWidgetId
                });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Moves each widget row from its old id to the new id at the same position. Rows are first
     * parked under negative ids, so an old id that is also a new id is not overwritten. A row that
     * stands at a new id belongs to a widget whose own restore may come later: it is set aside
     * under Integer.MIN_VALUE + its id, where the restore of that old id looks first.
     */
    public void restoreWidgets(int[] oldWidgetIds, int[] newWidgetIds) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The first loop parks each old id's row at -1 - i, preferring a row set aside under
            // Integer.MIN_VALUE + that id. Example: old [5, 7], new [7, 9], with rows 5 and 7. Row
            // 5 goes to -1 and row 7 to -2. The second loop then finds nothing at 7 or 9, so it
            // moves -1 to 7 and -2 to 9.
            for (int i = 0; i < oldWidgetIds.length; i++) {
                db.execSQL("update power_toys_app_widgets set id = ? where id = coalesce(" +
                                "(select id from power_toys_app_widgets where id = ?), ?)",
                        new Object[]{-1 - i, Integer.MIN_VALUE + oldWidgetIds[i], oldWidgetIds[i]});
            }
            // The arrays pair by index. Any row still at a new id is set aside under
            // Integer.MIN_VALUE + that id, then parked row -1 - i takes the id. Example: old [5],
            // new [7], with rows 5 and 7. Row 7 becomes Integer.MIN_VALUE + 7 and row 5 becomes 7.
            // A later call with old [7] then moves the set-aside row, not the new 7. If an old id
            // had no row, nothing sits at -1 - i and the second update changes nothing.
            for (int i = 0; i < newWidgetIds.length; i++) {
                db.execSQL("update power_toys_app_widgets set id = ? where id = ?",
                        new Object[]{Integer.MIN_VALUE + newWidgetIds[i], newWidgetIds[i]});
                db.execSQL("update power_toys_app_widgets set id = ? where id = ?",
                        new Object[]{newWidgetIds[i], -1 - i});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Both ids of each pair are dropped from the cache, so the next getWidgetLayoutInfo reads
        // the moved rows. The loop runs over the old ids and reads the new id at the same index.
        synchronized (layoutInfoMap) {
            for (int i = 0; i < oldWidgetIds.length; i++) {
                layoutInfoMap.remove(oldWidgetIds[i]);
                layoutInfoMap.remove(newWidgetIds[i]);
            }
        }
    }

    /**
     * The same upsert as saveWidgetConfiguration, applied to presets. create_time is set only on
     * insert, so editing a preset keeps its place in the newest-first order of getAllPresetList.
     */
    public void savePreset(UUID id, boolean isHidden, String type, String configuration) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            int idCount;
            Cursor cursor = db.rawQuery("select count(*) as count from power_toys_presets " +
                    "where id = ?", new String[]{id + ""});
            try {
                cursor.moveToNext();
                idCount = cursor.getInt(cursor.getColumnIndex("count"));
            } finally {
                cursor.close();
            }

            if (idCount == 0) {
                db.execSQL("insert into power_toys_presets" +
                        "(id, create_time, type, is_hidden, configuration) " +
                        "values(?, ?, ?, ?, ?)", new Object[]{
                        id.toString(),
                        new Date().getTime() / 1000,
                        type,
                        isHidden ? 1 : 0,
                        configuration
                });
            } else {
                db.execSQL("update power_toys_presets set is_hidden = ?, " +
                        "type = ?, configuration = ? where id = ?", new Object[]{
                        isHidden ? 1 : 0,
                        type,
                        configuration,
                        id.toString()
                });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * An existing row, including one created by saveWidgetLayoutInfo, is updated only in
     * is_hidden, type and configuration, so its layout columns and create_time are kept.
     */
    public void saveWidgetConfiguration(int appWidgetId, boolean isHidden, String type, String configuration) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            int idCount;
            Cursor cursor = db.rawQuery("select count(*) as count from power_toys_app_widgets " +
                    "where id = ?", new String[]{appWidgetId + ""});
            try {
                cursor.moveToNext();
                idCount = cursor.getInt(cursor.getColumnIndex("count"));
            } finally {
                cursor.close();
            }

            if (idCount == 0) {
                db.execSQL("insert into power_toys_app_widgets" +
                        "(id, create_time, type, is_hidden, configuration) " +
                        "values(?, ?, ?, ?, ?)", new Object[]{
                        appWidgetId,
                        new Date().getTime() / 1000,
                        type,
                        isHidden ? 1 : 0,
                        configuration
                });
            } else {
                db.execSQL("update power_toys_app_widgets set is_hidden = ?, " +
                        "type = ?, configuration = ? where id = ?", new Object[]{
                        isHidden ? 1 : 0,
                        type,
                        configuration,
                        appWidgetId
                });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Reached only when the transaction block exits normally, after endTransaction, so
        // listeners that reload the widget read the committed row.
        notifyWidgetConfigurationChange(appWidgetId);
    }

    /**
     * Upsert by name. time is written as seconds in a float (milliseconds / 1000f), unlike the
     * integer-second create_time of the other tables.
     */
    public void updatePreference(String name, String value) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            Cursor cursor = db.rawQuery("select value from power_toys_preferences " +
                    "where name = ?", new String[]{name});
            // Only whether a row exists matters here, and the cursor is closed before the write.
            boolean found = cursor.moveToNext();
            cursor.close();
            if (found) {
                db.execSQL("update power_toys_preferences set value = ?, time = ? " +
                        "where name = ?", new Object[]{value, new Date().getTime() / 1000f, name});
            } else {
                db.execSQL("insert into power_toys_preferences(name, time, value) " +
                        "values(?, ?, ?)", new Object[]{name, new Date().getTime() / 1000f, value});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * No cache: each call queries the table. Returns null when the name has no row.
     */
    public String getPreference(String name) {
        Cursor cursor = getWritableDatabase().rawQuery("select value from " +
                "power_toys_preferences where name = ?", new String[]{name});
        try {
            if (!cursor.moveToNext()) {
                return null;
            }
            return cursor.getString(cursor.getColumnIndex("value"));
        } finally {
            cursor.close();
        }
    }
}
