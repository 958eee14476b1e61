/*
 * Runs the contact edit screen. It works out which raw contact to edit from the launching intent,
 * or restores the form from saved state, and delegates loading, menus, context menus and activity
 * results to a ContactViewController built over a ContactProviderSynchronizer. An edit intent may
 * point at an aggregate contact, whose raw contacts are loaded directly when there is one or
 * offered in a chooser when there are several. It may also point at a raw contact, which is mapped
 * to its aggregate first. An insert intent starts a new contact with id -1. onSaveInstanceState
 * stores the form, contactId and isAllFields for onCreate to read back.
 */
package com.lanreto.birdiesync.synchronizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.lanreto.birdiesync.object.Contact;
import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.TraceLogger;
import com.lanreto.birdiesync.tool.XmlSerializable;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Iterator;

public class EditContactActivity extends Activity {
	public EditContactActivity() {
	}
	
	/**
	 * Offers only a Cancel button, and that button finishes the activity, so this dialog ends the
	 * edit session.
	 */
	void showErrorDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(title);
		builder.setMessage(message);
		
		builder.setNegativeButton("Cancel", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});
		
		builder.create();
		builder.show();
	}
	
	/**
	 * Expects a non-empty list; loadContact calls it only with two or more entries. Labels come
	 * from each extract's toString in list order, so dialog index i maps to contacts.get(i).
	 */
	void showContactChooser(final ArrayList contacts) {
		String[] items = new String[contacts.size()];
		int index = 0;
		
		for (Iterator it = contacts.iterator(); it.hasNext();) {
			ContactProviderSynchronizer.ContactExtract contact = (ContactProviderSynchronizer.ContactExtract) it.next();
			
			items[index] = contact.toString();
			
			index++;
		}
		
		// Preselects the first entry and records its raw id, so pressing OK without tapping a row
		// edits the first raw contact.
		linkedContactId = ((ContactProviderSynchronizer.ContactExtract) contacts.get(0)).rawContactId;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle("Select the linked contact to be modified");
		
		builder.setSingleChoiceItems(items, 0, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				linkedContactId = ((ContactProviderSynchronizer.ContactExtract) contacts.get(id)).rawContactId;
			}
		});
		
		builder.setPositiveButton("OK", new OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				try {
					fillContactFields(linkedContactId);
				}
				catch(Exception exception) {
					TraceLogger.errorWithException("An error occurred while filling contact fields", exception);
					
					// Rethrown unchecked because a dialog onClick can't throw checked exceptions.
					throw new UndeclaredThrowableException(exception);
				}				
			}
		});
		
		builder.setNegativeButton("Cancel", new OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				finish();
			}
		});
		
		builder.create();
		builder.show();
	}
	
	void showNotBirdieSyncContact() {
		showErrorDialog("Not a BirdieSync contact", "The contact you selected to be modified doesn't belong to BirdieSync account. Please select the Android contact application to edit it.");
	}
	
	/**
	 * Branches on how many extracts readContactExtracts returns. For example, 0 shows the
	 * not-managed dialog, 1 loads that raw contact at once, and 3 opens the chooser with three
	 * rows.
	 */
	void loadContact(long contactId) {
		ArrayList contacts = null;
		
		try {
			contacts = contactManager.readContactExtracts(contactId);
		}
		catch(Exception exception) {
			TraceLogger.errorWithException("An error occurred while getting raw contact extracts", exception);
			
			throw new UndeclaredThrowableException(exception);
		}
		
		if (contacts.size() == 0) {
			showNotBirdieSyncContact();
		}
		else if (contacts.size() == 1) {
			ContactProviderSynchronizer.ContactExtract contact = (ContactProviderSynchronizer.ContactExtract) contacts.get(0);
			
			fillContactFields(contact.rawContactId);
		}
		else {
			showContactChooser(contacts);
		}
	}

	void fillContactFields(long rawContactId) {
		// Recorded before loading so that onSaveInstanceState saves the raw contact actually
		// shown.
		contactId = rawContactId;
		
		try {
			viewController.loadContact(rawContactId);
		} 
		catch (Exception exception) {
			TraceLogger.errorWithException("An error occurred while filling contact fields", exception);
			
			throw new UndeclaredThrowableException(exception);
		}
	}
	
	void fillContactFieldsFrom(long rawContactId, Contact contact) {
		contactId = rawContactId;
		
		try {
			viewController.loadContactFrom(rawContactId, contact);
		} 
		catch (Exception exception) {
			TraceLogger.errorWithException("An error occurred while filling contact fields", exception);
			
			throw new UndeclaredThrowableException(exception);
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Only request code 0 is forwarded to the view controller; results for other codes are
    	// ignored here.
    	if (requestCode == 0) {
    		viewController.handleActivityResult(resultCode, data);
    	}
    }
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	return viewController.handleContextItem(item);
    }
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	AndroidHelper.updateOrientation(this);

    	if (!ContactAccountSynchronizer.isSelectedAccountPresent()) {
    		ContactAccountSynchronizer.initialize();
    	}
    	
        // requestWindowFeature must be called before setContentView, which is why both feature
        // requests come first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
        
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        setContentView(R.layout.edit_contact);

        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);

        try {
			contactManager.notifyItem(new NoOpSyncListener());
		} 
        catch (Exception exception) {
			TraceLogger.errorWithException("An error occurred while initializing contact manager", exception);
			
			throw new UndeclaredThrowableException(exception);
		}
        
        try {
			viewController = new ContactViewController(this, contactManager);
		}
        catch (Exception exception) {
			TraceLogger.errorWithException("An error occurred while creating view controller", exception);
			
			throw new UndeclaredThrowableException(exception);
		}
        
        // The views must exist before any of the load paths below fill them.
        viewController.initViews();
        
        // A null bundle means a fresh launch driven by the intent. Otherwise the form is rebuilt
        // from the values written by onSaveInstanceState.
        if (savedInstanceState == null) {
        	Intent intent = getIntent();
        	
        	String action = intent.getAction();
        	
        	// Expects the intent to carry an action. Actions other than EDIT and INSERT leave the
        	// form unloaded.
        	if (action.equals(Intent.ACTION_EDIT)) {
        		Uri uri = intent.getData();
        		
        		String path = uri.getPath();
        		
        		// The Contacts check runs first. A raw-contacts path such as /raw_contacts/12
        		// doesn't contain /contacts, so it falls through to the next branch.
        		if (path.contains(ContactsContract.Contacts.CONTENT_URI.getPath())) {
        			long contactId = ContactProviderSynchronizer.parseRawContactId(uri);
        			
        			loadContact(contactId);
        		}
        		else if (path.contains(ContactsContract.RawContacts.CONTENT_URI.getPath())) {
        			long rawContactId = ContactProviderSynchronizer.parseRawContactId(uri);
        			
        			long contactId;
        			
        			try {
        				contactId = contactManager.getContactIdOf(rawContactId);
        			} 
        			catch (Exception exception) {
        				TraceLogger.errorWithException("Could get contact id of raw contact", exception);
        				
        				throw new UndeclaredThrowableException(exception);
        			}
        			
        			// -1 means getContactIdOf found no aggregate. The raw contact is then edited
        			// directly only if isBirdieSyncContact reports it as managed.
        			if (contactId == -1) {
        				TraceLogger.warning("Could not find contact associated to raw contact " + rawContactId);
        				
        				// Raw contact is not associated to a contact
        				boolean isManaged;
        				
        				try {
        					isManaged = contactManager.isBirdieSyncContact(rawContactId);
        				} 
        				catch (Exception exception) {
        					TraceLogger.errorWithException("Could not check if contact is managed", exception);
        					
        					throw new UndeclaredThrowableException(exception);
        				}
        					
        				if (isManaged) {
    						fillContactFields(rawContactId);
        				}
        				else {
        					showNotBirdieSyncContact();
        				}
        			}
        			else {
        				loadContact(contactId);
        			}
        		}
        		else {
        			TraceLogger.error("Unexpected contact uri" + uri.toString());
        			
        			throw new IllegalStateException("Unexpected contact uri" + uri.toString());
        		}
        	}
        	else if (action.equals(Intent.ACTION_INSERT)) {
        		Contact contact = new Contact();
        		
        		viewController.fillContactFromIntent(getIntent(), contact);
        		
                contactId = -1;
        		
        		fillContactFieldsFrom(-1, contact);
        	}
        } 
        else {
        	// isAllFields is restored before filling, so the form is rebuilt with the same setting
        	// it had when saved.
        	boolean isAllFields = savedInstanceState.getBoolean("isAllFields");
        	
        	viewController.setAllFields(isAllFields);
        	
        	Contact contact = null;
        	
        	try {
				// The keys read here match those written by onSaveInstanceState.
				contact = (Contact) XmlSerializable.deserializeBytes(savedInstanceState.getByteArray("contact"));
			} catch (Exception exception) {
				TraceLogger.errorWithException("An error occurred while unserializing contact from saved instance state", exception);
				
				throw new UndeclaredThrowableException(exception);
			}
			
        	contactId = savedInstanceState.getLong("contactId");
        	
            fillContactFieldsFrom(contactId, contact);
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	viewController.createContextMenu(menu, view, menuInfo);        
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
     	// Dialog id 0 is the date picker from DateField; any other id yields null.
     	switch (id) {
     	case 0:
     		return DateField.createDatePicker(this);
     	}
     	
     	return null;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.edit_contact, menu);
		
		return true;
	}
   
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return viewController.handleOptionsItem(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
 	@Override
 	protected void onSaveInstanceState(Bundle outState) {
		// Serializes the controller's current form state, then stores its bytes; the toBytes flag
		// is the negation of CalendarCompat's enabled setting. A toBytes failure is only logged,
		// and the bundle is then saved without the contact entry.
		XmlSerializable contact = viewController.getContactState();
		
		try {
			contact.serialize();
		} catch (Exception exception) {
			TraceLogger.errorWithException("An error occurred while serializing contact fields for saved instance", exception);
			
			throw new UndeclaredThrowableException(exception);
		}
		
		try {
			outState.putByteArray("contact", contact.toBytes(!CalendarCompat.getInstance().enabled));
		} catch (Exception exception) {
			TraceLogger.errorWithException("Cannot serialize contact", exception);
		}
		
    	outState.putLong("contactId", contactId);
    	
		outState.putBoolean("isAllFields", viewController.isAllFields());
 	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Raw contact chosen in the chooser; it is read only when that dialog's OK button is pressed.
	 */
	private long linkedContactId;
	/**
	 * Raw contact being edited, or -1 for a new contact; saved and restored across recreation.
	 */
	private long contactId;
	
    private ContactViewController viewController;
    
    /**
     * Created along with the activity, so onCreate can use it before the view controller exists.
     */
    private ContactProviderSynchronizer contactManager = new ContactProviderSynchronizer();
	
}
