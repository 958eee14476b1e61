/*
 * Drives the sync settings screen: it builds four tabs, fills the connection fields from the
 * Preference singleton and writes them back on save. Every text edit, checkbox change and mode
 * switch runs validateInput, which reports problems through onStatus and clears them through
 * onProgress. Both feed the errors map, and updateErrorView shows one message and disables Save
 * while any remain. Saving goes through trySave, which first asks for confirmation when legacy
 * mode changes during an active connection. A successful save stores both account picker
 * selections, persists the preferences, notifies the registered state listeners and closes the
 * activity.
 */
package com.lanreto.birdiesync.synchronizer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.sync.core.ObjectType;
import com.lanreto.birdiesync.tool.BinaryUtils;
import com.lanreto.birdiesync.tool.CipherUtil;
import com.lanreto.birdiesync.tool.StringUtils;
import com.lanreto.birdiesync.tool.TraceLogger;

public class SyncSettingsTabs implements SyncProgressListener {
	SyncSettingsTabs(SettingActivity activity, StatusNotifier statusNotifier, String tab, String title, String message) {
		this.activity = activity;
		this.statusNotifier = statusNotifier;

		tabHost = (TabHost) activity.findViewById(R.id.tabhost); 
		tabHost.setup();

        TabHost.TabSpec connectionTab = tabHost.newTabSpec("connection");

        connectionTab.setIndicator(activity.getString(R.string.label_wifi), ResourcesCompat.getDrawable(activity.getResources(), R.drawable.wifi_blue, null));
        connectionTab.setContent(R.id.connectionTab);
        tabHost.addTab(connectionTab);

        TabHost.TabSpec contactsTab = tabHost.newTabSpec("contactAccounts");
        contactsTab.setIndicator(activity.getString(R.string.tab_contacts), ResourcesCompat.getDrawable(activity.getResources(), R.drawable.tab_contact, null));
        contactsTab.setContent(R.id.contactTab);
        tabHost.addTab(contactsTab);

        TabHost.TabSpec appointmentsTab = tabHost.newTabSpec("eventAccounts");
        appointmentsTab.setIndicator(activity.getString(R.string.tab_events), ResourcesCompat.getDrawable(activity.getResources(), R.drawable.tab_calendar, null));
        appointmentsTab.setContent(R.id.appointmentPane);
        tabHost.addTab(appointmentsTab);

        TabHost.TabSpec advancedTab = tabHost.newTabSpec("legacyMode");
        advancedTab.setIndicator(activity.getString(R.string.mytab_legacyMode), ResourcesCompat.getDrawable(activity.getResources(), R.drawable.tab_advanced, null));
        advancedTab.setContent(R.id.advancedPane);
        tabHost.addTab(advancedTab);
        
		// A tag from the caller picks one of the four tabs added above by its spec name.
		if(tab != null)
			tabHost.setCurrentTabByTag(tab);

		// Both pickers receive this object as their progress listener, alongside the connection
		// checks in validateInput.
		contactsPanel = new AccountPickerHelper(this.activity, statusNotifier, this, ObjectType.CONTACT_OBJECT_TYPE, R.id.accountPickerContact, R.id.contactAccountPanel, true, true);
		appointmentsPanel = new AccountPickerHelper(this.activity, statusNotifier, this, ObjectType.APPOINTMENT_OBJECT_TYPE,  R.id.accountPickerAppointment, R.id.appointmentAccountPanel, true, true);
		advancedCheckBox = (CheckBox)activity.findViewById(R.id.checkBoxAdvanced);
		useDefaultCheckBox = (CheckBox) activity.findViewById(R.id.checkBoxDefault);
		nameLabel = (TextView) activity.findViewById(R.id.labelName);
		nameEdit = (EditText) activity.findViewById(R.id.editAddressName);
		hostLabel = (TextView) activity.findViewById(R.id.labelAddress);

		primaryKeyEdit = (EditText) activity.findViewById(R.id.editAddressPrimaryKey);
		portEdit = (EditText) activity.findViewById(R.id.editAddressPort);
		secondaryKeyEdit = (EditText) activity.findViewById(R.id.editAddressSecondaryKey);
		encryptCheckBox = (CheckBox)activity.findViewById(R.id.checkBoxEncrypt);
		cancelButton = (Button) activity.findViewById(R.id.cancelButton);
        saveButton = (Button) activity.findViewById(R.id.saveButton);
		
        // The fields are filled before the text watchers are attached below, so loading does not
        // fire them; loadPreferences runs one validation itself.
        loadPreferences();
        updateTabVisibility();
		
        // Switching mode changes which fields apply, so visibility and validation are redone
        // together.
        advancedCheckBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				updateTabVisibility();
				
			}
		});
        
		View.OnClickListener cancelButtonOnClick = new View.OnClickListener() {
			public void onClick(View view) {
				onCancel();
			}
		};
		
		cancelButton.setOnClickListener(cancelButtonOnClick); 

		View.OnClickListener saveButtonOnClick = new View.OnClickListener() {
			public void onClick(View view) {
				// An exception from saving is logged, and the activity stays open because finish
				// is never reached.
				try {
					trySave();
				} catch (Exception e) {
					TraceLogger.errorWithException("Cannot save device preference file", e);
				}
			}
		};
		saveButton.setOnClickListener(saveButtonOnClick); 

		View.OnKeyListener keyListener = new View.OnKeyListener() {

			public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
				validateInput();
				return false;
			}
			
		};
		
		// Any text change in the four edits revalidates the form.
		TextWatcher watcher = new TextWatcher() {

			public void afterTextChanged(Editable s) {				
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				validateInput();			
			}
		};
		
		nameEdit.addTextChangedListener(watcher);
		primaryKeyEdit.addTextChangedListener(watcher);		
		portEdit.addTextChangedListener(watcher);
		secondaryKeyEdit.addTextChangedListener(watcher);
		
		// A message is shown only when both a title and a message are given.
		if(title != null && message != null)
			AndroidHelper.showMessage(activity, title, message);
		
		CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			
			// Checking the box hides the typed name: it is kept in savedName, and the edit is
			// cleared and shows a hint. Unchecking restores the name. While the box stays checked,
			// save reads savedName instead of the edit.
			public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
				if(isChecked) {
					savedName = nameEdit.getText().toString();
					nameEdit.setHint(R.string.answerNeighbourNetworkService);
					nameEdit.setText("");
				} else {
					nameEdit.setText(savedName);
					nameEdit.setHint("");
					savedName = null;
				}
				
				nameEdit.setEnabled(!useDefaultCheckBox.isChecked());
				nameLabel.setEnabled(!useDefaultCheckBox.isChecked());
				hostLabel.setEnabled(!useDefaultCheckBox.isChecked());
			}
		};
		
		useDefaultCheckBox.setOnCheckedChangeListener(checkedChangeListener);
		// loadPreferences set the box before this listener existed, so the listener is called by
		// hand to put the name field into the matching state.
		checkedChangeListener.onCheckedChanged(useDefaultCheckBox, Preference.getInstance().isHostDiscoveryEnabled);
		
		CompoundButton.OnCheckedChangeListener encryptChangeListener = new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
				validateInput();
			}
		};
		
		encryptCheckBox.setOnCheckedChangeListener(encryptChangeListener);

		
		
	}
	
	private TabHost tabHost;
	private CheckBox advancedCheckBox, useDefaultCheckBox, encryptCheckBox;
	private TextView nameLabel, hostLabel;
	private EditText nameEdit, primaryKeyEdit, portEdit, secondaryKeyEdit;
	Button cancelButton, saveButton;
    private SettingActivity activity;
	private StatusNotifier statusNotifier;
	private String savedName;
	/**
	 * Shown in a key field when a key is already stored, so the stored hash never appears. On
	 * save, a key is left unchanged while its field still holds this text.
	 */
	private String notSetMarker = "<notset>";

	/**
	 * Static, so listeners registered here persist across screen instances; each one is told after
	 * every successful save.
	 */
	private static ArrayList pendingListeners = new ArrayList();
	private AccountPickerHelper contactsPanel, appointmentsPanel;
	
	/**
	 * Maps a component id to its current error message; an empty map means the screen may be
	 * saved.
	 */
	private HashMap errors = new HashMap();

	static void registerListener(SyncStateListener listener) {
		pendingListeners.add(listener);
	}
	
	/**
	 * Clears the error for that component and refreshes the view.
	 */
	@Override
	public void onProgress(int componentId) {
		errors.remove(componentId);
		updateErrorView();
	}

	@Override
	public void onStatus(int componentId, String message) {
		errors.put(componentId, message);
		updateErrorView();
	}
	
	/**
	 * Closes the screen without writing preferences; AndroidHelper.setTestMode(true) is called on
	 * this path just as in save.
	 */
	void onCancel() {
		AndroidHelper.setTestMode(true);
		activity.finish();
	}

	/**
	 * The positive button disconnects from the host before saving. The negative button dismisses
	 * the dialog, and nothing is saved.
	 */
	void showConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.dialog_title_confirm_disconnect));
		builder.setMessage(activity.getString(R.string.dialog_message_confirm_disconnect));
		builder.setPositiveButton(activity.getString(R.string.buttonLabelOK), new DialogInterface.OnClickListener() {
			

			public void onClick(DialogInterface dialog, int id) {
				try {
					statusNotifier.disconnectFromHost();
					save();
				} catch (Exception e) {
					TraceLogger.errorWithStack(e);
				}
            }
		});
		
		builder.setNegativeButton(activity.getString(R.string.buttonLabelCaption), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.create();
		builder.show();
	}
	
	/**
	 * When several components report errors, HashMap order decides which message is shown.
	 */
	void updateErrorView() {
		TextView errorLabel = (TextView)activity.findViewById(R.id.networkWarningLabel);
		Button saveButton = (Button) activity.findViewById(R.id.saveButton);

		if(errors.isEmpty()) {
			errorLabel.setVisibility(View.GONE);
			saveButton.setEnabled(true);
		} else {
			String msg = (String) errors.values().iterator().next();
			errorLabel.setVisibility(View.VISIBLE);
			errorLabel.setText(msg);
			saveButton.setEnabled(false);
		}
	}

	void loadPreferences() {
	    advancedCheckBox.setChecked(Preference.getInstance().isLegacyModeEnabled);
		useDefaultCheckBox.setChecked(Preference.getInstance().isHostDiscoveryEnabled);
	    // savedName starts as the stored address, or an empty string when there is none, so a
	    // later save with the default box checked still writes it back.
	    savedName = new String(Preference.getInstance().currentHostAddress == null ? "" : Preference.getInstance().currentHostAddress);	    
		nameEdit.setText(Preference.getInstance().currentHostAddress);
		
		// Passwords are stored as byte hashes, so only the marker is shown when one exists. The
		// edit named portEdit holds the stored user name.
		if(!BinaryUtils.isNullOrEmpty(Preference.getInstance().password))
			primaryKeyEdit.setText(notSetMarker);

		portEdit.setText(Preference.getInstance().userName);
		if(!BinaryUtils.isNullOrEmpty(Preference.getInstance().userPassword))
			secondaryKeyEdit.setText(notSetMarker);
		encryptCheckBox.setChecked(Preference.getInstance().isAutomaticConnection);
		
		validateInput();
	}
	
	/**
	 * Routes a context menu choice by the id of the parent of the pressed row, so each picker
	 * handles only its own list; any other id returns false.
	 */
	public boolean onContextItemSelected(MenuItem item) {
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    long id = ((View) info.targetView.getParent()).getId();
	    
	    if(id == R.id.accountPickerContact)
	    	return contactsPanel.onOptionsItemSelected(item);
	    if(id == R.id.accountPickerAppointment)
	    	return appointmentsPanel.onOptionsItemSelected(item);
	    
	    return false;
	    }	

	/**
	 * Confirmation is needed only when the legacy mode setting would change while the connection
	 * status is anything other than disconnected.
	 */
	void trySave() throws Exception {
		if(Preference.getInstance().isLegacyModeEnabled != advancedCheckBox.isChecked() && statusNotifier.getStatus() != ConnectionStatus.CONNECTION_STATUS_DISCONNECTED)
			showConfirmDialog();
		else
			save();
	}
	
	void save() throws Exception {	
		Preference.getInstance().isLegacyModeEnabled = advancedCheckBox.isChecked();
		Preference.getInstance().isHostDiscoveryEnabled = useDefaultCheckBox.isChecked();
		// With the default box checked the edit has been cleared, so the name kept in savedName is
		// stored instead.
		String name =  useDefaultCheckBox.isChecked() ? savedName : nameEdit.getText().toString();
		
		Preference.getInstance().currentHostAddress = name;
		// The address list is replaced by a single entry holding the current address.
		Preference.getInstance().hostAddresses = new ArrayList<HostAddress>();
		HostAddress address = new HostAddress();
		address.hostAddress = Preference.getInstance().currentHostAddress;
		Preference.getInstance().hostAddresses.add(address);

		String keyStr = primaryKeyEdit.getText().toString();

		if(!keyStr.equals(notSetMarker)) {
		    
			// An empty field stores an empty byte array; any other text is stored only as
			// CipherUtil.hashedKey of that text.
			byte[] key = StringUtils.isNullOrEmpty(keyStr) ? new byte[] {}	: CipherUtil.hashedKey(keyStr);
			Preference.getInstance().password = key;
		}

		keyStr = secondaryKeyEdit.getText().toString();

		if(!keyStr.equals(notSetMarker)) {
			byte[] userKey = StringUtils.isNullOrEmpty(keyStr) ? new byte[] {}	: CipherUtil.hashedKey(keyStr);

			Preference.getInstance().userPassword = userKey;
		}
		Preference.getInstance().isAutomaticConnection = encryptCheckBox.isChecked();
		Preference.getInstance().userName = portEdit.getText().toString();
		
		// Order matters here: picker selections come first, then the preference file is written,
		// then the listeners are notified, so they see the saved values before the activity
		// closes.
		contactsPanel.saveSelection();
		appointmentsPanel.saveSelection();
		Preference.getInstance().save();

		for(Iterator iter = pendingListeners.iterator(); iter.hasNext(); ) {
			SyncStateListener listener = (SyncStateListener)iter.next();
			listener.onStateChanged();
		}

		AndroidHelper.setTestMode(true);
		activity.finish();
	}
	
	/**
	 * hideVisibility is VISIBLE in advanced mode and marks the advanced-only views, including the
	 * contacts and events tabs at indices 1 and 2. showVisibility is always its opposite and marks
	 * the simple-mode views.
	 */
	void updateTabVisibility() {
		int hideVisibility = advancedCheckBox.isChecked() ? View.VISIBLE : View.GONE;
		int showVisibility = advancedCheckBox.isChecked() ? View.GONE : View.VISIBLE;
		
		View childTabView = this.tabHost.getTabWidget().getChildTabViewAt(1);
		childTabView.setVisibility(hideVisibility);
		childTabView = this.tabHost.getTabWidget().getChildTabViewAt(2);
		childTabView.setVisibility(hideVisibility);
		
		activity.findViewById(R.id.labelAdvancedEncrypt).setVisibility(hideVisibility);
		activity.findViewById(R.id.labelEncrypt).setVisibility(showVisibility);
		activity.findViewById(R.id.labelNetwork).setVisibility(hideVisibility);
		activity.findViewById(R.id.labelAddress).setVisibility(showVisibility);
		activity.findViewById(R.id.labelAdvanced).setVisibility(hideVisibility);
		activity.findViewById(R.id.labelAdvancedPort).setVisibility(hideVisibility);
		
		activity.findViewById(R.id.editAddressPrimaryKey).setVisibility(hideVisibility);
		activity.findViewById(R.id.labelPort).setVisibility(showVisibility);
		activity.findViewById(R.id.editAddressPort).setVisibility(showVisibility);
		activity.findViewById(R.id.labelSecondaryKey).setVisibility(showVisibility);
		activity.findViewById(R.id.editAddressSecondaryKey).setVisibility(showVisibility);
		
		activity.findViewById(R.id.simpleModeHint).setVisibility(showVisibility);
		activity.findViewById(R.id.simpleModeOptions).setVisibility(showVisibility);
		activity.findViewById(R.id.simpleModeFooter).setVisibility(showVisibility);
		
		// The rules differ by mode, so validation runs again after a switch.
		validateInput();
		
		((android.widget.TextView)activity.findViewById(R.id.advancedSettingsExplain)).setText(advancedCheckBox.isChecked() ? R.string.labelAdvancedSettings : R.string.labelEncryptSettings);
		((android.widget.TextView)activity.findViewById(R.id.labelName)).setText(advancedCheckBox.isChecked() ? R.string.labelAdvancedAdress : R.string.labelSimpleAdress);
		((android.widget.TextView)activity.findViewById(R.id.labelAddress)).setText(advancedCheckBox.isChecked() ? R.string.labelAdvancedName : R.string.labelSimpleName);
		
	}
	
	/**
	 * Runs the simple-mode checks in order and stops at the first error: a missing name when the
	 * default box is unchecked, then an empty portEdit, then an empty secondaryKeyEdit.
	 */
	void validateInput() {
		String name = nameEdit.getText().toString();
		// keyStr is read only in advanced mode, where it is the primary key text.
		String keyStr = advancedCheckBox.isChecked() ? primaryKeyEdit.getText().toString() :  secondaryKeyEdit.getText().toString();
		
		if(!advancedCheckBox.isChecked() && !useDefaultCheckBox.isChecked() && StringUtils.isNullOrEmpty(nameEdit.getText().toString())) {
			onStatus(R.id.connectionTab, activity.getString(R.string.errorNoIdentifier));
			return;
		}
		
		if(!advancedCheckBox.isChecked()) {
			// hasAddress is true when a name is typed, or when both the default box and
			// encryptCheckBox are checked. For example, an empty name with the default box checked
			// and encrypt unchecked gives false, and with both fields empty the error is cleared.
			boolean hasAddress = StringUtils.isNullOrEmpty(name) && (!useDefaultCheckBox.isChecked() || !encryptCheckBox.isChecked()) ? false : true;
			
			// Example: name "host" with portEdit and secondaryKeyEdit empty reports
			// errorPortWithoutKey. Filling only portEdit then reports errorKeyWithoutPort, and
			// filling both clears the error.
			if((hasAddress || StringUtils.isNullOrEmpty(secondaryKeyEdit.getText().toString()) == false) && StringUtils.isNullOrEmpty(portEdit.getText().toString())) {
				onStatus(R.id.connectionTab, activity.getString(R.string.errorPortWithoutKey));
			} else {
				if((hasAddress || StringUtils.isNullOrEmpty(portEdit.getText().toString()) == false) && StringUtils.isNullOrEmpty(secondaryKeyEdit.getText().toString())) {
					onStatus(R.id.connectionTab, activity.getString(R.string.errorKeyWithoutPort));
				} else {
					onProgress(R.id.connectionTab);
				}
			}
		} else {
			// Advanced mode asks for a primary key only once a name is entered; an empty name
			// passes.
			if(StringUtils.isNullOrEmpty(name) == false && StringUtils.isNullOrEmpty(keyStr)) {
				onStatus(R.id.connectionTab, activity.getString(R.string.errorAddressWithoutKey));							
			} else {
				onProgress(R.id.connectionTab);
			}
		}
	}

}
