/*
 * Builds an account picker for one object type. The constructor refreshes the handler's accounts
 * and fills the list with one checkbox row per filtered account. For contacts and appointments it
 * also adds a header and a default-account spinner, then loads the saved choices from
 * SyncSettings. A checkbox change goes through onCheckChanged into setAccountChecked, which
 * updates the flags, the Default label, the spinner and the status feedback; a spinner pick flows
 * back through updateCheckbox and changeSelection. saveSelection writes the checked accounts and
 * the spinner's account back to the settings.
 */
package com.lanreto.birdiesync.synchronizer;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.sync.core.SyncSettings;
import app.sync.core.ObjectType;
import app.sync.core.ObjectTypeInfo;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives an account checklist and a default-account spinner for one object type, and writes the
 * result to that type's SyncSettings. Positions named "list position" include the header rows,
 * while entries, checked and initiallyChecked use entry indices, so with one header, entry 0 is at
 * list position 1.
 */
public class AccountPickerHelper {
    Activity activity;

    /**
     * Receives onStatus and onProgress calls, keyed by listViewId, whenever updateFeedback runs.
     */
    StatusNotifier statusNotifier;
    SyncProgressListener feedback;

    ObjectType objectType;

    /**
     * spinnerId is looked up again in updateAppointmentFeedback; listViewId also identifies this
     * picker in every feedback call.
     */
    int spinnerId;
    int listViewId;

    /**
     * Accounts from getFilteredAccounts, each cast to AccountIdentity; their order fixes the entry
     * indices used by checked and initiallyChecked.
     */
    ArrayList entries;
    /**
     * Which entries were saved as synchronized when the picker opened; saveSelection compares
     * against it to detect removals.
     */
    ArrayList<Boolean> initiallyChecked = new ArrayList<>();
    /**
     * Current checkbox state per entry index; getView reads it, so a recycled row shows the state
     * of the entry it now displays.
     */
    ArrayList<Boolean> checked = new ArrayList<>();

    ListView listView;

    /**
     * Stays null for object types other than contacts and appointments; selectSpinnerAccount and
     * getSelectedAccount check for that.
     */
    Spinner spinner;

    CalendarManager.CalendarEntry pendingSelection = null;

    /**
     * List position (header rows included) of the row that shows the Default label, or -1 when no
     * row does.
     */
    int selectedPosition = -1;

    AccountPickerHelper(Activity owner, StatusNotifier statusNotifier, SyncProgressListener syncFeedback, ObjectType objectType, int listId, int spinnerId, boolean selectCalendarAccounts, boolean selectContactAccounts) {
        // Resets the static flag shared by all pickers, so the removal notice in saveSelection can
        // appear again for this picker.
        notificationShown = false;
        activity = owner;
        this.statusNotifier = statusNotifier;
        this.objectType = objectType;

        feedback = syncFeedback;

        listViewId = listId;
        this.spinnerId = spinnerId;

        // The adapter is prepared and its accounts refreshed before filtering, so entries comes
        // from the refreshed account set.
        FolderHandler folderHandler = HandlerRegistry.getInstance().getHandler(objectType).getAdapter();

        folderHandler.prepare();
        folderHandler.getController().refreshAccounts();

        entries = folderHandler.getController().getFilteredAccounts(selectCalendarAccounts, selectContactAccounts, true, true);

        // Both flag lists start all false with one slot per entry; loadAccounts then sets the
        // saved ones to true.
        for (int i = 0; i < entries.size(); i++) {
            initiallyChecked.add(Boolean.FALSE);
            checked.add(Boolean.FALSE);
        }

        listView = (ListView)owner.findViewById(listViewId);

        // Only these two types get a header row and a spinner. The header makes
        // getHeaderViewsCount return one, which the position conversions add or subtract.
        if (objectType == ObjectType.CONTACT_OBJECT_TYPE) {
            LayoutInflater inflater = (LayoutInflater)owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View header = inflater.inflate(R.layout.header_account_service, null);
            listView.addHeaderView(header);
            spinner = (Spinner) owner.findViewById(spinnerId);
            setupSpinner();
        }
        else if (objectType == ObjectType.APPOINTMENT_OBJECT_TYPE) {
            LayoutInflater inflater = (LayoutInflater)owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View header2 = inflater.inflate(R.layout.header_calendar_account, null);
            listView.addHeaderView(header2);
            spinner = (Spinner) owner.findViewById(spinnerId);
            setupSpinner();
        }

        // loadAccounts runs after setupSpinner because it moves the spinner to the saved default.
        // It runs before the adapter is set, so the first bind already shows the saved checks.
        loadAccounts();

        AccountListAdapter accountListAdapter = new AccountListAdapter(owner, entries);

        listView.setAdapter(accountListAdapter);
    }

