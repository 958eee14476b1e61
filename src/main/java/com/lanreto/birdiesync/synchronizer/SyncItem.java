package com.lanreto.birdiesync.synchronizer;

//----------------------------------------------------------------------------
// This objects holds the X-ref between a device item and its checksum.
//----------------------------------------------------------------------------
public class SyncItem
{
    //------------------------------------------------------------------------
    // The object identifier.
    //------------------------------------------------------------------------
    public long id;

    //------------------------------------------------------------------------
    // The value compared with the cache entry to detect changes.
    //------------------------------------------------------------------------
    public long checksumSource;

    //------------------------------------------------------------------------
    // The object size.
    //------------------------------------------------------------------------
    public long size;

    //------------------------------------------------------------------------
    // The object checksum.
    //------------------------------------------------------------------------
    public byte[] checksum;

    //------------------------------------------------------------------------
    // The object matching criteria.
    //------------------------------------------------------------------------
    public byte[] categories;

    //------------------------------------------------------------------------
    // The object category description.
    //------------------------------------------------------------------------
    public String category;

    //------------------------------------------------------------------------
    // The object description, for reporting.
    //------------------------------------------------------------------------
    public String description;

    //------------------------------------------------------------------------
    // The object name.
    //------------------------------------------------------------------------
    public String name;

    //------------------------------------------------------------------------
    // True if the object has been selected for synchronization.
    //------------------------------------------------------------------------
    boolean selected;

    //------------------------------------------------------------------------
    // True if the object could be read properly.
    //------------------------------------------------------------------------
    boolean valid;

    //========================================================================
    // Create an object.
    //========================================================================
    public SyncItem()
    {
        // An item is valid until a read fails. syncFolder() then sets valid to false and keeps the
        // item with only its name. selected starts false, and syncFolder() sets it for each item.
        // ObjectSyncHandler.nextItem() skips every item left unselected. All other fields stay at
        // Java defaults (0 or null) until syncFolder() fills them from the cache or from a fresh
        // read.
        valid = true;
    }
}
