/*
 * Synchronizes contacts by plugging a contact store, a contact provider adapter and primary
 * settings into ObjectSyncHandler. Checksums are used and changes are always applied, never
 * dry-run.
 */
package com.lanreto.birdiesync.synchronizer;

import app.sync.core.ObjectType;
import app.sync.core.PrimarySyncSettings;
import app.sync.core.SyncSettings;

public class ContactSyncHandler extends ObjectSyncHandler {
    ContactProviderSynchronizer adapter = new ContactProviderSynchronizer();
    PrimarySyncSettings settings = new PrimarySyncSettings();

    @Override
    SyncBase getStore() {
        return this.store;
    }

    @Override
    FolderHandler getAdapter() {
        return this.adapter;
    }

    @Override
    ObjectType getObjectType() {
        return ObjectType.CONTACT_OBJECT_TYPE;
    }

    @Override
    SyncSettings getSettings() {
        return settings;
    }

    @Override
    boolean usesChecksums() {
        return true;
    }

    @Override
    boolean isDryRun() {
        return false;
    }

    /**
     * Sets the store and cache fields, which are inherited rather than declared here, so getStore
     * returns the ContactSynchronizer created here.
     */
    ContactSyncHandler() {
        this.store = new ContactSynchronizer();
        this.cache = new SyncEntryMap(ObjectType.CONTACT_OBJECT_TYPE, true);
    }
}
