/*
 * Maps the sync engine's contact items onto the Android contacts provider, reading and writing raw
 * contacts and their Data rows. readItem turns every Data row of one raw contact into a Contact.
 * insertItem does the reverse: it queues ContentProviderOperations through addDataRow and the
 * group helpers, applies them in one batch under ContactLocks, then writes the photo. getItem
 * deletes a raw contact, and countOf, countRows and loadItems enumerate raw contacts per source,
 * account and group. The shared FieldMap must be refreshed by matchRows or resetAll before its
 * lookups are used, because it links multi-valued rows (email, IM, web site, postal address) to
 * fixed contact slots whenever the CalendarCompat enabled flag is off.
 */
package com.lanreto.birdiesync.synchronizer;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import app.sync.core.HierarchyLevel;
import app.sync.core.NameDisplayOrder;
import app.sync.core.ObjectType;
import com.lanreto.birdiesync.message.ContactContext;
import com.lanreto.birdiesync.object.Contact;
import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.DigestBuilder;
import com.lanreto.birdiesync.tool.SyncDate;
import com.lanreto.birdiesync.tool.StringUtils;
import com.lanreto.birdiesync.tool.TraceLogger;
import com.lanreto.birdiesync.tool.ValueHolder;
import com.lanreto.birdiesync.tool.XmlSerializable;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Handles the contact folder hierarchy of Source, then Account, then Group, where hasType reports
 * only Group as a supported folder level. When the CalendarCompat enabled flag is on, most
 * multi-valued fields are matched by a fixed Android type instead of FieldMap links. In that mode
 * new contacts also go to the primary account and take their groups from the category string.
 */
public class ContactProviderSynchronizer extends FolderHandler {
    /**
     * Set only by deleteItem and read only by getDisplayName; while it is null, getDisplayName
     * uses the Remote mode.
     */
    ContactContext contactContext;
    /**
     * Supplies account lookup by key, the primary account, account selections for queries and the
     * filtered account list returned by getAccounts.
     */
    ContactAccountSynchronizer accounts;
    /**
     * Group cache that maps group ids to titles and records. readItemInfo and readEntry turn its
     * cache off around readItem, and several paths call refreshIfNeeded before lookups.
     */
    ContactGroupRepository groups;
    /**
     * One instance is shared by readItem and insertItem. Each matchRows or resetAll call
     * overwrites its links, so its lookups only describe the cursor that was matched last.
     */
    FieldMap fieldMap;

    ContactProviderSynchronizer() {
        accounts = new ContactAccountSynchronizer();
        // The second argument is the constant true from alwaysTrue, the same filter getAccounts
        // passes to getFilteredAccounts.
        groups = new ContactGroupRepository(accounts, alwaysTrue());

        //
        // Build field map (default type values and priorities of multi-valued fields)
        //
        fieldMap = new FieldMap();
        // Each field is keyed by mime type and default DATA2 type, and the last argument is its
        // priority. When rows do not carry the expected type, matchRows hands the leftover email
        // rows to Home (priority 0) before Work (priority 1).
        fieldMap.addField("Home email", "vnd.android.cursor.item/email_v2", ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Email.TYPE_HOME, 0);
        fieldMap.addField("Work email", "vnd.android.cursor.item/email_v2", ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Email.TYPE_WORK, 1);
        // IM has a single registered field, so it links to the row typed TYPE_HOME or, failing
        // that, to the first leftover IM row.
        fieldMap.addField("Im", "vnd.android.cursor.item/im", ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Im.TYPE_HOME, 0);
        fieldMap.addField("Home structured postal address", "vnd.android.cursor.item/postal-address_v2", ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME, 0);
        // Priority -1 keeps this field out of the leftover pass in matchRows, so it links only to
        // a row whose DATA2 is exactly TYPE_WORK. insertItem writes the business address through
        // addSingleDataRow with a fixed TYPE_WORK filter and does not read this field.
        fieldMap.addField("Work structured postal address", "vnd.android.cursor.item/postal-address_v2", ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK, -1);
        // Web sites follow the same pattern as email: Home takes the first leftover row, then Work
        // takes the next one.
        fieldMap.addField("Home web site", "vnd.android.cursor.item/website", ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Website.TYPE_HOME, 0);
        fieldMap.addField("Work web site", "vnd.android.cursor.item/website", ContactsContract.Data.DATA2, ContactsContract.CommonDataKinds.Website.TYPE_WORK, 1);
    }

    /**
     * Queues an insert of a GroupMembership row whose DATA1 column holds the group id. A null
     * rawContactId means the raw contact is created in the same batch, so RAW_CONTACT_ID is
     * back-referenced to operation 0. That operation must be the raw contact insert that
     * insertItem queues first.
     */
    static void addGroupMembership(ArrayList ops, Long rawContactId, long groupId) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValue(ContactsContract.Data.DATA1, groupId)
                .withValue(ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        if (rawContactId != null) {
            builder = builder.withValue(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, rawContactId);
        } else {
            builder = builder.withValueBackReference(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, 0);
        }
        ops.add(builder.build());
    }

