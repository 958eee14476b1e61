package com.lanreto.birdiesync.synchronizer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.lanreto.birdiesync.tool.BlockingGate;

//----------------------------------------------------------------------------
// This class handles the interaction with a dialog, blocking until the
// dialog is dismissed or cancelled.
//----------------------------------------------------------------------------
public abstract class WaitDialogTask implements Runnable, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener
{
    //------------------------------------------------------------------------
    // The activity which launches the dialog.
    //------------------------------------------------------------------------
    protected Activity activity;

    //------------------------------------------------------------------------
    // A thread waiter which blocks until the dialog has been dismissed.
    //------------------------------------------------------------------------
    BlockingGate waiter;

    //------------------------------------------------------------------------
    // The dialog.
    //------------------------------------------------------------------------
    Dialog dialog;
    
    //========================================================================
    // Create the task.
    //========================================================================
    public WaitDialogTask()
    {
        // Prepare to await until the dialog is dismissed.
        
        waiter = new BlockingGate();
        // attachDialog() does not store the dialog, so this field stays null unless set elsewhere.
        dialog = null;
    }

    //========================================================================
    // Set the activity.
    //========================================================================
    void setActivity(Activity activityY)
    {
        activity = activityY;
    }

    //========================================================================
    // Attach this object as a dialog listener.
    //========================================================================
    void attachDialog(Dialog dialogY)
    {
        // Both listeners open the same gate, so whichever event comes first releases the waiting
        // thread.
        dialogY.setOnDismissListener(this);
        dialogY.setOnCancelListener(this);
    }
    
    //========================================================================
    // Wait the completion of the task.
    //========================================================================
    void awaitCompletion()
    {
        try
        {
            // Blocks the calling thread until the gate opens. Dialog callbacks arrive on the main
            // thread, so this must be called from another thread. On interruption or abort the
            // method returns as if the dialog had closed; an interruption keeps its flag set.
            waiter.await();
        }
        catch(InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        catch(BlockingGate.AbortedException e) {}
    }
    
    //========================================================================
    // Unblock the waiting thread when the dialog gets cancelled.
    //========================================================================
    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Cancelling also opens the gate, so a cancelled dialog releases the waiter like a
        // dismissed one.
        waiter.setOpen(true);
    }
    
    //========================================================================
    // Unblock the waiting thread when the dialog gets dismissed.
    //========================================================================
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Dismissal, including programmatic dismiss(), releases the waiting thread.
        waiter.setOpen(true);
    }
}