    /**
     * True when at least one entry passes CalendarManager.isSyncable; updateAppointmentFeedback
     * uses it to decide whether a default calendar can be required.
     */
    private boolean hasSelectableAccount() {
        for (Object item : entries) {
            AccountIdentity account = (AccountIdentity)item;
            if (CalendarManager.isSyncable(account))
                return true;
        }

        return false;
    }

    /**
     * A checked box is made non-focusable. Only rows on screen have a view to change; other rows
     * get the same setting from bindCheckState when they are bound.
     */
    private void updateCheckboxFocus(int position, boolean value) {
        if (isVisibleAt(position)) {
            View view = getChildViewAt(position);
            setCheckboxFocusable(view, value);
        }
    }

    private void setCheckboxFocusable(View view, boolean value) {
        CheckBox checkBox = (CheckBox)view.findViewById(R.id.account_checkbox);
        checkBox.setFocusable(!value);
    }

    /**
     * ListView children exist only for visible rows, so the list position is offset by the first
     * visible position; position 7 with first visible 5 is child 2. An index out of range yields
     * null.
     */
    private View getChildViewAt(int position) {
        return listView.getChildAt(position - listView.getFirstVisiblePosition());
    }

    /**
     * Converts a list position to an entry index by subtracting the header rows; with one header,
     * position 3 reads checked[2].
     */
    private boolean isChecked(int position) {
        return checked.get(position - listView.getHeaderViewsCount());
    }

    private boolean isVisibleAt(int position) {
        int start = listView.getFirstVisiblePosition();
        int end = listView.getLastVisiblePosition();

        return position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition();
    }

    private void setCheckedState(int position, boolean value) {
        checked.set(position - listView.getHeaderViewsCount(), value);
    }

    void setLabel(View child, String value, boolean parallel) {
        TextView textView = (TextView)child.findViewById(R.id.default_label);
        textView.setText(value);
    }

    /**
     * A calendar that fails isSyncable cannot become the default; the method returns before it
     * touches the label, selectedPosition or the spinner.
     */
    void selectItem(int position) {
        if (objectType == ObjectType.APPOINTMENT_OBJECT_TYPE) {
            if (!CalendarManager.isSyncable(getItemAt(position)))
                return;
        }

        // An off-screen row gets the label later from bindCheckState, which compares the row's
        // position against selectedPosition.
        if (isVisibleAt(position)) {
            View child = getChildViewAt(position);
            setDefaultLabel(child);
        }

        selectedPosition = position;

        selectSpinnerAccount(getItemAt(position));
    }

    void setDefaultLabel(View child) {
        setLabel(child, "Default", true);
    }

    /**
     * Moves the spinner to the row whose account matches. A null argument matches row 0, whose
     * account is null, and an account with no matching row also falls back to row 0.
     */
    void selectSpinnerAccount(AccountIdentity account) {
        // Types other than contacts and appointments have no spinner.
        if (spinner == null)
            return;
        AccountItem item;
        ArrayAdapter adapter = (ArrayAdapter)spinner.getAdapter();

        for (int i = 0 ; i < adapter.getCount(); i++) {
            item = (AccountItem)adapter.getItem(i);
            AccountIdentity accountIdentity = item.getAccount();
            if ((accountIdentity == null && account == null) || (accountIdentity != null && accountIdentity.matches(account))) {
                spinner.setSelection(i);
                return;
            }
        }

        spinner.setSelection(0);
    }

