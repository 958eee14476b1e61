/*
 * Holds the synchronization settings as one shared instance from getInstance: lists of address
 * books, event calendars, task calendars and mail folders, plus scalar options for contacts, mail,
 * the thunderbird* and sunbird* application paths, schedule, alerts and device type.
 * serializeWithName writes each setting as a named child of one element, and onDeserialized reads
 * them back by the same tag names, so the strings in the two methods must stay paired.
 * VersionChecker decides on both sides whether the two display-name formats or the single
 * isContactDisplayNameFilled flag is stored. getVersion folds a subset of the settings into one
 * long hash.
 */
package com.lanreto.birdiesync.object;

import com.lanreto.birdiesync.synchronizer.VersionChecker;
import com.lanreto.birdiesync.tool.Archive;
import com.lanreto.birdiesync.tool.HashBuilder;
import com.lanreto.birdiesync.tool.XmlSerializable;

import java.util.ArrayList;
import java.util.List;

import app.sync.core.DevicePlatform;
import app.sync.core.NameDisplayFormat;

public class ServerPreference extends Archive {
	/**
	 * Created lazily by getInstance and reused afterward.
	 */
	private static ServerPreference instance;
	
	/**
	 * synchronized so two threads making the first call at the same time can't each create and
	 * store a separate instance.
	 */
	public static final synchronized ServerPreference getInstance() {
		if (instance == null) {
			instance = new ServerPreference();
		}
		
		return instance;
	}
	
	final long syncContactsType = 1;
    final long syncEventsType = 2;
    final long syncTasksType = 3;
    
    /**
     * Raw list. getVersion casts its elements to XmlSerializable, so every element must be one or
     * getVersion throws ClassCastException. onDeserialized replaces the list object itself.
     */
    public List addressBookList = new ArrayList();
    
    public boolean isAddressBookLinkedToCategory = false;
    
    public boolean isUnmatchedAddressBookCategoryExcluded = false;
    
    // Only used if VersionChecker.getInstance().isCompatible() is false
    public boolean isContactDisplayNameFilled = true;
    
    // Only used if VersionChecker.getInstance().isCompatible()
    public NameDisplayFormat thunderbirdDisplayNameSetting = NameDisplayFormat.REMOTE;
    
    // Only used if VersionChecker.getInstance().isCompatible()    
    public NameDisplayFormat deviceDisplayNameSetting = NameDisplayFormat.REMOTE;
    
    public boolean isContactPictureSynchronized = true;
    
    public long contactPictureMaximumSize = 25L;
    
    public String defaultAddressBookId = "";
        
    /**
     * Same element rule as addressBookList: getVersion treats each element as an XmlSerializable.
     */
    public List eventCalendarList = new ArrayList();
    
    public boolean isEventCalendarLinkedToCategory = false;
    
    public boolean isUnmatchedEventCalendarCategoryExcluded = false;
    
    /**
     * Same element rule as addressBookList; each element's own version feeds getVersion.
     */
    public List taskCalendarList = new ArrayList();
    
    public boolean isTaskCalendarLinkedToCategory = false;
    
    public boolean isUnmatchedTaskCalendarCategoryExcluded = false;
    
    /**
     * Same element rule as addressBookList; mail folders are the only mail setting that reaches
     * getVersion.
     */
    public List mailFolderList = new ArrayList();
    
    public String defaultEventCalendarId = "";
    
    public long eventCalendarPastPeriodNumber = -1L;
    
    public long eventCalendarPastPeriodUnit = -1L;
    
    public String defaultTaskCalendarId = "";
    
    public String mailIdentityId = "";
    
    public boolean isImmediateMailSending = false;
    
    public boolean isMailAttachmentSynchronized = true;
    
    public long mailBodyMaximumSize = 25L;
    
    public long mailAttachmentMaximumSize = 25L;
    
    public long mailPastPeriodNumber = -1L;
    
    public long mailPastPeriodUnit = -1L;
    
    public String thunderbirdProfilePath = "";
    
    public String thunderbirdApplicationPath = "";
    
    public boolean isThunderbirdPortable = false;
    
    public String thunderbirdStorageId = "";
    
    public String sunbirdProfilePath = "";
    
