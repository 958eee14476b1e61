/*
 * Maps sync Event objects to and from rows of the Android calendar provider's events, reminders
 * and attendees tables. Reading starts at readItem, which loads the main row through
 * readMainOccurrence and readOccurrence, turns its RRULE into a Recurrence with parseRecurrence,
 * and collects modified and cancelled instances from rows whose original sync id equals the main
 * row's _sync_id. Writing goes through insertItem, which queues ContentProviderOperations for the
 * main row, its reminders, attendees and exceptions, then runs them as one batch in
 * applyOperations. The lastResultIndex field lets later operations in a batch back-reference the
 * id of the most recent insert, so operations must be queued in order.
 */
package com.lanreto.birdiesync.synchronizer;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.lanreto.birdiesync.message.EventContext;
import com.lanreto.birdiesync.object.Attendee;
import com.lanreto.birdiesync.object.Event;
import com.lanreto.birdiesync.object.Occurrence;
import com.lanreto.birdiesync.object.Recurrence;
import com.lanreto.birdiesync.object.SerializedDateTime;
import com.lanreto.birdiesync.object.ServerPreference;
import com.lanreto.birdiesync.object.SynchronizedFolder;
import com.lanreto.birdiesync.synchronizer.CalendarProviderContract.Attendees;
import com.lanreto.birdiesync.synchronizer.CalendarProviderContract.Events;
import com.lanreto.birdiesync.synchronizer.CalendarProviderContract.Reminders;
import app.sync.core.HierarchyLevel;
import app.sync.core.ObjectType;
import com.lanreto.birdiesync.tool.BinaryUtils;
import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.DigestBuilder;
import com.lanreto.birdiesync.tool.StringUtils;
import com.lanreto.birdiesync.tool.SyncDate;
import com.lanreto.birdiesync.tool.TraceLogger;
import com.lanreto.birdiesync.tool.ValueHolder;
import com.lanreto.birdiesync.tool.XmlSerializable;
import com.google.ical.values.DateValue;
import com.google.ical.values.DateValueImpl;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.lanreto.birdiesync.tool.StringUtils.isNullOrEmpty;

/**
 * Handles the appointment object type at Folder level only, where a folder key is a calendar id
 * written as decimal text; calendar lookups, filters and account-scoped URIs all go through
 * calendarStore.
 */
public class CalendarProviderSynchronizer extends FolderHandler {

    /**
     * Account source handed to calendarStore and returned by getController; also supplies the
     * primary account used when calendars are looked up or created by name.
     */
    private LocalSynchronizer localSynchronizer = new LocalSynchronizer();

    /**
     * Calendar cache that gives names, owners, filters and account-scoped URIs; it is refreshed by
     * prepare and getFolders and reloaded by reloadWithFilter before lookups that depend on the
     * current calendars.
     */
    private CalendarManager calendarStore = new CalendarManager(localSynchronizer);

    /**
     * Index in the current operation list of the last queued event insert, or -1 when none;
     * putEventId and addBackReference use it so reminder and attendee rows get the new event's id
     * when the batch runs. insertItem resets it at the start of each write.
     */
    private int lastResultIndex = -1;

    private EventContext eventContext;

    /** An exception whose original time differs from the main event's is rewritten to it. */
    boolean fixOriginalTimeEnabled = true;

    /**
     * Only logs an error when CalendarManager reports no provider authority; construction still
     * succeeds.
     */
    CalendarProviderSynchronizer() {
        if (StringUtils.isNullOrEmpty(CalendarManager.getAuthority()))
            TraceLogger.error("Calendar provider authority is empty");
    }

    /**
     * SQL fragment limiting an events query to one calendar, e.g. id 12 gives "calendar_id = 12";
     * the id is inlined rather than bound as an argument.
     */
    static String calendarIdClause(long calendarId) {
        return "calendar_id = " + calendarId;
    }

    private String idColumn() {
        return "_id";
    }

    /**
     * Selection shared by event queries: only main rows, which have no original sync id (exception
     * rows carry their parent's sync id there, see addEventOperation), and only rows whose deleted
     * flag is 0.
     */
    static String baseSelection() {
        String result = Events.originalSyncIdColumn() + " ISNULL";
        result += " AND deleted = 0";
        return result;
    }