    /**
     * Rebuilds the settings' account list from scratch. Each checked entry becomes a
     * SynchronizedAccount. An entry that was initially checked but is now unchecked counts as a
     * removal.
     */
    void saveSelection() {
        SyncSettings accountSettings = HandlerRegistry.getInstance().getHandler(objectType).getSettings();

        List accounts = accountSettings.getAccounts();
        accounts.clear();

        // index walks entries in step with checked and initiallyChecked.
        int index = 0;
        boolean removed = false;

        for (Object item : entries) {
            AccountIdentity account = (AccountIdentity)item;

            if (checked.get(index)) {
                SynchronizedAccount synchronizedAccount = new SynchronizedAccount();
                synchronizedAccount.name = account.name;
                synchronizedAccount.type = account.type;
                accounts.add(synchronizedAccount);

                if (account.matches(SyncAccountBase.getSelectedAccount())) {
                    ObjectType contactType = ObjectType.CONTACT_OBJECT_TYPE;
                }

                // Contact accounts also have their per-account settings saved through
                // ContactAccountSynchronizer.
                if (objectType == ObjectType.CONTACT_OBJECT_TYPE)
                    ContactAccountSynchronizer.saveAccountSettings(AccountIdentity.fromSynchronizedAccount(synchronizedAccount));
            }
            else
            if (initiallyChecked.get(index))
                removed = true;
            index++;
        }

        // With no spinner, or with row 0 picked, an empty SynchronizedAccount is stored rather
        // than null.
        AccountIdentity selectedAccount = getSelectedAccount();

        accountSettings.setAccount(selectedAccount != null ? selectedAccount.toSynchronizedAccount() : new SynchronizedAccount());

        // The removal notice shows at most once while the static flag stays set; the constructor
        // clears it.
        if (removed) {
            if (!notificationShown)
                statusNotifier.showSimpleNotification(DialogChannel.Default, activity.getString(R.string.accounts_removed_title), activity.getString(R.string.accounts_removed_message), false);

            notificationShown = true;
        }
    }

    /**
     * Static, so it is shared by every picker instance; the constructor resets it.
     */
    static boolean notificationShown = false;

    /**
     * If the row is visible and its box differs, setting the box fires onCheckChanged. If the row
     * is off screen, or the box already shows the value, setAccountChecked is called directly so the
     * flags still follow.
     */
    void updateCheckbox(AccountIdentity identity, boolean value) {
        // Positions start after the header rows so they line up with list positions; with one
        // header, the third entry is at position 3.
        int headerCount = listView.getHeaderViewsCount();
        int position = headerCount;

        for (Object item: entries) {
            AccountIdentity entry = (AccountIdentity)item;

            if (identity.matches(entry)) {
                View child = getChildViewAt(position);
                if (child != null) {
                    CheckBox checkBox = (CheckBox) child.findViewById(R.id.account_checkbox);

                    if (checkBox.isChecked() != value)
                        checkBox.setChecked(value);
                    else
                        setAccountChecked(position, value);
                }
                else
                    setAccountChecked(position, value);

                // Only the first matching entry is updated.
                break;
            }

            position++;
        }
    }

    /**
     * Appointments judge the default by the spinner's row; the other types judge it by
     * selectedPosition.
     */
    void updateFeedback() {
        if (objectType == ObjectType.APPOINTMENT_OBJECT_TYPE)
            updateAppointmentFeedback();
        else
            updateContactFeedback();
    }

    /**
     * Reports a missing default calendar when any entry is checked, at least one calendar is
     * syncable and the spinner is on row 0; otherwise it calls onProgress.
     */
    void updateAppointmentFeedback() {
        Spinner spinner = (Spinner)activity.findViewById(spinnerId);

        if (anyChecked() && hasSelectableAccount() && spinner.getSelectedItemPosition() == 0)
            feedback.onStatus(listViewId, activity.getString(R.string.no_default_calendar_selected));
        else
            feedback.onProgress(listViewId);
    }