    public String sunbirdApplicationPath = "";
    
    public boolean isSunbirdPortable = false;
    
    public String sunbirdStorageId = "";
    
    public long calendarApplication = 3L;
    
    public long frequencyNumber = -1L;
    
    public long frequencyUnit = -1L;
    
    public boolean synchronizationStartAlert = true;
    
    public boolean synchronizationEndAlert = true;
    
    public boolean checkSelectionNotEmpty = true;
    
    public boolean checkSelectionNoConflict = true;
    
    public DevicePlatform deviceType = DevicePlatform.DEVICE_WINDOWS_MOBILE;
    
    /**
     * Leaves every field at its declared default; stored values only arrive through
     * onDeserialized.
     */
    public ServerPreference() {
    }
    
    @Override
    public long getVersion() {   
    	// Feeds the builder in a fixed sequence: each address book's version, then the address
    	// book default id and two flags; the same for event calendars and for task calendars; the
    	// thunderbird* and sunbird* path, portable and storage settings; calendarApplication; each
    	// mail folder's version; and finally frequencyNumber and frequencyUnit.
    	HashBuilder builder = new HashBuilder();
    	
    	// An empty list adds nothing. Each element contributes its own getVersion result, so a
    	// change inside an element reaches this hash only through that element's version.
    	for (XmlSerializable address : (List<XmlSerializable>) addressBookList) {
    		builder.addLong(address.getVersion());
    	}
    	
    	builder.addString(defaultAddressBookId);
    	
    	builder.addBoolean(isAddressBookLinkedToCategory);
    	
    	builder.addBoolean(isUnmatchedAddressBookCategoryExcluded);
    	
    	for (XmlSerializable calendar : (List<XmlSerializable>) eventCalendarList) {
    		builder.addLong(calendar.getVersion());
    	}
    	
    	builder.addString(defaultEventCalendarId);
    	
    	builder.addBoolean(isEventCalendarLinkedToCategory);
    	
    	builder.addBoolean(isUnmatchedEventCalendarCategoryExcluded);
    	
    	for (XmlSerializable tasks : (List<XmlSerializable>) taskCalendarList) {
    		builder.addLong(tasks.getVersion());
    	}
    	
    	builder.addString(defaultTaskCalendarId);
    	
    	builder.addBoolean(isTaskCalendarLinkedToCategory);
    	
    	 builder.addBoolean(isUnmatchedTaskCalendarCategoryExcluded);

    	builder.addString(thunderbirdApplicationPath);
    	
    	builder.addBoolean(isThunderbirdPortable);
    	
    	builder.addString(thunderbirdProfilePath);
    	
    	builder.addString(thunderbirdStorageId);

    	builder.addString(sunbirdApplicationPath);
    	
    	builder.addBoolean(isSunbirdPortable);
    	
    	builder.addString(sunbirdProfilePath);
    	
    	builder.addString(sunbirdStorageId);

    	builder.addLong(calendarApplication);
    	
    	for (XmlSerializable folder : (List<XmlSerializable>) mailFolderList) {
    		builder.addLong(folder.getVersion());
    	}
    	
    	builder.addLong(frequencyNumber);
    	
    	builder.addLong(frequencyUnit);
    	
    	// Settings not fed above leave this value unchanged. These include the mail size and
    	// period limits, mailIdentityId, the alert and selection-check flags, the display-name
    	// settings, the picture settings and deviceType.
    	return builder.getHash();
    }
    
