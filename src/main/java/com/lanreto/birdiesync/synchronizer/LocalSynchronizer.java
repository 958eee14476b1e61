package com.lanreto.birdiesync.synchronizer;

import java.util.ArrayList;

/**
 * The accounts of the calendar side: the counterpart of ContactAccountSynchronizer for events.
 * Calendar accounts come from the account manager only.
 */
public class LocalSynchronizer extends SyncAccountBase {

	void initialize() {
		refreshAccounts();
	}

	@Override
	String getAuthority() {
		return CalendarManager.getAuthority();
	}

	@Override
	boolean isSyncEnabled() {
		return CalendarProviderSynchronizer.checkPermissions();
	}

	@Override
	protected ArrayList getExtraAccounts() {
		return new ArrayList();
	}
}
