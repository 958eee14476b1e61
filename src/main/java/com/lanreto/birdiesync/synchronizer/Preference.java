/*
 * Holds the process-wide synchronizer settings in a lazily created singleton built on Archive.
 * serializeWithName writes each setting under a named key inside one tag, and onDeserialized reads
 * the same keys back, replacing missing default accounts with new ones. The copy constructor
 * duplicates only the connection and credential settings.
 */
package com.lanreto.birdiesync.synchronizer;

import com.lanreto.birdiesync.tool.Archive;

import java.util.ArrayList;
import java.util.List;

public class Preference extends Archive {
    // Singleton
    private static Preference instance;

    /**
     * volatile covers only the field references; it does not guard the contents of the lists or
     * arrays they point to.
     */
    public volatile String applicationId = new String();
    public volatile String currentHostAddress = new String();
    public volatile List hostAddresses = new ArrayList();
    public volatile byte[] password = new byte[]{};
    public volatile String userName = new String();
    public volatile byte[] userPassword = new byte[]{};
    public volatile List contactAccounts = new ArrayList();
    public volatile SynchronizedAccount defaultContactAccount = new SynchronizedAccount();
    public volatile List eventAccounts = new ArrayList();
    public volatile SynchronizedAccount defaultEventAccount = new SynchronizedAccount();
    public volatile boolean isLegacyModeEnabled;
    public volatile boolean isHostDiscoveryEnabled;
    public volatile boolean isAutomaticConnection;


    Preference() {
        defaultContactAccount = new SynchronizedAccount();
        defaultEventAccount = new SynchronizedAccount();
        isLegacyModeEnabled = false;
    }

    public static synchronized Preference getInstance() {
        if (instance == null) {
            instance = new Preference();
        }

        return instance;
    }

    @Override
    public void onDeserialized() throws Exception {
        super.onDeserialized();
        applicationId = readString("applicationId");
        currentHostAddress = readString("currentHostAddress");
        hostAddresses = readList("hostAddressList");
        password = readBytes("password");
        userName = readString("userName");
        userPassword = readBytes("userPassword");
        contactAccounts = (List)readList("contactAccountList");
        // The current default account is passed as the template for reading; a null result is
        // replaced by a fresh account, so this field is never left null here.
        defaultContactAccount =
            (SynchronizedAccount)readObjectLike("defaultContactAccount", defaultContactAccount);
        if (defaultContactAccount == null) {
            defaultContactAccount = new SynchronizedAccount();
        }
        eventAccounts = (List)readList("eventAccountList");
        defaultEventAccount = (SynchronizedAccount)readObjectLike("defaultEventAccount", defaultEventAccount);
        if (defaultEventAccount == null) {
            defaultEventAccount = new SynchronizedAccount();
        }

        isHostDiscoveryEnabled = readBoolean("isHostDiscoveryEnabled");
        isLegacyModeEnabled = readBoolean("isLegacyModeEnabled");
        isAutomaticConnection = readBoolean("isAutomaticConnection");
    }

    @Override
    public void serializeWithName(String name) throws Exception {
        // Key names must match those read in onDeserialized; the list keys differ from the field
        // names, for example "hostAddressList" for hostAddresses.
        this.openTag(name);
        writeString("applicationId", applicationId);
        writeString("currentHostAddress", currentHostAddress);
        writeList("hostAddressList", hostAddresses);
        writeBytes("password", password);
        writeString("userName", userName);
        writeBytes("userPassword", userPassword);
        writeList("contactAccountList", contactAccounts);
        writeNested("defaultContactAccount", defaultContactAccount);
        writeList("eventAccountList", eventAccounts);
        writeNested("defaultEventAccount", defaultEventAccount);
        writeBoolean("isHostDiscoveryEnabled", isHostDiscoveryEnabled);
        writeBoolean("isLegacyModeEnabled", isLegacyModeEnabled);
        writeBoolean("isAutomaticConnection", isAutomaticConnection);
        this.closeTag();
    }

    /**
     * Strings and byte arrays are copied, and each host address is copied through HostAddress's
     * copy constructor (every element must be a HostAddress). The account lists and default
     * accounts keep their initializer values.
     */
    Preference(Preference another) {
        applicationId = new String(another.applicationId);
        currentHostAddress = new String(another.currentHostAddress);
        for (Object item : another.hostAddresses) {
            HostAddress hostAddress = (HostAddress)item;
            hostAddresses.add(new HostAddress(hostAddress));
        }
        password = another.password.clone();
        userName = new String(another.userName);
        userPassword = another.userPassword.clone();
        isHostDiscoveryEnabled = another.isHostDiscoveryEnabled;
        isLegacyModeEnabled = another.isLegacyModeEnabled;
        isAutomaticConnection = another.isAutomaticConnection;
    }
}