    @Override
    public void onDeserialized() throws Exception {
    	// The base class runs first. Each read below then fetches its value by the tag name that
    	// serializeWithName wrote.
    	super.onDeserialized();
    	
    	// readList assigns a new list object, so any reference kept to the previous list no longer
    	// reflects the settings.
    	addressBookList = readList("addressBookList");
    	
    	defaultAddressBookId = readString("defaultAddressBookId");
    	
    	isAddressBookLinkedToCategory = readBoolean("isAddressBookLinkedToCategory");
    	
    	isUnmatchedAddressBookCategoryExcluded = readBoolean("isUnmatchedAddressBookCategoryExcluded");
    	
    	// Must take the same branch as serializeWithName did when the data was written; otherwise
    	// it asks for tags that weren't written.
    	if (VersionChecker.getInstance().isCompatible()) {
    		// Stored as an ordinal, so a stored 1 becomes values()[1]. Reordering
    		// NameDisplayFormat constants changes what existing data means, and an index past the
    		// last constant throws ArrayIndexOutOfBoundsException.
    		thunderbirdDisplayNameSetting = NameDisplayFormat.values()[readInt("thunderbirdDisplayNameSetting")];
    		
    		deviceDisplayNameSetting = NameDisplayFormat.values()[readInt("deviceDisplayNameSetting")];
    	}
    	else
    	{
    		isContactDisplayNameFilled = readBoolean("isContactDisplayNameFilled");
    	}
    	
    	isContactPictureSynchronized = readBoolean("isContactPictureSynchronized");
    	
    	contactPictureMaximumSize = readLong("contactPictureMaximumSize");
    	
    	eventCalendarList = readList("eventCalendarList");
    	
    	defaultEventCalendarId = readString("defaultEventCalendarId");
    	
    	isEventCalendarLinkedToCategory = readBoolean("isEventCalendarLinkedToCategory");
    	
    	isUnmatchedEventCalendarCategoryExcluded = readBoolean("isUnmatchedEventCalendarCategoryExcluded");
    	
    	eventCalendarPastPeriodNumber = readLong("eventCalendarPastPeriodNumber");
    	
    	eventCalendarPastPeriodUnit = readLong("eventCalendarPastPeriodUnit");
    	
    	taskCalendarList = readList("taskCalendarList");
    
    	defaultTaskCalendarId = readString("defaultTaskCalendarId");
    	
    	isTaskCalendarLinkedToCategory = readBoolean("isTaskCalendarLinkedToCategory");
    	
    	isUnmatchedTaskCalendarCategoryExcluded = readBoolean("isUnmatchedTaskCalendarCategoryExcluded");
    	
    	mailFolderList = readList("mailFolderList");
    	
    	mailIdentityId = readString("mailIdentityId");
    	
    	isImmediateMailSending = readBoolean("isImmediateMailSending");
    	
    	mailBodyMaximumSize = readLong("mailBodyMaximumSize");
    	
    	isMailAttachmentSynchronized = readBoolean("isMailAttachmentSynchronized");
    	
    	mailAttachmentMaximumSize = readLong("mailAttachmentMaximumSize");
    	
    	mailPastPeriodNumber = readLong("mailPastPeriodNumber");
    	
    	mailPastPeriodUnit = readLong("mailPastPeriodUnit");
    	
    	thunderbirdProfilePath = readString("thunderbirdProfilePath");
    	
    	thunderbirdApplicationPath = readString("thunderbirdApplicationPath");
    	
    	isThunderbirdPortable = readBoolean("isThunderbirdPortable");
    	
    	thunderbirdStorageId = readString("thunderbirdStorageId");
    	
    	sunbirdProfilePath = readString("sunbirdProfilePath");
    	
    	sunbirdApplicationPath = readString("sunbirdApplicationPath");
    	
    	isSunbirdPortable = readBoolean("isSunbirdPortable");
    	
    	sunbirdStorageId = readString("sunbirdStorageId");
    	
    	calendarApplication = readLong("calendarApplication");
    	
    	frequencyNumber = readLong("frequencyNumber");
    	
    	frequencyUnit = readLong("frequencyUnit");
    	
    	synchronizationStartAlert = readBoolean("synchronizationStartAlert");
    	
    	synchronizationEndAlert = readBoolean("synchronizationEndAlert");
    	
    	checkSelectionNotEmpty = readBoolean("checkSelectionNotEmpty");
    	
    	checkSelectionNoConflict = readBoolean("checkSelectionNoConflict");
    	
    	// Same ordinal rule as the display-name settings: the stored int indexes
    	// DevicePlatform.values().
    	deviceType = DevicePlatform.values()[readInt("deviceType")];
    }
    	
