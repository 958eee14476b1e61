/*
 * Gives the content URIs and column names used to query the calendar content provider. Every URI
 * is built from the one authority supplied by CalendarManager. Calendars, Attendees, Events and
 * Reminders each hold the URI for their table, and the column-name methods return fixed strings
 * for building projections and selections.
 */
package com.lanreto.birdiesync.synchronizer;

import android.net.Uri;
import android.provider.BaseColumns;

public abstract class CalendarProviderContract {
   /**
    * Set when the class is first loaded, so CalendarManager must be able to report its authority
    * by then. The URIs are not rebuilt afterwards.
    */
   public static final Uri baseUri = Uri.parse("content://" + getAuthority());

   public static final String getAuthority() {
      return CalendarManager.getAuthority();
   }

   /**
    * Implementing BaseColumns adds the standard _ID and _COUNT column names to each nested class.
    */
   public abstract static class Calendars implements BaseColumns {
      public static final Uri calendarsUri =
            Uri.parse("content://" + CalendarProviderContract.getAuthority() + "/calendars");
      /**
       * Selection with two placeholders, so its arguments must be given in order: account name
       * first, then account type.
       */
      private static final String accountSelection =
            accountNameColumn() + "=? AND " + accountTypeColumn() + "=?";

      public static final String calendarAccessLevelColumn() {
         return "calendar_access_level";
      }

      public static final String accountNameColumn() {
         return "account_name";
      }

      public static final String accountTypeColumn() {
         return "account_type";
      }

      public static final String calendarColorColumn() {
         return "calendar_color";
      }

      public static final String calendarDisplayNameColumn() {
         return "calendar_displayName";
      }

      public static final String calendarTimezoneColumn() {
         return "calendar_timezone";
      }

      public static final String visibleColumn() {
         return "visible";
      }
   }

   public abstract static class Attendees implements BaseColumns {
      public static final Uri attendeesUri =
            Uri.parse("content://" + CalendarProviderContract.getAuthority() + "/attendees");
   }

   public abstract static class Events implements BaseColumns {
      public static final Uri eventsUri =
            Uri.parse("content://" + CalendarProviderContract.getAuthority() + "/events");
      public static final Uri deletedEventsUri =
            Uri.parse("content://" + CalendarProviderContract.getAuthority() + "/deleted_events");
      /**
       * Projection of the account name and the _sync_id column.
       */
      private static final String[] eventProjection = new String[]{accountNameColumn(), "_sync_id"};
      private static final String[] attendeeColumns;

      static {
         attendeeColumns =
               new String[]{"attendeeName", "attendeeEmail", "attendeeRelationship", "attendeeType",
                     "attendeeStatus"};
      }

      public static final String accessLevelColumn() {
         return "accessLevel";
      }

      /**
       * Returns the same string as Calendars.accountNameColumn.
       */
      public static final String accountNameColumn() {
         return "account_name";
      }

      public static final String availabilityColumn() {
         return "availability";
      }

      public static final String dirtyColumn() {
         return "dirty";
      }

      public static final String originalSyncIdColumn() {
         return "original_sync_id";
      }
   }

   public abstract static class Reminders implements BaseColumns {
      public static final Uri remindersUri =
            Uri.parse("content://" + CalendarProviderContract.getAuthority() + "/reminders");
   }
}
