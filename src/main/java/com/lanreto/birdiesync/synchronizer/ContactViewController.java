/*
 * Builds the edit-contact form and moves values between its fields and a Contact through
 * reflection on the Contact's public members. initViews declares each field set and records, in
 * memberParts, the member-name part for every option and title resource id. loadContactFrom and
 * getContactState join an option part and a title part into a member name to read or write that
 * member. initViews must run before any method that reads registry. save hands the collected state
 * to contactManager, as an insert for a new contact or a rewrite of an existing one.
 */
package com.lanreto.birdiesync.synchronizer;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanreto.birdiesync.object.Contact;
import com.lanreto.birdiesync.tool.XmlSerializable;

import app.sync.core.HierarchyLevel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The fields of the edit contact screen. Each field stands for one Contact member, named by the
 * member-name parts of its menu option (0 for none) and of its title: option "Home" of the address
 * group and title "City" give homeAddressCity.
 */
class ContactViewController {
	/**
	 * Plain text input that capitalises each word.
	 */
	static final int TEXT = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;

	EditContactActivity activity;
	ContactProviderSynchronizer contactManager;
	FieldSetRegistry registry;
	/**
	 * Keyed by string resource id, both option ids and title ids, in one map; an id put twice
	 * keeps its last part.
	 */
	HashMap<Integer, String> memberParts = new HashMap<Integer, String>();
	Contact contact = new Contact();
	/**
	 * -1 marks a contact not yet stored, which makes save insert it and makes loading show every
	 * field.
	 */
	long rawContactId = -1;
	/**
	 * Kept after a load, so later loads also show every field.
	 */
	boolean allFields;

	ContactViewController(EditContactActivity activity, ContactProviderSynchronizer contactManager) {
		this.activity = activity;
		this.contactManager = contactManager;
	}

