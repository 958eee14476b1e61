package com.lanreto.birdiesync.synchronizer;

import com.lanreto.birdiesync.object.SynchronizedFolder;
import app.sync.core.HierarchyLevel;
import app.sync.core.ObjectType;
import app.sync.core.ObjectTypeInfo;
import app.sync.core.SyncSettings;
import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.DigestBuilder;
import com.lanreto.birdiesync.tool.Digestible;
import com.lanreto.birdiesync.tool.StringUtils;
import com.lanreto.birdiesync.tool.TraceLogger;
import com.lanreto.birdiesync.tool.XmlSerializable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

//----------------------------------------------------------------------------
// This class handles the operations common to all types of objects.
//----------------------------------------------------------------------------
public abstract class ObjectSyncHandler
{
    //========================================================================
    // This class receives information when an object is created.
    //========================================================================
    class CreateResult
    {
        /**
         * Filled in stages: id, valid and folderPath come from the adapter's pending item.
         * description, result and criteria are set only after the object is read back, and in
         * dry-run mode only result is set.
         */
        long     id;
        boolean  valid;
        String   description;
        ResultHolder   result;
        byte[]   criteria;
        String   folderPath;

        //--------------------------------------------------------------------
        // Create this result.
        //--------------------------------------------------------------------
        public CreateResult(FolderHandler.PendingItem pending)
        {
            id = pending.id;
            valid = pending.valid;
            folderPath = pending.folderPath;
        }
    }

    //========================================================================
    // This class receives information when an object is read back.
    //========================================================================
    class UpdateResult
    {
        /**
         * object and both paths come from the adapter. shortDescription, result and criteria are
         * filled by createFromObject().
         */
        String    shortDescription;
        XmlSerializable object;
        ResultHolder result;
        byte[]    criteria;
        String    displayPath;
        String    folderPath;

        //--------------------------------------------------------------------
        // Create this result.
        //--------------------------------------------------------------------
        public UpdateResult(FolderHandler.ItemData item)
        {
            object = item.item;
            folderPath = item.folderPath;
            displayPath = item.displayPath;
        }
    }

    //------------------------------------------------------------------------
    // The synchronization store.
    //------------------------------------------------------------------------
    protected SyncBase store;

    //------------------------------------------------------------------------
    // The local synchronization cache.
    //------------------------------------------------------------------------
    protected SyncEntryMap cache;

    //------------------------------------------------------------------------
    // True if the cache is enabled.
    //------------------------------------------------------------------------
    boolean cacheEnabled;

    //------------------------------------------------------------------------
    // True if the handler has been initialized.
    //------------------------------------------------------------------------
    private boolean initialized = false;

    //------------------------------------------------------------------------
    // Abstract methods.
    //------------------------------------------------------------------------
    /**
     * getObjectType() supplies the ObjectType stored in cache entries and in error reports.
     */
    abstract ObjectType      getObjectType();
    abstract FolderHandler   getAdapter();
    abstract SyncSettings    getSettings();
    abstract boolean         usesChecksums();
    abstract boolean         isDryRun();

    //========================================================================
    // Create this handler.
    //========================================================================
    public ObjectSyncHandler()
    {
        // Only the flag defaults to true. The code tests cache != null, not this flag, before
        // using the cache.
        cacheEnabled = true;
    }
    
