/*
 * Public fields holding one record's row id, system id, account details and name.
 */
package com.lanreto.birdiesync.synchronizer;

public class SyncRecord {
    public Long rowId;
    public String systemId;
    public String accountType;
    public String accountName;
    public String name;
    public AccountIdentity type;
}
