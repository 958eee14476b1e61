/*
 * Shows alerts through the MainScreenUi listener and keeps, per DialogChannel, the dialogs it has
 * been told are open, so repeated alerts can be suppressed. showAlert records a dialog when the UI
 * reports it shown and drops it when the UI reports it dismissed. With no listener set, nothing is
 * shown. Cancelable alerts pass a BlockingGate to the UI and wait on it before returning.
 */
package com.lanreto.birdiesync.synchronizer;

import android.app.Dialog;

import com.lanreto.birdiesync.tool.BlockingGate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class DialogManager 
{
	/** Callback for UI */
    private MainScreenUi listener;
    
    /** Shown dialogs by channel */
    private HashMap dialogs = new HashMap();
    
    private boolean hasDialog(DialogChannel channel, String title, String message) {
    	ArrayList list = (ArrayList) dialogs.get(channel);
    	if (list == null) return false;
    	Iterator it = list.iterator();
    	while (it.hasNext()) { 
    		DialogHolder item = (DialogHolder) it.next();
    		// A match needs equal title and equal message; detail is not compared.
    		if (item.title.equals(title) && item.message.equals(message)) return true;
    	}
    	return false;
    }
    
    
    void dismissAll(DialogChannel channel, boolean canCancel) {
    	ArrayList list = (ArrayList) dialogs.get(channel);
    	if (list == null) return;
    	Iterator it = list.iterator();
    	while (it.hasNext()) { 
    		DialogHolder item = (DialogHolder) it.next();
    		// With canCancel false every recorded dialog qualifies; with true, only cancelable
    		// ones.
    		if (!canCancel || item.cancelable) {
    			if (listener != null) listener.showDialog(item.dialog);
    		}
    	}
    }

    void showAlert(final DialogChannel channel, final String title, final String message, final String detail, final boolean cancelable) {
        if (listener == null) return;
        // Duplicates are filtered only for non-cancelable alerts; cancelable ones always go
        // through.
        if (!cancelable && hasDialog(channel, title, message)) return;
        BlockingGate monitor = null; 
        if (cancelable) monitor = new BlockingGate();
        
        // Any channel other than Default first hands its recorded dialogs to dismissAll.
        if (channel != DialogChannel.Default) dismissAll(channel, false);
        this.listener.showHostDialog(channel, title, message, detail, monitor, new MainScreenUi.DialogListener() {
			public void onShown(Dialog dialog) {
				ArrayList list = (ArrayList) dialogs.get(channel);
				if (list == null) {
					list = new ArrayList();
					dialogs.put(channel, list);
				}
				DialogHolder child = new DialogHolder();
				child.channel = channel;
				child.title = title;
				child.message = message;
				child.detail = detail;
				child.cancelable = cancelable;
				child.dialog = dialog;
				list.add(child);
			}

			public void onDismissed(Dialog dialog) {
				ArrayList list = (ArrayList) dialogs.get(channel);
				if (list == null) return;
		    	Iterator it = list.iterator();
		    	while (it.hasNext()) { 
		    		DialogHolder item = (DialogHolder) it.next();
		    		// Matched by identity. Returning right after remove keeps the iterator from
		    		// stepping over the changed list.
		    		if (item.dialog == dialog) {
		    			list.remove(item);
		    			return;
		    		}
		    	}
			} 
        });
        if (cancelable) { 
	        try {
				// An interrupt is swallowed and showAlert returns; an abort is rethrown as
				// IllegalStateException.
				monitor.await();
			} catch (InterruptedException e) {
				// Nothing
			} catch (BlockingGate.AbortedException e) {
				throw new IllegalStateException("Custom alert termination condition state interrupted");
			}
        }
    }
    
    void setListener(MainScreenUi value) {
        listener = value;
    }
}
