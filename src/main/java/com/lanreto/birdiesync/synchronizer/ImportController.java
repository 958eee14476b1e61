/*
 * Copies the items of a picked account into the currently selected account, for one object type.
 * startImport switches the connection off through the ConnectionController and opens an account
 * picker. A pick leads to a confirmation dialog, and confirming starts an ImportTask. Its
 * background loop reads each counted item from the source and inserts it for the target through
 * the type's FolderHandler. The cancelled, errorCount and successCount fields of this controller
 * are shared between the progress dialog and that loop. Every exit calls enableUsb to switch the
 * connection back on.
 */
package com.lanreto.birdiesync.synchronizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.TraceLogger;

import app.sync.core.HierarchyLevel;
import app.sync.core.ObjectType;
import app.sync.core.ObjectTypeInfo;

import java.net.URL;

/**
 * Controller for importing the items of another account into the selected account
 *
 */
public class ImportController
{

    /**
     * Set by startImport and used by enableUsb, so enableUsb relies on startImport having run
     * first.
     */
    ConnectionController preferences;

    /** Importer in progress */
    private class ImportTask extends AsyncTask<URL, Integer, Long>
    {
        ProgressDialog dialog;
        // Task user
        Activity activity;
        // Account name
        String accountName;
        /**
         * Account chosen in the picker; items are read from it.
         */
        AccountIdentity source;
        /**
         * Account selected in the app when the import was confirmed; items are inserted into it.
         */
        AccountIdentity target;
        // Object type
        ObjectType objectType;
        
        ImportTask(Activity activity, String accountName, AccountIdentity src, AccountIdentity tgt, boolean storeProperties, ObjectType objectType) {
            this.activity = activity;
            this.accountName = accountName;
            this.source = src;
            this.target = tgt;
            this.objectType = objectType;
        }
        
        /**
         * Runs on the background thread. Returns the counted total, or -1 as soon as a cancel is
         * seen before an item.
         */
        protected Long importItems(URL... url) {
            HandlerRegistry registry = HandlerRegistry.getInstance();
            FolderHandler handler = registry.getHandler(objectType).getAdapter();
            
            int total = 0;
            errorCount = 0;
            successCount = 0;
            try {
                // Clears the handler's list and counts the source's items (all items in compat
                // mode). The loop then takes that many entries from nextItem, in order.
                total = handler.countAccountItems(source);
                dialog.setMax(total);
                for (int i=0; i<total; i++) {
                    if (cancelled) return Long.valueOf(-1L);
                    SyncItem entry = handler.nextItem();
                    try {
                        // In compat mode the controller's account filter is set to the source
                        // before reading and switched to the target before inserting, so every
                        // item needs both switches.
                        if (CalendarCompat.getInstance().enabled) handler.deleteAccount(source);
                        FolderHandler.ItemData buffer = handler.readItem(entry.id);
                        if (CalendarCompat.getInstance().enabled) {
                            handler.deleteAccount(target);
                            // This insert carries no folder or account key; the filter set just
                            // before decides where the item lands.
                            handler.insertItem(HierarchyLevel.None, null, null, -1L, buffer.item, true);
                        } else {
                            if (handler.hasType(HierarchyLevel.Folder)) {
                                // With folders, the entry's name holds the numeric source folder
                                // key. A non-numeric name throws, and that item is counted as an
                                // error.
                                long folderKey = Long.parseLong(entry.name);
                                ContactIdResolver folderMapper = handler.getFolderMapper();
                                String name = folderMapper.findNameById(folderKey);
                                long id;
                                // The target folder is looked up by the source folder's name. On a
                                // SyncException a folder with that name is inserted for the
                                // target, and its id is used.
                                try {
                                    id = folderMapper.findIdByKey(target, name);
                                } catch (SyncException e) {
                                    id = folderMapper.insertRecord(target, name);
                                }
                                handler.insertItem(HierarchyLevel.Folder, String.valueOf(id), null, -1L, buffer.item, true);
                            } else {
                                // Without folders the item goes straight under the target
                                // account's described key.
                                handler.insertItem(HierarchyLevel.Account, target.describe(), null, -1L, buffer.item, true);
                            }
                        }
                        successCount++;
                    } catch (Exception e) {
                        // A failed item is logged with its description and counted, and the loop
                        // continues.
                        TraceLogger.errorWithException("Failed to import item " + entry.description, e);
                        errorCount++;
                    }
                    publishProgress(i + 1);
                }
            } catch (Exception e) {
                // A failure while counting or walking the list ends the loop; the counted total is
                // still returned.
                TraceLogger.errorWithException("Failed to import items", e);
                // Reset account filter on error
                if (CalendarCompat.getInstance().enabled) handler.deleteAccounts(null, null);
            }
            return (long) total;
        }

