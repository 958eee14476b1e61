/*
 * Runs the delete flow for one object type. startDelete switches the connection off through the
 * ConnectionController and opens an account picker. A pick leads to a confirmation dialog, and
 * confirming starts a DeleteTask in the background. That task walks the items counted for the
 * chosen account through the type's FolderHandler, tallies successes and failures in this
 * controller's fields, and drives a cancelable progress dialog. Every exit calls enableUsb to
 * switch the connection back on: picker closed, confirmation declined or backed out, or result
 * dialog closed. The cancelled flag is raised by the progress dialog and read by the background
 * loop.
 */
package com.lanreto.birdiesync.synchronizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.TraceLogger;

import app.sync.core.ObjectType;
import app.sync.core.ObjectTypeInfo;

import java.net.URL;

/**
 * Controller for deleting the items of an account
 *
 */
public class DeleteController
{

    /**
     * Set by startDelete and used by enableUsb, so enableUsb relies on startDelete having run
     * first.
     */
    ConnectionController preferences;

    /** Deleter in progress */
    private class DeleteTask extends AsyncTask<URL, Integer, Long>
    {
        ProgressDialog dialog;
        // Task user
        Activity activity;
        // Account name
        String accountName;
        /**
         * Account picked in the picker; its items are counted and walked.
         */
        AccountIdentity source;
        // Object type
        ObjectType objectType;
        
        DeleteTask(Activity activity, String accountName, AccountIdentity account, AccountIdentity mapping, boolean storeProperties, ObjectType objectType) {
            this.activity = activity;
            this.accountName = accountName;
            this.source = account;
            this.objectType = objectType;
        }
        
        /**
         * Runs on the background thread. Returns the counted total, or -1 as soon as a cancel is
         * seen before an item.
         */
        protected Long deleteItems(URL... url) {
            HandlerRegistry registry = HandlerRegistry.getInstance();
            FolderHandler handler = registry.getHandler(objectType).getAdapter();
            handler.prepare();
            
            int total = 0;
            errorCount = 0;
            successCount = 0;
            try {
                // countAccountItems clears the handler's list and counts for the account (all
                // items in compat mode). The loop then takes exactly that many entries from
                // nextItem, in order.
                total = handler.countAccountItems(source);
                dialog.setMax(total);
                for (int i=0; i<total; i++) {
                    // Checked before each item, so a cancel stops at the next item.
                    if (cancelled) return Long.valueOf(-1L);
                    SyncItem entry = handler.nextItem();
                    // Each entry is passed to the handler by its id. A failure is logged and
                    // counted, and the loop goes on.
                    try {
                        handler.getItem(entry.id);
                        successCount++;
                    } catch (Exception e) {
                        TraceLogger.errorWithException("Failed to delete item", e);
                        errorCount++;
                    }
                    // Reports the 1-based number of items handled, e.g. 3 after the third;
                    // onProgressUpdate shows it on the UI thread.
                    publishProgress(i + 1);
                }
            } catch (Exception e) {
                TraceLogger.errorWithException("Failed to delete items", e);
                // A failure outside the per-item step ends the loop and resets the controller's
                // account selection with nulls; the counted total is still returned.
                handler.deleteAccounts(null, null);
            }
            return Long.valueOf(total);
        }

        String errorSummary() {
            // Error count followed by the type's label chosen for that count.
            return String.format(activity.getString(R.string.file_import_finished_errors), errorCount, ObjectTypeInfo.getLabelFor(objectType, errorCount));
        }

        String progressMessage() {
            return String.format(activity.getString(R.string.delete_progress_message), ObjectTypeInfo.getNameOf(objectType), accountName);
        }
        
        /** Show finished dialog and enable USB */
        protected void showResult(Long total) {
            String text;
            // A cancel takes precedence over the tallies: the message names only the type and the
            // account.
            if (cancelled) {
                text = String.format(activity.getString(R.string.delete_cancelled_message), ObjectTypeInfo.getNameOf(objectType), accountName);
            } else {
                text = String.format(activity.getString(R.string.delete_finished_message), successCount, ObjectTypeInfo.getLabelFor(objectType, successCount), accountName);
                if (errorCount > 0) text += "\n\n" + errorSummary();
            }
            // The progress dialog is dismissed first; the connection comes back only when the user
            // closes the result dialog.
            dialog.dismiss();
            ConfirmDialog d = new ConfirmDialog(activity, null, null, false, new ConfirmDialog.ResultListener() {
                    public void onResult(boolean result) {
                        enableUsb();
                    }
                });
            d.setMessage(String.format(activity.getString(R.string.delete_finished_title), ObjectTypeInfo.getNameOf(objectType), accountName));
            d.setDetail(text);
            d.show();
        }
        
