/*
 * Manages which Android accounts a synchronizer works with. It ensures the app's own BirdieSync
 * account exists and loads the system accounts, flagging each as active or writable according to
 * the sync adapters for the subclass's authority. It also builds SQL selections over the chosen
 * account list. refreshAccounts must run before getFilteredAccounts or findAccountByKey, since
 * both read the systemAccounts and extraAccounts that it fills. selectedAccount is static and
 * shared by all instances, while setAccounts sets the list and primary account that buildSelection
 * and hasSyncEnabled read.
 */
package com.lanreto.birdiesync.synchronizer;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;

import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.StringUtils;
import com.lanreto.birdiesync.tool.TraceLogger;
import com.lanreto.birdiesync.tool.ValueHolder;

import java.util.ArrayList;
import java.util.Collection;

public abstract class SyncAccountBase {
	/**
	 * The accounts this synchronizer works on; buildSelection and hasSyncEnabled iterate it, so it
	 * must be set before they are called.
	 */
	ArrayList accounts;
	AccountIdentity primaryAccount;
	
	private static final AccountIdentity DEFAULT_ACCOUNT = new AccountIdentity("BirdieSync", "com.lanreto.birdiesync");
	/**
	 * Shared by all instances and set only by ensureAccount; it is volatile so that other threads
	 * see the new value.
	 */
	private static volatile AccountIdentity selectedAccount = null;
	private volatile ArrayList systemAccounts;
	private volatile ArrayList extraAccounts;
	
	static Anonymizer masker = new Anonymizer();
	
	SyncAccountBase() {
	}
	
	/**
	 * Uses the default account when it already exists, either among all accounts or among the
	 * app's own account type. Otherwise it creates the account, and sets up contact sync settings
	 * when contact permission is granted. Every branch ends with selectedAccount set to the
	 * default account.
	 */
	public static void ensureAccount() {
		AccountIdentity defaultAccount = DEFAULT_ACCOUNT;
		if (accountExists(defaultAccount))
			selectedAccount = defaultAccount;
		else {
			if (hasApplicationAccount())
				selectedAccount = defaultAccount;
			else {
				Account account = new Account("BirdieSync", "com.lanreto.birdiesync");
				AccountManager accountManager = AccountManager.get(AndroidHelper.getContext());
				
				accountManager.addAccountExplicitly(account, "ACCOUNT_PASSWORD_PLACEHOLDER", null);
				
				if (ContactProviderSynchronizer.hasContactPermissions())
					ContactAccountSynchronizer.ensureBirdieSyncSettings();
				
				selectedAccount = defaultAccount;
				TraceLogger.info("New BirdieSync account created");
			}
		}
	}
	
	public static void logAccountsInfo() {
		Context ctx = AndroidHelper.getContext();
		int c = ctx.checkCallingOrSelfPermission(Manifest.permission.GET_ACCOUNTS);
		
		if (c == PackageManager.PERMISSION_GRANTED)
			TraceLogger.info("Permission granted");
		else
			TraceLogger.info("Permission not granted: " + c);
		
    	AccountManager accountManager = AccountManager.get(AndroidHelper.getContext());
    	Account[] accounts = accountManager.getAccounts();
    
    	if (accounts.length == 0)
    		TraceLogger.info("Empty account list");
    	
    	for (Account account : accounts)
    		TraceLogger.info("Account: name = " + maskAccountName(account.name, account.type) + ", type = " + account.type);
	}
	
	public static String maskAccountName(String name, String domain) {
		if (name == null)
			return null;
		
		if (!name.contains("@"))
			return name;
		
		String[] components = name.split("@");
		return masker.anonymize(components[0]) + "@" + components[1];
	}
	
	public static AccountIdentity getSelectedAccount() {
		return selectedAccount;
	}
		
	abstract String getAuthority();
	abstract boolean isSyncEnabled();
	
	/**
	 * Returns the first sync adapter registered for both the account type and the authority, or
	 * null if there is none.
	 */
	static SyncAdapterType findSyncAdapterType(String accountType, String authority) {
		SyncAdapterType[] types = ContentResolver.getSyncAdapterTypes();
		
		for (SyncAdapterType type : types) {
			if (accountType.equals(type.accountType) && type.authority != null && type.authority.equals(authority))
				return type;
		}
		
		return null;
	}
	