        String errorSummary() {
            return String.format(activity.getString(R.string.import_finished_errors), errorCount, ObjectTypeInfo.getLabelFor(objectType, errorCount));
        }

        String progressMessage() {
            return String.format(activity.getString(R.string.import_progress_message), ObjectTypeInfo.getNameOf(objectType), accountName);
        }
        
        /** Show finished dialog and enable USB */
        protected void showResult(Long total) {
            String text;
            // A cancel takes precedence: the message names only the type and the account, leaving
            // out the tallies and the report note.
            if (cancelled) {
                text = String.format(activity.getString(R.string.import_cancelled_message), ObjectTypeInfo.getNameOf(objectType), accountName);
            } else {
                text = String.format(activity.getString(R.string.import_finished_message), successCount, ObjectTypeInfo.getLabelFor(objectType, successCount), accountName);
                if (errorCount > 0) text += "\n\n" + errorSummary();
                // Only completed imports get the report note, which names the type twice and then
                // the account.
                text += "\n\n" + String.format(activity.getString(R.string.import_report_information), ObjectTypeInfo.getNameOf(objectType), ObjectTypeInfo.getNameOf(objectType), accountName);
            }
            // The progress dialog is dismissed first; the connection comes back only when the user
            // closes the result dialog.
            dialog.dismiss();
            ConfirmDialog d = new ConfirmDialog(activity, null, null, false, new ConfirmDialog.ResultListener() {
                    public void onResult(boolean result) {
                        enableUsb();
                    }
                });
            d.setMessage(String.format(activity.getString(R.string.import_finished_title), ObjectTypeInfo.getNameOf(objectType)));
            d.setDetail(text);
            d.show();
        }
        
        /** Import task in background */
        protected Long doInBackground(URL... url) {
            return importItems(url);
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
            // The error summary is appended from the first counted failure on, so it shows while
            // the import is still running.
            if (errorCount > 0) text += "\n\n" + errorSummary();
            dialog.setMessage(text);
        }
        
        /** Import finished */
        protected void onPostExecute(Long total) {
            showResult(total);
        }

        /** Import starting */
        protected void onPreExecute() {
            // A cancel of an earlier import does not carry over to this one.
            cancelled = false;
            // Created on the UI thread before doInBackground starts, so importItems can set its
            // maximum.
            dialog = new ProgressDialog(activity);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage(progressMessage());
            // Cancelling only raises the flag; the loop stops at its next item.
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

    /**
     * Has no methods; startImport takes one as its callback parameter.
     */
    public interface ImportCallback
    {
    }
    
    /** User cancelled the operation */
    boolean cancelled;
    
    /** Number of failed items */
    int errorCount;
    
    /** Number of successful items */
    int successCount;

    /** Importer task */
    ImportTask importTask;
    
    void showConfirmDialog(final Activity activity, final ObjectType objectType, final AccountPickerDialog.SelectedAccount selected) {
        // Confirmation
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.import_dialog_title));
        // The same message is used in both modes: item count, a label matched to that count, and
        // the source name.
        String message = String.format(activity.getString(R.string.import_dialog_message), selected.count, ObjectTypeInfo.getLabelFor(objectType, selected.count), selected.label);
        builder.setMessage(message);
        builder.setPositiveButton(activity.getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int n) {
                // The account selected in the app becomes the target, and the picked account
                // becomes the source.
                importTask = new ImportTask(activity, selected.label, selected.account, SyncAccountBase.getSelectedAccount(), false, objectType);
                // The empty array only satisfies AsyncTask's varargs; no URLs are used.
                importTask.execute(new URL[0]);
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

    /** Start account import by disabling USB and asking for the account */
    void startImport(final Activity activity, ConnectionController pref, boolean allowCreate, final ObjectType objectType, final ImportCallback callback) throws Exception {
        // Disable USB
        preferences = pref;
        // The connection is switched off before the picker opens; a failure here throws before any
        // dialog appears.
        preferences.setEnabled(false);
        // Select account
        AccountPickerDialog dialog = new AccountPickerDialog();
        String title = String.format(activity.getString(R.string.import_source_title), ObjectTypeInfo.getNameOf(objectType));
        dialog.show(activity, title, objectType, false, true, new AccountPickerDialog.SelectionListener() {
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
