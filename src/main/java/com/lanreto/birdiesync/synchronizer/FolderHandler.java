package com.lanreto.birdiesync.synchronizer;

import app.sync.core.HierarchyLevel;
import app.sync.core.ObjectType;
import app.sync.core.ObjectTypeInfo;

import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.StringSet;
import com.lanreto.birdiesync.tool.StringUtils;
import com.lanreto.birdiesync.tool.TraceLogger;
import com.lanreto.birdiesync.tool.XmlSerializable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Basic class for a folder handler
 *
 */
public abstract class FolderHandler
{
    /** Capacity increment of the item list */
    final int maxBatch = 100;
    
    /** Type of the read methods */
    protected HierarchyLevel currentType = HierarchyLevel.None;
    
    /** List of items to read */
    ArrayList items = new ArrayList();
    
    /** Index of the next item to read */
    int readIndex;
    
    /** Reserved capacity of the item list */
    int count;
    
    /** Current cancelled flag */
    protected boolean cancelled;
    
    /** Current notification policy */
    SyncBase policy;
    
    /** Countable item */
    class ItemCount
    {
        /** Item level */
        public HierarchyLevel level;
        
        /** Item key */
        public String key;

        /** Key of the parent: the account of a group */
        public String parentKey;
        
        /** Item count */
        public int count;

    }
    
    /** Cached item counts, one map per hierarchy level */
    protected ArrayList itemCache;

    /** Keep open flag */
    boolean keepOpen = false;
    
    /** Result of an account creation */
    static class ItemResult extends StringSet
    {
        public String name;
        
        public String displayName;
        
        public long color;
        
        public String mail;
    }

    /** Result of a folder creation */
    static class ItemDetail extends StringSet
    {
        public String folderId;
        
        public String displayName;

        public long color;
        
        public String mail;
        
        public String type;
    }
    
    /** Return result for an inserted item */
    class PendingItem 
    {
        long id;
        
        boolean valid;
        
        String folderPath;
    }
    
    /** Return result to the item */
    class ItemData
    {
        /** Serialized item data */
        XmlSerializable item;
        
        /** Version of the stored record */
        long version;
        
        /** Folder path and displayed folder name (compat mode) */
        String folderPath;
        
        String displayPath;
    }
    
    /** Get accounts associated to synchronized object type */
    abstract Collection getAccountList();
    
    /** Return calendars to synchronize */
    abstract Collection getFolders();
    
    /** Get contact ID mapper */
    abstract ContactIdResolver getFolderMapper();

    /** Get contact preferences */
    abstract Collection getAccounts();
    
    /** Get preferences controller */
    abstract SyncAccountBase getController();
    
    abstract void beginSession();
    
    /** Has object type */
    abstract boolean hasType(HierarchyLevel type);
    
    /** Get unserialized item key */
    abstract String getKey(XmlSerializable item);
    
    /** Get item name */
    abstract String getItemName(long id);
    
    /** Read an item's checksum information, categories, description and criteria */
    abstract ResultHolder readItemInfo(long id, StringBuilder categories, StringBuilder shortDescription, ByteArrayOutputStream criteria);
    
    /** Read single item */
    abstract ResultHolder readEntry(long id);
    
    /** Read item */
    abstract ItemData readItem(long id) throws Exception;
    
    class ItemRef
    {
        /** Item name */
        String key;
    }
    
    abstract ItemRef getItem(long id);
    
    /** Count all items for account */
    abstract int countAll(boolean all);
    
    /** Count items with mandatory or optional filter */
    abstract int countOf(HierarchyLevel type, String key, String parentKey, boolean full);
    
    /** Get object type : contact or event */
    abstract ObjectType getSyncType();

    /** Return true if object type is enabled */
    abstract boolean isEnabled();
    
    /** Check if account must be synced */
    abstract boolean isSelected(AccountIdentity account);
    
    /** Unserialize items in a serializable class to a record */
    abstract PendingItem insertItem(HierarchyLevel type, String folderId, String parentId, long objectId, XmlSerializable item, boolean full);
    
    /** Create account having a name and a type */
    abstract ItemResult createAccount(HierarchyLevel type, String folderId, String name, Long color, String mail) throws Exception;
    
    abstract void removeEntry(XmlSerializable entry);
    
    abstract void deleteItem(XmlSerializable entry);
    
    /** Indicate item status */
    abstract void setStatus(XmlSerializable entry, String status);
    
    /** Create folder */
    abstract ItemDetail createFolder(HierarchyLevel type, String parentId, String name, Long color, String mail) throws Exception;

    /** Start reading an account */
    void prepare() {
        
    }
    
    /** Finish reading an account */
    void finish() {
        
    }
  
    /** Make a key for accounts or mappings */
    public static String accountKey(String accountType, String accountName) {
        // Builds "type@name". For example ("local","phone") gives "local@phone", ("","phone")
        // gives "@phone", and ("local",null) gives "local".
        String key = "";
        if (!StringUtils.isNullOrEmpty(accountType)) 
            key += accountType;
        if (!StringUtils.isNullOrEmpty(accountName)) 
            key += "@" + accountName;
        return key;
    }

