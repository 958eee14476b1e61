/*
 * Sync base for object types that only react to content changes. Subclasses register URIs with
 * addUri, setHandler creates the observer on that handler, and registerObservers and
 * unregisterObservers start and stop watching them. When the observer reports a change,
 * onContentChanged tells the callback set by setListener, passing the object type and a
 * notification kind. The remaining lifecycle methods do nothing.
 */
package com.lanreto.birdiesync.synchronizer;

import android.net.Uri;
import android.os.Handler;

import app.sync.core.ObjectType;
import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.TraceLogger;

import java.util.ArrayList;

public abstract class ContentChangeSync extends SyncBase implements ContentChangeListener {
    SyncCallback callback;

    /**
     * URIs collected by addUri. registerObservers reads the list once, so a URI added after
     * registration is observed only after the next unregister and register.
     */
    ArrayList uris = new ArrayList();

    UriChangeObserver notifier = null;
    /**
     * True while observers are registered; it keeps registerObservers from registering twice and
     * unregisterObservers from running when nothing is registered.
     */
    boolean changePending;

    protected ContentChangeSync(ObjectType objectType) {
        this.objectType = objectType;
    }

    ObjectType objectType;

    @Override
    void start() {
    }

    @Override
    void scheduleDelayed(long delay) {
    }

    @Override
    void performSync(SentinelLong what, boolean show, boolean optimization, SentinelLong seed, int fromVersion) {
    }

    @Override
    void cancel() {
    }

    @Override
    void setListener(SyncCallback parent) {
        callback = parent;
    }

    @Override
    void finish() {
    }

    @Override
    void stop() {
    }

    @Override
    void setHandler(Handler handler) {
        super.setHandler(handler);

        // setHandler must run before registerObservers, since the observer is created here.
        notifier = new UriChangeObserver(handler);
        notifier.setListener(this);
    }

    @Override
    void registerObservers(Long identifier) {
        if (changePending)
            return;

        for (Object uri : uris)
            notifier.observe((Uri)uri);

        changePending = true;
    }

    @Override
    void unregisterObservers(Long identifier) {
        if (!changePending)
            return;

        if (notifier == null)
            TraceLogger.error("Content change notifier null");

        notifier.unobserve();

        changePending = false;
    }

    protected void addUri(Uri uri) {
        uris.add(uri);
    }

    @Override
    public void onContentChanged() {
        if (callback != null) {
            boolean syncViaHTTP = CalendarCompat.getInstance().enabled;
            // A global notification is sent unless CalendarCompat is enabled, in which case the
            // kind is NOTIFICATION_NONE; a SentinelLong of -1 goes with it.
            NotificationType notification = syncViaHTTP ? NotificationType.NOTIFICATION_NONE : NotificationType.NOTIFICATION_GLOBAL;
            callback.onSyncResult(notification, new SentinelLong(-1L), objectType);
        }
    }
}
