/*
 * Guides the user through deleting a device calendar. startConfirmation stores and disables the
 * ConnectionController and shows a ChoiceDialog; a chosen calendar then goes to showConfirmDialog,
 * whose confirm button calls CalendarManager.deleteCalendar. Each outcome of both dialogs ends in
 * enableUsb, which turns the stored controller back on, so startConfirmation must run before any
 * of them.
 */
package com.lanreto.birdiesync.synchronizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import app.sync.core.ObjectType;
import app.sync.core.ObjectTypeInfo;

public class SyncDeleteDialog {
    /**
     * Controller stored by startConfirmation and used by enableUsb; it is null until
     * startConfirmation runs.
     */
    ConnectionController usb;

    void showConfirmDialog(final Activity activity, final ChoiceDialog.Choice choice) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle((CharSequence)activity.getString(R.string.deleteCalendarTitle));
        // Both message formats receive the calendar name, the event count, a count-dependent label
        // and the account name in that order; the detailed format also gets the appointment type
        // name as a fifth argument.
        if (com.lanreto.birdiesync.tool.CalendarCompat.getInstance().enabled) {
            final String _text = activity.getString(R.string.deleteCalendarDetailedMessage);
            final Object[] text = { choice.info.name, choice.eventCount, ObjectTypeInfo.getLabelFor(ObjectType.APPOINTMENT_OBJECT_TYPE, choice.eventCount), null, null };
            text[3] = choice.info.account.getName();
            text[4] = ObjectTypeInfo.getNameOf(ObjectType.APPOINTMENT_OBJECT_TYPE);
            builder.setMessage((CharSequence)String.format(_text, text));
        }
        else {
            final String _text = activity.getString(R.string.deleteCalendarMessage);
            final Object[] text = { choice.info.name, choice.eventCount, ObjectTypeInfo.getLabelFor(ObjectType.APPOINTMENT_OBJECT_TYPE, choice.eventCount), null };
            text[3] = choice.info.account.getName();
            builder.setMessage((CharSequence)String.format(_text, text));
        }
        builder.setPositiveButton((CharSequence)activity.getString(R.string.confirmLabel), (DialogInterface.OnClickListener)new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                CalendarManager.deleteCalendar(choice.info.id);
                // Toast duration 1 is Toast.LENGTH_LONG; the controller is re-enabled after the
                // toast is shown.
                Toast.makeText((Context)activity, (CharSequence)String.format(activity.getString(R.string.calendarDeletedMessage), new Object[] { choice.info.name }), 1).show();
                enableUsb();
            }
        });
        builder.setNegativeButton((CharSequence)activity.getString(R.string.cancelLabel), (DialogInterface.OnClickListener)new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                enableUsb();
            }
        });
        // Leaving with back declines too.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                enableUsb();
            }
        });
        builder.create();
        builder.show();
    }

    void enableUsb() {
        // Exceptions are logged rather than thrown because this runs from dialog callbacks.
        try {
            this.usb.setEnabled(true);
        }
        catch (Exception e) {
            com.lanreto.birdiesync.tool.TraceLogger.errorWithException("Cannot enable USB", e);
        }
    }

    void startConfirmation(final Activity activity, final ConnectionController controller) throws Exception {
        this.usb = controller;
        // The controller is disabled before the chooser appears and stays off until one of the
        // dialog outcomes calls enableUsb.
        controller.setEnabled(false);
        new ChoiceDialog().show(activity, activity.getString(R.string.selectCalendarTitle), new ChoiceDialog.OnChoiceListener() {
            @Override
            public void onChoose(final ChoiceDialog.Choice choice) {
                // A null choice means nothing was picked, so the controller is re-enabled without
                // deleting anything.
                if (choice != null) {
                    showConfirmDialog(activity, choice);
                }
                else {
                    enableUsb();
                }
            }
        });
    }
}
