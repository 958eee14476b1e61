/*
 * Shows a list dialog of the device's calendars. It loads all calendars, queries each one's event
 * count, and builds one label per calendar. The choices list and the labels array are filled in
 * the same order, so the clicked index picks the matching Choice. The listener is called once,
 * with the picked Choice or with null on cancel.
 */
package com.lanreto.birdiesync.synchronizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import app.sync.core.ObjectType;
import app.sync.core.ObjectTypeInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the device's calendars with their event counts. The calendar picked, or null when the
 * dialog is cancelled, goes to the listener.
 */
public class ChoiceDialog {
    static class Choice {
        CalendarManager.CalendarEntry info;
        /** The calendar's event count */
        long eventCount;
    }

    interface OnChoiceListener {
        void onChoose(Choice choice);
    }

    void show(Activity activity, String title, final OnChoiceListener listener) {
        HashMap<Long, CalendarManager.CalendarEntry> calendars = new HashMap<>();
        CalendarManager.loadCalendars(calendars, null);
        final ArrayList<Choice> choices = new ArrayList<Choice>();
        // Sized from the map, so there is exactly one slot per calendar.
        String[] labels = new String[calendars.size()];
        for (CalendarManager.CalendarEntry entry : calendars.values()) {
            Choice choice = new Choice();
            choice.info = entry;
            // One count query per calendar, run on the calling thread before the dialog appears.
            choice.eventCount = CalendarProviderSynchronizer.countEventsForCalendar(choice.info.id);
            // Indexing by choices.size() before the add keeps labels and choices aligned. Example:
            // the third calendar goes into labels[2] and then choices[2].
            labels[choices.size()] = choice.info.name + " (" + choice.eventCount + " "
                    + ObjectTypeInfo.getLabelFor(ObjectType.APPOINTMENT_OBJECT_TYPE, choice.eventCount) + ")";
            choices.add(choice);
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the position of the clicked item in labels.
                        listener.onChoose(choices.get(which));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling, for example with the back button, reports null.
                        listener.onChoose(null);
                    }
                })
                .show();
    }
}