    //========================================================================
    // Add an object to the device storage and take care of its notification.
    // This operation is atomic (notifications are postponed until the
    // operation finishes).
    //========================================================================
    @SneakyThrows
    CreateResult createObject(HierarchyLevel level, String folderId, String parentId, long objectId,
                              XmlSerializable newObject, boolean updateEnabled)
    {
        Exception exception = null;
        long itemId;
        CreateResult createResult = null;
        StringBuilder builder;
        StringBuilder categories;

        // Start a series of operations for which notifications must be postponed.

        store.start();

        // Store the current accounts.
        
        updateAccounts();

        // Create the new object.

        try
        {
            // If the operation failed, an exception is thrown and createResult
            // will remain null.

            createResult = new CreateResult(getAdapter().insertItem(level, folderId, parentId, objectId, newObject, updateEnabled));
            // itemId is handed to performSync(). The failure path uses -1 instead.
            itemId = createResult.id;
        }
        catch(Exception e)
        {
            exception = e;
            // No object exists at this point, so -1 is passed as the identifier.
            itemId = -1;
        }

        // Mark the operation ended. If an error ocurred, roll back the
        // pending operations if requested, else clear the list.

        store.performSync(new SentinelLong(itemId), exception == null, exception != null && updateEnabled, null, 0);

        // Operation is now completed, re-throw the exception that occurred.

        if(exception != null)
            throw(exception);

        // Apply the folder mode to the key of the new object.
        
        if(CalendarCompat.getInstance().enabled && getSettings().isFolderModeUsed())
        {
            // Only with CalendarCompat enabled and folder mode in use. Otherwise the adapter's
            // folderPath is kept.
            createResult.folderPath = applyFolderMode(getAdapter().getKey(newObject));
        }

        // The object was properly created: remember its identifier.
        // If running in dry-run mode, only update the identifier, as we don't
        // really create the object on the device.

        if(!isDryRun())
        {
            // The new object is read back at once so its checksum and categories can be cached. If
            // that read fails and updates are enabled, the object is deleted so none stays on the
            // device without a checksum. The read error is rethrown either way.
            ResultHolder result = null;
            builder = new StringBuilder();
            categories = new StringBuilder();
            ByteArrayOutputStream criteria = new ByteArrayOutputStream();

            try
            {
                result = readObject(createResult.id, categories, builder, criteria);
            }
            catch(Exception e)
            {
                if(updateEnabled)
                {
                    try
                    {
                        TraceLogger.error("An error occurred while reading object checksum and category right after creation => delete the new object");
                        // deleteObject() opens and closes its own store series, after the one
                        // above has already ended.
                        deleteObject(createResult.id);
                    }
                    catch(Exception e2)
                    {
                        TraceLogger.errorWithException("Cannot delete newly created object after it was impossible to get its checksum and categories", e);
                    }
                }

                // The read error is rethrown, not any error raised by the delete.
                throw(e);
            }

            createResult.description = builder.toString();
            createResult.result = result;
            createResult.criteria = criteria.toByteArray();

            // Store in cache the checksum, the last modification time, the
            // description and the size on device.
            
            if(cache != null)
            {
                // The entry uses result.endTime as checksumSource and result.startTime as size,
                // the same mapping as storeObject(). syncFolder() later compares checksumSource
                // against the item's value.
                CacheEntry cacheEntry = new CacheEntry();
                
                cacheEntry.id = createResult.id;
                cacheEntry.objectType = getObjectType();
                cacheEntry.description = builder.toString();
                cacheEntry.checksumSource = result.endTime;
                cacheEntry.size = result.startTime;
                cacheEntry.checksum = result.data;
                cacheEntry.criteria = createResult.criteria;
                cacheEntry.category = categories.toString();

                cache.putEntry(cacheEntry);
            }

            // Observers are registered only for objects really created, never in dry-run mode.
            store.registerObservers(createResult.id);
        }
        else
        {
            // Dry run: a placeholder result with startTime -1, empty data and valid false.
            // description and criteria stay null.
            ResultHolder result = new ResultHolder();

            createResult.result = result;
            result.startTime = -1;
            result.data = new byte[0];
            result.completed = false;
        }

        return(createResult);
    }

    //========================================================================
    // Close the operations at the end of this group or batch.
    //========================================================================
    void closeSession()
    {
        // Refresh the cache.

        if(cache != null)
            cache.refreshAll();

        // Stop the store operations and finish the adapter work.

        store.stop();
        // The cache is refreshed before store.stop(). The adapter finishes its reading before it
        // is prepared again.
        getAdapter().finish();
        getAdapter().prepare();
    }

    //========================================================================
    // Hand the synchronized accounts and the primary account to the adapter.
    //========================================================================
    void updateAccounts()
    {
        // Rebuilt from the settings on every call. These identities come from the constructor
        // directly, so they skip the existence check and are never flagged.
        ArrayList<AccountIdentity> accounts = new ArrayList<>();
        
        for(XmlSerializable object: (List<XmlSerializable>)getSettings().getAccounts())
        {
            SynchronizedAccount synchronizedAccount = (SynchronizedAccount)object;

            accounts.add(new AccountIdentity(synchronizedAccount.name, synchronizedAccount.type));
        }

            // The primary account does go through the existence check, and is null when the
            // settings hold no account.
            AccountIdentity newPrimaryAccount = AccountIdentity.fromSynchronizedAccount(getSettings().getAccount());
        
        getAdapter().deleteAccounts(accounts, newPrimaryAccount);
    }
    