    /**
     * Warns when something is checked but no row holds the Default label; the message is formatted
     * with the object type's name.
     */
    void updateContactFeedback() {
        if (selectedPosition == -1 && anyChecked())
            feedback.onStatus(listViewId, String.format(activity.getString(R.string.no_default_account_selected), ObjectTypeInfo.getNameOf(objectType)));
        else
            feedback.onProgress(listViewId);
    }

    /**
     * Clears the old default first, so at most one row shows the label.
     */
    void changeSelection(int newPosition) {
        if (selectedPosition != -1)
            clearSelection(selectedPosition);

        selectItem(newPosition);
    }

    /**
     * Passing null to selectSpinnerAccount also moves the spinner to row 0.
     */
    void clearSelection(int position) {
        if (isVisibleAt(position)) {
            View child = getChildViewAt(position);
            resetLabel(child);
        }

        selectedPosition = -1;
        selectSpinnerAccount(null);
    }

    void resetLabel(View child) {
        setLabel(child, "", false);
    }

    /**
     * Row 0 is an AccountItem with a null account, shown as the no-account string. For
     * appointments, calendars that fail isSyncable are left out, so spinner indices need not match
     * entry indices.
     */
    void setupSpinner() {
        ArrayAdapter arrayAdapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item);

        arrayAdapter.add(new AccountItem(null));

