/*
 * Plain record of an account's name, type, numeric id and identity.
 */
package com.lanreto.birdiesync.synchronizer;

public class AccountRecord {
    public String name;
    public String type;
    public long id;
    public AccountIdentity account;
}