    //========================================================================
    // Clean up the cache, removing entries of objects which are no longer
    // present.
    //========================================================================
    void cleanCache()
    {
        try
        {
            TraceLogger.info("Begin cleaning");
            
            // Mark everything as undeclared.
    
            cache.setRemovalPolicy(SyncEntryMap.RemovalPolicy.REMOVE_UNDECLARED);
        
            // Provide a null name and type to select all.
            
            FolderHandler adapter = getAdapter();

            // Update the accounts.
            
            if(CalendarCompat.getInstance().enabled)
                updateAccounts();

            // Scan everything.
    
            int count = adapter.countEntries(HierarchyLevel.Source, null, null);
            // count fixes how many times nextItem() is called below.
            int i;
    
            // Mark phase: every enumerated item that already has a cache entry is marked declared.
            // The sweep below then drops all other entries.
            for(i = 0; i < count; i++)
            {
                SyncItem item = adapter.nextItem();
    
                // Check first if in cache.
    
                CacheEntry cacheEntry = cache.getEntry(item.id);
    
                if(cacheEntry != null)
                    cache.markDeclared(item.id);
            }
        
            // This point is reached only if the whole enumeration succeeded. An exception skips
            // removeUndeclared(), so a partial scan never deletes entries.
            adapter.finish();
            
            // Remove everything which is not declared anymore.
    
            cache.removeUndeclared();
            
            // Every failure is caught and logged as a warning, so callers such as onAuthorized()
            // always carry on.
            TraceLogger.info("End cleaning, current = " + cache.size());
        }
        catch(Exception e)
        {
            // Cleaning is best-effort and should not cause a failure.
            
            TraceLogger.warning("Cannot clean cache: " + e.toString());
        }
    }

    //========================================================================
    // Finish the store operations.
    //========================================================================
    void flush()
    {
        store.finish();
    }

    //========================================================================
    // Remove an object from the device storage and take care of its
    // notification.
    //========================================================================
    @SneakyThrows
    FolderHandler.ItemRef deleteObject(long id)
    {
        // Rollback is always requested here, unlike in createObject() where it depends on
        // updateEnabled.
        Exception exception = null;
        FolderHandler.ItemRef removedItem = null;

        // Start a series of operations for which notifications must be postponed.

        store.start();

        // Store the current accounts.
        
        updateAccounts();

        // Delete the object.

        try
        {
            // The returned item describes what was removed.
            removedItem = getAdapter().getItem(id);
        }
        catch(Exception e)
        {
            exception = e;
        }

        // Mark the operation ended, rolling back the pending operations if
        // an error occurred.

        store.performSync(new SentinelLong(id), exception == null, true, SentinelLong.UNSET, 0);

        // Operation is now completed, re-throw the exception that occurred.

        if(exception != null)
            throw(exception);

        // Finally remove from the cache and unregister from notifications.

        if(cache != null)
            cache.removeEntry(id);

        // The cache entry and observers are dropped only after the store series succeeded. On
        // failure they are kept and the exception propagates.
        store.unregisterObservers(id);

        return(removedItem);
    }

    //========================================================================
    // Start a session (for database operations).
    //========================================================================
    void reset()
    {
        getAdapter().beginSession();
    }

    //========================================================================
    // Extract the first part of a list of strings.
    //========================================================================
    String firstPart(String compoundString)
    {
        // Example: "a,b,c" gives "a"; "abc" gives the whole string. A null input throws
        // NullPointerException.
        int i = compoundString.indexOf(new String(","));

        return i != -1 ? compoundString.substring(0, i) : new String(compoundString);
    }
    