        /** Delete task in background */
        protected Long doInBackground(URL... url) {
            return deleteItems(url);
        }
        
        /** Update progress in foreground */
        protected void updateProgress(Integer... value) {
            // Runs on the UI thread through onProgressUpdate; value[0] is the number of items
            // handled so far.
            dialog.setProgress(value[0]);
            String text = progressMessage();
            setDialogMessage(text);
        }
        
        void setDialogMessage(String text) {
            // The error summary is appended as soon as the first failure is counted, so it shows
            // while the delete is still running.
            if (errorCount > 0) text += "\n\n" + errorSummary();
            dialog.setMessage(text);
        }
        
        /** Delete task finished */
        protected void onPostExecute(Long total) {
            showResult(total);
        }
        
        /** Delete task starting */
        protected void onPreExecute() {
            // A cancel of an earlier delete does not carry over to this one.
            cancelled = false;
            // Created on the UI thread before doInBackground starts, so deleteItems can set its
            // maximum.
            dialog = new ProgressDialog(activity);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage(progressMessage());
            // Cancelling only raises the flag; the loop notices it at its next item.
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dlg) {
                    cancelled = true;
                }
            });
            dialog.show();
        }

        /** Update progress in background */
        protected void onProgressUpdate(Integer... value) {
            updateProgress(value);
        }
    }

    
    /** User cancelled the operation */
    boolean cancelled;
    
    /** Number of failed items */
    int errorCount;
    
    /** Number of successful items */
    int successCount;

    /** Delete task */
    DeleteTask deleteTask;
    
    void showConfirmDialog(final Activity activity, final ObjectType objectType, final AccountPickerDialog.SelectedAccount selected) {
        // Confirmation
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.delete_account_title));   
        // Compat mode uses the all-items message with the full type name; otherwise the message
        // uses the short name.
        if (CalendarCompat.getInstance().enabled)
        	builder.setMessage(String.format(activity.getString(R.string.delete_dialog_all_message), selected.count, ObjectTypeInfo.getLabelFor(objectType, selected.count), selected.label, ObjectTypeInfo.getNameOf(objectType)));
        else
        	builder.setMessage(String.format(activity.getString(R.string.delete_dialog_message), selected.count, ObjectTypeInfo.getLabelFor(objectType, selected.count), selected.label, ObjectTypeInfo.getShortNameOf(objectType)));
        builder.setPositiveButton(activity.getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int n) {
                // The picker's label and account become the task's account name and source.
                deleteTask = new DeleteTask(activity, selected.label, selected.account, SyncAccountBase.getSelectedAccount(), false, objectType);
                // The empty array only satisfies AsyncTask's varargs; no URLs are used.
                deleteTask.execute(new URL[0]);
            }
        });
        builder.setNegativeButton(activity.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int n) {
                enableUsb();
            }
        });
        // Leaving with back declines too.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dlg) {
                enableUsb();
            }
        });
        builder.create();
        builder.show();
    }
    
    void enableUsb() {
        // A failure is logged and not thrown, because every caller is a dialog callback.
        try {
            preferences.setEnabled(true);
        } catch (Exception e) {
            TraceLogger.errorWithException("Cannot enable USB", e);
        }
    }

    /** Start account delete by disabling USB and asking for the account */
    void startDelete(final Activity activity, ConnectionController pref, boolean allowCreate, final ObjectType objectType) throws Exception 
    {
        // Disable USB
        preferences = pref;
        // The connection is switched off before the picker opens; a failure here throws before any
        // dialog is shown.
        preferences.setEnabled(false);
        // Select account
        AccountPickerDialog dialog = new AccountPickerDialog();
        String title = String.format(activity.getString(R.string.delete_source_title), ObjectTypeInfo.getNameOf(objectType));
        dialog.show(activity, title, objectType, true, true, new AccountPickerDialog.SelectionListener() {
            public void onSelected(AccountPickerDialog.SelectedAccount selected) {
                // Null means the picker was closed without a choice.
                if (selected != null) {
                    // Confirmation
                    showConfirmDialog(activity, objectType, selected);
                } else {
                    // Cancelled
                    enableUsb();
                }
            }
        });
    }
}