	static boolean containsAccount(Collection accounts, AccountIdentity account) {
		for (Object el : accounts) {
			AccountIdentity account2 = (AccountIdentity)el;
			if (account2.matches(account))
				return true;
		}
		return false;
	}

	/**
	 * Compares name and type exactly on raw system accounts, without converting them to
	 * AccountIdentity.
	 */
	static boolean hasAccount(Account[] accounts, AccountIdentity account) {
		boolean found = false;
    	for (Account curAccount : accounts) {
    	    if (curAccount.name.equals(account.name) && curAccount.type.equals(account.type)) {
    	        found = true;
    	        break;
    	    }
    	}
    	
    	return found;
	}
	
	static boolean hasApplicationAccount() {
		AccountManager accountManager = AccountManager.get(AndroidHelper.getContext());
    	Account[] accounts = accountManager.getAccountsByType("com.lanreto.birdiesync");
    	boolean found = false;
    	for (Account account : accounts) {
        	TraceLogger.info("Found application account: " + account.name);
    	    if (account.name.equals("BirdieSync")) {
    	        found = true;
    	        break;
    	    }
    	}
    	
    	return found;
	}
	
	static boolean accountExists(AccountIdentity account) {
    	AccountManager accountManager = AccountManager.get(AndroidHelper.getContext());
    	Account[] accounts = accountManager.getAccounts();
    	
    	return hasAccount(accounts, account);
	}
	
	void setSingleAccount(AccountIdentity account) {
		ArrayList accountList = new ArrayList();
		accountList.add(account);
		setAccounts(accountList, account);
	}
	
	void setAccounts(ArrayList accounts, AccountIdentity primaryAccount) {
		this.accounts = accounts;
		this.primaryAccount = primaryAccount;	
	}
	
	void resetAccount() {
		setSingleAccount(getSelectedAccount());
	}
	
	/**
	 * Decides whether an account can hold data for getAuthority and, through writable, whether
	 * that data can be uploaded. The selected account is always active and writable. Otherwise, an
	 * adapter for the account's type and this authority makes it active, writable as far as the
	 * adapter supports uploading. A type that has adapters but none for this authority is
	 * inactive, and a type with no adapter at all counts as active and writable.
	 */
	boolean checkAccountAuthority(Account account, ValueHolder<Boolean> writable) {
		AccountIdentity accountId = AccountIdentity.fromAccount(account);
		
		if (getSelectedAccount() != null && accountId.matches(getSelectedAccount())) {
			writable.setValue(true);
			return true;
		}
		
		SyncAdapterType[] syncAdapterTypes = ContentResolver.getSyncAdapterTypes();
		boolean found = false;
		
		// Loop over the sync adapters in the system.
		for (SyncAdapterType sat : syncAdapterTypes) {
			if (account.type.equals(sat.accountType)) {
				found = true;
				if (sat.authority != null && sat.authority.equals(getAuthority())) {
					writable.setValue(sat.supportsUploading());
					return true;
				}
			}
		}
		
		writable.setValue(true);
		return !found;
	}
	
	public void logAuthorityAccounts() {
    	AccountManager accountManager = AccountManager.get(AndroidHelper.getContext());
    	Account[] accounts = accountManager.getAccounts();
    	
    	for (Account account : accounts) {
    		ValueHolder<Boolean> writable = new ValueHolder<>(true);
    		
    		if (checkAccountAuthority(account, writable))
    			TraceLogger.info("Account for authority " + getAuthority() + ": name = " + maskAccountName(account.name, account.type) + ", type = " + account.type + ", read only = " + !writable.getValue());
    	}
	}
	
	AccountIdentity findAccountByKey(String key) {
		ArrayList possibleAccounts = getFilteredAccounts(true, true, true, true);
		
		for (Object obj : possibleAccounts) {
			AccountIdentity possibleAccount = (AccountIdentity)obj;
			
			if (possibleAccount.describe().equals(key))
				return possibleAccount;
		}
		
		return null;
	}
	