    //------------------------------------------------------------------------
    // Find a synchronized folder in a comma-separated status string.
    //------------------------------------------------------------------------
    String findFolder(String status)
    {
        List<XmlSerializable> folders = getSettings().getServerList();
        String components[];

        // split() drops trailing empty parts, and components are not trimmed, so "a, b" yields "a"
        // and " b".
        components = status.split(",");

        // The order of the status components decides. The first component equal to any configured
        // folderId is returned. For example, with folders {y} the status "x,y" gives "y". No match
        // gives "".
        for(int i = 0; i < components.length; i++)
        {
            for(XmlSerializable folder: folders)
            {
                if(((SynchronizedFolder)folder).folderId.equals(components[i]))
                    return(new String(components[i]));
            }
        }

        return(new String());
    }
        
    //========================================================================
    // Read the checksum information, categories, description and criteria
    // of an object.
    //========================================================================
    ResultHolder readObject(long objectId, StringBuilder categories, StringBuilder builder, ByteArrayOutputStream criteria)
    {
        return(getAdapter().readItemInfo(objectId, categories, builder, criteria));
    }

    //========================================================================
    // Tell whether or not the folder in which the object is located is included
    // in the synchronization.
    //========================================================================
    boolean isIncluded(String status)
    {
        // Without folder filtering, every object is included.
        if(!getSettings().isLinkedToCategory())
            return(true);

        // Excluded only if no listed folder appears, unlisted folders are excluded, and the status
        // is not empty. An object with an empty status is always included.
        return(!(findFolder(status).equals("") && getSettings().isUnmatchedCategoryExcluded() && !status.equals("")));
    }
        
    //========================================================================
    // Get a synchronization item from the adapter. The item which are not
    // selected for synchronization through the listing are silently discarded
    // and are not returned.
    //========================================================================
    SyncItem nextItem()
    {
        SyncItem object;

        // Items whose selected flag is false are skipped. syncFolder() sets that flag.
        while((object = getAdapter().nextItem()).selected != true)
            continue;

        return(object);
    }

    //========================================================================
    // Get the store.
    //========================================================================
    SyncBase getStore()
    {
        return(store);
    }

    //========================================================================
    // Apply the folder mode to a comma-separated list of folder identifiers.
    //========================================================================
    String applyFolderMode(String status)
    {
        // Folder filtering takes precedence over first-folder mode. Example: "a,b" gives "a" in
        // first-folder mode. With neither mode, the status is returned unchanged.
        if(getSettings().isLinkedToCategory())
        {
            status = findFolder(status);
        }
        else if(getSettings().isFirstFolderMode())
        {
            status = firstPart(status);
        }

        return(status);
    }
    
    //========================================================================
    // Read the checksum information of an object from the adapter.
    //========================================================================
    ResultHolder getCacheItem(long objectId)
    {
        return(getAdapter().readEntry(objectId));
    }
    