	void initViews() {
		registry = new FieldSetRegistry();
		LinearLayout container = (LinearLayout) activity.findViewById(R.id.edit_fields);

		SimpleFieldSet names = new SimpleFieldSet(activity, registry);
		declare(names, new TextField(activity, R.string.edit_first_name, TEXT), "firstName");
		declare(names, new TextField(activity, R.string.edit_last_name, TEXT), "lastName");
		declare(names, new TextField(activity, R.string.edit_company, TEXT), "companyName");
		declare(names, new TextField(activity, R.string.edit_job_title, TEXT), "jobTitle");

		// The single phone field has an empty title part, so the member name is the option part
		// alone: option edit_phone_mobile gives mobileTelephoneNumber.
		MenuSingleFieldSet phones = new MenuSingleFieldSet(activity, registry, options(
			R.string.edit_phone_mobile, "mobileTelephoneNumber", R.string.edit_phone_home, "homeTelephoneNumber",
			R.string.edit_phone_work, "businessTelephoneNumber", R.string.edit_phone_fax, "businessFaxNumber",
			R.string.edit_phone_pager, "pagerNumber"));
		declare(phones, new TextField(activity, R.string.edit_phone, InputType.TYPE_CLASS_PHONE), "");

		MenuSingleFieldSet emails = new MenuSingleFieldSet(activity, registry, options(
			R.string.edit_email_1, "email1Address", R.string.edit_email_2, "email2Address"));
		declare(emails, new TextField(activity, R.string.edit_email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS), "");

		// Here the option part is a prefix and the title part a suffix: option edit_address_work
		// and title edit_city give businessAddressCity.
		MenuMultiFieldSet addresses = new MenuMultiFieldSet(activity, registry, options(
			R.string.edit_address_home, "homeAddress", R.string.edit_address_work, "businessAddress"), R.string.edit_address);
		declare(addresses, new TextField(activity, R.string.edit_street, TEXT), "Street");
		declare(addresses, new TextField(activity, R.string.edit_city, TEXT), "City");
		declare(addresses, new TextField(activity, R.string.edit_state, TEXT), "State");
		declare(addresses, new TextField(activity, R.string.edit_postal_code, InputType.TYPE_CLASS_TEXT), "PostalCode");
		declare(addresses, new TextField(activity, R.string.edit_country, TEXT), "Country");

		SimpleFieldSet others = new SimpleFieldSet(activity, registry);
		declare(others, new DateField(activity, R.string.edit_birthday), "birthday");
		declare(others, new DateField(activity, R.string.edit_anniversary), "anniversary");
		declare(others, new TextField(activity, R.string.edit_notes, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE), "body");

		for (Object fieldSet : registry.getFieldSets()) {
			container.addView((View) fieldSet);
		}

		View addField = activity.findViewById(R.id.edit_add_field);
		// A tap on the add-field button opens the context menu that createContextMenu fills.
		activity.registerForContextMenu(addField);
		addField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.openContextMenu(view);
			}
		});
	}

	private void declare(FieldSet fieldSet, MenuField field, String memberPart) {
		fieldSet.addDeclaredField(field);
		memberParts.put(field.getTitleResId(), memberPart);
	}

	/**
	 * Arguments come in pairs, a resource id and then its member part. An odd count throws
	 * ArrayIndexOutOfBoundsException at i + 1.
	 */
	private ArrayList<Integer> options(Object... idsAndMemberParts) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < idsAndMemberParts.length; i += 2) {
			ids.add((Integer) idsAndMemberParts[i]);
			memberParts.put((Integer) idsAndMemberParts[i], (String) idsAndMemberParts[i + 1]);
		}
		return ids;
	}

	private ArrayList<Integer> optionsOf(FieldSet fieldSet) {
		ArrayList<Integer> menu = fieldSet.getMenuResourceIds();
		// A set without a menu is treated as a single option 0, so the loops over options still
		// run once.
		return menu == null ? new ArrayList<Integer>(Arrays.asList(0)) : menu;
	}

	private String memberName(int option, int title) {
		// An id missing from memberParts adds the text "null", and getField then throws
		// NoSuchFieldException.
		return (option == 0 ? "" : memberParts.get(option)) + memberParts.get(title);
	}

	void loadContact(long rawContactId) throws Exception {
		// The item read for this raw contact id is cast to Contact.
		FolderHandler.ItemData data = contactManager.readItem(rawContactId);
		loadContactFrom(rawContactId, (Contact) data.item);
	}

	/** Shows each member that has a value; a new contact shows every field. */
	void loadContactFrom(long rawContactId, Contact contact) throws Exception {
		// Stored first, because save and getContactState work on this id and this object.
		this.rawContactId = rawContactId;
		this.contact = contact;
		for (Object object : registry.getFieldSets()) {
			FieldSet fieldSet = (FieldSet) object;
			for (int option : optionsOf(fieldSet)) {
				for (MenuField declared : fieldSet.getDeclaredFields()) {
					int title = declared.getTitleResId();
					Object value = Contact.class.getField(memberName(option, title)).get(contact);
					if (value == null) {
						continue;
					}
					// Reuses the field already shown for this title and option, or else creates
					// one.
					MenuField field = fieldSet.findField(title, option);
					if (field == null) {
						field = fieldSet.createField(title, option);
					}
					field.setValue(value);
				}
			}
		}
		// A new contact (id -1) or an earlier request for all fields shows every field.
		if (allFields || rawContactId == -1) {
			setAllFields(true);
		}
	}

	/** Fills a new contact from the extras of a contacts INSERT intent. */
	void fillContactFromIntent(Intent intent, Contact contact) {
		String name = intent.getStringExtra(ContactsContract.Intents.Insert.NAME);
		if (name != null) {
			// The split is at the last space: "Ann Marie Lee" gives first name "Ann Marie" and
			// last name "Lee". With no space, the whole name becomes the first name and the last
			// name is null.
			int space = name.trim().lastIndexOf(' ');
			contact.firstName = space < 0 ? name.trim() : name.trim().substring(0, space);
			contact.lastName = space < 0 ? null : name.trim().substring(space + 1);
		}
		String phone = intent.getStringExtra(ContactsContract.Intents.Insert.PHONE);
		// A missing type counts as mobile, and any type not listed also lands on mobile. A null
		// phone extra sets that member to null.
		switch (intent.getIntExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)) {
		case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: contact.homeTelephoneNumber = phone; break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: contact.businessTelephoneNumber = phone; break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK: contact.businessFaxNumber = phone; break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER: contact.pagerNumber = phone; break;
		default: contact.mobileTelephoneNumber = phone;
		}
		// Each of these overwrites its member, with null when the extra is absent.
		contact.email1Address = intent.getStringExtra(ContactsContract.Intents.Insert.EMAIL);
		contact.companyName = intent.getStringExtra(ContactsContract.Intents.Insert.COMPANY);
		contact.jobTitle = intent.getStringExtra(ContactsContract.Intents.Insert.JOB_TITLE);
		contact.body = intent.getStringExtra(ContactsContract.Intents.Insert.NOTES);
	}

	/** Shows every hidden field kind once. */
	void setAllFields(boolean allFields) {
		// The flag is stored even without a registry, so loadContactFrom can apply it later.
		this.allFields = allFields;
		if (allFields && registry != null) {
			for (Object fieldSet : registry.getFieldSets()) {
				// The same getField call adds a single kind in handleContextItem.
				for (int id : ((FieldSet) fieldSet).getHiddenResourceIds()) {
					((FieldSet) fieldSet).getField(id);
				}
			}
		}
	}

	boolean isAllFields() {
		return allFields;
	}

	/** The loaded contact with the shown members taken from the fields and the others cleared. */
	XmlSerializable getContactState() {
		try {
			// The first pass nulls every member that any option and declared title can name. The
			// second pass writes the shown fields back, so a member whose field is not shown ends
			// up null.
			for (Object object : registry.getFieldSets()) {
				FieldSet fieldSet = (FieldSet) object;
				for (int option : optionsOf(fieldSet)) {
					for (MenuField declared : fieldSet.getDeclaredFields()) {
						Contact.class.getField(memberName(option, declared.getTitleResId())).set(contact, null);
					}
				}
				for (MenuField field : fieldSet.getFields()) {
					// The field's selected option picks the member: the work option with the phone
					// field writes businessTelephoneNumber.
					Contact.class.getField(memberName(field.getSelectedOption(), field.getTitleResId())).set(contact, field.getValue());
				}
			}
		} catch (ReflectiveOperationException exception) {
			// A member-name mismatch surfaces as an unchecked exception.
			throw new IllegalStateException(exception);
		}
		return contact;
	}

	void save() {
		Contact state = (Contact) getContactState();
		// Accounts are refreshed before the selected account is read for a new contact.
		contactManager.getController().refreshAccounts();
		// A new contact is inserted at account level under the selected account. An existing one
		// is rewritten by its raw contact id.
		FolderHandler.PendingItem result = rawContactId == -1
			? contactManager.insertItem(HierarchyLevel.Account, SyncAccountBase.getSelectedAccount().describe(), null, -1L, state, true)
			: contactManager.insertItem(HierarchyLevel.None, null, null, rawContactId, state, false);
		// On failure the activity stays open with an error dialog, so the edits are not lost.
		if (result == null || !result.valid) {
			activity.showErrorDialog(activity.getString(R.string.edit_save), activity.getString(R.string.edit_save_failed));
			return;
		}
		Toast.makeText(activity, R.string.edit_saved, Toast.LENGTH_SHORT).show();
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}

	/** The picked image becomes the contact's photo. */
	void handleActivityResult(int resultCode, Intent data) {
		// A cancelled pick or a result without a URI leaves the photo unchanged.
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		try (InputStream input = activity.getContentResolver().openInputStream(data.getData())) {
			ByteArrayOutputStream photo = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int read; (read = input.read(buffer)) > 0; ) {
				photo.write(buffer, 0, read);
			}
			// The photo is replaced only after the whole stream has been read; on any failure the
			// earlier photo stays and the error is logged.
			contact.photo = photo.toByteArray();
		} catch (Exception exception) {
			com.lanreto.birdiesync.tool.TraceLogger.errorWithException("Cannot read the picked photo", exception);
		}
	}

	/** The add field menu: the field kinds not shown yet. */
	void createContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		for (Object fieldSet : registry.getFieldSets()) {
			for (int id : ((FieldSet) fieldSet).getHiddenResourceIds()) {
				// Each item's id is the field kind's string resource id, which handleContextItem
				// uses to find its field set.
				menu.add(0, id, 0, activity.getString(id));
			}
		}
	}

	boolean handleContextItem(MenuItem item) {
		FieldSet fieldSet = registry.findFieldSetById(item.getItemId());
		if (fieldSet == null) {
			// An id that no field set owns is left to other handlers.
			return false;
		}
		fieldSet.getField(item.getItemId());
		return true;
	}

	boolean handleOptionsItem(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.edit_save) {
			save();
		} else if (id == R.id.edit_all_fields) {
			setAllFields(true);
		} else if (id == R.id.edit_photo) {
			// Request code 0 asks for any image type.
			activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 0);
		} else if (id == R.id.edit_cancel) {
			activity.finish();
		} else {
			// An unrecognised item returns false so the activity can handle it.
			return false;
		}
		return true;
	}
}
