/*
 * Maps contact names to and from ids, and inserts new contact records for an account.
 */
package com.lanreto.birdiesync.synchronizer;

public interface ContactIdResolver {
    String findNameById(long targetId) throws SyncException;
    long findIdByKey(AccountIdentity accountIdentity, String userName) throws SyncException;
    long insertRecord(AccountIdentity accountIdentity, String name) throws Exception;
}