    //========================================================================
    // Scan a folder, deciding which objects changed and computing the
    // checksums.
    // This method returns the number of objects selected in the folder.
    //========================================================================
    int syncFolder(HierarchyLevel level, String folderKey, String folderPath, boolean clearBefore, boolean registerCheckpoints)
    {
        // Clearing the adapter replaces the initial account update. The finally block below
        // updates the accounts in both cases.
        int objectsSelected = 0;

        // Clear previous folder structure, if requested from outside

        if(clearBefore)
            getAdapter().deleteAll();
        else
            updateAccounts();
        
        // Scan folder and get item identifiers and details

        try
        {
            // countEntries() sets up the list that nextItem() walks. The loop calls it exactly
            // count times.
            int count = getAdapter().countEntries(level, folderKey, folderPath);
            
            for(int i = 0; i < count; i++)
            {
                // Retrieve next item in list.
                
                SyncItem item = getAdapter().nextItem();
                
                // Check first if in cache.

                CacheEntry cacheEntry = null;
                
                if(cache != null)
                {
                    cacheEntry = cache.getEntry(item.id);
                    
                    // Cache entry is not considered valid if usesChecksums is true
                    // and the item checksumSource is different from the cache entry's.
                    
                    if(cacheEntry != null && (!usesChecksums() || cacheEntry.checksumSource == item.checksumSource))
                    {
                        // The cache entry is up to date. Restore everything from it.
    
                        item.description = cacheEntry.description;
                        item.size = cacheEntry.size;
                        item.checksum = cacheEntry.checksum;
                        // The cached criteria bytes go into item.categories, and the category text
                        // goes into item.category.
                        item.categories = cacheEntry.criteria;
                        item.category = cacheEntry.category;
                    }
                    else
                    {
                        StringBuilder builder = new StringBuilder();
                        StringBuilder categories = new StringBuilder();
                        ResultHolder result = null;
                        ByteArrayOutputStream criteria = new ByteArrayOutputStream();
                
                        try
                        {
                            // A read failure aborts the scan when CalendarCompat is enabled. Error
                            // code 53 is recorded only if the current result is reportable.
                            // Otherwise the item is kept, marked invalid, with just its name.
                            result = readObject(item.id, categories, builder, criteria);
                        }
                        catch(Exception e)
                        {
                            // If CalendarCompat is enabled, record the error in the
                            // current result and abort the operation.
                            
                            if(CalendarCompat.getInstance().enabled)
                            {
                                if(app.sync.core.ResultHolder.getInstance().getResult().isSuccess())
                                {
                                    app.sync.core.ResultHolder.getInstance().getResult().objectType = getObjectType();
                                    app.sync.core.ResultHolder.getInstance().getResult().code = 53;
                                    app.sync.core.ResultHolder.getInstance().getResult().addParameter(getAdapter().getItemName(item.id));
                                }
                                
                                throw(e);
                            }

                            TraceLogger.errorWithException("An error occurred while getting object checksum and categories", e);
                            
                            // An invalid item is not cached. A stale entry that already existed
                            // stays in the cache and is still marked declared below.
                            item.valid = false;
    
                            try
                            {
                                item.description = getAdapter().getItemName(item.id);
                            }
                            catch(Exception e2)
                            {
                                TraceLogger.errorWithException("Cannot get description for item which failed to be enumerated", e);
                            }
                        }
                        
                        if(item.valid)
                        {
                            // Remember in cache the description, the size on device, the checksum and the categories.
                            
                            item.description = builder.toString();
                            // size comes from result.startTime. checksumSource is taken from the
                            // item itself, not from result.endTime as in createObject().
                            item.size = result.startTime;
                            item.checksum = result.data;
                            item.categories = criteria.toByteArray();
                            item.category = categories.toString();
    
                            cacheEntry = new CacheEntry();
                            
                            cacheEntry.id = item.id;
                            cacheEntry.objectType = getObjectType();
                            cacheEntry.description = item.description;
                            cacheEntry.checksumSource = item.checksumSource;
                            cacheEntry.size = item.size;
                            cacheEntry.checksum = item.checksum;
                            cacheEntry.criteria = item.categories;
                            cacheEntry.category = item.category;

                            cache.putEntry(cacheEntry);
                        }
                        else
                        {
                            TraceLogger.info("Item is invalid");
                        }
                    }
    
                    // Declared entries survive the next removeUndeclared() in cleanCache().
                    if(cacheEntry != null)
                        cache.markDeclared(item.id);
                }
                else
                {
                    // Without a cache the same read is done, but nothing is stored or marked.
                    StringBuilder builder = new StringBuilder();
                    StringBuilder categories = new StringBuilder();
                    ResultHolder result = null;
                    ByteArrayOutputStream criteria = new ByteArrayOutputStream();
            
                    try
                    {
                        result = readObject(item.id, categories, builder, criteria);
                    }
                    catch(Exception e)
                    {
                        // If CalendarCompat is enabled, record the error in the
                        // current result and abort the operation.
                        
                        if(CalendarCompat.getInstance().enabled)
                        {
                            if(app.sync.core.ResultHolder.getInstance().getResult().isSuccess())
                            {
                                app.sync.core.ResultHolder.getInstance().getResult().objectType = getObjectType();
                                app.sync.core.ResultHolder.getInstance().getResult().code = 53;
                                app.sync.core.ResultHolder.getInstance().getResult().addParameter(getAdapter().getItemName(item.id));
                            }
                            
                            throw(e);
                        }                        
                        
                        TraceLogger.errorWithException("An error occurred while getting object checksum and categories", e);
                        
                        item.valid = false;

                        try
                        {
                            item.description = getAdapter().getItemName(item.id);
                        }
                        catch(Exception e2)
                        {
                            TraceLogger.errorWithException("Cannot get description for item which failed to be enumerated", e);
                        }
                    }
                    
                    if(item.valid)
                    {
                        // Remember the description, the size on device, the checksum and the categories.
                        
                        item.description = builder.toString();
                        item.category = categories.toString();
                        item.size = result.startTime;
                        item.checksum = result.data;
                        item.categories = criteria.toByteArray();
                    }
                    else
                    {
                        TraceLogger.info("Item is invalid");
                    }
                }
                
                // If CalendarCompat is enabled, select the item only if its folder is included.
                boolean shouldSelectItem = !CalendarCompat.getInstance().enabled || isIncluded(item.category);
                
                // With CalendarCompat disabled every item is selected, invalid ones included, and
                // counted in the return value.
                if(shouldSelectItem)
                {
                    item.selected = true;
                    objectsSelected++;
    
                    // Observers and delayed checks are set up only for selected items.
                    if(registerCheckpoints)
                    {
                        store.registerObservers(item.id);
                        store.scheduleDelayed(item.id);
                    }
                }
                else
                    item.selected = false;
            }
    
            // Reached only after every entry has been read. An exception skips it but still runs
            // the finally block.
            getAdapter().resetIndex();
        }
        catch(Exception e)
        {
            // Errors are not caught if we don't manage to enumerate identifiers. If this happens,
            // there is not much we can do anyway.
            
            throw(e);
        }
        finally
        {
            // Update the accounts again.
            
            updateAccounts();
        }

        return(objectsSelected);
    }

