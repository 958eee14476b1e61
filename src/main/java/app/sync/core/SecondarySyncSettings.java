/*
 * Supplies SyncSettings values for the event side. The default account and the account list come
 * from the Preference singleton, while the calendar list and both category flags come from the
 * ServerPreference singleton. setAccount writes the same Preference field that getAccount reads,
 * so the next getAccount call returns the new account. First-folder mode is also always false.
 */
package app.sync.core;

import com.lanreto.birdiesync.object.ServerPreference;
import com.lanreto.birdiesync.synchronizer.Preference;
import com.lanreto.birdiesync.synchronizer.SynchronizedAccount;

import java.util.List;

/**
 * Settings for event accounts and the event calendar list. Unlike PrimarySyncSettings,
 * isFolderModeUsed returns false here.
 */
public class SecondarySyncSettings extends SyncSettings
{
	@Override
	public
	SynchronizedAccount
	getAccount()
	{
		return Preference.getInstance().defaultEventAccount;
	}

	@Override
	public
	List
	getAccounts()
	{
		return Preference.getInstance().eventAccounts;
	}


	@Override
	public
	List getServerList()
	{
		// Returns the shared list itself, so a caller that changes it changes the stored
		// preference.
		return ServerPreference.getInstance().eventCalendarList;
	}
	
	@Override
	public
	boolean
	isFolderModeUsed()
	{
		return false;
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
		return ServerPreference.getInstance().isEventCalendarLinkedToCategory;
	}
	
	@Override
	public
	boolean
	isUnmatchedCategoryExcluded()
	{
		return ServerPreference.getInstance().isUnmatchedEventCalendarCategoryExcluded;
	}
	
	@Override
	public
	void
	setAccount(SynchronizedAccount anAccount)
	{
		Preference.getInstance().defaultEventAccount = anAccount;
	}

}