    /**
     * Reports whether a value map carries no data; addDataRow uses it to choose between delete and
     * update or to skip an insert. Null values, empty strings and empty byte arrays count as
     * empty, and any other non-null value (an Integer, say) counts as data. An empty map returns
     * true.
     */
    private boolean allValuesEmpty(HashMap values) {
        for (Object keyObject : values.keySet()) {
            Object value = values.get(keyObject);
            if (value == null) {
                continue;
            }
            if (value instanceof String) {
                if (((String) value).length() > 0) {
                    return false;
                }
            } else if (!(value instanceof byte[]) || ((byte[]) value).length > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The insert result URI ends with the new row id, so a URI ending in /42 yields 42. A
     * non-numeric last segment makes Long.valueOf throw NumberFormatException.
     */
    static long parseRawContactId(Uri newContactUri) {
        return Long.valueOf(newContactUri.getLastPathSegment()).longValue();
    }

    /**
     * Constant true, passed wherever a filter flag is needed: to the group repository and to
     * getFilteredAccounts.
     */
    static boolean alwaysTrue() {
        return true;
    }

    /**
     * Checks read permission first and then write permission for the app package, logging only the
     * first one that is missing. Both must be granted for isEnabled to report true.
     */
    static boolean hasContactPermissions() {
        PackageManager manager = AndroidHelper.getContext().getPackageManager();
        if (manager.checkPermission(Manifest.permission.READ_CONTACTS, "com.lanreto.birdiesync") != PackageManager.PERMISSION_GRANTED) {
            TraceLogger.warning("No contact read permission");
            return false;
        }
        if (manager.checkPermission(Manifest.permission.WRITE_CONTACTS, "com.lanreto.birdiesync") != PackageManager.PERMISSION_GRANTED) {
            TraceLogger.warning("No contact write permission");
            return false;
        }
        return true;
    }

    @Override
    ResultHolder readItemInfo(long objectId, StringBuilder category, StringBuilder shortDescription, ByteArrayOutputStream tag) {
        ResultHolder ret = new ResultHolder();

        // The previous cache setting is saved so that the finally block restores it even when
        // readItem throws.
        boolean enabledSave = groups.cacheEnabled;
        groups.setCacheEnabled(false);
        ItemData data;
        try {
            data = readItem(objectId);
        } finally {
            groups.setCacheEnabled(enabledSave);
        }
        Contact contact = (Contact) data.item;
        // The builders are cleared first because callers may pass reused builders still holding
        // the previous item's text.
        shortDescription.setLength(0);
        String shortString = contact.getShortDescription();
        shortDescription.append(shortString);
        category.setLength(0);
        category.append(contact.category);
        ret.completed = true;
        ret.startTime = contact.getVersion();
        ret.data = DigestBuilder.computeDigest(contact);
        ret.endTime = data.version;
        tag.reset();
        return ret;
    }

    /**
     * Queues a delete limited to membership rows of one raw contact in one group. The mime type is
     * inlined as a literal and the two ids are bound as selection arguments.
     */
    void removeGroupMembership(ArrayList ops, long rawContactId, long groupId) {
        ops.add(ContentProviderOperation
                .newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " = ?", new String[]{String.valueOf(rawContactId), String.valueOf(groupId)})
                .build());
    }

    @Override
    String getItemName(long itemId) {
        try {
            ValueHolder<Boolean> deleted = new ValueHolder<>(false);
            ValueHolder<Integer> version = new ValueHolder<>(-1);
            // The account result is discarded. Any exception from the lookup, such as a missing
            // raw contact row, is only logged, and the name is still built from the Data rows.
            readRawContactAccount(itemId, deleted, version);
        } catch (Exception exception) {
            TraceLogger.errorWithException("Cannot get raw contact account to get object short string", exception);
        }

        Cursor cursor = queryDataCursor(itemId);
        String firstName = null, lastName = null, nickname = null, fileAs = null, company = null;

        // StructuredName and Nickname values are overwritten by later rows, so the last matching
        // row wins. For the company, the CalendarCompat mode keeps the last TYPE_WORK row, while
        // the other mode keeps the first non-empty company found in any organization row.
        while (cursor.moveToNext()) {
            String mime = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
            if (mime.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                firstName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                lastName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                fileAs = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
            } else if (mime.equals(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {
                int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2));
                if (type == ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT) {
                    nickname = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
                }
            } else if (mime.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
                Integer type = getNullableIntByColumn(cursor, ContactsContract.Data.DATA2);
                if (CalendarCompat.getInstance().enabled) {
                    if (type != null && type.intValue() == ContactsContract.CommonDataKinds.Organization.TYPE_WORK) {
                        company = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                    }
                } else if (StringUtils.isNullOrEmpty(company)) {
                    company = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                }
            }
        }
        cursor.close();

        StringBuilder name = new StringBuilder();
        appendWord(name, fileAs);
        appendWord(name, firstName);
        appendWord(name, lastName);
        appendWord(name, nickname);
        appendWord(name, company);

        return name.toString();
    }

    /**
     * Queues the removal of each current membership whose group title is not in the given category
     * list. For example, with memberships {5:"Friends", 7:"Work"} and categories ["Work"], group 5
     * is removed and 7 is kept. A group whose title lookup returns null never equals an entry, so
     * that membership is removed as well.
     */
    void removeFromExcludedGroups(ArrayList ops, long rawContactId, ArrayList groupIds, String[] excludedGroups) {
        for (Iterator i = groupIds.iterator(); i.hasNext(); ) {
            long groupId = (Long) i.next();
            String groupName = groups.getGroupTitle(groupId);

            int j;
            for (j = 0; j < excludedGroups.length; j++) {
                // Titles are compared exactly and case-sensitively, with no trimming.
                if (excludedGroups[j].equals(groupName)) {
                    break;
                }
            }
            if (j >= excludedGroups.length) {
                removeGroupMembership(ops, rawContactId, groupId);
            }
        }
    }

    @Override
    ObjectType getSyncType() {
        return ObjectType.CONTACT_OBJECT_TYPE;
    }

    /**
     * Makes the raw contact's group memberships follow a comma-separated category string. For a
     * raw contact that already exists, memberships whose titles are missing from the list are
     * removed, and a membership is added for each listed title that is not yet present; groups are
     * created when they do not exist. A null rawContactId stands for a contact created in the same
     * batch, so nothing is removed and every membership uses the back reference.
     */
    void addToGroups(ArrayList ops, AccountIdentity account, Long rawContactId, String categoryString) {
        String temp;
        String contactCategories;
        if (categoryString == null) {
            contactCategories = new String();
        } else {
            contactCategories = new String(categoryString);
        }
        // Google accounts always keep the account's first group title, appended to the list when
        // absent. The check is indexOf, so a title that appears as a substring of any listed
        // category counts as present: title "Friend" is found in "Family,Friends".
        if (account.hasType("com.google")) {
            temp = groups.getFirstGroupTitle(account);
            if (!StringUtils.isNullOrEmpty(temp)) {
                if (contactCategories.indexOf(temp) == -1) {
                    if (contactCategories.length() > 0) {
                        contactCategories += ",";
                    }
                    contactCategories += temp;
                }
            } else {
                TraceLogger.warning("Google system group contacts group name is empty");
            }
        }

        String[] categories;

        if (StringUtils.isNullOrEmpty(contactCategories)) {
            categories = new String[0];
        } else {
            // Split is on bare commas with no trimming, so "Work, Home" looks up the groups "Work"
            // and " Home".
            categories = contactCategories.split(",");
        }

        // Refreshes the group cache before findGroupId and getGroupTitle so that groups created
        // outside this process can be found.
        groups.refreshIfNeeded();

        ArrayList groupIds;
        if (rawContactId != null) {
            groupIds = queryGroupIds(rawContactId.longValue());
            removeFromExcludedGroups(ops, rawContactId, groupIds, categories);
        } else {
            groupIds = new ArrayList();
        }

        for (int j = 0, length = categories.length; j < length; j++) {
            temp = categories[j];
            if (temp.length() != 0) {
                long groupId = groups.findGroupId(account, temp);
                // -1 means no group with that title exists in the account. It is created, except
                // for the Google "My Contacts" group, which is only logged and skipped.
                if (groupId == -1) {
                    if (account.hasType("com.google") && (temp.equals("My Contacts") || temp.equals("System Group: My Contacts"))) {
                        TraceLogger.warning("My Contacts Google group doesn't exist => contact cannot be added to this group");
                        continue;
                    }
                    groupId = groups.createGroup(account, temp, true);
                }
                // groupIds holds the raw contact's current group ids, so a group it already
                // belongs to gets no duplicate membership row. For new contacts the list is empty
                // and this check is skipped.
                if (rawContactId != null && containsRawContactId(groupIds, groupId)) {
                    continue;
                }
                addGroupMembership(ops, rawContactId, groupId);
            }
        }
    }

    void putAddressFields(HashMap values, AccountIdentity account, String homeAddressStreet, String homeAddressPostalCode, String homeAddressCity, String homeAddressState, String homeAddressCountry) {
        if (isBirdieSyncAccount(account)) {
            StringBuffer formattedAddress = new StringBuffer();
            // A null street gives no lines, but both street line breaks are still written so that
            // the postal code always lands on the third line.
            String street[] = homeAddressStreet == null ? new String[0] : homeAddressStreet.split("\n");
            if (street.length > 0) {
                formattedAddress.append(street[0]);
            }
            formattedAddress.append("\n");
            if (street.length > 1) {
                formattedAddress.append(street[1]);
            }
            formattedAddress.append("\n");
            formattedAddress.append(homeAddressPostalCode + "\n");
            formattedAddress.append(homeAddressCity + "\n");
            formattedAddress.append(homeAddressState + "\n");
            formattedAddress.append(homeAddressCountry);

            values.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, StringUtils.normalize(formattedAddress.toString()));
        }
        values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, homeAddressStreet);
        values.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, homeAddressPostalCode);
        values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, homeAddressCity);
        values.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, homeAddressState);
        values.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, homeAddressCountry);
    }

    /**
     * Appends a group's title to the comma-separated category string and returns the result, for
     * example "Work" plus group "Family" gives "Work,Family". The string is returned unchanged
     * when the group has no title, or when the account is a Google one and the group is among the
     * ids returned by getGroupIdsForAccount. Those groups therefore never show up as categories.
     */
    String appendGroupName(AccountIdentity account, long groupId, String contactCategories) {

        String temp = groups.getGroupTitle(groupId);
        if (temp == null) {
            return contactCategories;
        }
        if (account.hasType("com.google")) {
            ArrayList myContactsGroupIds = groups.getGroupIdsForAccount(account);
            if (myContactsGroupIds.contains(groupId)) {
                return contactCategories;
            }
        }

        if (contactCategories.length() != 0) {
            contactCategories += ",";
        }
        return contactCategories + temp;
    }

    @Override
    void finish() {
        ContactAccountSynchronizer.refreshAccounts(true);
    }

    @Override
    boolean isEnabled() {
        return ContactProviderSynchronizer.hasContactPermissions();
    }

    @Override
    void validateSelection(ArrayList accounts, AccountIdentity primaryAccount) throws Exception {
        super.validateSelection(accounts, primaryAccount);
        SyncAccountBase.logAccountsInfo();
    }

    @Override
    void setStatus(XmlSerializable item, String categories) {
        ((Contact) item).category = categories;
    }

    @Override
    void deleteItem(XmlSerializable item) {
        contactContext = (ContactContext) item;
    }

    @Override
    ItemResult createAccount(HierarchyLevel folderType, String providedFolderId, String displayName, Long displayOrder, String creationContext) throws Exception {
        switch (folderType) {
            case Group:
                long groupId = Long.valueOf(providedFolderId).longValue();
                if (displayName != null) {
                    groups.renameGroup(groupId, displayName);
                }
                ItemResult folder = new ItemResult();
                folder.name = groups.getGroup(groupId).name;
                folder.displayName = folder.name;
                folder.add("color");
                folder.add("mail");
                return folder;

            default:
                throw new Exception("Set folder doesn't support folder type = " + folderType.ordinal());
        }
    }

    @Override
    PendingItem insertItem(HierarchyLevel folderType, String folderHandle, String groupPathParam, long existingObjectId, XmlSerializable item, boolean uniqueIdFlag) {
        try {
            AccountIdentity account = null;
            boolean compatibilityFlag = VersionChecker.getInstance().isCompatible();
            Contact contact = (Contact) item;
            PendingItem pendingItem = new PendingItem();
            pendingItem.valid = false;
            // A note body containing "testfailure" makes the write fail on purpose before any
            // provider change.
            if (contact.body != null && contact.body.contains("testfailure")) {
                throw new Exception("Test failure contact");
            }

            //
            // Insert or update the contact
            //
            Long rawContactId = (!uniqueIdFlag) ? (Long) existingObjectId : null;
            AccountRecord group = null;
            ArrayList ops = new ArrayList();
            if (uniqueIdFlag) {
                //
                // Insert a new contact
                //
                if (CalendarCompat.getInstance().enabled) {
                    // In the CalendarCompat mode the target folder is ignored and every new
                    // contact goes to the primary account.
                    account = accounts.getPrimaryAccount();
                } else {
                    switch (folderType) {
                        case Group:
                            // A Group folder with an empty handle stands for contacts with no
                            // group. The account then comes from groupPathParam, and group stays
                            // null, so no target membership is added later.
                            if (StringUtils.isNullOrEmpty(folderHandle)) {
                                account = accounts.findAccountByKey(groupPathParam);
                                if (account == null) {
                                    throw new Exception("Cannot find account to create object in no group");
                                }
                                break;
                            }
                            // A non-empty handle is a numeric group id, and the new contact is
                            // placed in that group's account.
                            long groupId = Long.valueOf(folderHandle).longValue();
                            group = groups.getGroup(groupId);
                            if (group == null) {
                                throw new Exception("Cannot find group to create object");
                            }
                            account = group.account;
                            break;

                        case Account:
                            account = accounts.findAccountByKey(folderHandle);
                            if (account == null) {
                                throw new Exception("Cannot find account to create object");
                            }
                            break;

                        default:
                            throw new Exception("Unexpected folder type with set object = " + folderType.ordinal());
                    }
                }
                // This must remain operation 0: addGroupMembership and addDataRow back-reference
                // index 0 for RAW_CONTACT_ID, and the result check reads results[0].
                ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                        .build());
            } else {
                //
                // Update contact, read the account of the raw contact
                //
                ValueHolder<Boolean> deleted = new ValueHolder<>(false);
                ValueHolder<Integer> version = new ValueHolder<>(-1);
                // Updates write to the account the raw contact already belongs to. A row flagged
                // as deleted is rejected before any operation is queued.
                account = readRawContactAccount(rawContactId.longValue(), deleted, version);
                if (deleted.getValue()) {
                    throw new Exception("Contact is marked deleted");
                }
            }

            Cursor cursor = null;
            // Existing contacts need their current Data rows so that addDataRow can match, update
            // or delete them, and so that matchRows can link fields to rows. New contacts have no
            // rows, so resetAll makes every FieldMap lookup return its default type and id -1.
            if (!uniqueIdFlag) {
                //
                // Get fields that are already linked to data rows
                //
                cursor = queryDataCursor(rawContactId.longValue());
                fieldMap.matchRows(cursor);
            } else {
                fieldMap.resetAll();
            }

            try {
                HashMap values = new HashMap();
                values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.firstName);
                values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.lastName);

                //
                // Compute display name
                //
                if (!CalendarCompat.getInstance().enabled) {

                    String displayName = getDisplayName(contact);
                    values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);

                } else {

                    if (compatibilityFlag) {
                        if (!"[skip]".equals(contact.fileAs)) {
                            values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.fileAs);
                        }
                    }
                }

                values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, contact.phoneticFirstName);
                values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, contact.phoneticLastName);
                // Null filters match the first StructuredName row of any type. Because every name
                // value is null or empty, an existing name row is deleted and no new one is
                // inserted.
                addSingleDataRow(cursor, ops, rawContactId, ContactsContract.Data.CONTENT_URI, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, null, values);

                values = new HashMap();
                values.put(ContactsContract.CommonDataKinds.Nickname.NAME, contact.nickname);
                HashMap filters = new HashMap();
                filters.put(ContactsContract.Data.DATA2, Integer.valueOf(ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT));
                addSingleDataRow(cursor, ops, rawContactId, ContactsContract.Data.CONTENT_URI, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, filters, values);

                // Chooses the DATA2 type used to match and create the organization row. The
                // CalendarCompat mode always uses TYPE_WORK. Otherwise the type of the existing
                // organization row with a non-empty company is kept, then department, then title.
                // New contacts, or rows with none of these set, fall back to getDefaultFolderType.
                Integer organizationType;
                if (CalendarCompat.getInstance().enabled) {
                    organizationType = ContactsContract.CommonDataKinds.Organization.TYPE_WORK;
                } else {
                    if (!uniqueIdFlag) {
                        // The holder starts null, so findValueByMimeType accepts a row of any type
                        // and writes that row's DATA2 back into the holder. A failed call leaves
                        // it null, so the next call also accepts any type.
                        ValueHolder<Integer> type = new ValueHolder<>(null);
                        if (!StringUtils.isNullOrEmpty(findValueByMimeType(cursor, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Organization.COMPANY, ContactsContract.Data.DATA2, type))) {
                            organizationType = type.getValue();
                        } else if (!StringUtils.isNullOrEmpty(findValueByMimeType(cursor, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Organization.DEPARTMENT, ContactsContract.Data.DATA2, type))) {
                            organizationType = type.getValue();
                        } else if (!StringUtils.isNullOrEmpty(findValueByMimeType(cursor, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Organization.TITLE, ContactsContract.Data.DATA2, type))) {
                            organizationType = type.getValue();
                        } else {
                            organizationType = null;
                        }
                    } else {
                        organizationType = null;
                    }

                    // getDefaultFolderType can itself return null. A null filter then matches only
                    // organization rows whose DATA2 is null, and an insert leaves DATA2 unset.
                    if (organizationType == null) {
                        organizationType = getDefaultFolderType(account);
                    }
                }
                // For Google accounts empty strings are written as null instead of "". The change
                // is made on the contact object itself, so the caller sees the nulls afterwards.
                if (account != null && account.hasType("com.google")) {
                    if (contact.companyName != null && contact.companyName.length() == 0) {
                        contact.companyName = null;
                    }
                    if (contact.department != null && contact.department.length() == 0) {
                        contact.department = null;
                    }
                    if (contact.jobTitle != null && contact.jobTitle.length() == 0) {
                        contact.jobTitle = null;
                    }
                }

                values = new HashMap();
                values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.companyName);
                values.put(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, contact.department);
                values.put(ContactsContract.CommonDataKinds.Organization.TITLE, contact.jobTitle);
                filters = new HashMap();
                filters.put(ContactsContract.Data.DATA2, organizationType);
                addSingleDataRow(cursor, ops, rawContactId, ContactsContract.Data.CONTENT_URI, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, filters, values);

                // Primary email slot. In the CalendarCompat mode a fixed type is matched and id -1
                // forces a cursor search; otherwise the FieldMap link supplies both the type and
                // the exact row id.
                values = new HashMap();
                values.put(ContactsContract.CommonDataKinds.Email.DATA, contact.email1Address);
                filters = new HashMap();
                long id;
                if (CalendarCompat.getInstance().enabled) {

                    /* Match the unlabeled email row when there is one */
                    if (!hasUnlabeledEmail(rawContactId)) {
                        filters.put(ContactsContract.Data.DATA2, Integer.valueOf(ContactsContract.CommonDataKinds.Email.TYPE_HOME));
                    } else {
                        filters.put(ContactsContract.Data.DATA2, null);
                    }
                    id = -1L;
                } else {
                    // The type is the linked row's current DATA2, or TYPE_HOME when nothing is
                    // linked. An id other than -1 makes addDataRow update or delete that exact row
                    // without checking the filter; with -1 it searches the cursor by filter.
                    filters.put(ContactsContract.Data.DATA2, fieldMap.getValueField(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME));
                    id = fieldMap.getRawIdField(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
                }
                addDataRow(cursor, ops, rawContactId, ContactsContract.CommonDataKinds.Email.CONTENT_URI, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, filters, id, values);

                values = new HashMap();
                values.put(ContactsContract.CommonDataKinds.Email.DATA, contact.email2Address);
                filters = new HashMap();
                if (CalendarCompat.getInstance().enabled) {
                    // The second email slot matches or creates TYPE_WORK, or follows its FieldMap
                    // link, in the same way as the first slot.
                    filters.put(ContactsContract.Data.DATA2, Integer.valueOf(ContactsContract.CommonDataKinds.Email.TYPE_WORK));
                    id = -1L;
                } else {
                    filters.put(ContactsContract.Data.DATA2, fieldMap.getValueField(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK));
                    id = fieldMap.getRawIdField(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                }
                addDataRow(cursor, ops, rawContactId, ContactsContract.CommonDataKinds.Email.CONTENT_URI, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, filters, id, values);

                // When contact.contains reports "anniversary", this whole block is skipped and any
                // existing anniversary row is left untouched.
                if (!contact.contains("anniversary")) {
                    values = new HashMap();
                    SyncDate anniversary = null;
                    if (contact.anniversary != null) {
                        // A copy of the date is moved to UTC noon before formatting. formatDate
                        // returns "" for a null date, which addDataRow treats as empty and turns
                        // into a delete of the existing anniversary row.
                        anniversary = new SyncDate(contact.anniversary);
                        anniversary.useUtcZone();
                        anniversary.toNoon();
                    }
                    values.put(ContactsContract.CommonDataKinds.Event.START_DATE, formatDate(anniversary));
                    filters = new HashMap();
                    filters.put(ContactsContract.Data.DATA2, Integer.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY));
                    addSingleDataRow(cursor, ops, rawContactId, ContactsContract.Data.CONTENT_URI, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, filters, values);
                }

                values = new HashMap();
                // The birthday is always written. A null birthday becomes "", so an existing
                // birthday row is deleted.
                SyncDate birthday = null;
                if (contact.birthday != null) {
                    birthday = new SyncDate(contact.birthday);
                    birthday.useUtcZone();
                    birthday.toNoon();
                }
                values.put(ContactsContract.CommonDataKinds.Event.START_DATE, formatDate(birthday));
                filters = new HashMap();
                filters.put(ContactsContract.Data.DATA2, Integer.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY));
                addSingleDataRow(cursor, ops, rawContactId, ContactsContract.Data.CONTENT_URI, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, filters, values);

                values = new HashMap();
                values.put(ContactsContract.CommonDataKinds.Im.DATA, contact.instantMessaging);
                filters = new HashMap();
                // Both the type and the row link follow the same CalendarCompat-or-FieldMap choice
                // as the email slots.
                Integer type = (CalendarCompat.getInstance().enabled) ? Integer.valueOf(ContactsContract.CommonDataKinds.Im.TYPE_HOME) : fieldMap.getValueField(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Im.TYPE_HOME);
                id = (CalendarCompat.getInstance().enabled) ? -1L : fieldMap.getRawIdField(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Im.TYPE_HOME);
                filters.put(ContactsContract.Data.DATA2, type);
                // Only IM rows whose DATA5 equals 0 are matched, and a new row is inserted with
                // DATA5 set to 0. readItem likewise reads only IM rows with DATA5 equal to 0.
                filters.put(ContactsContract.Data.DATA5, Integer.valueOf(0));
                addDataRow(cursor, ops, rawContactId, ContactsContract.Data.CONTENT_URI, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, filters, id, values);

                values = new HashMap();
                values.put(ContactsContract.CommonDataKinds.Note.NOTE, contact.body);
                // There is no filter, so the first Note row is updated, or deleted when the body
                // is null or empty.
                addSingleDataRow(cursor, ops, rawContactId, ContactsContract.Data.CONTENT_URI, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, null, values);

                // Each phone slot matches the first row of its fixed Android type. Other rows of
                // the same type, and phones of other types, are left alone.
                values = new HashMap();
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.homeTelephoneNumber);
                filters = new HashMap();
                filters.put(ContactsContract.Data.DATA2, Integer.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_HOME));
                addSingleDataRow(cursor, ops, rawContactId, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, filters, values);

                values = new HashMap();
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.businessTelephoneNumber);
                filters = new HashMap();
                filters.put(ContactsContract.Data.DATA2, Integer.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_WORK));
                addSingleDataRow(cursor, ops, rawContactId, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, filters, values);

                values = new HashMap();
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.mobileTelephoneNumber);
                filters = new HashMap();
                filters.put(ContactsContract.Data.DATA2, Integer.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE));
                addSingleDataRow(cursor, ops, rawContactId, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, filters, values);

                values = new HashMap();
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.businessFaxNumber);
                filters = new HashMap();
                filters.put(ContactsContract.Data.DATA2, Integer.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK));
                addSingleDataRow(cursor, ops, rawContactId, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, filters, values);

                values = new HashMap();
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.pagerNumber);
                filters = new HashMap();
                filters.put(ContactsContract.Data.DATA2, Integer.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_PAGER));
                addSingleDataRow(cursor, ops, rawContactId, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, filters, values);

                values = new HashMap();
                values.put(ContactsContract.CommonDataKinds.Relation.NAME, contact.spouse);
                filters = new HashMap();
                filters.put(ContactsContract.Data.DATA2, Integer.valueOf(ContactsContract.CommonDataKinds.Relation.TYPE_SPOUSE));
                addSingleDataRow(cursor, ops, rawContactId, ContactsContract.Data.CONTENT_URI, ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE, filters, values);

                // As with the anniversary, contact.contains("homeWebPage") skips the home web site
                // entirely and leaves its row unchanged.
                if (!contact.contains("homeWebPage")) {
                    values = new HashMap();
                    values.put(ContactsContract.CommonDataKinds.Website.URL, contact.homeWebPage);
                    filters = new HashMap();
                    Integer websiteType;
                    long typeId;
                    if (CalendarCompat.getInstance().enabled) {
                        websiteType = ContactsContract.CommonDataKinds.Website.TYPE_HOME;
                        typeId = -1L;
                    } else {
                        websiteType = fieldMap.getValueField(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Website.TYPE_HOME);
                        typeId = fieldMap.getRawIdField(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Website.TYPE_HOME);
                    }
                    filters.put(ContactsContract.Data.DATA2, websiteType);
                    addDataRow(cursor, ops, rawContactId, ContactsContract.Data.CONTENT_URI, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, filters, typeId, values);
                }

                values = new HashMap();
                values.put(ContactsContract.CommonDataKinds.Website.URL, contact.businessWebPage);
                filters = new HashMap();
                Integer websiteType;
                long typeId;
                if (CalendarCompat.getInstance().enabled) {
                    websiteType = ContactsContract.CommonDataKinds.Website.TYPE_WORK;
                    typeId = -1L;
                } else {
                    websiteType = fieldMap.getValueField(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
                    typeId = fieldMap.getRawIdField(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
                }
                filters.put(ContactsContract.Data.DATA2, websiteType);
                addDataRow(cursor, ops, rawContactId, ContactsContract.Data.CONTENT_URI, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, filters, typeId, values);

                values = new HashMap();
                // The home address follows the CalendarCompat-or-FieldMap choice. putAddressFields
                // may add FORMATTED_ADDRESS depending on the account.
                putAddressFields(values, account, contact.homeAddressStreet, contact.homeAddressPostalCode, contact.homeAddressCity, contact.homeAddressState, contact.homeAddressCountry);
                filters = new HashMap();
                Integer addressType;
                if (CalendarCompat.getInstance().enabled) {
                    addressType = Integer.valueOf(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
                    id = -1L;
                } else {
                    addressType = fieldMap.getValueField(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
                    id = fieldMap.getRawIdField(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
                }
                filters.put(ContactsContract.Data.DATA2, addressType);
                addDataRow(cursor, ops, rawContactId, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, filters, id, values);

                values = new HashMap();
                // The business address always matches the first TYPE_WORK postal row, whatever the
                // CalendarCompat flag says.
                putAddressFields(values, account, contact.businessAddressStreet, contact.businessAddressPostalCode, contact.businessAddressCity, contact.businessAddressState, contact.businessAddressCountry);
                filters = new HashMap();
                filters.put(ContactsContract.Data.DATA2, Integer.valueOf(ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK));
                addSingleDataRow(cursor, ops, rawContactId, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, filters, values);

            } finally {
                // The cursor is closed only after the last addDataRow call, because each call
                // rescans it.
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Outside the CalendarCompat mode, a write into a Group folder changes memberships
            // only for new contacts. They join the target group and, for Google accounts, every
            // group from getGroupIdsForAccount. Updates in a Group folder leave memberships alone.
            // Account folders and the CalendarCompat mode instead make memberships follow
            // contact.category through addToGroups.
            if (!CalendarCompat.getInstance().enabled) {
                //
                // Update group membership
                //
                if (folderType == HierarchyLevel.Group) {
                    if (uniqueIdFlag) {
                        //
                        // Add the raw contact to the target group
                        //
                        if (group != null) {
                            addGroupMembership(ops, rawContactId, group.id);
                        }
                        //
                        // Add the raw contact to the "My Contacts" group (Google account)
                        //
                        if (account.hasType("com.google")) {
                            ArrayList myContactsGroupIds = groups.getGroupIdsForAccount(account);
                            if (myContactsGroupIds.size() == 0) {
                                TraceLogger.warning("Could not find Google My Contacts default group => don't add the contact to this default group");
                            } else {
                                for (Iterator i = myContactsGroupIds.iterator(); i.hasNext(); ) {
                                    long accountGroupId = ((Long) i.next()).longValue();
                                    addGroupMembership(ops, rawContactId, accountGroupId);
                                }
                            }
                        }
                    }
                } else {
                    addToGroups(ops, account, rawContactId, contact.category);
                }
            } else {
                addToGroups(ops, account, rawContactId, contact.category);
            }

            ContentProviderResult[] results;
            // The lock is taken on the raw contact id, which is null for new contacts, and the
            // finally block releases the same id even when applyBatch throws.
            ContactLocks.lock(rawContactId);
            try {
                results = AndroidHelper.getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            } finally {
                ContactLocks.unlock(rawContactId);
            }

            if (uniqueIdFlag) {
                // results[0] answers the raw contact insert queued first. The write fails only
                // when that result reports a count of exactly 0; a null count passes.
                Integer countValue = results[0].count;
                if (countValue != null && countValue.intValue() == 0) {
                    throw new Exception("New contact could not be set (result count equals 0)");
                }
            }
            pendingItem.valid = true;
            if (uniqueIdFlag) {
                // New contacts get their id from the URI returned for operation 0.
                rawContactId = parseRawContactId(results[0].uri);
            }


            //
            // Create/update or delete the contact picture
            //

            byte[] pictureData = contact.photo;
            // An empty photo array is treated as no photo, so the display_photo file is emptied
            // below.
            if ((pictureData != null) && pictureData.length == 0) {
                pictureData = null;
            }

            // The observer is registered before the write so that the provider's change
            // notification for the new photo cannot be missed. It is registered only when picture
            // bytes are present.
            UriChangeObserver observer = new UriChangeObserver(null);
            try {
                if (pictureData != null) {
                    if (pictureData.length > 0) {
                        observer.observe(Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId), "display_photo"));
                    }
                }
                Uri pictureUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId), "display_photo");
                // The file is opened read-write and written in full. Writing zero bytes is how an
                // existing photo is removed.
                AssetFileDescriptor fileDescriptor = AndroidHelper.getContext().getContentResolver().openAssetFileDescriptor(pictureUri, "rw");
                FileOutputStream stream = fileDescriptor.createOutputStream();
                try {
                    //
                    //  To delete, write with an empty array
                    //
                    stream.write((pictureData == null) ? new byte[0] : pictureData);
                } finally {
                    //
                    //  Close stream and descriptor
                    //
                    stream.close();
                    fileDescriptor.close();
                }
                //
                //  When add / update occur, wait for new picture
                //
                if (pictureData != null && pictureData.length > 0) {
                    // After the change notification, or after the wait times out, the stored photo
                    // is read back so that the contact holds the bytes the provider actually kept,
                    // which may differ from what was sent.
                    observer.waitForChange(1000L);

                    final int RETRY_COUNT = 100;

                    //
                    // Try to get again the image until it is correctly read
                    //
                    for (int index = 0; index < RETRY_COUNT; index++) {
                        try {
                            pictureUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId), "display_photo");
                            fileDescriptor = AndroidHelper.getContext().getContentResolver().openAssetFileDescriptor(pictureUri, "r");
                            FileInputStream inputStream = fileDescriptor.createInputStream();
                            try {
                                // available() is used as the whole file size, and a single read
                                // fills the array.
                                int length = inputStream.available();
                                byte[] array = new byte[length];
                                inputStream.read(array);

                                // A successful open ends the loop even when it read zero bytes;
                                // the contact photo is only replaced when bytes came back. In the
                                // CalendarCompat mode photoId becomes the byte count, for example
                                // "2048".
                                if (length > 0) {
                                    contact.photo = array;
                                    if (CalendarCompat.getInstance().enabled) {
                                        contact.photoId = String.valueOf(length);
                                    }
                                }
                                break;

                            } finally {
                                inputStream.close();
                                fileDescriptor.close();
                            }
                        } catch (Exception exception) {
                            Thread.sleep(10L);
                        }
                    }
                }
            } finally {
                // Unregisters only when the observer was registered, under the same
                // non-empty-bytes test.
                if (pictureData != null && pictureData.length > 0) {
                    observer.unobserve();
                }
            }
            pendingItem.folderPath = "";
            pendingItem.id = rawContactId;
            return pendingItem;
        } catch (Throwable throwable) {
            // sneakyThrow lets checked exceptions from the provider pass through this method,
            // whose signature declares none.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    void removeEntry(XmlSerializable item) {
        Contact contact = (Contact) item;
        contact.category = null;
        contact.add("category");
    }

    /**
     * Queues at most one operation that makes one Data row match the given values. With a known
     * raw contact, the target row is the given id, or else the first cursor row with this mime
     * type whose filter columns all match. A found row is updated by _ID, or deleted when every
     * value is empty. A missing row is inserted unless every value is empty. Operations are built
     * on Data.CONTENT_URI.
     */
    void addDataRow(Cursor cursor, ArrayList ops, Long rawContactId, Uri uri, String mimeType, HashMap filters, long id, HashMap values) {
        boolean insert = false;
        boolean update = false;
        boolean delete = false;
        ContentProviderOperation.Builder builder;
        Uri dataUri = ContactsContract.Data.CONTENT_URI;
        ArrayList selectionParams = new ArrayList();
        String selection = "";
        // Example: the home phone is null, so values are {NUMBER: null} and allEmpty is true. An
        // existing TYPE_HOME phone row is then deleted, and with no such row nothing is queued.
        boolean allEmpty = allValuesEmpty(values);
        if (rawContactId != null) {
            boolean isValid;
            // A caller-supplied id comes from a FieldMap link and is used as is, without checking
            // the mime type or filters.
            if (id != -1L) {
                isValid = true;
            } else {
                isValid = false;
                // The cursor is shared by every call on the same contact, so it is rewound before
                // each scan.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    String rowMime = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                    if (!StringUtils.equalsNullSafe(rowMime, mimeType)) {
                        continue;
                    }
                    if (filters != null) {
                        boolean matches = true;
                        // Filter keys are column names and values are Integers. A null filter
                        // value matches only a null column, and a non-null one needs an equal
                        // integer. For example, {DATA2: TYPE_WORK} rejects a row whose DATA2 is
                        // null or TYPE_HOME.
                        for (Object keyObject : filters.keySet()) {
                            String key = (String) keyObject;
                            Integer expected = (Integer) filters.get(key);
                            Integer rowValue = getNullableIntByColumn(cursor, key);
                            if (expected != null) {
                                if (rowValue == null || rowValue.compareTo(expected) != 0) {
                                    matches = false;
                                    break;
                                }
                            } else if (rowValue != null) {
                                matches = false;
                                break;
                            }
                        }
                        if (!matches) {
                            continue;
                        }
                    }
                    id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
                    isValid = true;
                    break;
                }
            }
            if (isValid) {
                if (allEmpty) {
                    delete = true;
                    builder = ContentProviderOperation.newDelete(dataUri);
                } else {
                    update = true;
                    builder = ContentProviderOperation.newUpdate(dataUri);
                }
                selectionParams.add(String.valueOf(id));
                selection = ContactsContract.Data._ID + " = ?";
            } else {
                // No row exists and there is nothing to write, so no operation is queued.
                if (allEmpty) {
                    return;
                }
                insert = true;
                builder = ContentProviderOperation.newInsert(dataUri);
                // Inserts for an existing raw contact carry its real id, while inserts for a new
                // one back-reference operation 0.
                builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                builder.withValue(ContactsContract.Data.MIMETYPE, mimeType);
            }
        } else {
            if (allEmpty) {
                return;
            }
            insert = true;
            builder = ContentProviderOperation.newInsert(dataUri);
            builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
            builder.withValue(ContactsContract.Data.MIMETYPE, mimeType);
        }

        // Every value, including nulls, is written on insert and update, so a null value clears
        // that column of an updated row.
        if (insert || update) {
            for (Object keyObject : values.keySet()) {
                String key = (String) keyObject;
                Object value = values.get(key);
                builder.withValue(key, value);
            }
        }

        if (filters != null) {
            for (Object keyObject : filters.keySet()) {
                String key = (String) keyObject;
                Integer value = (Integer) filters.get(key);
                // Filter values become columns only on insert, which gives a new row its type.
                // Updates keep the row's current type, and null filter values are never written.
                if (insert && value != null) {
                    builder.withValue(key, value);
                }
            }
        }

        // Updates and deletes are bound to the single row found, through "_id = ?".
        if (update || delete) {
            String[] selectArray = (String[]) selectionParams.toArray(new String[selectionParams.size()]);
            builder.withSelection(selection, selectArray);
        }

        ops.add(builder.build());
    }

    /**
     * Passes id -1 so that the row is always found by cursor search, which means the first row
     * with this mime type matching the filters.
     */
    void addSingleDataRow(Cursor cursor, ArrayList ops, Long rawContactId, Uri uri, String mimeType, HashMap filters, HashMap values) {
        addDataRow(cursor, ops, rawContactId, uri, mimeType, filters, -1L, values);
    }

    /**
     * Appends a word, with a single space before it when the builder already has text. A null
     * value adds nothing, while an empty string still adds the space.
     */
    void appendWord(StringBuilder builder, String value) {
        if (value != null) {
            if (builder.length() > 0) {
                builder.append(" ");
            }
            builder.append(value);
        }
    }

    @Override
    boolean isSelected(AccountIdentity account) {
        return true;
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null value.
     */
    boolean integersEqual(Integer first, Integer second) {
        if (first == null && second == null) {
            return true;
        }
        if (first != null) {
            return first.equals(second);
        } else {
            return false;
        }
    }

    /**
     * Scans a list of Long values for one equal to the given id; addToGroups passes the raw
     * contact's current group ids.
     */
    boolean containsRawContactId(ArrayList rawContactIds, long groupId) {
        for (Iterator i = rawContactIds.iterator(); i.hasNext(); ) {
            Long curId = (Long) i.next();
            long rawId = curId.longValue();
            if (rawId == groupId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Formats a date as yyyy-MM-dd for an Event row, in UTC unless the CalendarCompat flag is on,
     * in which case the device default zone is used. A null date gives "", which addDataRow treats
     * as empty and turns into a delete.
     */
    String formatDate(SyncDate date) {
        if (date == null) {
            return "";
        }
        DeviceUtils.getManufacturer().equalsIgnoreCase("motorola");
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        if (!CalendarCompat.getInstance().enabled) {
            format.setTimeZone(SyncDate.getUtcZone());
        }
        return format.format(date.getTime());
    }

    @Override
    ArrayList loadItems() {
        // Holds the RAW_CONTACT_ID of the membership row the group cursor sits on; -1 before the
        // first row is read.
        long previousRawContactId = -1L;
        ArrayList items = new ArrayList();
        items.add(new HashMap());
        items.add(new HashMap());
        items.add(new HashMap());
        items.add(new HashMap());
        items.add(new HashMap());
        Cursor groupCursor = null;
        Cursor rawContactCursor = null;
        try {
            ArrayList myContactsGroupIds = groups.getAllGroupIds();
            String[] groupColumns = {
                    ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID,
                    ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
            };
            String groupSelection = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";
            groupCursor = AndroidHelper.getContext().getContentResolver()
                    .query(ContactsContract.Data.CONTENT_URI,
                            groupColumns,
                            groupSelection,
                            null,
                            ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID);
            // GroupMembership.GROUP_ROW_ID is the DATA1 column, so this index finds the group id
            // column that the projection requested.
            int groupRawIdColumn = groupCursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID);
            int groupColumn = groupCursor.getColumnIndex(ContactsContract.Data.DATA1);
            String[] contactColumns = {
                    ContactsContract.RawContacts._ID,
                    ContactsContract.RawContacts.ACCOUNT_NAME,
                    ContactsContract.RawContacts.ACCOUNT_TYPE
            };
            String contactSelection = ContactsContract.RawContacts.DELETED + " = 0";
            rawContactCursor = AndroidHelper.getContext().getContentResolver()
                    .query(ContactsContract.RawContacts.CONTENT_URI,
                            contactColumns,
                            contactSelection,
                            null,
                            ContactsContract.RawContacts._ID);
            int idColumn = rawContactCursor.getColumnIndex(ContactsContract.RawContacts._ID);
            int accountNameColumn = rawContactCursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME);
            int accountTypeColumn = rawContactCursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);
            while (rawContactCursor.moveToNext()) {
                long id = rawContactCursor.getLong(idColumn);
                String name = rawContactCursor.getString(accountNameColumn);
                String type = rawContactCursor.getString(accountTypeColumn);
                // The account handle is the text from AccountIdentity.describe. It serves as
                // parentKey for group entries and as the key of the Account entry.
                String accountHandle = new AccountIdentity(name, type).describe();
                boolean hasGroup = false;
                // Advances the membership cursor while its raw contact id is at most the current
                // raw contact id, counting rows with an equal id. Rows whose raw contact is not in
                // the non-deleted list are passed over. The walk stops on the first row with a
                // larger id, which is kept for the next raw contact, or at the last row, which is
                // never stepped past.
                while (true) {
                    // An empty cursor reports isAfterLast right away, so no membership is ever
                    // counted.
                    if (previousRawContactId > id || groupCursor.isAfterLast()) {
                        break;
                    }
                    if (previousRawContactId == id) {
                        long groupId = groupCursor.getLong(groupColumn);
                        // A membership marks the contact as grouped only when its group id is
                        // absent from groups.getAllGroupIds(). Each membership row still adds 1 to
                        // its own group entry.
                        if (!myContactsGroupIds.contains(groupId)) {
                            hasGroup = true;
                        }
                        String groupHandle = String.valueOf(groupId);
                        HierarchyLevel level = HierarchyLevel.Group;
                        ItemCount group = (ItemCount) ((HashMap) items.get(level.ordinal())).get(FolderHandler.accountKey(groupHandle, accountHandle));
                        if (group == null) {
                            group = new ItemCount();
                            group.level = level;
                            group.key = groupHandle;
                            group.parentKey = accountHandle;
                            ((HashMap) items.get(level.ordinal())).put(FolderHandler.accountKey(group.key, group.parentKey), group);
                        }
                        group.count++;
                    }
                    if (!groupCursor.isLast()) {
                        groupCursor.moveToNext();
                        previousRawContactId = groupCursor.getLong(groupRawIdColumn);
                    } else {
                        break;
                    }
                }
                // Contacts with no such membership are counted under the account's group key "",
                // the entry that countOf treats as no group.
                if (!hasGroup) {
                    HierarchyLevel level = HierarchyLevel.Group;
                    ItemCount group = (ItemCount) ((HashMap) items.get(level.ordinal())).get(FolderHandler.accountKey("", accountHandle));
                    if (group == null) {
                        group = new ItemCount();
                        group.level = level;
                        group.key = "";
                        group.parentKey = accountHandle;
                        ((HashMap) items.get(level.ordinal())).put(FolderHandler.accountKey(group.key, group.parentKey), group);
                    }
                    group.count++;
                }
                // Raw contacts whose account handle is null or empty get no Account entry, but
                // they are still counted in the Source total.
                if (!StringUtils.isNullOrEmpty(accountHandle)) {
                    HierarchyLevel level = HierarchyLevel.Account;
                    ItemCount group = (ItemCount) ((HashMap) items.get(level.ordinal())).get(FolderHandler.accountKey(accountHandle, ""));
                    if (group == null) {
                        group = new ItemCount();
                        group.level = level;
                        group.key = accountHandle;
                        group.parentKey = "";
                        ((HashMap) items.get(level.ordinal())).put(FolderHandler.accountKey(group.key, group.parentKey), group);
                    }
                    group.count++;
                }
                HierarchyLevel level = HierarchyLevel.Source;
                ItemCount group = (ItemCount) ((HashMap) items.get(level.ordinal())).get(FolderHandler.accountKey("", ""));
                if (group == null) {
                    group = new ItemCount();
                    group.level = level;
                    group.key = "";
                    group.parentKey = "";
                    ((HashMap) items.get(level.ordinal())).put(FolderHandler.accountKey(group.key, group.parentKey), group);
                }
                group.count++;
            }
        } finally {
            if (rawContactCursor != null) {
                rawContactCursor.close();
            }
            if (groupCursor != null) {
                groupCursor.close();
            }
        }
        return items;
    }

    /**
     * Parses an Event start date, first as yyyy-MM-dd and then as MM-dd, both in UTC. The second
     * form leaves the year to the formatter's default. Null, empty or unparseable text returns
     * null, the last case with a warning. In the CalendarCompat mode the parsed date is moved to
     * the local zone at noon.
     */
    SyncDate parseDate(String startDate) {
        SyncDate date = null;

        if (startDate == null || startDate.equals("")) {
            return null;
        }
        DeviceUtils.getManufacturer().equalsIgnoreCase("motorola");
        SimpleDateFormat beginFormat = new SimpleDateFormat("yyyy-MM-dd");
        beginFormat.setTimeZone(SyncDate.getUtcZone());
        try {
            date = new SyncDate();
            date.useUtcZone();
            // Any exception, not only ParseException, falls through to the MM-dd attempt.
            date.setTime(beginFormat.parse(startDate));
        } catch (Exception e) {
            /* fall back to a date without year */
            beginFormat = new SimpleDateFormat("MM-dd");
            beginFormat.setTimeZone(SyncDate.getUtcZone());
            try {
                date = new SyncDate();
                date.useUtcZone();
                date.setTime(beginFormat.parse(startDate));
            } catch (ParseException e1) {
                TraceLogger.warning("Unexpected format of event start date: " + startDate);
                return null;
            }
        }
        if (CalendarCompat.getInstance().enabled) {
            date.useLocalZone();
            date.toNoon();
        }
        return date;
    }

    @Override
    ItemDetail createFolder(HierarchyLevel folderType, String accountHandle, String longName, Long sort, String context) throws Exception {
        AccountIdentity account = accounts.findAccountByKey(accountHandle);
        if (account == null) {
            throw new ResultException("Cannot find account to create folder", 31).withDetail(accountHandle);
        }
        switch (folderType) {
            case Group:
                // Records the level on the inherited currentType field before creating the group.
                currentType = folderType;
                long groupId = groups.createGroup(account, longName, true);
                ItemDetail folder = new ItemDetail();
                folder.folderId = String.valueOf(groupId);
                folder.displayName = longName;
                folder.add("color");
                folder.add("mail");
                return folder;

            default:
                throw new Exception("Create folder doesn't support this folder type = " + folderType.ordinal());
        }
    }

    /**
     * Returns the aggregate contact id of a raw contact, or -1 when no raw contact has that id.
     */
    long getContactIdOf(long rawContactId) {
        String[] projection = {ContactsContract.RawContacts.CONTACT_ID};
        String selection = ContactsContract.RawContacts._ID + " = ?";
        String[] selectionArgs = {String.valueOf(rawContactId)};
        Cursor cursor = AndroidHelper.getContext().getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,
                projection, selection, selectionArgs, null);
        long contactId = -1L;
        if (cursor.moveToNext()) {
            contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
        }
        cursor.close();
        return contactId;
    }

    @Override
    ItemRef getItem(long objectId) {
        try {
            ArrayList ops = new ArrayList();
            AccountIdentity account = null;

            ValueHolder<Boolean> deleted = new ValueHolder<>(false);
            ValueHolder<Integer> version = new ValueHolder<>(-1);
            account = readRawContactAccount(objectId, deleted, version);

            //
            // Remove contact
            //
            ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI.buildUpon().build())
                    .withSelection(ContactsContract.RawContacts._ID + " = ?", new String[]{String.valueOf(objectId)})
                    .build());

            if (account.hasType("com.lanreto.birdiesync")) {
                //
                // Also delete as sync adapter
                //
                ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI
                        .buildUpon()
                        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                        .build())
                        .withSelection(ContactsContract.RawContacts._ID + " = ?", new String[]{String.valueOf(objectId)})
                        .build());
            }

            ContentProviderResult[] results;
            ContactLocks.lock(objectId);
            try {
                results = AndroidHelper.getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            } finally {
                ContactLocks.unlock(objectId);
            }

            ItemRef ret = new ItemRef();

            //
            // Fail when no raw contact has been deleted
            //
            Integer countValue = results[0].count;
            // Only the first delete's count is checked: zero rows means no raw contact had that
            // id.
            if (countValue != null && countValue.intValue() == 0) {
                throw new Exception("Impossible to delete contact, id = " + objectId);
            }
            ret.key = "";
            return ret;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Reads an int column as null when the stored value is null, which a plain getInt would report
     * as 0.
     */
    Integer getNullableInt(Cursor cursor, int column) {
        if (cursor.isNull(column)) {
            return null;
        }
        return Integer.valueOf(cursor.getInt(column));
    }

    @Override
    void beginSession() {
    }

    Integer getNullableIntByColumn(Cursor cursor, String column) {
        return getNullableInt(cursor, cursor.getColumnIndex(column));
    }

    @Override
    boolean hasType(HierarchyLevel type) {
        return type == HierarchyLevel.Group;
    }

    /**
     * Gives the organization type used when nothing else fixes one: TYPE_WORK for an account whose
     * name is exactly "pcsc", TYPE_OTHER for Google accounts, and null otherwise. A null type
     * makes the organization row match and insert with DATA2 unset.
     */
    Integer getDefaultFolderType(AccountIdentity account) {
        Integer accountType = null;
        if (isPcscAccount(account)) {
            accountType = ContactsContract.CommonDataKinds.Organization.TYPE_WORK;
        } else if (account != null && account.hasType("com.google")) {
            accountType = ContactsContract.CommonDataKinds.Organization.TYPE_OTHER;
        }
        return accountType;
    }

    @Override
    SyncAccountBase getController() {
        return accounts;
    }

    /**
     * contactContext is assigned only in deleteItem; until then the Remote mode applies. With first
     * "Ada" and last "Lovelace", FirstNameLastName gives "Ada Lovelace" and LastNameFirstName
     * gives "Lovelace, Ada". The separator is added only when both parts are non-empty.
     */
    String getDisplayName(Contact contact) throws Exception {
        String displayName;
        // Before the desktop's first SetConfiguration, the contact's own name is kept (Remote).
        switch (contactContext == null ? NameDisplayOrder.Remote : contactContext.displayNameMode) {
            case None:
                displayName = null;
                break;

            case Remote:
                // readItem adds "fileAs" when a contact has no given, family or display name. Such
                // a contact then writes a null display name and lets the provider compute one.
                if (contact.contains("fileAs")) {
                    displayName = null;
                } else {
                    if (StringUtils.isNullOrEmpty(contact.firstName) && StringUtils.isNullOrEmpty(contact.lastName) && !StringUtils.isNullOrEmpty(contact.companyName)) {

                        //
                        // Don't set the display name when only the company name is known
                        //
                        displayName = null;
                    } else {
                        displayName = contact.fileAs;
                    }
                }
                break;

            case FirstNameLastName:
                displayName = contact.firstName;
                if (!StringUtils.isNullOrEmpty(displayName) && !StringUtils.isNullOrEmpty(contact.lastName)) {
                    displayName += " ";
                }
                // A null last name leaves the first name alone. With first null and last
                // "Lovelace" the result is "Lovelace"; with both null it stays null.
                if (contact.lastName != null)
                    displayName = (displayName == null ? "" : displayName) + contact.lastName;
                break;

            case LastNameFirstName:
                displayName = contact.lastName;
                if (!StringUtils.isNullOrEmpty(displayName) && !StringUtils.isNullOrEmpty(contact.firstName)) {
                    displayName += ", ";
                }
                if (contact.firstName != null)
                    displayName = (displayName == null ? "" : displayName) + contact.firstName;
                break;

            default:
                // contactContext cannot be null here, because a null context always selects
                // Remote.
                throw new Exception("Unexpected display mode value = " + contactContext.displayNameMode.ordinal());
        }
        return displayName;
    }

    @Override
    Collection getAccounts() {
        return accounts.getFilteredAccounts(alwaysTrue(), true, true, true);
    }

    /**
     * Returns the first non-empty value of dataColumn among rows of the given mime type, or null
     * when there is none. A null holder, a holder containing null, or a holder containing -1
     * accepts any row type; any other holder value must equal the row's DATA2. On success the
     * holder receives that row's DATA2. The cursor is put back at its earlier position, so the
     * caller's own iteration is not disturbed.
     */
    String findValueByMimeType(Cursor cursor, String mimeType, String dataColumn, String typeColumn, ValueHolder<Integer> typeValue) {
        int previousPosition = cursor.getPosition();
        cursor.moveToPosition(-1);
        try {
            while (cursor.moveToNext()) {
                String rowMimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                if (!rowMimeType.equals(mimeType)) {
                    continue;
                }
                Integer rowTypeValue = getNullableIntByColumn(cursor, ContactsContract.Data.DATA2);
                if (typeValue == null || typeValue.getValue() == null || typeValue.getValue() == -1 ||
                        integersEqual(rowTypeValue, typeValue.getValue())) {
                    String value = cursor.getString(cursor.getColumnIndex(dataColumn));
                    if (!StringUtils.isNullOrEmpty(value)) {
                        if (typeValue != null) {
                            typeValue.setValue(rowTypeValue);
                        }
                        return value;
                    }
                }
            }
            return null;
        } finally {
            cursor.moveToPosition(previousPosition);
        }
    }

    @Override
    String getKey(XmlSerializable item) {
        return ((Contact) item).category;
    }

    /**
     * Counts the non-deleted raw contacts matching an optional selection and, unless exhaustive is
     * true, registers each one with addItem under its raw contact VERSION. A second cursor sorted
     * by secondSourceKey can filter by membership through CursorMerge, which walks it alongside
     * the raw contacts sorted by _ID. With firstOnly set, raw contacts whose merge state is BOTH
     * or RIGHT are skipped. Without it, only raw contacts in state BOTH are kept.
     */
    int countRows(String selection, Cursor secondSource, String secondSourceKey, boolean firstOnly, boolean exhaustive) {
        int count = 0;
        groups.refreshIfNeeded();
        // For example, selection "X" gives "X AND deleted = 0", and an empty selection gives just
        // the deleted test.
        String rawContactSelection = StringUtils.isNullOrEmpty(selection) ? "" : (selection + " AND ");
        rawContactSelection += ContactsContract.RawContacts.DELETED + " = 0";
        String[] columns = {
                ContactsContract.Data._ID,
                ContactsContract.RawContacts.VERSION
        };
        Cursor driver = null;
        CursorMerge merger = null;
        try {
            driver = AndroidHelper.getContext().getContentResolver()
                    .query(ContactsContract.RawContacts.CONTENT_URI,
                            columns,
                            rawContactSelection,
                            null,
                            ContactsContract.Data._ID);
            // Capacity is reserved for every raw contact returned, even when the membership filter
            // later drops some of them.
            reserveCapacity(driver.getCount());

            if (driver.getCount() > 0) {
                if (secondSource != null) {
                    merger = new CursorMerge(driver, new String[]{ContactsContract.Data._ID}, secondSource, new String[]{secondSourceKey});
                }
                for (; ; ) {

                    //
                    //  Advance to next contact
                    //
                    boolean movedToNext;
                    if (merger != null) {
                        movedToNext = merger.advance();
                    } else {
                        movedToNext = driver.moveToNext();
                    }
                    if (!movedToNext) {
                        break;
                    }

                    //
                    //  Keep only contacts that match the membership filter
                    //
                    if (merger != null) {
                        CursorMerge.MatchState state = merger.currentState();
                        if (!secondSource.isAfterLast()) {
                            secondSource.getLong(secondSource.getColumnIndex(secondSourceKey));
                        }
                        if (!driver.isAfterLast()) {
                            driver.getLong(driver.getColumnIndex(ContactsContract.Data._ID));
                        }
                        // countOf passes firstOnly true for the no-group folder, which keeps
                        // contacts with no matching membership row. Concrete groups pass false,
                        // which keeps only contacts that have a membership row.
                        if (firstOnly ?
                                (state == CursorMerge.MatchState.BOTH || state == CursorMerge.MatchState.RIGHT) :
                                (state != CursorMerge.MatchState.BOTH)) {
                            continue;
                        }
                    }
                    long objectId = driver.getLong(driver.getColumnIndex(ContactsContract.Data._ID));
                    if (!exhaustive) {
                        addItem("", objectId, driver.getInt(driver.getColumnIndex(ContactsContract.RawContacts.VERSION)));
                    }
                    count++;
                }
            }
        } finally {
            if (driver != null) {
                driver.close();
            }
        }
        return count;
    }

    /**
     * Returns the account name and type of a raw contact, either of which may be null, and writes
     * its DELETED flag and VERSION into the holders. A null cursor or a missing row is logged and
     * thrown as an exception. The cursor is closed in every case.
     */
    AccountIdentity readRawContactAccount(long rawContactId, ValueHolder<Boolean> deleted, ValueHolder<Integer> version) throws Exception {
        AccountIdentity account;
        String[] projection = {
                ContactsContract.RawContacts.ACCOUNT_NAME,
                ContactsContract.RawContacts.ACCOUNT_TYPE,
                ContactsContract.RawContacts.DELETED,
                ContactsContract.RawContacts.VERSION
        };
        String selection = ContactsContract.RawContacts._ID + " = ?";
        String[] selectionArgs = {String.valueOf(rawContactId)};
        Cursor cursor = AndroidHelper.getContext().getContentResolver()
                .query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor == null) {
            TraceLogger.error("Cursor null when getting contact account, id = " + rawContactId);
            throw new Exception("Cursor to read contact account is null");
        }
        try {
            if (cursor.moveToNext() == false) {
                TraceLogger.error("Empty cursor when getting contact account, id = " + rawContactId);
                throw new Exception("Cursor to read contact account is empty");
            }
            String accountName = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
            String accountType = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
            account = new AccountIdentity(accountName, accountType);
            deleted.setValue(cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts.DELETED)) != 0);
            version.setValue(cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts.VERSION)));
        } finally {
            cursor.close();
        }
        return account;
    }

    @Override
    ContactIdResolver getFolderMapper() {
        return null;
    }

    /**
     * Queries every Data row of one raw contact, unsorted, so "first row" choices elsewhere follow
     * the provider's order. The projection includes DATA1–DATA10, DATA14 and DATA15 because the
     * named columns readItem uses (GIVEN_NAME, COMPANY, PHOTO_FILE_ID, PHOTO and others) are
     * aliases of those columns. The caller owns the cursor and must close it.
     */
    Cursor queryDataCursor(long rawContactId) {
        String[] projection = {ContactsContract.Data._ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA2,
                ContactsContract.Data.DATA3,
                ContactsContract.Data.DATA4,
                ContactsContract.Data.DATA5,
                ContactsContract.Data.DATA6,
                ContactsContract.Data.DATA7,
                ContactsContract.Data.DATA8,
                ContactsContract.Data.DATA9,
                ContactsContract.Data.DATA10,
                ContactsContract.Data.DATA14,
                ContactsContract.Data.DATA15};
        String selection = ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID + " = ?";
        String[] selectionArgs = {String.valueOf(rawContactId)};
        Cursor cursor = AndroidHelper.getContext().getContentResolver()
                .query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);
        return cursor;
    }

    @Override
    Collection getFolders() {
        throw new IllegalStateException("Trying to get address books");
    }

    /**
     * Collects the raw contact's given, family and display names and its company from the
     * StructuredName and Organization rows. When several rows of one kind exist, the last one read
     * wins. A null cursor throws, and a row with no mime type is logged and skipped.
     */
    ContactExtract readContactExtract(long contactRawId) throws Exception {
        String[] projection = {
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Organization.COMPANY
        };
        String selection =
                ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID + " = ?" +
                        " AND (" +
                        ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'" +
                        " OR " +
                        ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'" +
                        ")";
        String[] selectionArgs = {String.valueOf(contactRawId)};
        Cursor cursor = AndroidHelper.getContext().getContentResolver()
                .query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor == null) {
            TraceLogger.error("Data cursor null when dumping contact, id = " + contactRawId);
            throw new Exception("Cursor to read raw contact extract is null");
        }
        ContactExtract contact = new ContactExtract();
        contact.rawContactId = contactRawId;
        while (cursor.moveToNext()) {
            String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
            if (StringUtils.isNullOrEmpty(mimeType)) {
                TraceLogger.warning("Data mime type is null when reading contact extract, id = " + contactRawId);
                continue;
            }
            if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                contact.givenName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                contact.familyName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                contact.displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
            } else if (mimeType.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
                contact.organization = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
            }
        }
        cursor.close();
        return contact;
    }

    @Override
    Collection getAccountList() {
        groups.refreshIfNeeded();
        return groups.getAllGroups();
    }

    /**
     * Builds one ContactExtract per raw contact that belongs both to the given aggregate contact
     * and to the selected account.
     */
    ArrayList readContactExtracts(long contactId) throws Exception {
        ArrayList contactExtracts = new ArrayList();
        ArrayList rawContactIds = queryRawContactIds(contactId);
        for (Iterator i = rawContactIds.iterator(); i.hasNext(); ) {
            long rawContactId = (Long) i.next();
            contactExtracts.add(readContactExtract(rawContactId));
        }
        return contactExtracts;
    }

    ArrayList queryRawContactIds(long contactId) throws Exception {
        ArrayList rawContactIds = new ArrayList();
        String[] projection = {
                ContactsContract.RawContacts._ID
        };
        // Keeps only raw contacts of the account returned by SyncAccountBase.getSelectedAccount,
        // matched on both name and type.
        String selection = ContactsContract.RawContacts.CONTACT_ID + " = ? AND " +
                ContactsContract.RawContacts.ACCOUNT_NAME + " = ? AND " +
                ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?";
        String[] selectionArgs = {String.valueOf(contactId),
                String.valueOf(SyncAccountBase.getSelectedAccount().name),
                String.valueOf(SyncAccountBase.getSelectedAccount().type)};
        Cursor cursor = AndroidHelper.getContext().getContentResolver()
                .query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor == null) {
            TraceLogger.error("Data cursor null when dumping contact, id = " + contactId);
            throw new Exception("Cursor to read raw contact extract is null");
        }
        while (cursor.moveToNext()) {
            long rawContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
            rawContactIds.add(rawContactId);
        }
        cursor.close();
        return rawContactIds;
    }

    void notifyItemSuper(SyncBase synchronizer, boolean notify) {
        // Passes the synchronizer on to the base class's setNotificationPolicy.
        super.setNotificationPolicy(synchronizer);
    }

    void notifyItem(SyncBase synchronizer) {
        notifyItemSuper(synchronizer, false);
    }

    @Override
    int countOf(HierarchyLevel type, String key, String accountKey, boolean exhaustive) {
        try {
            int index = 0;
            switch (type) {
                case Group: {
                    String[] groupMembershipProjection = {ContactsContract.Data.RAW_CONTACT_ID};
                    boolean showEmptyData = StringUtils.isNullOrEmpty(key);
                    String[] customSelectionArgs = null;
                    String selection = ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";
                    String rawContactSelection;
                    boolean notInGroup;
                    // The query here lists the excluded membership rows; countRows then keeps the
                    // account's raw contacts that have none of them.
                    if (showEmptyData) {
                        //
                        // Display contacts not in group for current account
                        //
                        AccountIdentity account = accounts.findAccountByKey(accountKey);
                        if (account == null) {
                            throw new Exception("Cannot find account to items with no group");
                        }
                        rawContactSelection = accounts.buildSelectionFor(account);
                        if (account.hasType("com.google")) {

                            //
                            // Exclude My Contacts group when current account is a Google one
                            //
                            ArrayList myContactsGroupIds = groups.getGroupIdsForAccount(account);
                            if (myContactsGroupIds.size() == 0) {
                                TraceLogger.warning("Could not find Google My Contacts default group => don't exclude it to list contacts in No group");
                            } else {
                                // For example, Google group ids 3 and 8 give "... AND data1 <> ?
                                // AND data1 <> ?" with arguments {"3", "8"}. Memberships of only
                                // those groups then do not keep a contact out of the no-group
                                // count.
                                if (!myContactsGroupIds.isEmpty()) {
                                    customSelectionArgs = new String[myContactsGroupIds.size()];
                                }
                                for (; index < myContactsGroupIds.size(); index++) {
                                    selection += " AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " <> ?";
                                    customSelectionArgs[index] = ((Long) myContactsGroupIds.get(index)).toString();
                                }
                            }
                        }
                        notInGroup = true;
                    } else {
                        selection += " AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " = ?";
                        customSelectionArgs = new String[]{key};
                        // With no raw contact selection every non-deleted raw contact is merged,
                        // and membership of this group id alone decides whether it is kept.
                        rawContactSelection = null;
                        notInGroup = false;
                    }
                    Cursor cursor = AndroidHelper.getContext().getContentResolver()
                            .query(ContactsContract.Data.CONTENT_URI,
                                    groupMembershipProjection,
                                    selection,
                                    customSelectionArgs,
                                    ContactsContract.Data.RAW_CONTACT_ID);
                    try {
                        return countRows(rawContactSelection, cursor, ContactsContract.Data.RAW_CONTACT_ID, notInGroup, exhaustive);
                    } finally {
                        cursor.close();
                    }
                }

                case Account: {
                    AccountIdentity account = accounts.findAccountByKey(key);
                    if (account == null) {
                        throw new Exception("Cannot find account to get all items");
                    }
                    return countRows(accounts.buildSelectionFor(account), null, null, false, exhaustive);
                }

                case Source:
                    return countRows("", null, null, false, exhaustive);

                default:
                    throw new Exception("Unexpected folder type with get items = " + type.ordinal());
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    int countAll(boolean exhaustive) {
        return countRows(accounts.getDefaultSelection(), null, null, false, false);
    }

    /**
     * Reports whether the raw contact has an email row with a null DATA2. A null id, meaning a
     * contact not yet created, returns false without querying.
     */
    boolean hasUnlabeledEmail(Long rawContactId) {
        boolean isSet = true;
        if (rawContactId == null) {
            return false;
        }

        String[] projection = {ContactsContract.Data._ID};
        String selection = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " +
                ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "' AND " +
                ContactsContract.Data.DATA2 + " ISNULL";
        String[] selectionArgs = {String.valueOf(rawContactId)};
        Cursor cursor = AndroidHelper.getContext().getContentResolver()
                .query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor.getCount() <= 0) {
            isSet = false;
        }
        cursor.close();
        return isSet;
    }

    /**
     * Returns true when the raw contact exists and its account name and type are each null or
     * equal to those of the selected account. An id with no row gives false, and a null cursor
     * throws.
     */
    boolean isBirdieSyncContact(long objectId) throws Exception {
        String[] projection = {
                ContactsContract.RawContacts.ACCOUNT_NAME,
                ContactsContract.RawContacts.ACCOUNT_TYPE
        };
        String selection = ContactsContract.RawContacts._ID + " = ?";
        String[] selectionArgs = {String.valueOf(objectId)};
        Cursor cursor = null;
        try {
            cursor = AndroidHelper.getContext().getContentResolver()
                    .query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor == null) {
                TraceLogger.error("Raw contacts cursor null when dumping contacts");
                throw new Exception("Cursor to check if contact belongs to BirdieSync account is null");
            }
            if (cursor.moveToNext()) {
                String accountName = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
                String accountType = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
                if ((accountName == null || accountName.equals(SyncAccountBase.getSelectedAccount().name)) &&
                        (accountType == null || accountType.equals(SyncAccountBase.getSelectedAccount().type))) {
                    return true;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    boolean isBirdieSyncAccount(AccountIdentity account) {
        // Compares the account with the one returned by SyncAccountBase.getSelectedAccount through
        // AccountIdentity.matches.
        return account.matches(SyncAccountBase.getSelectedAccount());
    }

    @Override
    ItemData readItem(long objectId) {
        try {
            Contact contact = new Contact();
            boolean compatibilityFlag = VersionChecker.getInstance().isCompatible();
            // "[skip]" marks a contact read while the version check fails; insertItem then does
            // not write its display name.
            if (compatibilityFlag == false) {
                contact.fileAs = "[skip]";
            }

            // Refreshes the group cache so that appendGroupName can find titles of recently
            // created groups.
            groups.refreshIfNeeded();
            // Category starts as "" because appendGroupName joins titles with commas onto the
            // existing text.
            contact.category = "";
            ValueHolder<Boolean> deleted = new ValueHolder<>(false);
            ValueHolder<Integer> version = new ValueHolder<>(-1);
            AccountIdentity account = readRawContactAccount(objectId, deleted, version);
            if (deleted.getValue()) {
                throw new Exception("Contact is marked deleted");
            }
            Cursor cursor = queryDataCursor(objectId);
            try {
                fieldMap.matchRows(cursor);
                // matchRows leaves the cursor past the last row, so it is rewound before the main
                // pass.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    long dataId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
                    String type = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                    if (type.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                        contact.firstName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                        contact.lastName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                        if (compatibilityFlag) {
                            contact.fileAs = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
                        }
                        contact.phoneticFirstName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME));
                        contact.phoneticLastName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME));
                    } else if (type.equals(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {
                        int nameType = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2));
                        if (nameType == ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT) {
                            contact.nickname = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
                        }
                    } else if (type.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {

                        // The CalendarCompat mode copies company, department and title only from
                        // TYPE_WORK rows, the last one winning. The other mode fills each column
                        // from the first row where it is non-empty, so the three values can come
                        // from different organization rows.
                        Integer organizationType = getNullableIntByColumn(cursor, ContactsContract.Data.DATA2);

                        //
                        // In compatibility mode, only the work organization is read
                        //
                        if (CalendarCompat.getInstance().enabled) {
                            if (organizationType != null && organizationType.intValue() == ContactsContract.CommonDataKinds.Organization.TYPE_WORK) {
                                contact.companyName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                                contact.department = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
                                contact.jobTitle = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                            }
                        } else {
                            if (StringUtils.isNullOrEmpty(contact.companyName)) {
                                contact.companyName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                            }
                            if (StringUtils.isNullOrEmpty(contact.department)) {
                                contact.department = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT));
                            }
                            if (StringUtils.isNullOrEmpty(contact.jobTitle)) {
                                contact.jobTitle = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                            }
                        }
                    } else if (type.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                        // A null DATA2 reads as an empty label and as type 0. In the
                        // CalendarCompat mode such an unlabeled email therefore goes to the
                        // primary slot, as does a TYPE_HOME email. Otherwise the slot is chosen by
                        // the row's FieldMap link, and the first row for each slot is kept.
                        String label = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA2));
                        int emailType = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2));
                        String data1 = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                        if ((CalendarCompat.getInstance().enabled && (StringUtils.isNullOrEmpty(label) || (emailType == ContactsContract.CommonDataKinds.Email.TYPE_HOME)))
                                || (!CalendarCompat.getInstance().enabled && (fieldMap.isFieldLinked(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME, dataId)))) {
                            if (contact.email1Address == null) {
                                contact.email1Address = data1;
                            }
                        } else if ((CalendarCompat.getInstance().enabled && (emailType == ContactsContract.CommonDataKinds.Email.TYPE_WORK))
                                || (!CalendarCompat.getInstance().enabled && (fieldMap.isFieldLinked(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK, dataId)))) {
                            if (contact.email2Address == null) {
                                contact.email2Address = data1;
                            }
                        }
                    } else if (type.equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
                        int eventType = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2));
                        String eventDate = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                        // Only the first anniversary and the first birthday row are parsed; later
                        // ones of the same type are ignored.
                        if (eventType == ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY) {
                            if (contact.anniversary == null) {
                                contact.anniversary = parseDate(eventDate);
                            }
                        } else if (eventType == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
                            if (contact.birthday == null) {
                                contact.birthday = parseDate(eventDate);
                            }
                        }
                    } else if (type.equals(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {
                        cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA2));
                        int imType = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2));
                        int isPrimary = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA5));
                        // IM rows count only when DATA5 equals 0, the same value insertItem
                        // writes. Among those, later rows overwrite earlier ones.
                        if (isPrimary == 0) {
                            if ((CalendarCompat.getInstance().enabled && (imType == ContactsContract.CommonDataKinds.Im.TYPE_HOME))
                                    || (!CalendarCompat.getInstance().enabled && (fieldMap.isFieldLinked(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Im.TYPE_HOME, dataId)))) {
                                contact.instantMessaging = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                            }
                        }
                    } else if (type.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
                        contact.body = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                    } else if (type.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                        int phoneType = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2));
                        String phoneData1 = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                        // Each phone slot keeps the first row of its type, and phones of other
                        // types are not read.
                        if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_HOME) {
                            if (contact.homeTelephoneNumber == null) {
                                contact.homeTelephoneNumber = phoneData1;
                            }
                        } else if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
                            if (contact.businessTelephoneNumber == null) {
                                contact.businessTelephoneNumber = phoneData1;
                            }
                        } else if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                            if (contact.mobileTelephoneNumber == null) {
                                contact.mobileTelephoneNumber = phoneData1;
                            }
                        } else if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK) {
                            if (contact.businessFaxNumber == null) {
                                contact.businessFaxNumber = phoneData1;
                            }
                        } else if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_PAGER) {
                            if (contact.pagerNumber == null) {
                                contact.pagerNumber = phoneData1;
                            }
                        }
                    } else if (type.equals(ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)) {
                        int relationType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.TYPE));
                        if (relationType == ContactsContract.CommonDataKinds.Relation.TYPE_SPOUSE) {
                            contact.spouse = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Relation.NAME));
                        }
                    } else if (type.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
                        cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA2));
                        int websiteType = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2));
                        String url = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                        if ((CalendarCompat.getInstance().enabled && (websiteType == ContactsContract.CommonDataKinds.Website.TYPE_HOME))
                                || (!CalendarCompat.getInstance().enabled && (fieldMap.isFieldLinked(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Website.TYPE_HOME, dataId)))) {
                            if (contact.homeWebPage == null) {
                                contact.homeWebPage = url;
                            }
                        } else if ((CalendarCompat.getInstance().enabled && (websiteType == ContactsContract.CommonDataKinds.Website.TYPE_WORK))
                                || (!CalendarCompat.getInstance().enabled && (fieldMap.isFieldLinked(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK, dataId)))) {
                            if (contact.businessWebPage == null) {
                                contact.businessWebPage = url;
                            }
                        }
                    } else if (type.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {

                        //
                        // Get street, state, postal code etc.
                        //
                        cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA2));
                        int addressType = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2));
                        String formattedAddress = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                        String street = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                        String postalCode = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                        String city = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                        String region = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                        String country = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                        String poBox = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
                        String neighborhood = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD));

                        //
                        // For BirdieSync accounts, split the formatted address when only it is filled
                        //
                        boolean loadedFormattedAddress = isBirdieSyncAccount(account);
                        // The formatted address is split only for the selected account, and only
                        // when the structured parts are all empty and the street is empty or equal
                        // to the formatted text. The lines follow putAddressFields: for
                        // "L1\nL2\nP\nC\nR\nK", street becomes "L1\nL2", then postal code P, city
                        // C, region R, country K.
                        if (loadedFormattedAddress) {

                            //
                            // If fields are empty, ...
                            //
                            if (StringUtils.isNullOrEmpty(poBox) &&
                                    StringUtils.isNullOrEmpty(neighborhood) &&
                                    StringUtils.isNullOrEmpty(postalCode) &&
                                    StringUtils.isNullOrEmpty(city) &&
                                    StringUtils.isNullOrEmpty(region) &&
                                    StringUtils.isNullOrEmpty(country)) {

                                //
                                // and the street is empty or equal to the formatted address, extract them from formatted address
                                //
                                if (StringUtils.isNullOrEmpty(street) || street.equals(formattedAddress) == true) {

                                    String address[] = formattedAddress.split("\n");
                                    for (int i = 0; i < address.length; i++) {
                                        if (i == 0) {
                                            street = address[0];
                                        } else if (i == 1) {
                                            street += "\n"; /* include line return in previous address */
                                            street += address[1];
                                        } else if (i == 2) {
                                            postalCode = address[2];
                                        } else if (i == 3) {
                                            city = address[3];
                                        } else if (i == 4) {
                                            region = address[4];
                                        } else if (i == 5) {
                                            country = address[5];
                                        }
                                    }
                                }
                            }
                        }

                        //
                        // Store address
                        //
                        if ((CalendarCompat.getInstance().enabled && (addressType == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME))
                                || (!CalendarCompat.getInstance().enabled && (fieldMap.isFieldLinked(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME, dataId)))) {
                            contact.homeAddressStreet = street;
                            contact.homeAddressPostalCode = postalCode;
                            contact.homeAddressCity = city;
                            contact.homeAddressState = region;
                            contact.homeAddressCountry = country;
                        } else if (addressType == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK) {
                            contact.businessAddressStreet = street;
                            contact.businessAddressPostalCode = postalCode;
                            contact.businessAddressCity = city;
                            contact.businessAddressState = region;
                            contact.businessAddressCountry = country;
                        }
                    } else if (type.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {

                        // A PHOTO_FILE_ID of 0, which is also how a null reads, means only the
                        // thumbnail blob in the PHOTO column exists. Otherwise the full-size image
                        // is read from the raw contact's display_photo file.
                        if (cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_FILE_ID)) == 0) {
                            byte blob[] = cursor.getBlob(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
                            if (blob != null) {
                                contact.photo = blob;
                                if (CalendarCompat.getInstance().enabled) {
                                    contact.photoId = String.valueOf(blob.length);
                                }
                            }
                        } else {
                            Uri pictureUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, objectId), "display_photo");
                            AssetFileDescriptor fileDescriptor;
                            FileInputStream inputStream;
                            try {
                                fileDescriptor = AndroidHelper.getContext().getContentResolver().openAssetFileDescriptor(pictureUri, "r");
                                inputStream = fileDescriptor.createInputStream();
                            } catch (Exception exception) {
                                TraceLogger.errorWithException("Error while accessing to photo", exception);
                                throw exception;
                            }
                            try {
                                // available() gives the whole file size, and a zero-length read
                                // leaves the contact without a photo.
                                int length = inputStream.available();
                                byte array[] = new byte[length];
                                inputStream.read(array);

                                if (length > 0) {
                                    contact.photo = array;
                                    if (CalendarCompat.getInstance().enabled) {
                                        contact.photoId = String.valueOf(length);
                                    }
                                }

                            } finally {
                                inputStream.close();
                                fileDescriptor.close();
                            }
                        }
                    } else if (type.equals(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)) {

                        //
                        // Contact is a member of a group
                        //
                        int groupRowId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                        // The group id is read from DATA1 as an int and widened to long for the
                        // group lookups.
                        long groupId = groupRowId;
                        AccountRecord group = groups.getGroup(groupId);
                        if (group == null) {
                            try {
                                //
                                // Attempt group reloading
                                //
                                groups.loadGroupById(groupId);
                            } catch (ContactGroupRepository.GroupNotFoundException exception) {
                                // The group is still unknown after a reload. Outside the
                                // CalendarCompat mode the membership is logged and skipped, and
                                // reading continues with the next row. In the CalendarCompat mode
                                // the shared result is filled with the contact name and group id,
                                // the known groups are dumped, and the whole read fails.
                                String contactName = getItemName(objectId);
                                if (!CalendarCompat.getInstance().enabled) {
                                    TraceLogger.warning("Could not find contact group whose id = " + groupRowId + " for contact " + contactName + " => group information skipped");
                                    continue;
                                }
                                app.sync.core.ResultHolder.getInstance().getResult().objectType = ObjectType.CONTACT_OBJECT_TYPE;
                                app.sync.core.ResultHolder.getInstance().getResult().code = 4000;
                                app.sync.core.ResultHolder.getInstance().getResult().addParameter(contactName);
                                app.sync.core.ResultHolder.getInstance().getResult().addParameter(String.valueOf(groupRowId));

                                ContactGroupRepository.dumpGroups();

                                throw new Exception("Could not find group whose id = " + groupRowId + " for contact " + contactName);
                            }
                        }
                        contact.category = appendGroupName(account, groupId, contact.category);
                    }
                }
            } catch (Exception exception) {
                // The failure is logged here and rethrown unchanged; the finally block below
                // closes the cursor.
                TraceLogger.errorWithException("An error occurred while reading contact", exception);
                throw exception;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // With no given, family or display name, "fileAs" is passed to contact.add. When the
            // same contact is written back, getDisplayName's Remote mode finds it and leaves the
            // display name to the provider.
            if (!CalendarCompat.getInstance().enabled && StringUtils.isNullOrEmpty(contact.firstName) && StringUtils.isNullOrEmpty(contact.lastName) && StringUtils.isNullOrEmpty(contact.fileAs)) {
                contact.add("fileAs");
            }

            //
            // For Google contacts, set empty string even when null
            //
            if (account != null && account.hasType("com.google") == true) {
                if (contact.firstName == null) {
                    contact.firstName = "";
                }
                if (contact.lastName == null) {
                    contact.lastName = "";
                }
                if (contact.fileAs == null) {
                    contact.fileAs = "";
                }
                if (contact.phoneticFirstName == null) {
                    contact.phoneticFirstName = "";
                }
                if (contact.phoneticLastName == null) {
                    contact.phoneticLastName = "";
                }
                if (contact.body == null) {
                    contact.body = "";
                }
            }
            ItemData data = new ItemData();
            // The version returned is the raw contact VERSION column read together with the
            // account.
            data.version = version.getValue();
            data.item = contact;
            return data;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    boolean isPcscAccount(AccountIdentity account) {
        // True only for a non-null account whose name is exactly "pcsc"; getDefaultFolderType uses
        // it.
        return account != null && StringUtils.equalsNullSafe(account.name, "pcsc");
    }

    @Override
    ResultHolder readEntry(long objectId) {
        ResultHolder ret = new ResultHolder();
        groups.setCacheEnabled(false);
        ItemData data;
        try {
            data = readItem(objectId);
        } finally {
            groups.setCacheEnabled(true);
        }
        Contact contact = (Contact) data.item;
        ret.completed = true;
        ret.startTime = contact.getVersion();
        ret.data = DigestBuilder.computeDigest(contact);
        return ret;
    }

    /**
     * Returns the group ids of all membership rows of one raw contact, in provider order; the list
     * is empty when there are none.
     */
    ArrayList queryGroupIds(long rawContactId) {
        ArrayList groupIds = new ArrayList();
        String[] projection = {ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID};
        String selection = ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID + " = ?" +
                " AND " +
                ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";
        String[] selectionArgs = {String.valueOf(rawContactId)};
        Cursor cursor = AndroidHelper.getContext().getContentResolver()
                .query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);
        while (cursor.moveToNext()) {
            long groupId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID));
            groupIds.add(groupId);
        }
        cursor.close();
        return groupIds;
    }

    // Rethrows a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable is thrown
        // unchanged. The declared RuntimeException return type lets callers write "throw
        // sneakyThrow(t)" as their last statement.
        throw (T) thrown;
    }

    /**
     * Links a contact's multi-valued Data rows to fixed slots, keyed by mime type and then by each
     * slot's default DATA2 type. insertItem reads the linked row id and type so that it updates
     * the same row it read. readItem asks isFieldLinked to decide which row fills which slot.
     */
    private static class FieldMap {
        /**
         * Maps mime type to a Hashtable from default type Integer to FieldSpec.
         */
        Hashtable fieldsByMimeType = new Hashtable();

        /**
         * Unlinks every field, so getRawIdField returns -1 and getValueField returns each default
         * type.
         */
        private void resetAll() {
            for (Iterator i = fieldsByMimeType.values().iterator(); i.hasNext(); ) {
                Hashtable fieldsByPriority = (Hashtable) i.next();
                for (Iterator j = fieldsByPriority.values().iterator(); j.hasNext(); ) {
                    FieldSpec field = (FieldSpec) j.next();
                    field.reset();
                }
            }
        }

        /**
         * Links fields to the cursor's rows in two passes per mime type. In the first pass each
         * field takes the first row whose DATA2 equals its default. In the second, fields still
         * unlinked, apart from priority -1 ones, take the remaining rows in cursor order, lowest
         * priority first. Example: email rows A typed TYPE_WORK and B typed TYPE_OTHER. The first
         * pass links Work to A; the second links Home to B, whose value stays TYPE_OTHER.
         */
        private void matchRows(Cursor cursor) {
            resetAll();
            Hashtable allDataRowsByMimeType = new Hashtable();

            //
            // For each mime type, get all data for fields that want to be linked
            //
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                long dataId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
                String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));

                //
                // When field mapper contains found mime type
                //
                if (fieldsByMimeType.containsKey(mimeType)) {
                    ArrayList dataRowsByPriority = (ArrayList) allDataRowsByMimeType.get(mimeType);
                    if (dataRowsByPriority == null) {
                        dataRowsByPriority = new ArrayList();
                        allDataRowsByMimeType.put(mimeType, dataRowsByPriority);
                    }
                    Hashtable anyPriority = (Hashtable) fieldsByMimeType.get(mimeType);
                    Collection fields = anyPriority.values();
                    Iterator i = fields.iterator();
                    // Any one field gives the column because every registered field uses DATA2.
                    // The row's value is parsed as an Integer, so a non-numeric DATA2 throws
                    // NumberFormatException in RowValue.
                    FieldSpec field = (FieldSpec) i.next();
                    String column = field.column;
                    String fieldValue = cursor.getString(cursor.getColumnIndex(column));
                    dataRowsByPriority.add(new RowValue(dataId, fieldValue));
                }
            }

            for (Iterator grouped = fieldsByMimeType.keySet().iterator(); grouped.hasNext(); ) {
                String mimeType = (String) grouped.next();

                //
                //  For each row with the same type
                //
                Hashtable fieldsByPriority = (Hashtable) fieldsByMimeType.get(mimeType);
                ArrayList allFieldsByPriority = new ArrayList(fieldsByPriority.values());
                // Sorting is ascending by priority, so in the second pass priority 0 fields take
                // rows before priority 1 fields.
                Collections.sort(allFieldsByPriority);

                ArrayList dataRowsByPriority = (ArrayList) allDataRowsByMimeType.get(mimeType);
                if (dataRowsByPriority == null) {
                    continue;
                }

                //
                //  Match all rows
                //
                for (Iterator i = allFieldsByPriority.iterator(); i.hasNext(); ) {
                    FieldSpec field = (FieldSpec) i.next();
                    for (Iterator j = dataRowsByPriority.iterator(); j.hasNext(); ) {
                        RowValue row = (RowValue) j.next();
                        if (field.matchesDefault(row.value)) {
                            field.id = row.rawId;
                            field.value = row.value;
                            // A matched row is removed so that no two fields link to the same row,
                            // and it takes no part in the second pass.
                            j.remove();
                            break;
                        }
                    }
                }

                //
                //  For each unmatched row, link them in order of default priority
                //
                int k = 0;
                for (Iterator i = allFieldsByPriority.iterator(); i.hasNext(); ) {
                    FieldSpec field = (FieldSpec) i.next();
                    if ((field.priority != -1) && (field.id == -1)) {
                        if (dataRowsByPriority.size() > k) {
                            RowValue row = (RowValue) dataRowsByPriority.get(k);
                            field.id = row.rawId;
                            field.value = row.value;
                            k++;
                        } else {
                            break;
                        }
                    }
                }
            }
        }

        /**
         * A second field with the same mime type and default replaces the first, because the inner
         * map is keyed by the default type.
         */
        void addField(String key, String mimeType, String column, int valueDefault, int priority) {
            FieldSpec field = new FieldSpec(key, mimeType, column, valueDefault, priority);
            if (!fieldsByMimeType.containsKey(mimeType)) {
                fieldsByMimeType.put(mimeType, new Hashtable());
            }
            Hashtable sameMimeFields = (Hashtable) fieldsByMimeType.get(mimeType);
            sameMimeFields.put(valueDefault, field);
        }

        /**
         * Returns the linked row's _ID, or -1 when nothing is linked. The mime type and default
         * must have been registered through addField, otherwise the lookup fails on a missing map.
         */
        public long getRawIdField(String mimeType, int valueDefault) {
            Hashtable sameMimeFields = (Hashtable) fieldsByMimeType.get(mimeType);
            FieldSpec field = (FieldSpec) sameMimeFields.get(valueDefault);
            return field.id;
        }

        /**
         * Returns the linked row's DATA2, which may be null for an untyped row, or the registered
         * default when nothing is linked.
         */
        public Integer getValueField(String mimeType, int valueDefault) {
            Hashtable sameMimeFields = (Hashtable) fieldsByMimeType.get(mimeType);
            FieldSpec field = (FieldSpec) sameMimeFields.get(valueDefault);
            return field.getValue();
        }

        /**
         * True when the given data row _ID is the one linked to this field; an unlinked field
         * never matches a real row id.
         */
        public boolean isFieldLinked(String mimeType, int valueDefault, long rawId) {
            Hashtable sameMimeFields = (Hashtable) fieldsByMimeType.get(mimeType);
            FieldSpec field = (FieldSpec) sameMimeFields.get(Integer.valueOf(valueDefault));
            return field.id == rawId;
        }

        @Override
        public String toString() {
            String out = new String();
            for (Iterator i = fieldsByMimeType.values().iterator(); i.hasNext(); ) {
                Hashtable types = (Hashtable) i.next();
                for (Iterator j = types.values().iterator(); j.hasNext(); ) {
                    FieldSpec field = (FieldSpec) j.next();
                    if (out.length() > 0) {
                        out += "\n";
                    }
                    Integer value = field.getValue();
                    String fieldSpec = field.key + " = " + value;
                    out += fieldSpec;
                }
            }
            return out;
        }

        /**
         * One slot: its registration (key, mime type, column, default type, priority) and its
         * current link, meaning the linked row's _ID in id and that row's DATA2 in value.
         */
        private static class FieldSpec implements Comparable {
            private Integer value;
            private boolean matched;
            private long id = -1;
            private int index = -1;
            private String key;
            private String mimeType;
            private String column;
            private int defaultValue;
            private int priority;

            FieldSpec(String newKey, String newMimeType, String newColumn, int newDefault, int newPriority) {
                key = newKey;
                mimeType = newMimeType;
                column = newColumn;
                defaultValue = newDefault;
                priority = newPriority;
            }

            @Override
            public int compareTo(Object o) {
                FieldSpec field = (FieldSpec) o;
                return priority - field.priority;
            }

            void reset() {
                value = null;
                id = -1;
                matched = false;
                index = -1;
            }

            Integer getValue() {
                // An unlinked field reports its default type; a linked one reports the linked
                // row's DATA2.
                if (id != -1) {
                    return value;
                } else {
                    return new Integer(defaultValue);
                }
            }

            boolean matchesDefault(Integer value) {
                // A row matches only when its DATA2 is non-null and equals the default exactly.
                return ((value != null) && (value.intValue() == defaultValue));
            }
        }

        /**
         * Holds one candidate row during matchRows: rawId is the data row _ID that matchRows
         * passes in, and value is its DATA2 parsed as an Integer, or null.
         */
        private class RowValue {
            long rawId;
            Integer value;

            RowValue(long newRawId, String newValue) {
                rawId = newRawId;
                value = (newValue == null) ? null : Integer.valueOf(newValue);
            }
        }
    }

    /**
     * Summary of one raw contact's names and company, for logs. The public fields are filled by
     * readContactExtract.
     */
    public class ContactExtract {
        public long rawContactId;
        public String givenName;
        public String familyName;
        public String displayName;
        public String organization;

        @Override
        public String toString() {
            String fullName = "";
            if (!StringUtils.isNullOrEmpty(givenName)) {
                fullName += givenName + " ";
            }
            if (!StringUtils.isNullOrEmpty(familyName)) {
                fullName += familyName + " ";
            }
            if (StringUtils.isNullOrEmpty(givenName) && StringUtils.isNullOrEmpty(familyName)) {
                fullName += organization + " ";
            }
            // The parentheses are added whenever a name part was written, even if the display name
            // is empty.
            boolean hasFullName = !StringUtils.isNullOrEmpty(fullName);
            if (hasFullName) {
                fullName += "(";
            }
            if (!StringUtils.isNullOrEmpty(displayName)) {
                fullName += displayName;
            }
            if (hasFullName) {
                fullName += ")";
            }
            return fullName;
        }
    }
}