	/**
	 * Returns every system account, each flagged active and enabled by checkAccountAuthority; the
	 * filtering happens later, in getFilteredAccounts.
	 */
	ArrayList loadAccounts() {
		AccountManager accountManager = AccountManager.get(AndroidHelper.getContext());
    	Account[] accounts = accountManager.getAccounts();
    	
    	ArrayList filteredAccounts = new ArrayList();
    	for (Account account : accounts) {
    		AccountIdentity fa = new AccountIdentity(account.name, account.type);
    		ValueHolder<Boolean> writable = new ValueHolder<>(true);
    		
    		fa.active = checkAccountAuthority(account, writable);
    		fa.enabled = writable.getValue();
    		
			filteredAccounts.add(fa);
    	}
    	
    	return filteredAccounts;		
	}
	
	/**
	 * Joins one name clause and one type clause per account with OR. Two accounts give "(N1 AND T1
	 * OR N2 AND T2)", which SQL groups into pairs because AND binds tighter than OR. An empty list
	 * gives "(0)", which matches no rows.
	 */
	String buildSelection(String columnName, String accountName) {
		String selection = "";
		
		for (Object object : accounts) {
			AccountIdentity identity = (AccountIdentity)object;
			
			if (selection.length() > 0)
				selection += " OR ";

			selection += AndroidHelper.whereClause(columnName, identity.name) + " AND " + AndroidHelper.whereClause(accountName, identity.type);
		}
		
		if (StringUtils.isNullOrEmpty(selection))
			selection = "0";
		
		return "(" + selection + ")";
	}
	
	/**
	 * Builds a new list from systemAccounts, optionally dropping the selected account and any
	 * account not marked active. In CalendarCompat mode it also drops accounts not marked enabled.
	 * It then appends extraAccounts and, when includeNone is set, puts AccountIdentity.EMPTY
	 * first. Iterating systemAccounts fails with a NullPointerException until refreshAccounts has
	 * filled it.
	 */
	ArrayList getFilteredAccounts(boolean includeCurrent, boolean includeNone, boolean addExtra, boolean onlyWritable) {
		ArrayList fa = new ArrayList();
		
		for (Object o : systemAccounts) {
			AccountIdentity ai = (AccountIdentity)o;

			if (!includeCurrent && getSelectedAccount() != null && getSelectedAccount().matches(ai))
				continue;
			if (onlyWritable && !ai.active)
				continue;
			if (CalendarCompat.getInstance().enabled && !ai.enabled)
				continue;

			fa.add(ai);
		}
    	
		if (addExtra && extraAccounts != null)
			fa.addAll(extraAccounts);
		
		if (includeNone)
			fa.add(0, AccountIdentity.EMPTY);		
		
		return fa;
	}
	
	AccountIdentity getPrimaryAccount() {
		return primaryAccount;
	}
	
	AccountIdentity getDefaultAccount() {
		return null;
	}
	
	ArrayList getAccountList() {
		return accounts;
	}
	
	protected abstract ArrayList getExtraAccounts();

	/**
	 * When sync is disabled, both lists become empty rather than null, so later filtering yields
	 * at most the optional empty entry.
	 */
	void refreshAccounts() {
		if (isSyncEnabled()) {
			systemAccounts = loadAccounts();
			extraAccounts = getExtraAccounts();
		} else {
			systemAccounts = new ArrayList();
			extraAccounts = new ArrayList();
		}
	}
	
	void refreshSystemAccounts() {
		systemAccounts = loadAccounts();
	}
	
	boolean isReadOnly(AccountIdentity account) {
		return isReadOnlyType(account.type);
	}	
	
	/**
	 * A type is read-only only when an adapter for this authority exists and does not support
	 * uploading; null or unmatched types count as writable.
	 */
	boolean isReadOnlyType(String type) {
    	if (type == null)
    		return false;
    	
		SyncAdapterType sat = findSyncAdapterType(type, getAuthority());
		if (sat != null && !sat.supportsUploading())
			return true;
		
		return false;
	}

	/**
	 * True when the current account list contains an empty account entry.
	 */
	boolean hasSyncEnabled() {
		for (Object object : accounts) {
			AccountIdentity identity = (AccountIdentity)object;
			if (identity.isEmpty())
				return true;
		}
		
		return false;
	}
}