    //========================================================================
    // Read an object already present on device and refresh its cache entry.
    //========================================================================
    UpdateResult createFromObject(HierarchyLevel level, String folderId, String parentId, long objectId) throws Exception
    {
        // Store the current accounts.
        
        updateAccounts();
        
        // Read the object.

        FolderHandler.ItemData item = getAdapter().readItem(objectId);
        // The object must implement Digestible, or the cast below throws ClassCastException.
        UpdateResult updateResult = new UpdateResult(item);

        // Apply folder mode before getting item short description.

        if(CalendarCompat.getInstance().enabled && getSettings().isFolderModeUsed())
        {
            String folderPath = applyFolderMode(getAdapter().getKey(updateResult.object));

            getAdapter().setStatus(updateResult.object, folderPath);

            updateResult.folderPath = folderPath;
            updateResult.displayPath = folderPath;
        }
        
        // Get short description.

        updateResult.shortDescription = updateResult.object.getShortDescription();

        // Get checksum and last update time.

        updateResult.result = new ResultHolder();
        // startTime holds the object version here. It is compared with cacheEntry.size below.
        updateResult.result.startTime = updateResult.object.getVersion();

        Digestible digestable = (Digestible)updateResult.object;

        updateResult.result.data = DigestBuilder.computeDigest(digestable);
        updateResult.criteria = updateResult.object.serializeToBytes();

        // Store in cache the checksum, the last modification time, the
        // description and the size on device.

        if(cache != null)
        {
            CacheEntry cacheEntry = cache.getEntry(objectId);

            // Only an existing entry is updated. No entry is created here.
            if(cacheEntry != null)
            {
                // Update the entry, but only if necessary.

                boolean modified = (cacheEntry.size != updateResult.result.startTime);
                
                // Cheap checks come first. Criteria and checksumSource are never compared; they
                // are rewritten only when something else differs.
                if(!modified)
                    modified = !Arrays.equals(cacheEntry.checksum, updateResult.result.data);

                // The category is the adapter's raw key, not the folder-mode path computed above.
                String category = getAdapter().getKey(updateResult.object);
                
                if(!modified)
                    modified = !StringUtils.equalsNullSafe(cacheEntry.category, category) ||
                               !StringUtils.equalsNullSafe(cacheEntry.description, updateResult.shortDescription);

                if(modified)
                {
                    cacheEntry.description = updateResult.shortDescription;
                    cacheEntry.size = updateResult.result.startTime;
                    cacheEntry.checksum = updateResult.result.data;
                    cacheEntry.criteria = updateResult.criteria;
                    cacheEntry.category = category;
                    cacheEntry.checksumSource = item.version;

                    cache.putEntry(cacheEntry);
                }
            }
        }

        // In case we are dealing with a group, the status is not written
        // back to database. Save the new status.
        // Do this only if CalendarCompat is not enabled.
        
        if(!CalendarCompat.getInstance().enabled && level == HierarchyLevel.Group)
            getAdapter().removeEntry(updateResult.object);

        // result and criteria are always filled here, whether or not a cache exists.
        return(updateResult);
    }

