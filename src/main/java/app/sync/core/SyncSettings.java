/*
 * Declares the settings a synchronizer reads for one object type: a current account with a setter,
 * the list of accounts, a server list, and four flags on folder mode and category handling.
 * Subclasses supply every value.
 */
package app.sync.core;

import com.lanreto.birdiesync.synchronizer.SynchronizedAccount;

import java.util.List;

/**
 * The accounts and server folders that one object type synchronizes.
 */
public abstract class SyncSettings
{
	public abstract SynchronizedAccount getAccount();

	public abstract List getAccounts();

	public abstract List getServerList();

	public abstract boolean isFolderModeUsed();

	public abstract boolean isFirstFolderMode();

	public abstract boolean isLinkedToCategory();

	public abstract boolean isUnmatchedCategoryExcluded();

	public abstract void setAccount(SynchronizedAccount anAccount);
}