    /**
     * Counts main, not-deleted events of one calendar from the size of an _id-only cursor; the
     * cursor is closed in finally even if getCount throws.
     */
    static int countEventsForCalendar(long calendarId) {
        String selection = baseSelection() + " AND " + calendarIdClause(calendarId);

        String[] colIds = new String[]{"_id"};

        Cursor cursor = null;
        try {
            cursor = AndroidHelper.getContext().getContentResolver().query(Events.eventsUri, colIds, selection, null, null);
            return cursor.getCount();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Gives the day of originalDate with the hour, minute and second of eventTime, e.g. a day at
     * 00:00 merged with an event time of 09:30:15 gives that day at 09:30:15. Both values must be
     * in the local zone or an exception is thrown; milliseconds and date fields stay as in
     * originalDate. It rebuilds an instance's original start from the date-only value kept in a
     * Recurrence.
     */
    static SyncDate mergeOccurrenceTime(SyncDate originalDate, SyncDate eventTime) throws Exception {
        SyncDate result = new SyncDate(originalDate);
        if(!result.isLocalZone())
            throw new Exception("Occurrence date is not local: (displayed as UTC) " + result.formatUtc());
        if(!eventTime.isLocalZone())
            throw new Exception("main occurrence start date time is not local: (displayed as UTC) " + eventTime.formatUtc());
        result.set(Calendar.HOUR_OF_DAY, eventTime.get(Calendar.HOUR_OF_DAY));
        result.set(Calendar.MINUTE, eventTime.get(Calendar.MINUTE));
        result.set(Calendar.SECOND, eventTime.get(Calendar.SECOND));
        return result;
    }

    /**
     * Joins the original start of every modified exception, rebuilt with mergeOccurrenceTime, as
     * UTC basic-format stamps separated by commas; an empty exception list gives an empty string.
     * insertItem uses it for recurring events whose type is NONE.
     */
    static String buildExdateList(Recurrence recurrence, SyncDate eventTime) throws Exception {
        String result = "";
        for (XmlSerializable xmlSerializable : (List<XmlSerializable>) recurrence.exceptionList) {
            Occurrence occurrence = (Occurrence) xmlSerializable;

            // The literal Z in the pattern is only correct because the formatter's zone is set to
            // UTC on the next line.
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String exDate = dateFormat.format(mergeOccurrenceTime(occurrence.originalDate, eventTime).getTime());

            if (result.length() > 0)
                result += ",";
            result += exDate;
        }
        return result;
    }

    /**
     * Returns true only when both READ_CALENDAR and WRITE_CALENDAR are granted to the package,
     * stopping at the first missing one with a warning. isEnabled calls this every time, so
     * prepare pays for the check on every sync pass.
     */
    static boolean checkPermissions() {
        PackageManager packageManager = AndroidHelper.getContext().getPackageManager();
        if (packageManager.checkPermission("android.permission.READ_CALENDAR", "com.lanreto.birdiesync") != PackageManager.PERMISSION_GRANTED) {
            TraceLogger.warning("No calendar read permission");
            return false;
        }

        if (packageManager.checkPermission("android.permission.WRITE_CALENDAR", "com.lanreto.birdiesync") != PackageManager.PERMISSION_GRANTED) {
            TraceLogger.warning("No calendar write permission");
            return false;
        }

        return true;
    }

    /**
     * Parses an EXDATE-style value into SyncDates. A value holding a semicolon is read as time
     * zone id then date list, and anything after a second semicolon is ignored. Each
     * comma-separated token is read by its shape: with T and a trailing Z through the X offset
     * letter, with T only in the given zone or UTC when none, and without T as a plain date in the
     * JVM default zone. A token that fails is logged with the whole value and its exception
     * rethrown.
     */
    static List parseDateList(String exdateString) throws ParseException {
        DateFormat dateFormat;
        Date date;
        String[] tokens = exdateString.split(";");
        String dateValues;
        TimeZone timeZone = null;
        if(tokens.length > 1) {
            // TimeZone.getTimeZone falls back to GMT for an id it does not know, so an unknown
            // zone id does not fail here.
            timeZone = TimeZone.getTimeZone(tokens[0]);
            dateValues = tokens[1];
        }
        else
            dateValues = tokens[0];

        // From here tokens holds the individual date values, e.g. "A,B" gives two entries; an
        // empty value gives one empty token, which then fails to parse.
        tokens = dateValues.split(",");

        List result = new ArrayList();

        for (String token : tokens) {
            if (token.contains("T")) {
                if (token.endsWith("Z"))
                    dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmssX");
                else{
                    dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                    if(timeZone!=null)
                        dateFormat.setTimeZone(timeZone);
                    else
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
            } else {
                dateFormat = new SimpleDateFormat("yyyyMMdd");
            }
            try {
                date = dateFormat.parse(token);
            } catch (Exception exception) {
                TraceLogger.error("Impossible to parse date string: " + token + " with exception date = \"" + exdateString + "\"");
                throw exception;
            }
            result.add(new SyncDate(date));
        }
        return result;
    }

    /**
     * Keeps only year, month and day; Calendar months start at 0 and DateValue months at 1, hence
     * the +1.
     */
    private DateValue toDateValue(SyncDate date) {
        return new DateValueImpl(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Inverse of toDateValue: starts from epoch millisecond 0 so the time fields do not come from
     * the current clock, then sets year, month (minus 1 for Calendar) and day.
     */
    private SyncDate fromDateValue(DateValue dateValue) {
        SyncDate result = new SyncDate();
        result.setTimeInMillis(0L);
        result.set(Calendar.YEAR, dateValue.year());
        result.set(Calendar.MONTH, dateValue.month() - 1);
        result.set(Calendar.DAY_OF_MONTH, dateValue.day());
        return result;
    }

    /**
     * Reads the event with calendarStore disabled, re-enabling it in finally even when the read
     * fails, then fills the out parameters: serverKey gets the event's short description, syncKey
     * is emptied and objectStream receives the serialized event. The result carries the event
     * version as startTime, its digest as data and -1 as endTime. Checked exceptions leave through
     * rethrowUnchecked since the method declares none.
     */
    @Override
    ResultHolder readItemInfo(long itemId, StringBuilder syncKey, StringBuilder serverKey, ByteArrayOutputStream objectStream) {
        try {
            ItemData itemData = null;
            calendarStore.setEnabled(false);
            try {
                itemData = readItem(itemId);
            } finally {
                calendarStore.setEnabled(true);
            }

            Event event = (Event)itemData.item;

            serverKey.setLength(0);
            serverKey.append(event.getShortDescription());

            ResultHolder resultHolder = new ResultHolder();
            resultHolder.completed = true;
            resultHolder.startTime = event.getVersion();
            resultHolder.data = DigestBuilder.computeDigest(event);

            objectStream.write(event.serializeToBytes());

            syncKey.setLength(0);
            resultHolder.endTime = -1L;

            return resultHolder;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Builds a readable label "calendar / title - start - end" for a main, not-deleted event, with
     * a placeholder for each missing part; only the first row is used, and an id with no such row
     * gives the not-found text.
     */
    @Override
    String getItemName(long eventId) {

        String[] projection = new String[]{"calendar_id", "title", "dtstart", "dtend"};

        String selection = idColumn() + " = ? AND " + baseSelection();
        String[] selectionArgs = new String[]{String.valueOf(eventId)};
        Cursor eventCursor = null;
        ContentResolver contentResolver;

        try {
            contentResolver = AndroidHelper.getContext().getContentResolver();
            eventCursor = contentResolver.query(Events.eventsUri, projection, selection, selectionArgs, null);
            while (eventCursor.moveToNext()) {
                long calendarId = AndroidHelper.getLong(eventCursor, "calendar_id");
                String calendarName = calendarStore.getCalendarName(calendarId);
                String eventTitle = AndroidHelper.getString(eventCursor, "title");
                SyncDate eventStart = AndroidHelper.getDate(eventCursor, "dtstart");
                SyncDate eventEnd = AndroidHelper.getDate(eventCursor, "dtend");

                String result = "";
                if (calendarName != null)
                    result += calendarName;
                else
                    result += "<unknown calendar>";

                result += " / ";

                if (eventTitle != null)
                    result += eventTitle;
                else
                    result += "<unknown subject>";

                result += " - ";

                if (eventStart != null)
                    result += eventStart.formatMinute();
                else
                    result += "<null date>";

                result += " - ";

                if (eventEnd != null)
                    result += eventEnd.formatMinute();
                else
                    result += "<null date>";

                return result;
            }
            return "Event not found, id = " + eventId;
        } finally {
            if (eventCursor != null)
                eventCursor.close();
        }
    }

    /**
     * Builds an ISO-8601 duration from end minus start. All-day events round up to whole days: 36
     * hours gives (129600000 + 86399999) / 86400000 = 2, so "P2D". Timed events use whole seconds,
     * truncated: 90 minutes gives "PT5400S".
     */
    String formatDuration(SyncDate start, SyncDate end, boolean allDay) {

        long endTime = end.getTimeInMillis();
        long startTime = start.getTimeInMillis();
        long durationMs = endTime - startTime;

        String duration;

        if (allDay) {
            // whole days, rounded up
            duration = "P" + (durationMs + DateUtils.DAY_IN_MILLIS - 1) / DateUtils.DAY_IN_MILLIS + "D";
        } else {
            duration = "PT" + durationMs / DateUtils.SECOND_IN_MILLIS + "S";
        }

        return duration;
    }

    @Override
    ObjectType getSyncType() {
        return ObjectType.APPOINTMENT_OBJECT_TYPE;
    }

    /**
     * Adds a duration made of P, an optional T, then optional days, hours, minutes and seconds to
     * start, e.g. "PT1H30M" adds 3600 then 1800 seconds and "P2D" adds two days through plusDays.
     * The T may only follow P directly, so "P1DT2H" or a week form such as "P1W" does not match
     * and throws; a bare "P" or "PT" matches but throws at the emptiness check.
     */
    SyncDate addDuration(SyncDate start, String durationString) throws Exception {

        Pattern p = Pattern.compile("PT?(?:(\\d+)D)?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");
        Matcher matcher = p.matcher(durationString);
        if (!matcher.matches()) {
            throw new Exception("Unexpected duration format = " + durationString);
        }

        // groupOrNull turns every absent part into null so the checks below can tell a part that
        // was not given.
        String daysString = groupOrNull(matcher, 1);
        String hoursString = groupOrNull(matcher, 2);
        String minutesString = groupOrNull(matcher, 3);
        String secondsString = groupOrNull(matcher, 4);

        if (isNullOrEmpty(daysString) && isNullOrEmpty(hoursString) && isNullOrEmpty(minutesString) && isNullOrEmpty(secondsString))
            throw new Exception("Unexpected duration format = " + durationString);

        SyncDate result = new SyncDate(start);

        if (!StringUtils.isNullOrEmpty(daysString)) {
            int days = Integer.valueOf(daysString);
            result = result.plusDays(days);
        }

        // Hours and minutes become seconds in int arithmetic, so an hour count above 596523
        // overflows before plusSeconds sees it.
        if (!StringUtils.isNullOrEmpty(hoursString))
            result = result.plusSeconds(Integer.valueOf(hoursString) * 3600);

        if (!StringUtils.isNullOrEmpty(minutesString))
            result = result.plusSeconds(Integer.valueOf(minutesString) * 60);

        if (!StringUtils.isNullOrEmpty(secondsString))
            result = result.plusSeconds(Integer.valueOf(secondsString));

        return result;
    }

    /**
     * Refreshes the calendar cache before a sync pass, but only when both calendar permissions are
     * granted.
     */
    @Override
    void prepare() {
        if (isEnabled())
            calendarStore.refresh();
    }

    /**
     * Fills recurrence's lists of modified and cancelled instances. When uid is given, every
     * provider row whose original sync id equals it is read with readOccurrence; live rows go to
     * exceptionList, while cancelled ones only contribute their original day through addExdate.
     * Then every date of exdateString is passed to addExdate too, which keeps a day seen both ways
     * only once. eventTime is the main start used to realign each exception's original time.
     */
    void loadRecurrenceOccurrences(Recurrence recurrence, String exdateString, String uid, long mainEventId, String eventTitle, SyncDate eventTime) throws Exception {
        if (uid != null && uid.length() > 0) {
            // Unlike baseSelection this applies no deleted filter, so rows flagged deleted that
            // still point at the uid are read as well.
            String selection = Events.originalSyncIdColumn() + " = ?";
            String[] selectionArgs = {uid};

            Cursor instanceCursor = null;
            try {
                String[] projection = new String[]{"originalInstanceTime", "originalAllDay", "eventStatus", "_id", "calendar_id", "title",
                        "dtstart", "dtend", "allDay", "eventLocation", "description", Events.availabilityColumn(),
                        Events.accessLevelColumn(), "hasAlarm", "hasAttendeeData", "rrule", "rdate", "exdate",
                        "duration", "_sync_id", Events.originalSyncIdColumn()};

                ContentResolver contentResolver = AndroidHelper.getContext().getContentResolver();
                instanceCursor = contentResolver.query(Events.eventsUri, projection, selection, selectionArgs, null);

                while (instanceCursor.moveToNext()) {
                    Occurrence occurrence = new Occurrence();
                    // The null builders tell readOccurrence not to report rule, rdate, exdate,
                    // sync id or calendar name for exception rows.
                    if (readOccurrence(mainEventId, eventTitle, eventTime, instanceCursor, occurrence, null, null, null, null, null)) {
                        recurrence.exceptionList.add(occurrence);
                    } else {
                        addExdate(occurrence.originalDate, recurrence);
                    }
                }
            } finally {
                if (instanceCursor != null)
                    instanceCursor.close();
            }
        }

        if (exdateString != null && exdateString.length() > 0) {
            List<SyncDate> exdateList = parseDateList(exdateString);

            for (SyncDate exdate : exdateList)
                addExdate(exdate, recurrence);
        }
    }

    @Override
    boolean isEnabled() {
        return checkPermissions();
    }

    /**
     * Counts main, not-deleted events matching selection and returns the count. An empty selection
     * becomes just baseSelection; otherwise the two are joined with AND, so a selection holding OR
     * terms must be parenthesised, as buildCalendarFilter's output is. Unless backup is set,
     * capacity is reserved and each row is registered through addItem under its calendar id as
     * text, with -1 as the last argument.
     */
    int countEvents(String selection, boolean backup) {
        if (selection.length() != 0)
            selection += " AND ";

        selection += baseSelection();

        String[] colIds = new String[]{"_id", "calendar_id", "rrule", Events.dirtyColumn()};

        Cursor cursor = null;
        try {
            ContentResolver contentResolver = AndroidHelper.getContext().getContentResolver();

            cursor = contentResolver.query(Events.eventsUri, colIds, selection, null, null);

            int count = cursor.getCount();

            if (!backup) {
                reserveCapacity(count);
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(cursor.getColumnIndex("_id"));
                        long calendarId = cursor.getLong(cursor.getColumnIndex("calendar_id"));
                        addItem(String.valueOf(calendarId), id, -1L);
                    }
                }
            }

            return count;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * After the base checks, logs accounts and calendars, reloads the filtered calendar list and
     * asks calendarStore to make sure server folders exist; when that fails with SyncException the
     * calendars are logged and the same exception is rethrown.
     */
    @Override
    void validateSelection(ArrayList accountList, AccountIdentity accountRef) throws Exception {
        super.validateSelection(accountList, accountRef);

        SyncAccountBase.logAccountsInfo();
        CalendarManager.dumpAllCalendars();

        calendarStore.reloadWithFilter();

        try {
            calendarStore.ensureServerFoldersExist();
        } catch (SyncException e) {
            calendarStore.logAllCalendars();
            throw e;
        }
    }

    /**
     * Reads one event row by _id and returns its main occurrence, filling the out builders with
     * rule, rdate, exdate, sync id and calendar name. It does not apply baseSelection, so any row
     * with that id is read. It throws when no row exists and when the row is a cancelled
     * exception, since readOccurrence then returns false. eventTime is null here, so if the row
     * has an original instance time, fixOriginalTime fails and that failure is only logged.
     */
    Occurrence readMainOccurrence(long mainEventId, StringBuilder rrule, StringBuilder rdate, StringBuilder exdate, StringBuilder syncId, StringBuilder calendarNameBuilder) throws Exception {

        Occurrence occurrence = new Occurrence();

        String selection = idColumn() + " = ?";
        String[] selectionArgs = {String.valueOf(mainEventId)};

        Cursor cursor = null;
        try {
            String[] projection = new String[]{"originalInstanceTime", "originalAllDay", "eventStatus", "_id", "calendar_id", "title",
                "dtstart", "dtend", "allDay", "eventLocation", "description", Events.availabilityColumn(),
                Events.accessLevelColumn(), "hasAlarm", "hasAttendeeData", "rrule", "rdate", "exdate",
                "duration", "_sync_id", Events.originalSyncIdColumn()};

            ContentResolver contentResolver = AndroidHelper.getContext().getContentResolver();
            cursor = contentResolver.query(Events.eventsUri, projection, selection, selectionArgs, null);

            if (cursor.moveToNext()) {
                String eventTitle = AndroidHelper.getString(cursor, "title");

                if (!readOccurrence(mainEventId, eventTitle, null, cursor, occurrence, rrule, rdate, exdate, syncId, calendarNameBuilder))
                    throw new Exception("A deleted exception was returned instead of an event main occurrence");
            } else
                throw new Exception("Could not find event main occurrence");
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return occurrence;
    }

    /**
     * Matcher.start returns -1 for a group that took no part in the match; such groups give null
     * instead of group text.
     */
    String groupOrNull(Matcher m, int i) {
        return m.start(i) != -1 ? m.group(i) : null;
    }

    /**
     * Copies the cursor's current row into occurrence and returns false for a cancelled exception,
     * true otherwise. originalDate, calendar name and sync id are filled before that check, so
     * loadRecurrenceOccurrences can still record a cancelled day. For live rows it reads the
     * remaining fields, reminder and attendees, derives the end from the duration column when
     * needed, and hands rule and exdate to the caller's builders; a null builder means the caller
     * does not want that value.
     */
    boolean readOccurrence(long eventId, String eventTitle, SyncDate eventTime, Cursor instanceCursor, Occurrence occurrence, StringBuilder rrule, StringBuilder rdate, StringBuilder exdate, StringBuilder syncId, StringBuilder calendarNameBuilder) throws Exception {

        long instanceId = AndroidHelper.getLong(instanceCursor, "_id");
        long calendarId = AndroidHelper.getLong(instanceCursor, "calendar_id");
        String originalSyncId = AndroidHelper.getString(instanceCursor, Events.originalSyncIdColumn());
        boolean originalAllDay = AndroidHelper.getBoolean(instanceCursor, "originalAllDay");
        // a cancelled exception of a recurrent event is a deleted occurrence
        boolean isDeleted = AndroidHelper.getInt(instanceCursor, "eventStatus") == 2 && !isNullOrEmpty(originalSyncId);

        occurrence.originalDate = AndroidHelper.getDate(instanceCursor, "originalInstanceTime");

        if (occurrence.originalDate != null) {

            SyncDate eventStart = AndroidHelper.getDate(instanceCursor, "dtstart");

            // A failed realignment is only logged, and the occurrence keeps whatever originalDate
            // fixOriginalTime left.
            if (fixOriginalTimeEnabled) {
                try {
                    fixOriginalTime(calendarId, eventId, eventTitle, instanceId, eventTime, occurrence, eventStart, originalSyncId, isDeleted);
                } catch (Exception e) {
                    TraceLogger.errorWithException("Cannot fix original instance time", e);
                }
            }

            // Only the day of the original instance is kept; mergeOccurrenceTime adds the main
            // event's time of day back when writing.
            occurrence.originalDate = new SyncDate(occurrence.originalDate);
            occurrence.originalDate.clearTime();
        }

        // The name is appended whatever its value; an empty one only triggers logging of calendars
        // and events first.
        if (calendarNameBuilder != null) {
            calendarNameBuilder.setLength(0);
            String calendarName = calendarStore.getCalendarName(calendarId);

            if (isNullOrEmpty(calendarName)) {
                TraceLogger.info("Event calendar id = " + calendarId);
                TraceLogger.error("Empty calendar name => dumping calendars");
                calendarStore.logAllCalendars();
                logEvents("Event with empty calendar name");
            }

            calendarNameBuilder.append(calendarName);
        }

        // The sync id is copied only when non-empty, so a row without one leaves the builder as
        // the caller set it; readItem starts it empty.
        String eventUid = AndroidHelper.getString(instanceCursor, "_sync_id");
        if (syncId != null && !isNullOrEmpty(eventUid)) {
            syncId.setLength(0);
            syncId.append(eventUid);
        }

        // A cancelled exception stops here and its remaining fields stay unset.
        if (isDeleted)
            return false;

        occurrence.subject = AndroidHelper.getString(instanceCursor, "title");
        occurrence.start = AndroidHelper.getDate(instanceCursor, "dtstart");
        occurrence.end = AndroidHelper.getDate(instanceCursor, "dtend");
        occurrence.allDay = AndroidHelper.getBoolean(instanceCursor, "allDay");
        occurrence.location = AndroidHelper.getString(instanceCursor, "eventLocation");
        occurrence.note = AndroidHelper.getString(instanceCursor, "description");
        occurrence.busyStatus = toBusyStatus(AndroidHelper.getInt(instanceCursor, Events.availabilityColumn()));
        occurrence.add("meetingStatus");
        if (!CalendarCompat.getInstance().enabled)
            occurrence.meetingStatus = Occurrence.MeetingStatus.MEETING_STATUS_UNDEFINED;
        else
            occurrence.meetingStatus = Occurrence.MeetingStatus.MEETING_STATUS_NULL;
        // toVisibility throws for access levels outside 0 to 3, failing the whole read, while
        // toBusyStatus maps unknown values to undefined with only a warning.
        occurrence.sensitivity = toVisibility(AndroidHelper.getInt(instanceCursor, Events.accessLevelColumn()));
        occurrence.alarmSet = AndroidHelper.getBoolean(instanceCursor, "hasAlarm");

        // Only the first reminder's minutes are read; with the alarm flag off, alarmOffset keeps
        // its current value.
        if (occurrence.alarmSet) {
            occurrence.alarmOffset = getReminderMinutes(instanceId);
        }

        boolean hasAttendees = AndroidHelper.getBoolean(instanceCursor, "hasAttendeeData");

        // Attendees go into the occurrence's existing list, which readAttendees clears first.
        if (hasAttendees)
            readAttendees(instanceId, calendarId, occurrence.attendees);

        String rruleString = AndroidHelper.getString(instanceCursor, "rrule");
        String rdateString = AndroidHelper.getString(instanceCursor, "rdate");

        if (rdate != null) {
            rdate.setLength(0);
            if (rdateString != null)
                rdate.append(rdateString);
        }

        // The three checks below only log warnings; none of them changes the values read.
        if (!isNullOrEmpty(rruleString) && occurrence.end != null)
            TraceLogger.warning("Occurrence end is not null while recurrence rule is defined in event '" + occurrence.subject + "'");

        if (isNullOrEmpty(rruleString) && !isNullOrEmpty(rdateString) && occurrence.end != null)
            TraceLogger.warning("Occurrence end is not null while recurrence date is defined in event '" + occurrence.subject + "'");

        if (isNullOrEmpty(rruleString) && isNullOrEmpty(rdateString) && occurrence.end == null)
            TraceLogger.warning("Occurrence end is null while recurrence rule and recurrence date are not defined in event '" + occurrence.subject + "'");

        // Recurring rows and rows without dtend take their end from start plus the duration
        // column, overriding dtend when both exist, e.g. a start of 10:00 with "PT3600S" gives
        // 11:00. With no duration the end stays as read from dtend, which can be null.
        if (!isNullOrEmpty(rruleString) || !isNullOrEmpty(rdateString) || occurrence.end == null) {

            String duration = AndroidHelper.getString(instanceCursor, "duration");
            if (isNullOrEmpty(duration)) {
                if (!isNullOrEmpty(rruleString)) {
                    TraceLogger.warning("Occurrence duration is null while recurrence rule is defined in event '" + occurrence.subject + "'");
                    if (occurrence.end != null)
                        TraceLogger.warning("Since duration is null, occurrence end date which is not null will be used instead in event '" + occurrence.subject + "'");
                } else if (!isNullOrEmpty(rdateString)) {
                    TraceLogger.warning("Occurrence duration is null while recurrence date is defined in event '" + occurrence.subject + "'");
                    if (occurrence.end != null)
                        TraceLogger.warning("Since duration is null, occurrence end date which is not null will be used instead in event '" + occurrence.subject + "'");
                } else if (occurrence.end == null)
                    TraceLogger.warning("Occurrence duration is also null while occurrence end date is null in event '" + occurrence.subject + "'");
                else
                    TraceLogger.warning("Occurrence duration is null in event '" + occurrence.subject + "'");
            } else
                occurrence.end = addDuration(occurrence.start, duration);
        }

        // Every occurrence returned as live has a non-null end; a row where neither dtend nor
        // duration gives one fails the read.
        if (occurrence.end == null) {
            TraceLogger.warning("It was impossible to compute occurrence end date in event '" + occurrence.subject + "'");
            throw new Exception("It was impossible to compute occurrence end date in event '" + occurrence.subject + "'");
        }

        // The rule reaches the caller only after sanitizeRRule strips a COUNT=-1, an UNTIL beside
        // a COUNT and any EXDATE line.
        if (!isNullOrEmpty(rruleString) && rrule != null) {
            sanitizeRRule(rruleString, rrule);
        }

        // The rruleString variable is reused here to hold the exdate column.
        rruleString = AndroidHelper.getString(instanceCursor, "exdate");
        if (exdate != null) {
            exdate.setLength(0);
            if (rruleString != null)
                exdate.append(rruleString);
        }

        return true;
    }

    @Override
    void setStatus(XmlSerializable xmlSerializable, String serverStatus) {

    }

    /**
     * Turns an RRULE body, without its RRULE: prefix, into a Recurrence. Frequency picks the type;
     * weekly rules take weekday bits from BYDAY, monthly and yearly rules take the first BYDAY
     * entry as weekday plus position or else the first BYMONTHDAY, falling back to
     * occurrenceDate's day and, for yearly, its month. The rdates argument is handed to
     * loadRecurrenceOccurrences as its date list, with syncId to find exception rows; other
     * frequencies throw.
     */
    Recurrence parseRecurrence(Event event, String rrule, String rdates, long mainEventId, String subject, String syncId, boolean allDay, SyncDate occurrenceDate) throws Exception {

        Recurrence recurrence = new Recurrence();
        recurrence.dayNameUsed = false;

        RRule recurrenceRule;
        try {
            // A rule the library cannot parse is logged and rethrown, which fails readItem.
            recurrenceRule = new RRule("RRULE:" + rrule);
        } catch (ParseException e) {
            TraceLogger.error("Cannot parse exception rule: " + rrule);
            throw e;
        }

        Frequency freq = recurrenceRule.getFreq();
        switch (freq) {
            case DAILY:
                recurrence.type = Recurrence.RecurrenceType.DAILY;
                break;
            case WEEKLY:
                recurrence.type = Recurrence.RecurrenceType.WEEKLY;
                recurrence.weekMask = weekdayMask(recurrenceRule.getByDay());
                break;
            case MONTHLY:
                recurrence.type = Recurrence.RecurrenceType.MONTHLY;
                if (!recurrenceRule.getByDay().isEmpty()) {
                    recurrence.dayNameUsed = true;
                    // Only the first BYDAY entry is used, e.g. BYDAY=2TU gives mask 4 and instance
                    // 2; further entries are ignored.
                    WeekdayMask weekdayMask = toWeekdayMask(recurrenceRule.getByDay().get(0));
                    recurrence.weekMask = weekdayMask.mask;
                    recurrence.instance = weekdayMask.num;
                } else {
                    int[] monthDayList = recurrenceRule.getByMonthDay();
                    if(monthDayList.length > 0)
                        recurrence.day = monthDayList[0];
                    else
                        recurrence.day = occurrenceDate.get(Calendar.DAY_OF_MONTH);
                }
                break;
            case YEARLY:
                recurrence.type = Recurrence.RecurrenceType.YEARLY;
                if (!recurrenceRule.getByDay().isEmpty()) {
                    recurrence.dayNameUsed = true;
                    WeekdayMask weekdayMask = toWeekdayMask(recurrenceRule.getByDay().get(0));
                    recurrence.weekMask = weekdayMask.mask;
                    recurrence.instance = weekdayMask.num;
                } else {
                    int[] monthDayList = recurrenceRule.getByMonthDay();
                    if(monthDayList.length > 0)
                        recurrence.day = monthDayList[0];
                    else
                        recurrence.day = occurrenceDate.get(Calendar.DAY_OF_MONTH);
                }
                int[] monthList = recurrenceRule.getByMonth();
                if(monthList.length > 0)
                    recurrence.month = monthList[0];
                else
                    recurrence.month = occurrenceDate.get(Calendar.MONTH) + 1;
                break;
            default:
                throw new Exception("Unrecognized frequency = " + freq);
        }

        // An interval of 0 is stored as 1, matching buildRRule, which writes intervals of 1 or
        // less as 0.
        recurrence.interval = recurrenceRule.getInterval();
        if(recurrence.interval == 0)
            recurrence.interval = 1;

        if (recurrenceRule.getCount()!=0) {
            recurrence.countUsed = true;
            recurrence.count = recurrenceRule.getCount();
        }

        // UNTIL is kept only when there is no COUNT. Its date is set to noon and re-read as UTC,
        // and timed events lose one day; buildRRule adds that day back, so a timed rule with UNTIL
        // on day D stores D minus one and writes D again.
        if (recurrenceRule.getUntil() != null) {
            if (recurrenceRule.getCount()!=0) {
                TraceLogger.warning("Recurrence count is used simultaneously with end date => ignore end date");
            } else {
                recurrence.endDateSet = true;

                SyncDate endDate = fromDateValue(recurrenceRule.getUntil());
                endDate.toNoon();

                recurrence.end = SyncDate.parseOrNull(endDate.formatLocal().replace("Local", "UTC"));
                if (!allDay)
                    recurrence.end = recurrence.end.plusDays(-1);
            }
        }

        loadRecurrenceOccurrences(recurrence, rdates, syncId, mainEventId, subject, occurrenceDate);

        // localStartDay is the day of month of the main start, set after the exceptions are
        // loaded.
        recurrence.localStartDay = event.occurrence.start.get(Calendar.DATE);

        return recurrence;
    }

    @Override
    void deleteItem(XmlSerializable xmlSerializable) {
        eventContext = (EventContext)xmlSerializable;
    }

    /**
     * Only Folder level is supported: accountName carries the calendar id as decimal text, the
     * calendar's type, colour and name are updated, and the reloaded entry's name, colour and
     * owner are returned. Other levels throw with the level's ordinal in the message.
     */
    @Override
    ItemResult createAccount(HierarchyLevel hierarchyType, String accountName, String accountType, Long calendarColor, String calendarName) throws Exception {
        switch (hierarchyType) {
            case Folder:
                long calendarId = Long.valueOf(accountName);

                calendarStore.updateCalendar(calendarId, accountType, calendarColor, calendarName);
                CalendarManager.CalendarEntry calendarEntry = calendarStore.loadCalendarById(calendarId);

                ItemResult itemResult = new ItemResult();
                itemResult.name = calendarEntry.name;
                itemResult.displayName = calendarEntry.name;
                itemResult.color = calendarEntry.color;
                itemResult.mail = calendarEntry.owner;
                return itemResult;
        }
        throw new Exception("Set folder doesn't support folder type = " + hierarchyType.ordinal());
    }

    /**
     * Inverse of parseRecurrence: builds an RRULE from the Recurrence and returns it without the
     * RRULE: prefix. Weekly rules list every masked weekday, e.g. mask 2 | 8 = 10 gives MO and WE;
     * monthly and yearly rules use weekday plus instance when dayNameUsed, else the month day.
     * COUNT is written when countUsed, otherwise UNTIL when endDateSet, never both. The text is
     * parsed once more so a rule the library cannot read back throws here with the rule logged.
     */
    String buildRRule(Recurrence recurrence, boolean allDay) throws Exception {

        Frequency freq;
        RRule rrule = new RRule();

        switch (recurrence.type) {
            case DAILY:
                freq = Frequency.DAILY;
                break;
            case WEEKLY:
                freq = Frequency.WEEKLY;
                rrule.setByDay(buildWeekdays(0L, recurrence.weekMask));
                break;
            case MONTHLY:
                freq = Frequency.MONTHLY;
                if (recurrence.dayNameUsed)
                    rrule.setByDay(buildWeekdays(recurrence.instance, recurrence.weekMask));
                else
                    rrule.setByMonthDay(new int[]{(int) recurrence.day});
                break;
            case YEARLY:
                freq = Frequency.YEARLY;
                if (recurrence.dayNameUsed)
                    rrule.setByDay(buildWeekdays(recurrence.instance, recurrence.weekMask));
                else
                    rrule.setByMonthDay( new int[]{(int) recurrence.day});
                rrule.setByMonth(new int[]{(int) recurrence.month});
                break;
            default:
                throw new Exception("Unrecognized recurrence type = " + recurrence.type);
        }
        rrule.setFreq(freq);

        if (recurrence.interval > 1)
            rrule.setInterval((int) recurrence.interval);
        else
            rrule.setInterval(0);

        if (recurrence.countUsed)
            rrule.setCount((int) recurrence.count);
        else if (recurrence.endDateSet) {
            // The end is cloned so recurrence.end is not moved to noon; timed events get one day
            // added, undoing the day parseRecurrence subtracts.
            SyncDate endDate = (SyncDate)recurrence.end.clone();
            endDate.toNoon();
            if (!allDay)
                endDate = endDate.plusDays(1);
            rrule.setUntil(toDateValue(endDate));
        }

        String result = rrule.toIcal();
        try {
            rrule = new RRule(result);
        } catch (ParseException e) {
            TraceLogger.error("Cannot parse rule after it was generated. Was initial recurrence definition correct ?: " + result);
            throw e;
        }

        result = result.substring("RRULE:".length());

        return result;
    }

    /**
     * Returns the event's _sync_id and stores its calendar id in the holder; with no matching row
     * the holder keeps its value and null is returned. When the id is missing and setIfMissing is
     * set, a random UUID is returned and an update writing it to the row is appended to ops, so
     * the provider only sees it once that batch is applied.
     */
    String ensureSyncId(ArrayList ops, ValueHolder<Long> calendarId, Long eventId, boolean setIfMissing) {
        String result = null;
        String[] projection = new String[]{"_sync_id", "calendar_id"};
        String selection = idColumn() + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(eventId)};
        ContentResolver contentResolver = AndroidHelper.getContext().getContentResolver();

        Uri operationUri = Events.eventsUri;
        Cursor cursor = contentResolver.query(operationUri, projection, selection, selectionArgs, null);
        if (cursor.moveToNext()) {
            result = AndroidHelper.getString(cursor, "_sync_id");
            calendarId.setValue(cursor.getLong(cursor.getColumnIndex("calendar_id")));
        }
        cursor.close();

        if ((result == null || result.length() == 0) && setIfMissing) {
            result = UUID.randomUUID().toString();

            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(calendarStore.buildAccountUri(Uri.withAppendedPath(operationUri, String.valueOf(eventId)), calendarId.getValue()));
            builder.withValue("_sync_id", result);
            ops.add(builder.build());
        }

        return result;
    }

    /**
     * Writes an Event to the provider as one batch and returns its row id. The target calendar
     * comes from the event's calendar name in compat mode, created when missing, or from
     * accountName at Folder level otherwise. A known objectId is updated in place unless compat
     * mode finds it in another calendar; then a new event is inserted and the old one deleted
     * afterwards. Recurring events get an RRULE when they have a rule type, or a comma list of
     * exception starts when the type is NONE.
     */
    @Override
    PendingItem insertItem(HierarchyLevel hierarchyType, String accountName, String syncKey, long objectId, XmlSerializable xmlSerializable, boolean isThroughDa) {
        try {
            PendingItem resultItem = null;
            ArrayList operationList;

            // Cleared so back references never point into an earlier batch.
            lastResultIndex = -1;

            if (CalendarCompat.getInstance().enabled)
                calendarStore.reloadWithFilter();

            Event event = (Event)xmlSerializable;
            resultItem = new PendingItem();
            resultItem.valid = false;

            // An event whose subject is exactly testunresolved always fails here.
            if ("testunresolved".equals(event.occurrence.subject)) {
                throw new Exception("Cannot set object: test unresolved");
            }

            String ruleString = null;
            String exdateListString = null;
            String uid = null;
            Long conflictId = null;
            Long eventId = null;

            Long calendarId;
            if (CalendarCompat.getInstance().enabled) {
                try {
                    // A missing calendar shows up as SyncException, which leads to
                    // getOrCreateCalendarId.
                    calendarId = calendarStore.getIdByName(event.calendarName, localSynchronizer.getPrimaryAccount());
                } catch (SyncException e) {
                    calendarId = calendarStore.getOrCreateCalendarId(event.calendarName, localSynchronizer.getPrimaryAccount());
                }
            } else {
                if (hierarchyType == HierarchyLevel.Folder) {
                    calendarId = Long.valueOf(accountName);
                } else {
                    throw new Exception("Unexpected folder type with set object = " + hierarchyType.ordinal());
                }
            }

            // isThroughDa means there is no existing row: eventId stays null and the main
            // operation becomes an insert.
            if (!isThroughDa) {
                if (CalendarCompat.getInstance().enabled) {
                    long objectCalendarId = getEventCalendarId(objectId);

                    // Comparing the Long with a long unboxes calendarId, so this compares values.
                    if (calendarId != objectCalendarId) {
                        conflictId = objectId;// moved to another calendar: deleted and recreated
                        isThroughDa = true;
                    } else
                        eventId = objectId;
                } else
                    eventId = objectId;
            }

            if (event.recurring) {
                if (event.recurrence.type != Recurrence.RecurrenceType.NONE) {
                    ruleString = buildRRule(event.recurrence, event.occurrence.allDay);
                }
            }

            operationList = new ArrayList();

            // A recurring event needs a sync id because its exception rows point at it through
            // their original sync id. New events get a fresh UUID; existing ones keep theirs or
            // get one through an update queued first in operationList.
            if (event.recurring) {
                if (isThroughDa) {
                    uid = UUID.randomUUID().toString();
                } else {
                    uid = ensureSyncId(operationList, new ValueHolder<>(-1L), eventId, true);
                }
                if (event.recurrence.type == Recurrence.RecurrenceType.NONE) {
                    exdateListString = buildExdateList(event.recurrence, event.occurrence.start);
                }
            }

            // The main row is queued before anything it owns, so for a new event results[0] is its
            // insert and lastResultIndex is 0 when its reminder and attendees are queued.
            addEventOperation(operationList, true, eventId, calendarId, event.occurrence, uid, ruleString, exdateListString, event.occurrence.allDay, null);

            if (event.recurring) {
                // Exceptions follow the main row; each inserted exception moves lastResultIndex to
                // itself for its own reminder and attendee rows.
                addExceptionOperations(operationList, event.recurrence, eventId, calendarId, uid, event.occurrence.allDay, event.occurrence.start);
            }

            ContentProviderResult[] results = applyOperations(eventId, operationList);

            // A first result with count 0 is treated as a failure, e.g. an update that matched no
            // row.
            if(results == null)
                throw new Exception("Event could not be set (null result returned)");
            if(results.length == 0)
                throw new Exception("Event could not be set (empty result returned)");
            if(results[0].count != null && results[0].count == 0)
                throw new Exception("Event could not be set (result count equals 0)");

            resultItem.valid = true;
            // A new event takes its id from the last path segment of the first result's URI, e.g.
            // .../events/57 gives 57.
            if (eventId != null)//not created
                resultItem.id = eventId;
            else//newly created
                resultItem.id = Long.valueOf(results[0].uri.getLastPathSegment());

            // The old row of a cross-calendar move is deleted only after the new row exists,
            // through getItem in a batch of its own.
            if (conflictId != null)
                getItem(conflictId);

            if (CalendarCompat.getInstance().enabled)
                resultItem.folderPath = calendarStore.getCalendarName(calendarId);

            return resultItem;
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Builds an OR list of calendar_id terms in parentheses so it can be ANDed with other
     * conditions, e.g. calendars 3 and 7 give "(calendar_id = 3 OR calendar_id = 7)". Selected
     * calendars whose name cannot be resolved are skipped, as are calendars of com.google accounts
     * when includeSyncedCalendar is false; the synced calendar entry is added whenever present.
     * With no match the filter is "(0)", which selects no rows.
     */
    String buildCalendarFilter(boolean includeSyncedCalendar) {

        String calendarListFilter = "";

        String calendarName;
        CalendarManager.CalendarEntry entry;
        long calendarId;
        for (XmlSerializable xmlSelectedCalendar : (List<XmlSerializable>) ServerPreference.getInstance().eventCalendarList) {
            SynchronizedFolder synchronizedFolder = (SynchronizedFolder)xmlSelectedCalendar;

            try {
                calendarName = synchronizedFolder.folderName;
                calendarId = calendarStore.getIdByName(calendarName, localSynchronizer.getPrimaryAccount());
                if(!includeSyncedCalendar) {
                    entry = calendarStore.getCalendarEntry(calendarId);
                    if (entry.account.hasType("com.google"))
                        continue;
                }
            } catch (SyncException error) {
                continue;
            }

            if (calendarListFilter.length() > 0)
                calendarListFilter += " OR ";

            calendarListFilter += "calendar_id = " + calendarId;
        }
        if(calendarStore.getSyncedCalendarEntry()!=null) {
            if (calendarListFilter.length() > 0)
                calendarListFilter += " OR ";

            calendarListFilter += "calendar_id = " + calendarStore.getSyncedCalendarEntry().id;
        }

        if (calendarListFilter.length() == 0)//no calendar matched: select nothing
            calendarListFilter = "0";

        calendarListFilter = "(" + calendarListFilter + ")";

        return calendarListFilter;
    }

    @Override
    void removeEntry(XmlSerializable xmlSerializable) {

    }

    /**
     * Replaces the event's reminder: queues a delete of its existing reminder rows, then, unless
     * minutes is negative, an insert with method 1 and those minutes. For a new event eventRowId
     * is null, so no delete is queued and the insert takes the event id by back reference.
     */
    void addReminder(ArrayList ops, long calendarId, Long eventRowId, long minutes) throws Exception {

        addDeleteEventOps(ops, calendarId, eventRowId);

        if(minutes<0)
            return;

        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Reminders.remindersUri);
        putEventId(builder, "event_id", eventRowId);
        builder.withValue("method", 1);
        builder.withValue("minutes", minutes);
        ops.add(builder.build());
    }

    /**
     * Queues one attendee insert; a relationship of -1 writes only name and email, otherwise role
     * and status are written and any non-zero relationship becomes 2, which readAttendees reads
     * back as 1.
     */
    void addAttendee(ArrayList ops, Long eventRowId, Attendee attendee) throws Exception {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Attendees.attendeesUri);
        putEventId(builder, "event_id", eventRowId);
        builder.withValue("attendeeName", attendee.name);
        builder.withValue("attendeeEmail", attendee.email);
        if (attendee.relationship != -1) {
            builder.withValue("attendeeType", fromAttendeeRole(attendee.role));
            builder.withValue("attendeeStatus", fromParticipationStatus(attendee.status));
            builder.withValue("attendeeRelationship", (attendee.relationship != 0) ? 2 : 0);
        }
        ops.add(builder.build());
    }

    /**
     * Adds the day of exdate, time cleared, to the cancelled instance list unless an entry with
     * the same instant is already there; the match is by getTime equality, so a day found both as
     * a cancelled row and in the exdate column is stored once.
     */
    void addExdate(SyncDate exdate, Recurrence recurrence) {
        SyncDate recurrenceDate = new SyncDate(exdate);
        recurrenceDate.clearTime();

        for (XmlSerializable xmlSerializable : (List<XmlSerializable>) recurrence.deletedExceptionList) {
            SerializedDateTime deletedException = (SerializedDateTime)xmlSerializable;
            if (deletedException.dateTime.getTime().equals(recurrenceDate.getTime()))
                return;
        }

        SerializedDateTime deletedException = new SerializedDateTime();
        deletedException.dateTime = recurrenceDate;
        recurrence.deletedExceptionList.add(deletedException);
    }

    /**
     * Rewrites the event's attendees. Outside compat mode a non-empty list for a calendar of a
     * com.android.exchange or com.google account is refused: result code 4001 with the account
     * name is recorded on the shared result and the call throws before any operation is queued.
     * Otherwise existing attendee rows are deleted, each attendee is inserted, and then the row
     * carrying the owner placeholder email is deleted.
     */
    void addAttendees(ArrayList ops, Long eventRowId, long calendarId, List attendees) throws Exception {

        CalendarManager.CalendarEntry calendarEntry = calendarStore.getCalendarEntry(calendarId);

        if (!CalendarCompat.getInstance().enabled && attendees.size() > 0 && (calendarEntry.account.hasType("com.android.exchange") || calendarEntry.account.hasType("com.google"))) {
            app.sync.core.ResultHolder.getInstance().getResult().objectType = ObjectType.APPOINTMENT_OBJECT_TYPE;
            app.sync.core.ResultHolder.getInstance().getResult().code = 4001;
            app.sync.core.ResultHolder.getInstance().getResult().addParameter(calendarEntry.account.getName());
            throw new Exception("Cannot set an event with attendees in account " + calendarEntry.account.toString() + " to avoid sending invitations");
        }

        String accountOwner = calendarStore.getOwnerAccount(calendarId);

        addDeleteAttendeesOps(ops, calendarId, eventRowId);

        for (XmlSerializable xmlSerializable : (List<XmlSerializable>) attendees) {
            Attendee attendee = (Attendee) xmlSerializable;
            if (accountOwner != null && attendee.email != null)
                attendee.email.equals(accountOwner);

            addAttendee(ops, eventRowId, attendee);
        }

        // Queued after the inserts, so an inserted attendee carrying the placeholder email is
        // removed as well.
        addOwnerAttendeeDelete(ops, calendarId, eventRowId);
    }

    /**
     * Only for new events: selection argument number valueBackreference is replaced at apply time
     * with the id produced by the operation at lastResultIndex; existing events keep their literal
     * argument.
     */
    void addBackReference(ContentProviderOperation.Builder builder, Long eventId, int valueBackreference) {
        if (eventId == null) {
            builder.withSelectionBackReference(valueBackreference, lastResultIndex);
        }
    }

    /**
     * Queues an insert of a cancelled exception row (eventStatus 2) for one removed instance. Its
     * start, end and original instance time are all the exception's day at the main event's time
     * of day, and it points at the main row through currentSyncId, which must be non-empty.
     * lastResultIndex then points at this insert.
     */
    void addExceptionInsert(ArrayList ops, SyncDate exceptionDate, long calendarId, String currentSyncId, boolean allDay, SyncDate eventTime) throws Exception {

        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Events.eventsUri);

        builder.withValue("calendar_id", calendarId);
        builder.withValue("eventStatus", 2);
        // Time.getCurrentTimezone gives the device zone id, the same zone mergeOccurrenceTime
        // requires its inputs to be in.
        builder.withValue("eventTimezone", Time.getCurrentTimezone());
        builder.withValue("dtstart", mergeOccurrenceTime(exceptionDate, eventTime).getTimeInMillis());
        builder.withValue("dtend", mergeOccurrenceTime(exceptionDate, eventTime).getTimeInMillis());
        if (currentSyncId == null || currentSyncId.length() == 0)
            throw new Exception("Trying to insert a deleted exception with a null original event");
        builder.withValue(Events.originalSyncIdColumn(), currentSyncId);
        builder.withValue("originalInstanceTime", mergeOccurrenceTime(exceptionDate, eventTime).getTimeInMillis());
        builder.withValue("originalAllDay", BinaryUtils.boolToInt(allDay));
        ops.add(builder.build());
        lastResultIndex = ops.size() - 1;
    }

    /**
     * Writes the event id into fieldName: the literal id for an existing event, or for a new one a
     * back reference to the insert at lastResultIndex. A new event with no insert queued yet
     * throws, since there is no id to reference.
     */
    void putEventId(ContentProviderOperation.Builder builder, String fieldName, Long eventRowId) throws Exception {
        if (eventRowId == null) {//new event
            if(lastResultIndex == -1)
                throw new Exception("Back reference on a null result index for inserted event");
            builder.withValueBackReference(fieldName, lastResultIndex);
        } else //modified appointment
            builder.withValue(fieldName, eventRowId);
    }

    /**
     * Rewrites all exceptions of a recurring event. Nothing is queued when both lists are empty,
     * leaving existing exception rows as they are. Otherwise rows pointing at currentSyncId are
     * deleted first, each modified instance is inserted as a non-main event row and each cancelled
     * instance as a cancelled row; exception rows are always inserted, never updated.
     */
    void addExceptionOperations(ArrayList ops, Recurrence recurrence, Long eventRowId, long calendarId, String currentSyncId, boolean allDay, SyncDate eventTime) throws Exception {
        if (recurrence.exceptionList.isEmpty() && recurrence.deletedExceptionList.isEmpty())
            return;

        addDeleteExceptions(ops, currentSyncId, calendarId);

        for (XmlSerializable xmlSerializable : (List<XmlSerializable>) recurrence.exceptionList) {
            Occurrence exception = (Occurrence)xmlSerializable;
            addEventOperation(ops, false, null, calendarId, exception, currentSyncId, null, null, allDay, eventTime);
        }

        for (XmlSerializable xmlSerializable : (List<XmlSerializable>) recurrence.deletedExceptionList) {
            SerializedDateTime deletedException = (SerializedDateTime)xmlSerializable;
            addExceptionInsert(ops, deletedException.dateTime, calendarId, currentSyncId, allDay, eventTime);
        }
    }

    /**
     * Runs ops as one applyBatch on the calendar authority. Observers for eventId are unregistered
     * first and registered again in finally, so they return even when the batch throws; for a new
     * event eventId is null.
     */
    ContentProviderResult[] applyOperations(Long eventId, ArrayList ops) throws OperationApplicationException, RemoteException {

        if(policy == null)
            TraceLogger.error("Notification policy is null");

        policy.unregisterObservers(eventId);
        try {
            return AndroidHelper.getContext().getContentResolver().applyBatch(CalendarProviderContract.getAuthority(), ops);
        } finally {
            policy.registerObservers(eventId);
        }
    }

    /**
     * Queues one event row, as an update when eventId is given and as an insert into the calendar
     * otherwise, followed by its reminder and attendee operations. main marks the parent row,
     * which alone may carry rrule, exdate and _sync_id; exception rows need currentSyncId and get
     * an original instance time built from their original day and eventTime. Row fields are always
     * written, including null rrule and rdate, which clears those columns on updates.
     */
    void addEventOperation(ArrayList ops, boolean main, Long eventId, long calendarId, Occurrence occurrence, String currentSyncId, String rrule, String exdate, boolean allDay, SyncDate eventTime) throws Exception {

        ContentProviderOperation.Builder builder;
        if (eventId != null) {
            Uri eventUri = Uri.withAppendedPath(Events.eventsUri, String.valueOf(eventId));
            builder = ContentProviderOperation.newUpdate(calendarStore.buildAccountUri(eventUri, calendarId));
        } else {
            builder = ContentProviderOperation.newInsert(calendarStore.buildAccountUri(Events.eventsUri, calendarId));
            builder.withValue("calendar_id", calendarId);
            builder.withValue("calendar_id", calendarId);
        }
        builder.withValue("title", occurrence.subject);
        builder.withValue("dtstart", occurrence.start.getTimeInMillis());
        boolean hasDuration = false;
        // Duration mode applies only to a main row with a rule or a date list: dtend is cleared
        // and a duration written, e.g. a weekly rule from 10:00 to 11:00 stores "PT3600S"; every
        // other row stores dtend.
        if (!(!main || (isNullOrEmpty(rrule) && isNullOrEmpty(exdate)))) {//duration mode
            builder.withValue("dtend", null);
            hasDuration = true;
        } else {//dtend mode
            builder.withValue("dtend", occurrence.end.getTimeInMillis());
        }
        if(hasDuration) {
            builder.withValue("duration", formatDuration(occurrence.start, occurrence.end, occurrence.allDay));
        }
        builder.withValue("eventTimezone", Time.getCurrentTimezone());
        builder.withValue("allDay", BinaryUtils.boolToInt(occurrence.allDay));

        builder.withValue("eventLocation", occurrence.location);
        builder.withValue("description", occurrence.note);
        // Only new rows get selfAttendeeStatus 1; updates keep the current value.
        if (eventId == null)
            builder.withValue("selfAttendeeStatus", 1);
        // Availability and access level are written only when the occurrence does not contain the
        // named entry; fromBusyStatus and fromSensitivity throw on values they do not map.
        if(!occurrence.contains("busyStatus"))
            builder.withValue(Events.availabilityColumn(), fromBusyStatus(occurrence.busyStatus));
        builder.withValue("eventStatus", 0);
        if(!occurrence.contains("sensitivity"))
            builder.withValue(Events.accessLevelColumn(), fromSensitivity(occurrence.sensitivity));
        builder.withValue("rrule", rrule);
        // The exdate argument is stored in the rdate column; readItem treats a non-empty rdate
        // without rrule as a recurring event of type NONE.
        builder.withValue("rdate", exdate);
        // hasAlarm is 1 only for an alarm with a non-negative offset, matching addReminder, which
        // inserts no reminder for a negative offset.
        builder.withValue("hasAlarm", BinaryUtils.boolToInt(occurrence.alarmSet && occurrence.alarmOffset >= 0));

        if(!occurrence.contains("attendeeList"))
            builder.withValue("hasAttendeeData", BinaryUtils.boolToInt(!occurrence.attendees.isEmpty()));
        if (main && currentSyncId != null) {
            builder.withValue("_sync_id", currentSyncId);
        }

        if (!main) {
            if (currentSyncId == null || currentSyncId.length() == 0)
                throw new Exception("Trying to insert an exception with a null original event");

            builder.withValue(Events.originalSyncIdColumn(), currentSyncId);
            builder.withValue("originalInstanceTime", mergeOccurrenceTime(occurrence.originalDate, eventTime).getTimeInMillis());
            builder.withValue("originalAllDay", BinaryUtils.boolToInt(allDay));
        }

        // The row must be queued before its reminder and attendee operations so that
        // lastResultIndex points at it when they back-reference a new row.
        ops.add(builder.build());

        if (eventId == null) {
            lastResultIndex = ops.size() - 1;
        }

        if (occurrence.alarmSet) {
            addReminder(ops, calendarId, eventId, occurrence.alarmOffset);
        }

        if(!occurrence.contains("attendeeList"))
            addAttendees(ops, eventId, calendarId, occurrence.attendees);
    }

    /**
     * Copies rruleString into rruleBuffer with repairs: removes the exact text "COUNT=-1;" (9
     * characters), removes every UNTIL part when a COUNT is also present, and removes each EXDATE:
     * line that follows a line break. E.g. "FREQ=DAILY;COUNT=3;UNTIL=X" becomes
     * "FREQ=DAILY;COUNT=3;".
     */
    void sanitizeRRule(String rruleString, StringBuilder rruleBuffer) {
        rruleBuffer.setLength(0);
        rruleBuffer.append(rruleString);

        int badCountIndex = rruleBuffer.indexOf("COUNT=-1;");

        if (badCountIndex >= 0) {
            TraceLogger.warning("Recurrence rule has COUNT=-1 and is invalid: " + rruleBuffer.toString());
            rruleBuffer.replace(badCountIndex, badCountIndex + 9, "");
        }

        int countIndex = rruleBuffer.indexOf("COUNT=");
        int untilIndex = rruleBuffer.indexOf("UNTIL=");
        if (countIndex >= 0 && untilIndex >= 0) {
            TraceLogger.warning("Recurrence rule has COUNT & UNTIL simultaneously defined and is invalid: " + rruleBuffer.toString());
            Pattern p = Pattern.compile("UNTIL=[^;]*;?");
            Matcher m = p.matcher(rruleBuffer);
            rruleBuffer.setLength(0);
            rruleBuffer.append(m.replaceAll(""));
        }

        int exdateIndex = rruleBuffer.indexOf("EXDATE:");
        if (exdateIndex != -1) {
            TraceLogger.warning("Recurrence rule has EXDATE and is invalid: " + rruleBuffer.toString());
            Pattern p = Pattern.compile("\nEXDATE:[^\n]*");
            Matcher m = p.matcher(rruleBuffer);
            rruleBuffer.setLength(0);
            rruleBuffer.append(m.replaceAll(""));
        }
    }

    /**
     * Whether an account is selected is decided by CalendarManager.isSyncable.
     */
    @Override
    boolean isSelected(AccountIdentity accountIdentity) {
        return CalendarManager.isSyncable(accountIdentity);
    }

    /**
     * Provider attendee type to role: -1 and 0 are undefined, 1 required, 2 optional; any other
     * value throws and fails the attendee read.
     */
    Attendee.AttendeeRole toAttendeeRole(long role) throws Exception {
        switch ((int) role) {
            case -1:
            case 0:
                return Attendee.AttendeeRole.ATTENDEE_ROLE_UNDEFINED;
            case 2:
                return Attendee.AttendeeRole.ATTENDEE_ROLE_OPTIONAL_PARTICIPANT;
            case 1:
                return Attendee.AttendeeRole.ATTENDEE_ROLE_REQUIRED_PARTICIPANT;
            default:
                throw new Exception("Unrecognized item attendee role = " + role);

        }
    }

    /**
     * Role to provider attendee type: chair and required both become 1, so a chair reads back as
     * required; non-participant and undefined become 0.
     */
    long fromAttendeeRole(Attendee.AttendeeRole role) throws Exception {
        switch (role) {
            case ATTENDEE_ROLE_CHAIR:
                return 1L;
            case ATTENDEE_ROLE_NON_PARTICIPANT:
            case ATTENDEE_ROLE_UNDEFINED:
                return 0L;
            case ATTENDEE_ROLE_OPTIONAL_PARTICIPANT:
                return 2L;
            case ATTENDEE_ROLE_REQUIRED_PARTICIPANT:
                return 1L;
            default:
                throw new Exception("Unrecognized object attendee role = " + role);
        }
    }

    /**
     * Provider availability to busy status: 0 busy, 1 free, 2 tentative; unknown values are logged
     * and give undefined instead of an error.
     */
    Occurrence.BusyStatus toBusyStatus(long transparency) {

        switch ((int) transparency) {
            case 0:
                return Occurrence.BusyStatus.BUSY_STATUS_BUSY;
            case 1:
                return Occurrence.BusyStatus.BUSY_STATUS_FREE;
            case 2:
                return Occurrence.BusyStatus.BUSY_STATUS_TENTATIVE;
            default:
                TraceLogger.warning("Unrecognized item event transparency = " + transparency);
                return Occurrence.BusyStatus.BUSY_STATUS_UNDEFINED;
        }
    }

    /**
     * Counts main, not-deleted events per calendar across all calendars. The list holds five maps
     * indexed by HierarchyLevel ordinal and only the Folder map is filled, keyed by calendar id as
     * text, each ItemCount counting that calendar's events with an empty parent key.
     */
    @Override
    ArrayList loadItems() {
        ArrayList<HashMap<String, ItemCount>> itemCountList = new ArrayList<HashMap<String, ItemCount>>();
        itemCountList.add(new HashMap<String, ItemCount>());
        itemCountList.add(new HashMap<String, ItemCount>());
        itemCountList.add(new HashMap<String, ItemCount>());
        itemCountList.add(new HashMap<String, ItemCount>());
        itemCountList.add(new HashMap<String, ItemCount>());

        ItemCount itemCount;

        Cursor cursor = null;
        long eventId;

        try {
            String selection = baseSelection();

            String[] projection = new String[]{"_id", "calendar_id"};

            ContentResolver contentResolver = AndroidHelper.getContext().getContentResolver();
            cursor = contentResolver.query(Events.eventsUri, projection, selection, null, null);

            int idColumn = cursor.getColumnIndex("_id");
            int calendarIdColumn = cursor.getColumnIndex("calendar_id");

            String calendarId;
            while (cursor.moveToNext()) {
                eventId = cursor.getLong(idColumn);
                calendarId = String.valueOf(cursor.getLong(calendarIdColumn));

                HierarchyLevel hierarchyLevel = HierarchyLevel.Folder;
                itemCount = itemCountList.get(hierarchyLevel.ordinal()).get(calendarId);

                if (itemCount == null) {
                    itemCount = new ItemCount();
                    itemCount.level = hierarchyLevel;
                    itemCount.key = calendarId;
                    itemCount.parentKey = "";
                    itemCountList.get(hierarchyLevel.ordinal()).put(itemCount.key, itemCount);
                }
                itemCount.count++;
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return itemCountList;
    }

    /**
     * Busy status to provider availability: free is 1, busy and undefined are 0, and tentative is
     * 2 only when SDK_INT is above 14, otherwise 0.
     */
    long fromBusyStatus(Occurrence.BusyStatus busyStatus) throws Exception {
        switch (busyStatus) {
            case BUSY_STATUS_FREE:
                return 1L;
            case BUSY_STATUS_TENTATIVE:
                return ((Build.VERSION.SDK_INT > 14) ? 2L : 0L);
            case BUSY_STATUS_BUSY:
            case BUSY_STATUS_UNDEFINED:
                return 0L;
            default:
                throw new Exception("Unrecognized object busy status = " + busyStatus);
        }
    }

    /**
     * Creates a calendar under the account whose key is parentFolderName and describes it from the
     * reloaded entry, with the new id as folder id and type "local". An unknown account raises
     * ResultException code 31 with the key as detail; levels other than Folder throw.
     */
    @Override
    ItemDetail createFolder(HierarchyLevel parentHierarchyType, String parentFolderName, String newFolderName, Long folderColor,  String owner) throws Exception {

        AccountIdentity accountIdentity = localSynchronizer.findAccountByKey(parentFolderName);

        if(accountIdentity == null)
            throw new ResultException("Cannot find account to create folder", 31).withDetail(parentFolderName);

        switch (parentHierarchyType) {
            case Folder:
                currentType = parentHierarchyType;
                long calendarId = calendarStore.insertCalendar(accountIdentity, newFolderName, folderColor, owner);
                CalendarManager.CalendarEntry entry = calendarStore.loadCalendarById(calendarId);

                ItemDetail itemDetail = new ItemDetail();
                itemDetail.folderId = String.valueOf(calendarId);
                itemDetail.displayName = entry.name;
                itemDetail.color = entry.color;
                itemDetail.mail = entry.owner;
                itemDetail.type = "local";
                return itemDetail;
        }
        throw new Exception("Create folder doesn't support this folder type = " + parentHierarchyType.ordinal());
    }

    /**
     * Deletes the event with its reminders, attendees and exception rows in one batch and returns
     * an ItemRef with an empty key. The calendar id comes from ensureSyncId without creating a
     * sync id, so exception rows are removed only when the event already has one.
     */
    @Override
    ItemRef getItem(long eventId) {//deletes the provided event
        try {
            try {
                ArrayList ops = new ArrayList();

                ValueHolder<Long> calendarIdHolder = new ValueHolder<>(-1L);
                String currentSyncId = ensureSyncId(ops, calendarIdHolder, eventId, false);
                deleteEventAll(ops, calendarIdHolder.getValue(), eventId, currentSyncId);

                ContentProviderResult[] results = applyOperations(eventId, ops);
                if(results == null)
                    throw new Exception("Impossible to delete event, id = " + eventId);

            } catch(EventNotFoundException e) {
                TraceLogger.warning("Trying to delete an event which doesn't exist: id = " + eventId);
            }

            ItemRef ref = new ItemRef();
            ref.key = "";
            return ref;

        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }

    }

    /**
     * Provider attendee status to participation status: -1 and 0 undefined, 1 accepted, 2
     * declined, 3 needs action, 4 tentative; other values throw.
     */
    Attendee.ParticipationStatus toParticipationStatus(long status) throws Exception {
        switch ((int) status) {
            case -1:
            case 0:
                return Attendee.ParticipationStatus.PARTICIPATION_STATUS_UNDEFINED;
            case 1:
                return Attendee.ParticipationStatus.PARTICIPATION_STATUS_ACCEPTED;
            case 2:
                return Attendee.ParticipationStatus.PARTICIPATION_STATUS_DECLINED;
            case 3:
                return Attendee.ParticipationStatus.PARTICIPATION_STATUS_NEEDS_ACTION;
            case 4:
                return Attendee.ParticipationStatus.PARTICIPATION_STATUS_TENTATIVE;
            default:
                throw new Exception("Unrecognized item attendee status = " + status);
        }
    }

    @Override
    void beginSession() {
    }

    /**
     * Inverse of toParticipationStatus, using the same codes 0 to 4.
     */
    long fromParticipationStatus(Attendee.ParticipationStatus participationStatus) throws Exception {
        switch (participationStatus) {
            case PARTICIPATION_STATUS_ACCEPTED:
                return 1L;
            case PARTICIPATION_STATUS_DECLINED:
                return 2L;
            case PARTICIPATION_STATUS_TENTATIVE:
                return 4L;
            case PARTICIPATION_STATUS_NEEDS_ACTION:
                return 3L;
            case PARTICIPATION_STATUS_UNDEFINED:
                return 0L;
            default:
                throw new Exception("Unrecognized object participation status = " + participationStatus);
        }
    }

    /**
     * Folder is the only hierarchy level this handler accepts.
     */
    @Override
    boolean hasType(HierarchyLevel hierarchyType) {
        return (hierarchyType == HierarchyLevel.Folder);
    }

    /**
     * Provider access level to sensitivity: 0 undefined, 1 confidential, 2 private, 3 normal;
     * other values throw.
     */
    Occurrence.Sensitivity toVisibility(long privacy) throws Exception {
        switch ((int) privacy) {
            case 1:
                return Occurrence.Sensitivity.SENSITIVITY_CONFIDENTIAL;
            case 0:
                return Occurrence.Sensitivity.SENSITIVITY_UNDEFINED;
            case 3:
                return Occurrence.Sensitivity.SENSITIVITY_NORMAL;
            case 2:
                return Occurrence.Sensitivity.SENSITIVITY_PRIVATE;
            default:
                throw new Exception("Unrecognized item visibility = " + privacy);
        }
    }

    @Override
    SyncAccountBase getController() {
        return localSynchronizer;
    }

    /**
     * Inverse of toVisibility, using the same four codes.
     */
    long fromSensitivity(Occurrence.Sensitivity visibility) throws Exception {
        switch (visibility) {
            case SENSITIVITY_UNDEFINED:
                return 0L;
            case SENSITIVITY_CONFIDENTIAL:
                return 1L;
            case SENSITIVITY_NORMAL:
                return 3L;
            case SENSITIVITY_PRIVATE:
                return 2L;
            default:
                throw new Exception("Unrecognized item sensitivity = " + visibility);
        }
    }

    @Override
    Collection getAccounts() {
        return localSynchronizer.getFilteredAccounts(true, true, true, true);
    }

    // week day bits: Sunday = 1, Monday = 2, Tuesday = 4, ... Saturday = 64
    List buildWeekdays(long dayPosition, long weekDayMask) {
        // Adds one WeekdayNum per set bit, all with the same position, Monday to Saturday first
        // and Sunday last, e.g. position 0 with mask 65 gives SA then SU, and position 2 with mask
        // 4 gives 2TU.
        List weekdayList = new ArrayList();

        if ((weekDayMask & 2L) == 2L)
            weekdayList.add(new WeekdayNum((int) dayPosition, Weekday.MO));
        if ((weekDayMask & 4L) == 4L)
            weekdayList.add(new WeekdayNum((int) dayPosition, Weekday.TU));
        if ((weekDayMask & 8L) == 8L)
            weekdayList.add(new WeekdayNum((int) dayPosition, Weekday.WE));
        if ((weekDayMask & 16L) == 16L)
            weekdayList.add(new WeekdayNum((int) dayPosition, Weekday.TH));
        if ((weekDayMask & 32L) == 32L)
            weekdayList.add(new WeekdayNum((int) dayPosition, Weekday.FR));
        if ((weekDayMask & 64L) == 64L)
            weekdayList.add(new WeekdayNum((int) dayPosition, Weekday.SA));
        if ((weekDayMask & 1L) == 1L)
            weekdayList.add(new WeekdayNum((int) dayPosition, Weekday.SU));

        return weekdayList;
    }

    @Override
    String getKey(XmlSerializable xmlSerializable) {
        return "";
    }

    /**
     * ORs the bits of every BYDAY entry and ignores positions, e.g. MO and FR give 2 | 32 = 34; an
     * empty list gives 0.
     */
    long weekdayMask(List dayList) throws Exception {
        long result = 0;

        for (Object obj : dayList) {
            result |= toWeekdayMask((WeekdayNum)obj).mask;
        }

        return result;
    }

    /**
     * Maps one BYDAY entry to its bit in the scheme buildWeekdays reads and keeps its position;
     * any other weekday value throws.
     */
    WeekdayMask toWeekdayMask(WeekdayNum nday) throws Exception{
        WeekdayMask result = new WeekdayMask();
        result.num = nday.num;
        if (nday.wday == Weekday.MO)
            result.mask = 2;
        else if (nday.wday == Weekday.TU)
            result.mask = 4;
        else if (nday.wday == Weekday.WE)
            result.mask = 8;
        else if (nday.wday == Weekday.TH)
            result.mask = 16;
        else if (nday.wday == Weekday.FR)
            result.mask = 32;
        else if (nday.wday == Weekday.SA)
            result.mask = 64;
        else if (nday.wday == Weekday.SU)
            result.mask = 1;
        else
            throw new Exception("Unrecognized weekday day = " + nday.wday);

        return result;
    }

    @Override
    ContactIdResolver getFolderMapper() {
        return calendarStore;
    }

    /**
     * Queues deletion of every reminder row of an existing event; a null row id means a new event
     * with nothing to delete, so nothing is queued.
     */
    void addDeleteEventOps(ArrayList ops, long calendarId, Long eventRowId) {
        if (eventRowId == null)
            return;
        String selection = "event_id = " + eventRowId;
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(calendarStore.buildAccountUri(Reminders.remindersUri, calendarId));
        builder.withSelection(selection, null);
        ops.add(builder.build());
    }

    /**
     * Refreshes the calendar cache and lists each calendar as a SyncRecord: name holds the id as
     * text, type the account, accountName the calendar name, rowId its colour and systemId its
     * owner.
     */
    @Override
    Collection getFolders() {

        Collection folderList = new ArrayList();

        calendarStore.setEnabled(true);
        calendarStore.refresh();
        Collection<CalendarManager.CalendarEntry> calendarList = calendarStore.getCalendars();

        SyncRecord folderEntry;

        for (CalendarManager.CalendarEntry calendarEntry : calendarList) {
            folderEntry = new SyncRecord();

            folderEntry.name = String.valueOf(calendarEntry.id);
            folderEntry.type = calendarEntry.account;
            folderEntry.accountName = calendarEntry.name;
            folderEntry.rowId = new Long(calendarEntry.color);
            folderEntry.systemId = calendarEntry.owner;

            folderList.add(folderEntry);
        }

        return folderList;
    }

    /**
     * Queues deletion of every attendee row of an existing event; nothing is queued for a null row
     * id.
     */
    void addDeleteAttendeesOps(ArrayList ops, long calendarId, Long eventRowId) {
        if (eventRowId == null)
            return;
        String selection = "event_id = " + eventRowId;
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(calendarStore.buildAccountUri(Attendees.attendeesUri, calendarId));
        builder.withSelection(selection, null);
        ops.add(builder.build());
    }

    @Override
    Collection getAccountList() {
        // Throws on every call.
        throw new IllegalStateException("Trying to get calendar groups");
    }

    /**
     * Queues reminder and attendee deletes for the row, then a delete of the event row itself
     * through the account-scoped URI.
     */
    void addDeleteOps(ArrayList ops, long calendarId, long eventId) {

        addDeleteEventOps(ops, calendarId, eventId);
        addDeleteAttendeesOps(ops, calendarId, eventId);

        Uri uri = calendarStore.buildAccountUri(Events.eventsUri, calendarId).buildUpon().appendPath(String.valueOf(eventId)).build();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri);
        ops.add(builder.build());
    }

    /**
     * Queues the full removal of a main event: its reminders, attendees, every exception row
     * pointing at currentSyncId, and finally the row itself. The row URI is account-scoped except
     * for calendars of com.google accounts, which get the plain events URI.
     */
    void deleteEventAll(ArrayList ops, long calendarId, long eventId, String currentSyncId) {

        addDeleteEventOps(ops, calendarId, eventId);
        addDeleteAttendeesOps(ops, calendarId, eventId);
        addDeleteExceptions(ops, currentSyncId, calendarId);

        CalendarManager.CalendarEntry entry = calendarStore.getCalendarEntry(calendarId);
        Uri uri = Events.eventsUri.buildUpon().appendPath(String.valueOf(eventId)).build();
        if(!entry.account.hasType("com.google"))
            uri = calendarStore.buildAccountUri(uri, calendarId);
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri);
        ops.add(builder.build());
    }

    /**
     * Looks up exception rows by original sync id while ops are being built and queues their
     * removal; an empty sync id means no rows can point at the event, so nothing is queued.
     */
    void addDeleteExceptions(ArrayList ops, String currentSyncId, long calendarId) {
        if (currentSyncId == null || currentSyncId.length() == 0)
            return;

        String[] projection = new String[]{"_id"};

        String selection = Events.originalSyncIdColumn() + " = ?";
        String[] selectionArgs = new String[]{currentSyncId};

        Cursor cursor = null;
        try {
            ContentResolver contentResolver = AndroidHelper.getContext().getContentResolver();
            cursor = contentResolver.query(Events.eventsUri, projection, selection, selectionArgs, null);

            long eventId;
            while (cursor.moveToNext()) {
                eventId = cursor.getLong(cursor.getColumnIndex("_id"));
                addDeleteEventOps(ops, calendarId, eventId);
                addDeleteAttendeesOps(ops, calendarId, eventId);
                addDeleteOps(ops, calendarId, eventId);
            }

        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * The filter leaves out calendars of com.google accounts; each match is removed through
     * getItem, one batch per event.
     */
    void purgeDeleted() {//Deletes main events flagged as deleted in the selected calendars
        String selection = buildCalendarFilter(false);
        selection += " AND " + Events.originalSyncIdColumn() + " ISNULL";
        selection += " AND deleted = 1";
        String[] colIds = new String[]{"_id"};

        Cursor cursor = null;
        try {
            ContentResolver contentResolver = AndroidHelper.getContext().getContentResolver();
            cursor = contentResolver.query(Events.eventsUri, colIds, selection, null, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    getItem(id);
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

    }

    /**
     * Queues deletion of the attendee row carrying the owner placeholder email. For a new event
     * the "-1" argument is a placeholder that addBackReference replaces with the new row's id at
     * apply time.
     */
    void addOwnerAttendeeDelete(ArrayList operationList, long calendarId, Long eventRowId) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(calendarStore.buildAccountUri(Attendees.attendeesUri, calendarId));
        String where = "event_id = ? AND attendeeEmail = 'owner@birdiesync.calendar'";
        builder.withSelection(where, new String[]{eventRowId == null ? "-1":String.valueOf(eventRowId)});
        addBackReference(builder, eventRowId, 0);
        operationList.add(builder.build());
    }

    /**
     * Counts events for a source, an account or one calendar. Source uses all cached calendars,
     * Account the calendars of the account found by key, and Folder the calendar whose id
     * accountName holds; an unknown account or calendar throws. Counting goes through countEvents,
     * which also registers items unless backup is set.
     */
    @Override
    int countOf(HierarchyLevel hierarchyType, String accountName, String calendarIdString, boolean backup) {
        try {
            String selection = null;

            String accountId;
            AccountIdentity accountIdentity;
            CalendarManager.CalendarEntry entry;
            long calendarId;

            switch (hierarchyType) {
                case Source:
                    selection = calendarStore.getCalendarIdsFilter();
                    break;
                case Account:
                    accountId = accountName;
                    accountIdentity = localSynchronizer.findAccountByKey(accountId);
                    if (accountIdentity == null)
                        throw new Exception("Cannot find account with id = " + accountId);

                    selection = calendarStore.getAccountCalendarFilter(accountIdentity);
                    break;
                case Folder:
                    calendarId = Long.parseLong(accountName);

                    entry = calendarStore.getCalendarEntry(calendarId);
                    if (entry==null)
                        throw new Exception("Cannot find calendar with id = " + calendarId);

                    selection = calendarStore.getCalendarIdFilter(calendarId);
                    break;
                default:
                    throw new Exception("Unsupported folder type = " + hierarchyType.ordinal());
            }

            return countEvents(selection, backup);

        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }

    }

    /**
     * Logs each event row whose title equals dumpTitle, or every event row when dumpTitle is null;
     * deleted rows and exceptions are included since no base selection is applied.
     */
    void logEvents(String dumpTitle) {

        String[] args = null;
        String selection = null;

        if(dumpTitle != null) {
            args = new String[1];
            args[0] = dumpTitle;

            selection = "title = ?";
        }

        ArrayList projectionList = new ArrayList();

        projectionList.add("_id");
        projectionList.add("_sync_account");
        projectionList.add("_sync_account_type");
        projectionList.add("calendar_id");
        projectionList.add("calendar_id");
        projectionList.add("title");
        projectionList.add("dtstart");
        projectionList.add("dtend");
        projectionList.add(Events.originalSyncIdColumn());
        projectionList.add("deleted");

        Cursor cursor = null;
        try {
            String[] projection = (String[])projectionList.toArray(new String[projectionList.size()]);

            ContentResolver contentResolver = AndroidHelper.getContext().getContentResolver();
            cursor = contentResolver.query(Events.eventsUri, projection, selection, args, null);

            if (cursor.getCount() > 0) {
                long id;
                String accountName;
                String accountType;
                long calendarId;
                boolean deleted;
                String title;
                SyncDate startTime;
                SyncDate endTime;
                String originalSyncId;
                while (cursor.moveToNext()) {
                    id = AndroidHelper.getLong(cursor, "_id");
                    accountName = AndroidHelper.getString(cursor, "_sync_account");
                    accountType = AndroidHelper.getString(cursor, "_sync_account_type");
                    calendarId = AndroidHelper.getLong(cursor, "calendar_id");
                    deleted = AndroidHelper.getBoolean(cursor, "deleted");
                    title = AndroidHelper.getString(cursor, "title");
                    startTime = AndroidHelper.getDate(cursor, "dtstart");
                    endTime = AndroidHelper.getDate(cursor, "dtend");
                    originalSyncId = AndroidHelper.getString(cursor, Events.originalSyncIdColumn());
                    TraceLogger.info("Event: id = " + id + ", accountName = " + accountName + ", accountType = " + accountType + ", calendarId = " + calendarId + " (" + calendarStore.getAccountName(calendarId) + "/" + calendarStore.getAccountType(calendarId)  + "), isDeleted = " + deleted + ", title = '" + title + "', start = " + startTime + ", end = " + endTime + ", originalSyncId = " + originalSyncId);
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Reloads calendars and counts events, registering each one. On the server side,
     * flagged-deleted events are purged first and the filter includes the synced calendar;
     * otherwise the filter comes from the local account list.
     */
    @Override
    int countAll(boolean fromServer) {

        calendarStore.reloadWithFilter();

        String selection;

        if (fromServer) {
            purgeDeleted();
            selection = buildCalendarFilter(true);
        } else {
            selection = getCalendarFilter();
        }

        return countEvents(selection, false);
    }

    /**
     * Aligns an exception's original instance time with the main event's local time of day. When
     * hour, minute or second differ, the time fields are replaced, e.g. an original time of 08:00
     * with a main start at 09:00 becomes 09:00 on the same day, and the row is updated at once in
     * its own batch with the new original time, the row's dtstart and its original sync id.
     * Nothing happens when the times match or originalDate is null; a failed update throws.
     */
    void fixOriginalTime(long calendarId, long eventId, String eventTitle, long instanceId, SyncDate eventTime, Occurrence exception, SyncDate startDate, String originalId, boolean isDeleted) throws Exception {
        if(exception.originalDate!=null) {
            SyncDate originalDateLocal = exception.originalDate.asLocal();
            SyncDate originalDateUtc = exception.originalDate.asLocal();
            SyncDate eventTimeLocal = eventTime.asLocal();

            if(originalDateLocal.get(Calendar.HOUR_OF_DAY) != eventTimeLocal.get(Calendar.HOUR_OF_DAY) || originalDateLocal.get(Calendar.MINUTE) != eventTimeLocal.get(Calendar.MINUTE) || originalDateLocal.get(Calendar.SECOND) != eventTimeLocal.get(Calendar.SECOND)) {
                originalDateLocal.set(Calendar.HOUR_OF_DAY, eventTimeLocal.get(Calendar.HOUR_OF_DAY));
                originalDateLocal.set(Calendar.MINUTE, eventTimeLocal.get(Calendar.MINUTE));
                originalDateLocal.set(Calendar.SECOND, eventTimeLocal.get(Calendar.SECOND));
                originalDateLocal.set(Calendar.MILLISECOND, eventTimeLocal.get(Calendar.MILLISECOND));
                exception.originalDate = originalDateLocal;//force original time to the main occurrence time

                if(isDeleted)
                    TraceLogger.warning("Event deleted occurrence: " + eventTitle + ": Original time " + originalDateUtc.formatLocal() + " in deleted occurrence is different from main one " + eventTimeLocal.formatLocal() + " => Update original date time to " + originalDateLocal.formatLocal());
                else
                    TraceLogger.warning("Event occurrence: " + eventTitle + ": Original time " + originalDateUtc.formatLocal() + " in modified occurrence is different from main one " + eventTimeLocal.formatLocal() + " => Update original date time to " + originalDateLocal.formatLocal());

                Uri updateUri = Uri.withAppendedPath(Events.eventsUri, String.valueOf(instanceId));
                ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(calendarStore.buildAccountUri(updateUri, calendarId));
                builder.withValue("originalInstanceTime", originalDateLocal.getTimeInMillis());
                builder.withValue("dtstart", startDate.getTimeInMillis());
                builder.withValue(Events.originalSyncIdColumn(), originalId);

                ArrayList ops = new ArrayList();
                ops.add(builder.build());

                ContentProviderResult[] results = applyOperations(eventId, ops);
                if(results == null)
                    throw new Exception("Event original instance time could not be set (null result returned)");
                if(results.length == 0)
                    throw new Exception("Event original instance time could not be set (empty result returned)");
                if(results[0].count != null && results[0].count == 0)
                    throw new Exception("Event original instance time could not be set (result count equals 0)");
            }
        }
    }

    /**
     * Minutes of the first reminder row found for the event, or 0 when it has none.
     */
    long getReminderMinutes(long eventId) {

        String[] projection = new String[]{"minutes"};

        String selection = "event_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(eventId)};

        ContentResolver contentResolver = AndroidHelper.getContext().getContentResolver();
        Cursor cursor;

        cursor = contentResolver.query(Reminders.remindersUri, projection, selection, selectionArgs, null);

        long result = 0;
        if (cursor.moveToNext())
            result = AndroidHelper.getInt(cursor, "minutes");

        cursor.close();

        return result;
    }

    /**
     * Filter over the calendars of the local account list, used by countAll for the local side.
     */
    String getCalendarFilter() {
        return calendarStore.getListCalendarFilter(localSynchronizer.getAccountList());
    }

    /**
     * Builds an Event from a main row. In compat mode the calendar list is reloaded first and an
     * empty calendar name fails the read. A rule makes the event recurring through
     * parseRecurrence; otherwise an rdate list makes it recurring with type NONE and only its
     * exception rows and dates are loaded. In compat mode the calendar name also becomes folder
     * and display path.
     */
    @Override
    ItemData readItem(long eventId) throws Exception {
        if(CalendarCompat.getInstance().enabled)
            calendarStore.reloadWithFilter();

        Event event = new Event();
        StringBuilder rruleBuffer = new StringBuilder();
        StringBuilder rdateBuffer = new StringBuilder();
        StringBuilder exdateBuffer = new StringBuilder();
        StringBuilder syncIdBuilder = new StringBuilder();
        StringBuilder calendarNameBuilder = new StringBuilder();

        event.occurrence = readMainOccurrence(eventId, rruleBuffer, rdateBuffer, exdateBuffer, syncIdBuilder, calendarNameBuilder);
        if(CalendarCompat.getInstance().enabled) {
            event.calendarName = calendarNameBuilder.toString();
            if (StringUtils.isNullOrEmpty(event.calendarName))
                throw new Exception("Unexpected empty event calendar");
        } else if(CalendarCompat.getInstance().enabled) {
            event.category = "[skip]";
        } else
            event.add("category");

        // The exdate text, not rdate, is what parseRecurrence and loadRecurrenceOccurrences parse
        // into cancelled days.
        if (rruleBuffer.length() > 0) {
            event.recurring = true;
            event.recurrence = parseRecurrence(event, rruleBuffer.toString(), exdateBuffer.toString(), eventId, event.occurrence.subject, syncIdBuilder.toString(),  event.occurrence.allDay, event.occurrence.start);
        } else if (rdateBuffer.length() > 0) {
            event.recurring = true;
            event.recurrence.type = Recurrence.RecurrenceType.NONE;
            loadRecurrenceOccurrences(event.recurrence, exdateBuffer.toString(), syncIdBuilder.toString(), eventId, event.occurrence.subject, event.occurrence.start);
        }

        ItemData itemData = new ItemData();
        if(CalendarCompat.getInstance().enabled) {
            itemData.folderPath = calendarNameBuilder.toString();
            itemData.displayPath = calendarNameBuilder.toString();
        }
        itemData.item = event;

        return itemData;
    }

    /**
     * Replaces attendeeList with the event's attendee rows, mapping type and status through
     * toAttendeeRole and toParticipationStatus, and relationship 2 to 1 and anything else to 0.
     * The attendee whose email equals the calendar owner is left out; with no owner known every
     * row is kept. An unknown type or status throws, and the cursor is closed in finally.
     */
    void readAttendees(long eventId, long calendarId, List attendeeList) throws Exception {
        attendeeList.clear();
        String[] attendeeColIds = {"attendeeName", "attendeeEmail", "attendeeType", "attendeeStatus", "attendeeRelationship"};

        ContentResolver contentResolver = AndroidHelper.getContext().getContentResolver();
        String eventCursorSelection = "event_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(eventId)};
        Cursor attendeeCursor = contentResolver.query(Attendees.attendeesUri, attendeeColIds, eventCursorSelection, selectionArgs, null);
        try {
            while (attendeeCursor.moveToNext()) {
                Attendee attendee = new Attendee();
                attendee.name = AndroidHelper.getString(attendeeCursor, "attendeeName");
                attendee.email = AndroidHelper.getString(attendeeCursor, "attendeeEmail");
                attendee.role = toAttendeeRole(AndroidHelper.getInt(attendeeCursor, "attendeeType"));
                attendee.status = toParticipationStatus(AndroidHelper.getInt(attendeeCursor, "attendeeStatus"));
                if(AndroidHelper.getInt(attendeeCursor, "attendeeRelationship") == 2)
                    attendee.relationship = 1;
                else
                    attendee.relationship = 0;
                String accountOwner = calendarStore.getOwnerAccount(calendarId);
                if(StringUtils.isNullOrEmpty(accountOwner) || !accountOwner.equals(attendee.email))
                    attendeeList.add(attendee);
            }
        } finally {
            attendeeCursor.close();
        }
    }

    /**
     * Same as readItemInfo with throwaway key and stream buffers, so only the returned
     * ResultHolder is kept.
     */
    @Override
    ResultHolder readEntry(long itemId) {
        return readItemInfo(itemId, new StringBuilder(), new StringBuilder(), new ByteArrayOutputStream());
    }

    /**
     * Returns the calendar id of any row with that _id, main or not; no row raises
     * EventNotFoundException, which leaves insertItem through rethrowUnchecked.
     */
    long getEventCalendarId(long eventId) throws Exception {

        String[] projection = new String[]{"calendar_id"};

        String selection = idColumn() + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(eventId)};

        Cursor cursor = null;

        try {
            ContentResolver contentResolver = AndroidHelper.getContext().getContentResolver();
            cursor = contentResolver.query(Events.eventsUri, projection, selection, selectionArgs, null);

            if (cursor.getCount() == 0)
                throw new EventNotFoundException();

            if (cursor.moveToNext()) {
                return AndroidHelper.getLong(cursor, "calendar_id");
            } else {
                throw new Exception("Impossible to retrieve event calendar id for event id = " + eventId);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

    }

    // lets checked exceptions pass through methods that do not declare them
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Never returns normally: the unchecked cast lets the compiler accept any throwable, and
        // callers write throw rethrowUnchecked(...) only so their method body needs no return
        // after it.
        throw (T) thrown;
    }

    /**
     * Thrown by getEventCalendarId when no row has the id; getItem catches it and only logs a
     * warning.
     */
    private class EventNotFoundException extends Exception {

    }

    /**
     * One BYDAY entry as its weekday bit plus its position, such as 2 in 2TU, or 0 when the entry
     * has none.
     */
    private class WeekdayMask {
        int mask = 0;
        long num = 0L;
    }
}