    //========================================================================
    // Store the cache and do other operations as synchronization ends.
    //========================================================================
    void finish()
    {
        // The store is cancelled before the adapter releases it. Declared flags are cleared so the
        // next cleanCache() starts with no marks.
        store.cancel();
        getAdapter().setNotificationPolicy(store);
        
        if(cache != null)
            cache.clearDeclaredFlags();
    }

    //========================================================================
    // When an initialization is issued after the authorization process
    // has finished, the adapter and cache are reset. Also, notify that we
    // are initialized.
    //========================================================================
    void onAuthorized()
    {
        // The adapter is finished before the cache is cleaned. initialized becomes true even if
        // cleaning fails, since cleanCache() never throws.
        TraceLogger.warning("Initializing " + ObjectTypeInfo.getFolderNameOf(getObjectType()) + " handler while authorized");
        
        getAdapter().finish();

        if(cache != null)
            cleanCache();
        
        initialized = true;
    }
    
    //========================================================================
    // Tell whether or not the cache is enabled.
    //========================================================================
    boolean isCacheEnabled()
    {
        return(cacheEnabled);
    }

    //========================================================================
    // Tell whether or not the handler is ready to function.
    //========================================================================
    boolean isInitialized()
    {
        return(initialized);
    }

    //========================================================================
    // Process a modification of a local item.
    //========================================================================
    public ResultHolder handleNotification(NotificationType type, SentinelLong localIdentifier, ObjectType objectType)
    {
        ResultHolder summary = new ResultHolder();

        // With a cache, the summary comes from the refreshed entry. Without one, it comes straight
        // from the adapter.
        if(cache != null)
        {
            switch(type)
            {
                case NOTIFICATION_CREATED:
                case NOTIFICATION_CHANGED:
                {
                    // Store the new object in the cache.

                    storeObject(localIdentifier.value);

                    CacheEntry cacheEntry = cache.getEntry(localIdentifier.value);

                    // Same mapping as the cache entry: endTime holds checksumSource, startTime
                    // holds size, data holds the checksum.
                    summary.endTime = cacheEntry.checksumSource;
                    summary.startTime = cacheEntry.size;
                    summary.data = cacheEntry.checksum;

                    break;
                    }

                case NOTIFICATION_DELETED:
                {
                    // A deletion returns an empty summary.
                    cache.removeEntry(localIdentifier.value);

                    break;
                    }

                default:
                {
                    TraceLogger.error("Unexpected notification type (" + type.ordinal() +
                                      ") when treating notification");

                    break;
                    }
            }
        }
        else
        {
            // The objectType argument is not read on either path.
            summary = getCacheItem(localIdentifier.value);
        }
        
        return(summary);
    }

    //========================================================================
    // Commit pending operations to database.
    //========================================================================
    void commit()
    {
        getAdapter().finish();
    }

    //========================================================================
    // Store an object into the cache. Used in handleNotification().
    //========================================================================
    void storeObject(long objectId)
    {
        StringBuilder builder = new StringBuilder();
        StringBuilder categories = new StringBuilder();
        ByteArrayOutputStream criteria = new ByteArrayOutputStream();

        // The cache must not be null. A read exception propagates and nothing is stored.
        ResultHolder obj = readObject(objectId, categories, builder, criteria);
        CacheEntry cacheEntry = new CacheEntry();

        cacheEntry.id = objectId;
        cacheEntry.objectType = getObjectType();
        cacheEntry.description = builder.toString();
        cacheEntry.checksumSource = obj.endTime;
        cacheEntry.size = obj.startTime;
        cacheEntry.checksum = obj.data;
        cacheEntry.criteria = criteria.toByteArray();
        cacheEntry.category = categories.toString();

        cache.putEntry(cacheEntry);
    }
}
