package stubs;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Android's calendar provider (authority com.android.calendar), which Robolectric
 * lacks: calendars, events, attendees and reminders with the columns the app uses. Events are read
 * through a view that adds their calendar's account. A plain event delete flags the row (deleted =
 * 1, dirty = 1); a sync-adapter delete removes it. Deleting a calendar removes its events.
 */
public class CalendarProviderStub extends SqliteProviderStub {
    public static final String AUTHORITY = "com.android.calendar";

    @Override
    protected String authority() {
        return AUTHORITY;
    }

    @Override
    protected String[] schema() {
        // Only four tables and one view exist here, so the platform's instances, colors and
        // extended properties tables are absent. An event read through events_view gains only the
        // calendar's account name and type, not calendar columns such as calendar_displayName or
        // calendar_color, which the platform adds.
        return new String[] {
            "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, calendar_displayName TEXT, "
                    + "account_name TEXT, account_type TEXT, calendar_color INTEGER, calendar_timezone TEXT, "
                    + "calendar_access_level INTEGER, visible INTEGER DEFAULT 1, sync_events INTEGER DEFAULT 1, ownerAccount TEXT)",
            "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, dtstart INTEGER, "
                    + "dtend INTEGER, duration TEXT, eventTimezone TEXT, allDay INTEGER DEFAULT 0, eventLocation TEXT, "
                    + "description TEXT, availability INTEGER DEFAULT 0, accessLevel INTEGER DEFAULT 0, eventStatus INTEGER, "
                    + "selfAttendeeStatus INTEGER, hasAlarm INTEGER DEFAULT 0, hasAttendeeData INTEGER DEFAULT 0, rrule TEXT, "
                    + "rdate TEXT, exdate TEXT, _sync_id TEXT, original_sync_id TEXT, originalInstanceTime INTEGER, "
                    + "originalAllDay INTEGER, dirty INTEGER DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)",
            "CREATE VIEW events_view AS SELECT events.*, calendars.account_name AS account_name, "
                    + "calendars.account_type AS account_type FROM events LEFT JOIN calendars ON events.calendar_id = calendars._id",
            "CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeName TEXT, "
                    + "attendeeEmail TEXT, attendeeType INTEGER, attendeeStatus INTEGER, attendeeRelationship INTEGER)",
            "CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, method INTEGER, minutes INTEGER)"
        };
    }

    @Override
    protected List<String> flaggedTables() {
        return Arrays.asList("events");
    }

    @Override
    protected String queryTable(String table) {
        return table.equals("events") ? "events_view" : table;
    }

    @Override
    protected void beforeChange(String table, String where, String[] selectionArgs) {
        if (table.equals("events"))
            db.execSQL("UPDATE events SET dirty = 1 WHERE " + where, selectionArgs == null ? new Object[0] : selectionArgs);
    }

    @Override
    protected void beforeRemove(String table, String where, String[] selectionArgs) {
        if (table.equals("calendars"))
            db.execSQL("DELETE FROM events WHERE calendar_id IN (SELECT _id FROM calendars WHERE " + where + ")",
                    selectionArgs == null ? new Object[0] : selectionArgs);
    }
}
