/*
 * Supplies SyncSettings values for the contact side. The default account and the account list come
 * from the Preference singleton, while the server list and both category flags come from the
 * ServerPreference singleton. setAccount writes the same Preference field that getAccount reads,
 * so the next getAccount call returns the new account. First-folder mode is always false.
 */
package app.sync.core;

import com.lanreto.birdiesync.object.ServerPreference;
import com.lanreto.birdiesync.synchronizer.Preference;
import com.lanreto.birdiesync.synchronizer.SynchronizedAccount;

import java.util.List;

/**
 * Settings for contact accounts and the address book list. Unlike SecondarySyncSettings,
 * isFolderModeUsed returns true here.
 */
public class PrimarySyncSettings extends SyncSettings
{
	@Override
	public
	SynchronizedAccount
	getAccount()
	{
		return Preference.getInstance().defaultContactAccount;
	}

	@Override
	public
	List
	getAccounts()
	{
		return Preference.getInstance().contactAccounts;
	}

	@Override
	public
	List
	getServerList()
	{
		// Returns the shared list itself, so a caller that changes it changes the stored
		// preference.
		return ServerPreference.getInstance().addressBookList;
	}
	
	@Override
	public
	boolean
	isFolderModeUsed()
	{
		return true;
	}
	
	@Override
	public
	boolean
	isFirstFolderMode()
	{
		return false;
	}
	
	@Override
	public
	boolean
	isLinkedToCategory()
	{
		return ServerPreference.getInstance().isAddressBookLinkedToCategory;
	}
	
	@Override
	public
	boolean
	isUnmatchedCategoryExcluded()
	{
		return ServerPreference.getInstance().isUnmatchedAddressBookCategoryExcluded;
	}

	@Override
	public
	void
	setAccount(SynchronizedAccount anAccount)
	{
		Preference.getInstance().defaultContactAccount = anAccount;
	}

}