    @Override
    public void serializeWithName(String tagName) throws Exception {
    	// Wraps all settings in one element named by the caller, opened here and closed at the
    	// end. Every tag name below must match the one onDeserialized reads.
    	openTag(tagName);
    	
    	writeList("addressBookList", addressBookList);
    	
    	writeString("defaultAddressBookId", defaultAddressBookId);
    	
    	writeBoolean("isAddressBookLinkedToCategory", isAddressBookLinkedToCategory);
    	
    	writeBoolean("isUnmatchedAddressBookCategoryExcluded", isUnmatchedAddressBookCategoryExcluded);
    	
    	// This test has to give the same answer when the data is read back, because onDeserialized
    	// picks its tags the same way.
    	if (VersionChecker.getInstance().isCompatible()) {
        	// Writes ordinal(), which ties saved data to the current order of the enum constants.
        	writeInt("thunderbirdDisplayNameSetting", thunderbirdDisplayNameSetting.ordinal());
        	
        	writeInt("deviceDisplayNameSetting", deviceDisplayNameSetting.ordinal());
    	}
    	else {
    		writeBoolean("isContactDisplayNameFilled", isContactDisplayNameFilled);
    	}
    	
    	writeBoolean("isContactPictureSynchronized", isContactPictureSynchronized);
    	
    	writeLong("contactPictureMaximumSize", contactPictureMaximumSize);
    	
    	writeList("eventCalendarList", eventCalendarList);
    	
    	writeString("defaultEventCalendarId", defaultEventCalendarId);
    	
    	writeBoolean("isEventCalendarLinkedToCategory", isEventCalendarLinkedToCategory);
    	
    	writeBoolean("isUnmatchedEventCalendarCategoryExcluded", isUnmatchedEventCalendarCategoryExcluded);
    	
    	writeLong("eventCalendarPastPeriodNumber", eventCalendarPastPeriodNumber);
    	
    	writeLong("eventCalendarPastPeriodUnit", eventCalendarPastPeriodUnit);
    	
    	writeList("taskCalendarList", taskCalendarList);
    
    	writeString("defaultTaskCalendarId", defaultTaskCalendarId);
    	
    	writeBoolean("isTaskCalendarLinkedToCategory", isTaskCalendarLinkedToCategory);

    	writeBoolean("isUnmatchedTaskCalendarCategoryExcluded", isUnmatchedTaskCalendarCategoryExcluded);
    	
    	writeList("mailFolderList", mailFolderList);
    	
    	writeString("mailIdentityId", mailIdentityId);
    	
    	writeBoolean("isImmediateMailSending", isImmediateMailSending);
    	
    	writeLong("mailBodyMaximumSize", mailBodyMaximumSize);
    	
    	writeBoolean("isMailAttachmentSynchronized", isMailAttachmentSynchronized);
    	
    	writeLong("mailAttachmentMaximumSize", mailAttachmentMaximumSize);
    	
    	writeLong("mailPastPeriodNumber", mailPastPeriodNumber);
    	
    	writeLong("mailPastPeriodUnit", mailPastPeriodUnit);
    	
    	writeString("thunderbirdProfilePath", thunderbirdProfilePath);
    	
    	writeString("thunderbirdApplicationPath", thunderbirdApplicationPath);
    	
    	writeBoolean("isThunderbirdPortable", isThunderbirdPortable);
    	
    	writeString("thunderbirdStorageId", thunderbirdStorageId);

    	writeString("sunbirdProfilePath", sunbirdProfilePath);
    	
    	writeString("sunbirdApplicationPath", sunbirdApplicationPath);
    	
    	writeBoolean("isSunbirdPortable", isSunbirdPortable);
    	
    	writeString("sunbirdStorageId", sunbirdStorageId);
    	
    	writeLong("calendarApplication", calendarApplication);
    	
    	writeLong("frequencyNumber", frequencyNumber);
    	
    	writeLong("frequencyUnit", frequencyUnit);
    	
    	writeBoolean("synchronizationStartAlert", synchronizationStartAlert);
    	
    	writeBoolean("synchronizationEndAlert", synchronizationEndAlert);
    	
    	writeBoolean("checkSelectionNotEmpty", checkSelectionNotEmpty);
    	
    	writeBoolean("checkSelectionNoConflict", checkSelectionNoConflict);
    	
    	writeInt("deviceType", deviceType.ordinal());
    	
    	closeTag();
    }    
}