        for (Object item : entries) {
            AccountIdentity account = (AccountIdentity)item;

            if (objectType == ObjectType.APPOINTMENT_OBJECT_TYPE) {
                if (!CalendarManager.isSyncable(account))
                    continue;
            }

            arrayAdapter.add(new AccountItem(account));
        }

        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);

        // Picking row 0 clears the default. Any other row checks that account's box and makes its
        // list position the default. Feedback is refreshed in both cases.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
                if (index == 0)
                    clearSelection(selectedPosition);
                else {
                    AccountIdentity account = getSelectedAccount();
                    // updateCheckbox can run setAccountChecked, which may select a sole checked
                    // row first. changeSelection then clears that default, which moves the spinner
                    // to row 0, before selectItem moves it back to the picked account.
                    updateCheckbox(account, true);
                    changeSelection(indexOf(account));
                }

                updateFeedback();
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
                updateFeedback();
            }
        });
    }

    /**
     * Header rows are subtracted first, so list position 1 with one header is entry 0.
     */
    AccountIdentity getItemAt(int position) {
        return (AccountIdentity)entries.get(position - listView.getHeaderViewsCount());
    }

    /**
     * Returns the list position of the first matching entry, not its entry index, or -1 when no
     * entry matches.
     */
    int indexOf(AccountIdentity account) {
        int index = 0;

        for (Object item : entries) {
            if (((AccountIdentity)item).matches(account))
                return toListPosition(index);

            index++;
        }

        return -1;
    }

    int toListPosition(int index) {
        return index + listView.getHeaderViewsCount();
    }

    /**
     * Returns the list position of the only checked entry, or -1 when none or more than one is
     * checked. For appointments, checked calendars that fail isSyncable are not counted. With one
     * header, checked = [false, true, false] gives 2, and [true, true, false] gives -1.
     */
    int findSingleCheckedPosition() {
        int checkedIndex = -1;

        for (int i = 0; i < checked.size(); i++)
            if (checked.get(i)) {
                if (objectType == ObjectType.APPOINTMENT_OBJECT_TYPE) {
                    // toListPosition and getItemAt cancel each other out, so this reads
                    // entries[i].
                    AccountIdentity account = getItemAt(toListPosition(i));
                    if (!CalendarManager.isSyncable(account))
                        continue;
                }

                if (checkedIndex != -1)
                    return -1;

                checkedIndex = i;
            }

        if (checkedIndex >= 0)
            return checkedIndex + listView.getHeaderViewsCount();
        else
            return checkedIndex;
    }

    /**
     * Returns null when the spinner is on row 0, or when there is no spinner.
     */
    AccountIdentity getSelectedAccount() {
        if (spinner == null)
            return null;
        return ((AccountItem)spinner.getSelectedItem()).getAccount();
    }

    /**
     * Each entry matching a saved account is marked both initially and currently checked. When it
     * also matches the saved default, its list position is recorded and the spinner moves to it.
     * Saved accounts that are absent from entries are ignored.
     */
    void loadAccounts() {
        SyncSettings accountSettings = HandlerRegistry.getInstance().getHandler(objectType).getSettings();

        List accounts = accountSettings.getAccounts();

        SynchronizedAccount selectedAccount = accountSettings.getAccount();

        // With no saved default, both the label and the spinner start at none.
        if (selectedAccount == null) {
            selectedPosition = -1;
            selectSpinnerAccount(null);
        }

        for (Object item : accounts) {
            SynchronizedAccount synchronizedAccount = (SynchronizedAccount)item;

            int index = 0;
            for (Object accountItem : entries) {
                AccountIdentity account = (AccountIdentity)accountItem;

                // There is no break, so every matching entry is checked; duplicates in the saved
                // list set the same flags again.
                if (account.matchesAccount(synchronizedAccount)) {
                    initiallyChecked.set(index, Boolean.TRUE);
                    checked.set(index, Boolean.TRUE);

                    if (selectedAccount != null && account.matchesAccount(selectedAccount)) {
                        selectedPosition = toListPosition(index);
                        selectSpinnerAccount(AccountIdentity.fromSynchronizedAccount(selectedAccount));
                    }
                }

                index++;
            }
        }
    }

    boolean anyChecked() {
        for (Object checkResult : checked)
            if ((Boolean)checkResult)
                return true;

        return false;
    }

    /**
     * Handles a check change at a list position. It updates the flag and drops the default if that
     * row was unchecked. When exactly one entry is checked it becomes the default. It then adjusts
     * focus and feedback, and shows an info dialog only when a box goes from unchecked to checked.
     */
    void setAccountChecked(int listPosition, boolean value) {
        boolean oldValue = isChecked(listPosition);

        setCheckedState(listPosition, value);

        // Unchecking the default row clears its label and resets the spinner to row 0.
        if (listPosition == selectedPosition && !value)
            clearSelection(listPosition);

        // When exactly one entry remains checked it becomes the default; checking a first account
        // makes it the default without any spinner pick.
        int position = findSingleCheckedPosition();
        if (position != -1)
            selectItem(position);

        updateCheckboxFocus(listPosition, value);

        updateFeedback();

        if (value) {
            // Re-applying true to an already checked entry, as updateCheckbox can do, shows no
            // dialog.
            if (oldValue != value) {
                String message = null;

                // For contacts the first matching case wins: an empty account, then a com.google
                // type, then the account equal to SyncAccountBase's selected one. The last case
                // uses a separate text below API level 15.
                if (objectType == ObjectType.CONTACT_OBJECT_TYPE) {
                    if (getItemAt(listPosition).isEmpty())
                        message = activity.getString(R.string.contact_empty_account_info);
                    else if (getItemAt(listPosition).hasType("com.google"))
                        message = activity.getString(R.string.contact_google_account_info);
                    else if (getItemAt(listPosition).matches(SyncAccountBase.getSelectedAccount())) {
                        message = activity.getString(Build.VERSION.SDK_INT < 15 ? R.string.contact_selected_account_info_legacy : R.string.contact_selected_account_info);
                    }
                }
                else if (objectType == ObjectType.APPOINTMENT_OBJECT_TYPE) {
                    if (getItemAt(listPosition).isEmpty())
                        message = activity.getString(R.string.calendar_empty_account_info);
                    else if (getItemAt(listPosition).flagged)
                        message = activity.getString(R.string.calendar_flagged_account_info);
                    else if (getItemAt(listPosition).hasType("com.google"))
                        message = activity.getString(R.string.calendar_google_account_info);
                }

                if (message != null)
                    AndroidHelper.showMessage(activity, activity.getString(R.string.information_title), message);
            }
        }
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    /**
     * The tag holds the list position stored by getView, so a recycled row reports the position it
     * currently shows.
     */
    void onCheckChanged(CompoundButton compoundButton, boolean value) {
        int listPosition = (Integer)compoundButton.getTag();

        setAccountChecked(listPosition, value);
    }

    /**
     * Adapter over the entries. getView receives entry indices and converts them to list positions
     * before binding, because the helper's methods work in list positions.
     */
    public class AccountListAdapter extends BaseAdapter {
        private FolderHandler syncSettings;
        public Activity activity;
        public ArrayList items;
        public LayoutInflater inflater;

        public AccountListAdapter(Activity activity, ArrayList items) {
            this.activity = activity;
            this.items = items;

            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            syncSettings = HandlerRegistry.getInstance().getHandler(objectType).getAdapter();
        }

        /**
         * Draws the checkbox, its focusability and the Default label from the helper's state at
         * the given list position.
         */
        void bindCheckState(View view, int position) {
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.account_checkbox);
            checkBox.setChecked(isChecked(position));

            setCheckboxFocusable(view, isChecked(position));

            if (position == selectedPosition)
                setDefaultLabel(view);
            else
                resetLabel(view);
        }

        /**
         * Name and type are always set; the item count line is filled only when the handler's
         * adapter is enabled, and any failure while counting is rethrown unchecked.
         */
        void bindText(View view, int position) {
            AccountIdentity account = (AccountIdentity)items.get(position - listView.getHeaderViewsCount());

            TextView text = (TextView) view.findViewById(R.id.account_name);
            text.setText(account.getName());

            text = (TextView) view.findViewById(R.id.account_type);
            text.setText(account.getType());

            if (syncSettings.isEnabled()) {
                try {
                    text = (TextView) view.findViewById(R.id.account_item_count);
                    int count = syncSettings.countAccount(account);
                    text.setText(count + " " + ObjectTypeInfo.getLabelFor(objectType, count));
                } catch (Exception ex) {
                    throw new UndeclaredThrowableException(ex, "Cannot get all items count listing synchronizedAccounts in settings");
                }
            }
        }

        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        /**
         * position is an entry index here; adding the header rows gives the list position the
         * helper uses.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            int listPosition = position + listView.getHeaderViewsCount();

            if (convertView == null) {
                // A new row gets 10 dp of extra left padding converted to pixels and rounded; at
                // density 2.0 that adds (int)(20 + 0.5) = 20 pixels. A recycled row keeps the
                // padding it already has.
                convertView = inflater.inflate(R.layout.item_account, null);
                CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.account_checkbox);
                float scale = AccountPickerHelper.this.activity.getResources().getDisplayMetrics().density;
                checkBox.setPadding(checkBox.getPaddingLeft() + (int)(10.0f * scale + 0.5f), checkBox.getPaddingTop(), checkBox.getPaddingRight(), checkBox.getPaddingBottom());
            }

            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.account_checkbox);
            // The listener is removed before binding, so setChecked in bindCheckState does not
            // fire onCheckChanged for the row's old position.
            checkBox.setOnCheckedChangeListener(null);

            bindText(convertView, listPosition);
            bindCheckState(convertView, listPosition);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    AccountPickerHelper.this.onCheckChanged(compoundButton, checked);
                }
            });

            // The tag is set on every bind, so onCheckChanged reads the position the row shows
            // now.
            checkBox.setTag(listPosition);

            return convertView;
        }
    }

    /**
     * Spinner item wrapping an account. ArrayAdapter shows its toString, and a null account stands
     * for no default.
     */
    private class AccountItem {
        private AccountIdentity account;

        AccountItem(AccountIdentity account) {
            this.account = account;
        }

        AccountIdentity getAccount() {
            return account;
        }

        @Override
        public String toString() {
            if (account == null)
                return AccountPickerHelper.this.activity.getString(R.string.no_account);
            else
            if (account.isEmpty())
                return account.getName() + " (" + AccountPickerHelper.this.activity.getString(R.string.empty_account_suffix) + ")";
            else
                return account.getName();
        }
    }
}