    /** Set current notification policy */
    void setNotificationPolicy(SyncBase base) {
        // A null policy is accepted and only logged.
        if (base == null)
            TraceLogger.info("Setting null notification policy");
        this.policy = base;
    }
    
    /** Select accounts */
    void validateSelection(ArrayList accounts, AccountIdentity account) throws Exception {
        // Apply the account selection
        deleteAccounts(accounts, account);
        // Checked after deleteAccounts has applied the selection. An empty list records the object
        // type and error code in the sync report before throwing.
        if (accounts.size() == 0) {
            app.sync.core.ResultHolder.getInstance().getResult().objectType = getSyncType();
            app.sync.core.ResultHolder.getInstance().getResult().code = 58;
            throw new Exception("No account selected to be synchronized for object type " + ObjectTypeInfo.getFolderNameOf(getSyncType()));
        }
    }
    
    /** Clear read items */
    void clearItems() {
        // Also rewinds the read index and drops the reserved count, so the next addItem grows
        // capacity from zero.
        items.clear();
        resetIndex();
        count = 0;
    }
    
    /** Reserve capacity */
    void reserveCapacity(int size) {
        items.ensureCapacity(size);
        // count holds the reserved capacity, not the number of items; addItem extends it in steps
        // of maxBatch.
        count = size;
    }
    
    /** Erase count cache */
    void clearCache() {
        itemCache = null;
    }
    
    /** Reset iterator */
    void resetIndex() {
        readIndex = 0;
    }

    void setCancelled(boolean value) {
        cancelled = value;
    }
  
    /** Retrieve the next item */
    SyncItem nextItem() {
        // There is no bounds check: calling past the last added item throws
        // IndexOutOfBoundsException.
        SyncItem item = (SyncItem) items.get(readIndex);
        readIndex++;
        return item;
    }
    
    /** Set a single account on the controller */
    void deleteAccount(AccountIdentity account) {
        // Narrows the controller to this one account.
        getController().setSingleAccount(account);
    }
    
    /** Set accounts on the controller */
    void deleteAccounts(ArrayList accounts, AccountIdentity filter) {
        // Callers pass null for both to reset the filter after a failed import or delete.
        getController().setAccounts(accounts, filter);
    }
    
    /** Set the controller's empty account */
    void deleteAll() {
        AccountIdentity acc = getController().getDefaultAccount();
        deleteAccount(acc);
    }
    
    /** Count items for account */
    int countAccount(AccountIdentity account) {
        return countItems(HierarchyLevel.Account, account.describe(), null);
    }

    /** Count items for key and optionally parent key */
    int countItems(HierarchyLevel type, String key, String parentKey) {
        return countOf(type, key, parentKey, true);
    }
    
    /** Add new item to the list */
    void addItem(String itemName, long id, long checksumSource) {
        SyncItem item = new SyncItem();
        item.name = itemName;
        item.id = id;
        item.checksumSource = checksumSource;
        int existingCount = items.size();
        // Capacity grows only when the list reaches the reserved count. For example, count goes
        // from 0 to 100 on the first add and from 100 to 200 on the 101st.
        if (existingCount == count) {
            count += maxBatch;
            items.ensureCapacity(count);
        }
        items.add(item);
    }
    
    /** Load item counts */
    abstract ArrayList loadItems();

    /** Get cached count or -1 if unknown */
    int countKnown(HierarchyLevel type, String key, String parentKey) {
        try {
            // Load cache if not read yet
            if (itemCache == null) {
                // Loaded once and kept until clearCache. A failed load leaves it null, so the next
                // call retries.
                itemCache = loadItems();
            }
        } catch (Exception e) {
            TraceLogger.warning("Cannot count items: " + e.toString());
            // -1 means unknown, which is distinct from 0 (no cached record).
            return -1;
        }
        // Get specific count
        ItemCount record = null;
        String mapKey= "";
        // Folders are keyed by their key alone; other levels use accountKey(key, parentKey).
        if (type != HierarchyLevel.Folder) {
            mapKey = accountKey(key, parentKey);
        }
        else {
            mapKey = key;
        }
        // The list is indexed by HierarchyLevel ordinal, so loadItems must return one map per
        // level in enum order.
        HashMap map = (HashMap) itemCache.get(type.ordinal());
        record = (ItemCount) map.get(mapKey);
        return record == null ? 0 : record.count;
    }
    
    /** Count all items */
    int countAccountItems(AccountIdentity account) {
        return countEntries(HierarchyLevel.Account, account.describe(), null);
    }
    
    /** Count items for key and optionally parent key */
    int countEntries(HierarchyLevel type, String key, String parentKey) {
        // Clearing first lets the count implementation refill the list that nextItem walks.
        clearItems();
        // Without a folder (None), every item of the synchronized accounts is counted.
        if (CalendarCompat.getInstance().enabled || type == HierarchyLevel.None) 
            return countAll(true);
        return countFiltered(type, key, parentKey);
    }
    
    /** Count items for key and optionally parent key */
    int countFiltered(HierarchyLevel type, String key, String parentKey) {
        // Recorded for getCurrentType; the legacy path in countEntries leaves it unchanged.
        currentType = type;
        return countOf(type, key, parentKey, false);
    }
    
    /** Return current item type */
    HierarchyLevel getCurrentType() {
        return currentType;
    }
    
}
