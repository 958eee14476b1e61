/*
 * Wraps the Android calendar content provider. Static helpers find the provider authority, read
 * calendar rows into CalendarEntry maps, build sync-adapter URIs and delete calendars, while each
 * instance keeps a cache of entries keyed by calendar id. The cache is filled by refresh,
 * reloadWithFilter or insertCalendar and is read by the lookup, account and SQL-filter methods, so
 * those return nothing useful until one of the loaders has run. Several lookup failures write an
 * object type, a code and parameters into the shared ResultHolder result before throwing
 * SyncException, so callers can report why a calendar was missing or duplicated. As a
 * ContactIdResolver it resolves names and ids against the same cache and creates calendars on
 * demand.
 */
package com.lanreto.birdiesync.synchronizer;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.format.Time;

import com.lanreto.birdiesync.object.ServerPreference;
import com.lanreto.birdiesync.object.SynchronizedFolder;
import com.lanreto.birdiesync.tool.StringUtils;
import com.lanreto.birdiesync.tool.TraceLogger;

import app.sync.core.ObjectType;
import app.sync.core.ResultHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class CalendarManager implements ContactIdResolver {
    /**
     * Provider authority found once by findCalendarAuthority; it stays null after a failed search,
     * so the next getAuthority call searches again.
     */
    private static String calendarAuthority;
    private LocalSynchronizer database;
    /**
     * Instance cache of calendar rows keyed by provider _id, filled by refresh, reloadWithFilter
     * and insertCalendar and read by the lookup, getter and filter-building methods.
     */
    private HashMap<Long, CalendarEntry> calendars;
    /**
     * When false, refresh and reloadWithFilter return at once and leave the cache as it is.
     */
    private boolean enabled;
    /**
     * Configured target calendar, matched on name, account name and account type; when set,
     * ensureCalendarExists and getOrCreateCalendarId fall back to it for accounts that are not
     * syncable.
     */
    private SynchronizedCalendar syncedCalendar;

    static String getAuthority() {
        if (CalendarManager.calendarAuthority == null) {
            try {
                CalendarManager.calendarAuthority = CalendarManager.findCalendarAuthority();
            } catch (Exception e) {
                // The failure is not cached and yields an empty string, so callers get an empty
                // authority instead of an exception.
                return "";
            }
        }
        return CalendarManager.calendarAuthority;
    }

    static ArrayList getSyncableCalendars() {
        final ArrayList list = new ArrayList();
        final HashMap<Long, CalendarEntry> calendars = new HashMap<>();
        CalendarManager.loadCalendars(calendars, null);
        for (final Long key : calendars.keySet()) {
            final CalendarEntry entry = calendars.get(key);
            // Adds each flagged, non-empty account once; flagged means loadCalendars did not find
            // the account among the database's filtered accounts.
            if (!entry.account.isEmpty() && entry.account.flagged && !SyncAccountBase.containsAccount(list, entry.account)) {
                list.add(entry.account);
            }
        }
        return list;
    }

    static void loadCalendars(final HashMap<Long, CalendarEntry> calendarList, final String whereClause) {
        final LocalSynchronizer database = new LocalSynchronizer();
        // Each call builds its own LocalSynchronizer and refreshes system accounts before reading
        // the filtered account list used to flag accounts below.
        database.refreshSystemAccounts();
        final ArrayList referenceAccounts = database.getFilteredAccounts(true, false, false, false);
        final String[] fields = { "_id", CalendarProviderContract.Calendars.calendarDisplayNameColumn(), CalendarProviderContract.Calendars.accountNameColumn(), CalendarProviderContract.Calendars.accountTypeColumn(), CalendarProviderContract.Calendars.calendarColorColumn(), "ownerAccount", CalendarProviderContract.Calendars.visibleColumn(), "sync_events", CalendarProviderContract.Calendars.calendarAccessLevelColumn() };
        // A null whereClause returns every calendar row; callers narrow the query with an account
        // selection or with "_id = n".
        final Cursor cursor = AndroidHelper.getContext().getContentResolver().query(CalendarProviderContract.Calendars.calendarsUri, fields, whereClause, null, null);
        while (cursor.moveToNext()) {
            final CalendarEntry entry = new CalendarEntry();
            entry.id = AndroidHelper.getLong(cursor, "_id");
            entry.name = AndroidHelper.getString(cursor, CalendarProviderContract.Calendars.calendarDisplayNameColumn());
            final String accountName = AndroidHelper.getString(cursor, CalendarProviderContract.Calendars.accountNameColumn());
            final String accountType = AndroidHelper.getString(cursor, CalendarProviderContract.Calendars.accountTypeColumn());
            entry.account = new AccountIdentity(accountName, accountType);
            // Accounts missing from referenceAccounts are marked flagged, which isSyncable later
            // treats as not syncable.
            if (!entry.account.isEmpty()) {
                if (!SyncAccountBase.containsAccount(referenceAccounts, entry.account)) {
                    entry.account.flagged = true;
                }
            }
            int colorValue = AndroidHelper.getInt(cursor, CalendarProviderContract.Calendars.calendarColorColumn());
            // Keeps only the low 24 colour bits, so 0xFF3366CC becomes 0x3366CC; updateCalendar
            // adds the opaque alpha back when writing.
            colorValue = (colorValue & 0xFFFFFF);
            entry.color = colorValue;
            entry.owner = AndroidHelper.getString(cursor, "ownerAccount");
            entry.selected = AndroidHelper.getBoolean(cursor, CalendarProviderContract.Calendars.visibleColumn());
            entry.syncEvents = AndroidHelper.getBoolean(cursor, "sync_events");
            entry.accessLevel = AndroidHelper.getInt(cursor, CalendarProviderContract.Calendars.calendarAccessLevelColumn());
            // Rows without a display name are dropped after parsing, so the entry.name.equals
            // comparisons elsewhere never see null.
            if (entry.name == null) {
                continue;
            }
            // Puts by id without clearing the map, so entries for other ids remain; insertCalendar
            // relies on this to add a single new row to the cache.
            calendarList.put(entry.id, entry);
        }
        cursor.close();
    }

    static Uri addAccountQuery(final Uri uriBase, final String accountName, final String accountType) {
        Uri.Builder builder = uriBase.buildUpon();
        // The caller_is_syncadapter flag plus the account name and type are the query parameters
        // the Android calendar provider expects for sync-adapter writes.
        builder = builder.appendQueryParameter("caller_is_syncadapter", "true");
        builder = builder.appendQueryParameter("account_name", accountName);
        builder = builder.appendQueryParameter("account_type", accountType);
        return builder.build();
    }

    static boolean isSyncable(final AccountIdentity accountIdentity) {
        if (accountIdentity.isEmpty()) {
            return false;
        }
        if (accountIdentity.flagged) {
            return false;
        }
        // Google accounts are excluded, so the create paths never insert calendars for them and
        // report code 59 when no synced calendar can be used instead.
        if (StringUtils.equalsNullSafe(accountIdentity.type, "com.google")) {
            return false;
        }
        return true;
    }

    static void deleteCalendar(final long calendarId) {
        // Deletes through the plain calendar URI, without the sync-adapter query parameters.
        final Uri calendarUri = Uri.withAppendedPath(CalendarProviderContract.Calendars.calendarsUri, String.valueOf(calendarId));
        AndroidHelper.getContext().getContentResolver().delete(calendarUri, null, null);
    }

    static void dumpAllCalendars() {
        // Returns early without the calendar permission, because loadCalendars queries the
        // provider directly.
        if (!CalendarProviderSynchronizer.checkPermissions()) {
            TraceLogger.warning("Cannot dump all calendars: no calendar permission");
            return;
        }
        final HashMap<Long, CalendarEntry> calendars = new HashMap<>();
        CalendarManager.loadCalendars(calendars, null);
        for (final CalendarEntry entry : calendars.values()) {
            CalendarManager.logCalendar(entry);
        }
    }

    static void logCalendar(final CalendarEntry entry) {
        // The log shows the masked account name, never the raw one.
        String maskedAccountName = SyncAccountBase.maskAccountName(entry.account.name, entry.account.type);
        TraceLogger.info("Calendar: " + entry.name + " (id = " + entry.id + ", account = " + maskedAccountName + "/" + entry.account.type + ")");
    }

    private static String findCalendarAuthority() throws Exception {
        String candidate = null;
        boolean multiple = false;
        final List<String> providers = AndroidHelper.getProviderAuthorities();
        for (final String authority : providers) {
            // A known authority is returned as soon as it appears, even if generic candidates were
            // counted before it; on API 21 and later the result is com.android.calendar whichever
            // of the two matched.
            if (authority.equals("com.android.calendar") || authority.equals("com.htc.calendar")) {
                TraceLogger.info("Calendar provider authority: " + authority);
                if (Build.VERSION.SDK_INT < 21) {
                    return authority;
                }
                return "com.android.calendar";
            }
            // Otherwise any authority containing "calendar" becomes a candidate, and a second one
            // only sets multiple. For example, two such authorities and no known one end in the
            // "Several providers" exception after the loop.
            if (authority.indexOf("calendar") == -1) {
                continue;
            }
            if (candidate != null) {
                multiple = true;
            }
            else {
                candidate = authority;
            }
        }
        if (candidate == null) {
            TraceLogger.error("Impossible to find calendar authority");
            AndroidHelper.logProviderAuthorities();
            throw new Exception("Impossible to find calendar authority");
        }
        if (multiple) {
            TraceLogger.error("Several providers could manage the calendar: " + candidate);
            AndroidHelper.logProviderAuthorities();
            throw new Exception("Several providers could manage the calendar: " + candidate);
        }
        TraceLogger.info("Calendar provider authority (guessed): " + candidate);
        return candidate;
    }

    /**
     * Starts enabled, with an empty cache and no synced calendar; the cache stays empty until a
     * loader runs.
     */
    CalendarManager(final LocalSynchronizer database) {
        this.calendars = new HashMap<>();
        this.enabled = true;
        this.syncedCalendar = null;
        this.database = database;
    }

    Collection getCalendars() {
        return this.calendars.values();
    }

    long getIdByName(final String calendarName, final AccountIdentity accountName) throws SyncException {
        // Validation comes first, so a duplicated name throws before the lookup. The loop matches
        // on name only, ignoring the account; if the name is absent but validation passed, a plain
        // SyncException follows.
        this.ensureCalendarExists(calendarName, accountName);
        final Collection<Long> keys = this.calendars.keySet();
        for (final Long key : keys) {
            final CalendarEntry entry = this.calendars.get(key);
            if (entry.name.equals(calendarName)) {
                return key;
            }
        }
        throw new SyncException(calendarName);
    }

    String getCalendarName(final long calendarId) {
        final CalendarEntry entry = this.calendars.get(calendarId);
        if (entry == null) {
            return null;
        }
        return entry.name;
    }

    CalendarEntry getSyncedCalendarEntry() {
        if (this.syncedCalendar == null) {
            return null;
        }
        final CalendarEntry entry = this.findEntryFor(this.syncedCalendar);
        return entry;
    }

    long getOrCreateCalendarId(final String calendarName, final AccountIdentity accountName) throws Exception {
        // For a syncable account this always inserts a new calendar instead of looking for an
        // existing one with the same name.
        if (accountName != null && CalendarManager.isSyncable(accountName)) {
            return this.insertCalendar(accountName, calendarName, null, null);
        }
        if (this.syncedCalendar != null) {
            final CalendarEntry entry = this.findEntryFor(this.syncedCalendar);
            if (entry != null) {
                return entry.id;
            }
        }
        // Reached only when no calendar could be chosen: the shared result gets the appointment
        // type, code 59 for a Google account or 51 otherwise, and the calendar name.
        ResultHolder.getInstance().getResult().objectType = ObjectType.APPOINTMENT_OBJECT_TYPE;
        if (accountName != null && accountName.hasType("com.google")) {
            ResultHolder.getInstance().getResult().code = 59;
        }
        else {
            ResultHolder.getInstance().getResult().code = 51;
        }
        ResultHolder.getInstance().getResult().addParameter(calendarName);
        throw new SyncException(calendarName);
    }

    void refresh() {
        if (!this.enabled) {
            return;
        }
        this.calendars.clear();
        CalendarManager.loadCalendars(this.calendars, null);
    }

    void reloadWithFilter() {
        if (!this.enabled) {
            return;
        }
        this.calendars.clear();
        final String calendarFilter = this.getAccountFilter();
        CalendarManager.loadCalendars(this.calendars, calendarFilter);
    }

    void updateCalendar(final long calendarId, final String calendarName, final Long calendarColor, final String ownerAccount) throws Exception {
        final ContentValues values = new ContentValues();
        // The name goes into both the name and display-name columns; null leaves both unchanged.
        if (calendarName != null) {
            values.put("name", calendarName);
            values.put(CalendarProviderContract.Calendars.calendarDisplayNameColumn(), calendarName);
        }
        if (calendarColor != null) {
            int colorValue = (int)(long)calendarColor;
            // The long is narrowed to int and the alpha byte forced to 0xFF, so 0x3366CC becomes
            // 0xFF3366CC.
            colorValue = (0xFF000000 | colorValue);
            values.put(CalendarProviderContract.Calendars.calendarColorColumn(), Integer.valueOf(colorValue));
        }
        // ownerAccount is only logged; with neither a name nor a colour, nothing is sent to the
        // provider.
        if (values.size() == 0) {
            TraceLogger.warning("Calendar will not be modified: name = " + calendarName + ", color = " + calendarColor + ", owner account = " + ownerAccount);
            return;
        }
        Uri calendarUri = Uri.withAppendedPath(CalendarProviderContract.Calendars.calendarsUri, String.valueOf(calendarId));
        // The sync-adapter URI is used only when the cached entry has both an account name and an
        // account type; an id that is not cached uses the plain URI.
        if (!StringUtils.isNullOrEmpty(this.getAccountName(calendarId)) && !StringUtils.isNullOrEmpty(this.getAccountType(calendarId))) {
            calendarUri = this.buildAccountUri(calendarUri, calendarId);
        }
        final int rowCount = AndroidHelper.getContext().getContentResolver().update(calendarUri, values, null, null);
        // Any row count other than one is an error, including zero for a calendar that no longer
        // exists.
        if (rowCount != 1) {
            throw new Exception("Cannot updateApplication calendar, id = " + calendarId + ", number of updated rows = " + rowCount);
        }
    }

    void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String findNameById(final long id) throws SyncException {
        // Linear scan of the cache; this lookup throws without setting a ResultHolder code.
        for (final CalendarEntry entry : this.calendars.values()) {
            if (entry.id == id) {
                return entry.name;
            }
        }
        throw new SyncException(id);
    }

    @Override
    public long findIdByKey(final AccountIdentity accountName, final String calendarName) throws SyncException {
        for (final CalendarEntry entry : this.calendars.values()) {
            // Returns the first entry, in HashMap order, whose account matches and whose name
            // equals calendarName.
            if (entry.account.matches(accountName)) {
                if (entry.name.equals(calendarName)) {
                    return entry.id;
                }
                continue;
            }
        }
        throw new SyncException(calendarName);
    }

    @Override
    public long insertRecord(final AccountIdentity accountName, final String calendarName) throws Exception {
        // Passes no colour or owner, so insertCalendar applies its defaults.
        return this.insertCalendar(accountName, calendarName, null, null);
    }

    Uri buildAccountUri(final Uri uriBase, final long calendarId) {
        // Account name and type come from the cache and are null for an id that has not been
        // loaded.
        final String accountName = this.getAccountName(calendarId);
        final String accountType = this.getAccountType(calendarId);
        return CalendarManager.addAccountQuery(uriBase, accountName, accountType);
    }

    void ensureCalendarExists(final String calendarName, final AccountIdentity accountName) throws SyncException {
        boolean found = false;
        // Name matches are counted across the whole cache regardless of account, so the same name
        // under two accounts counts as a duplicate and gives code 54.
        for (final CalendarEntry entry : this.calendars.values()) {
            if (entry.name.equals(calendarName)) {
                if (found) {
                    ResultHolder.getInstance().getResult().objectType = ObjectType.APPOINTMENT_OBJECT_TYPE;
                    ResultHolder.getInstance().getResult().code = 54;
                    ResultHolder.getInstance().getResult().addParameter(calendarName);
                    // The duplicate case throws DuplicateCalendarException through sneakyThrow
                    // instead of a SyncException.
                    throw sneakyThrow(new DuplicateCalendarException(calendarName));
                }
                found = true;
            }
        }
        if (!found) {
            // With no match, a syncable account passes, since the calendar can be created later;
            // otherwise the configured synced calendar must be in the cache.
            if (accountName != null && CalendarManager.isSyncable(accountName)) {
                return;
            }
            if (this.syncedCalendar != null) {
                final CalendarEntry entry2 = this.findEntryFor(this.syncedCalendar);
                if (entry2 != null) {
                    return;
                }
                // A synced calendar is configured but not loaded: code 66, with its name, account
                // name and account type as parameters.
                ResultHolder.getInstance().getResult().objectType = ObjectType.APPOINTMENT_OBJECT_TYPE;
                ResultHolder.getInstance().getResult().code = 66;
                ResultHolder.getInstance().getResult().addParameter(this.syncedCalendar.name);
                ResultHolder.getInstance().getResult().addParameter(this.syncedCalendar.accountName);
                ResultHolder.getInstance().getResult().addParameter(this.syncedCalendar.accountType);
                throw new SyncException(calendarName);
            }
            else {
                // No synced calendar is configured: code 59 for Google accounts or 51 otherwise,
                // with the requested name as parameter.
                ResultHolder.getInstance().getResult().objectType = ObjectType.APPOINTMENT_OBJECT_TYPE;
                if (accountName != null && accountName.hasType("com.google")) {
                    ResultHolder.getInstance().getResult().code = 59;
                }
                else {
                    ResultHolder.getInstance().getResult().code = 51;
                }
                ResultHolder.getInstance().getResult().addParameter(calendarName);
                throw new SyncException(calendarName);
            }
        }
    }

    void ensureServerFoldersExist() throws SyncException {
        // Checks each server folder name against the cache using the primary account; the first
        // failing folder throws, and later folders are not checked.
        for (final Object object : ServerPreference.getInstance().eventCalendarList) {
            final SynchronizedFolder folder = (SynchronizedFolder)object;
            this.ensureCalendarExists(folder.folderName, this.database.getPrimaryAccount());
        }
    }

    long insertCalendar(final AccountIdentity accountName, final String calendarName, final Long calendarColor, final String ownerAccount) throws Exception {
        // A null or empty name is rejected before any provider call.
        if (StringUtils.isNullOrEmpty(calendarName)) {
            throw new Exception("The name of the calendar to be created is empty");
        }
        final ContentValues values = new ContentValues();
        values.put("name", calendarName);
        values.put(CalendarProviderContract.Calendars.calendarDisplayNameColumn(), calendarName);
        values.put(CalendarProviderContract.Calendars.calendarAccessLevelColumn(), Integer.valueOf(700));
        values.put(CalendarProviderContract.Calendars.visibleColumn(), Integer.valueOf(1));
        // Without a colour, a fixed default is stored; unlike updateCalendar, no alpha byte is
        // forced here.
        long colorValue = (calendarColor != null) ? ((long)calendarColor) : -14069085L;
        values.put(CalendarProviderContract.Calendars.calendarColorColumn(), Long.valueOf(colorValue));
        values.put(CalendarProviderContract.Calendars.calendarTimezoneColumn(), Time.getCurrentTimezone());
        // The row carries the caller's account, while the insert URI below uses the application's
        // own sync-adapter account name and type.
        values.put(CalendarProviderContract.Calendars.accountNameColumn(), accountName.name);
        values.put(CalendarProviderContract.Calendars.accountTypeColumn(), accountName.type);
        values.put("sync_events", Integer.valueOf(1));
        // A null or empty ownerAccount is replaced by a fixed placeholder value.
        values.put("ownerAccount", StringUtils.isNullOrEmpty(ownerAccount) ? "owner@calendar.example" : ownerAccount);
        final Uri addCalendarUri = CalendarManager.addAccountQuery(CalendarProviderContract.Calendars.calendarsUri, "birdiesync", "com.lanreto.birdiesync");
        final Uri insertUri = AndroidHelper.getContext().getContentResolver().insert(addCalendarUri, values);
        // parseId takes the new calendar id from the last path segment of the returned URI.
        final long calendarId = ContentUris.parseId(insertUri);
        final String calendarFilter = "_id = " + calendarId;
        // Loads only the new row and merges it into the cache, so lookups see it without a full
        // refresh.
        CalendarManager.loadCalendars(this.calendars, calendarFilter);
        return calendarId;
    }

    void logAllCalendars() {
        for (final CalendarEntry calendarEntry : this.calendars.values()) {
            CalendarManager.logCalendar(calendarEntry);
        }
    }

    CalendarEntry loadCalendarById(final long calendarId) {
        // Uses a fresh map, so the instance cache is untouched; returns null when the id is absent
        // or its display name is null.
        final HashMap<Long, CalendarEntry> map = new HashMap<>();
        final String calendarFilter = "_id = " + calendarId;
        CalendarManager.loadCalendars(map, calendarFilter);
        return map.get(calendarId);
    }

    String getAccountFilter() {
        // Delegates to the database, which builds a selection over the account name and account
        // type columns.
        return this.database.buildSelection(CalendarProviderContract.Calendars.accountNameColumn(), CalendarProviderContract.Calendars.accountTypeColumn());
    }

    String getCalendarIdsFilter() {
        // Joins one clause per cached id in HashMap order; ids 3 and 7 give "(calendar_id = 3 OR
        // calendar_id = 7)", and an empty cache gives "(0)", which matches no rows.
        String conditions = "";
        for (final Long key : this.calendars.keySet()) {
            final long calendarId = key;
            if (!StringUtils.isNullOrEmpty(conditions)) {
                conditions += " OR ";
            }
            conditions = conditions + "calendar_id = " + calendarId;
        }
        if (StringUtils.isNullOrEmpty(conditions)) {
            conditions = "0";
        }
        conditions = "(" + conditions + ")";
        return conditions;
    }

    String getCalendarIdFilter(final long calendarId) {
        String conditions = "(calendar_id = " + calendarId + ")";
        return conditions;
    }

    String getAccountCalendarFilter(final AccountIdentity accountName) {
        String conditions = "";
        for (final Long key : this.calendars.keySet()) {
            final long calendarId = key;
            final CalendarEntry entry = this.calendars.get(key);
            // Same shape as getCalendarIdsFilter, but keeps only entries whose account matches; no
            // match gives "(0)".
            if (!entry.account.matches(accountName)) {
                continue;
            }
            if (!StringUtils.isNullOrEmpty(conditions)) {
                conditions += " OR ";
            }
            conditions = conditions + "calendar_id = " + calendarId;
        }
        if (StringUtils.isNullOrEmpty(conditions)) {
            conditions = "0";
        }
        conditions = "(" + conditions + ")";
        return conditions;
    }

    String getListCalendarFilter(final ArrayList accountNames) {
        String conditions = "";
        for (final Long key : this.calendars.keySet()) {
            final long calendarId = key;
            final CalendarEntry entry = this.calendars.get(key);
            // Keeps entries whose account appears in accountNames, as tested by
            // AccountIdentity.containsAccount.
            if (!AccountIdentity.containsAccount(accountNames, entry.account)) {
                continue;
            }
            if (!StringUtils.isNullOrEmpty(conditions)) {
                conditions += " OR ";
            }
            conditions = conditions + "calendar_id = " + calendarId;
        }
        if (StringUtils.isNullOrEmpty(conditions)) {
            conditions = "0";
        }
        conditions = "(" + conditions + ")";
        return conditions;
    }

    /**
     * This getter and the next two read only the cache and return null for ids that have not been
     * loaded.
     */
    String getOwnerAccount(final long calendarId) {
        final CalendarEntry entry = this.calendars.get(calendarId);
        if (entry == null) {
            return null;
        }
        return entry.owner;
    }

    String getAccountName(final long calendarId) {
        final CalendarEntry entry = this.calendars.get(calendarId);
        if (entry == null) {
            return null;
        }
        return entry.account.name;
    }

    String getAccountType(final long calendarId) {
        final CalendarEntry entry = this.calendars.get(calendarId);
        if (entry == null) {
            return null;
        }
        return entry.account.type;
    }

    CalendarEntry getCalendarEntry(final long calendarId) {
        return this.calendars.get(calendarId);
    }

    CalendarEntry findEntryFor(final SynchronizedCalendar syncedCalendar) {
        // Returns the first match in HashMap order, so which entry is returned is not fixed when
        // two cached entries share name and account.
        for (final CalendarEntry entry : this.calendars.values()) {
            if (entry.matchesCalendar(syncedCalendar)) {
                return entry;
            }
        }
        return null;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * One calendar row as read by loadCalendars; color holds only the low 24 bits, and name is
     * non-null for any entry that loadCalendars stored.
     */
    static class CalendarEntry {
        long id;
        String name;
        AccountIdentity account;
        int color;
        String owner;
        boolean selected;
        boolean syncEvents;
        int accessLevel;

        boolean matchesCalendar(final SynchronizedCalendar syncedCalendar) {
            // All three fields must match under null-safe equality, so two nulls count as equal.
            if (!StringUtils.equalsNullSafe(this.name, syncedCalendar.name)) {
                return false;
            }
            if (!StringUtils.equalsNullSafe(this.account.name, syncedCalendar.accountName)) {
                return false;
            }
            if (!StringUtils.equalsNullSafe(this.account.type, syncedCalendar.accountType)) {
                return false;
            }
            return true;
        }
    }
}
