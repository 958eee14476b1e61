/*
 * Exposes a sync adapter to the Android sync framework through this bound service. onPerformSync
 * has an empty body, so a sync request returns without doing any work.
 */
package com.lanreto.birdiesync.synchronizer;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

public class SyncAdapterService extends Service {
    private static class SyncAdapter extends AbstractThreadedSyncAdapter {
        public SyncAdapter(Context context) {
            // true asks the framework to initialize the adapter automatically.
            super(context, true);
        }

        @Override
        public void onPerformSync(Account account,
                                  Bundle extas,
                                  String authority,
                                  ContentProviderClient provider,
                                  SyncResult syncResult) {

        }
    }

    /**
     * Static, so every instance of the service shares one adapter, created with the first
     * service's context on the first bind and reused by later binds.
     */
    private static SyncAdapter syncAdapter;

    private SyncAdapter getSyncAdapter() {
        if (syncAdapter == null) {
            syncAdapter = new SyncAdapter(this);
        }

        return syncAdapter;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return getSyncAdapter().getSyncAdapterBinder();
    }
}
