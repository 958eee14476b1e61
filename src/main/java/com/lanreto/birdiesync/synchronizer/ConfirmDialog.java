/*
 * Shows a yes/no or single-OK confirmation dialog. When a preference key is given, its remember
 * checkbox can store that key as true in the BirdieSync preferences, after which isNotDismissed
 * reports false. The constructor closes an optional BlockingGate, and dismissDialog, which every
 * button runs, reopens it. setMessage, setDetail and setLinksClickable must be called before the
 * first show, because createDialog copies those values into the views only once.
 */
package com.lanreto.birdiesync.synchronizer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanreto.birdiesync.tool.BlockingGate;

public class ConfirmDialog {
	private Activity activity;
	private String prefKey;
	private String message;
	private CharSequence detail;
	private BlockingGate callback;
	private Dialog dialog;
	private CheckBox rememberBox;
	private boolean twoButtons;
	private ResultListener listener;
	private boolean linksClickable;
	
	public interface ResultListener {
		void onResult(boolean result);
	}
	
	/**
	 * The gate is closed here at construction and is reopened only by dismissDialog.
	 */
	public ConfirmDialog(Activity activity, String prefKey, BlockingGate callback, boolean twoButtons, ResultListener listener) {
		this.activity = activity;
		this.prefKey = prefKey;
		this.callback = callback;
		if (callback != null)
			callback.setOpen(false);
		this.twoButtons = twoButtons;
		this.listener = listener;
	}
	
	/**
	 * Returns true until a dialog with this key has been closed with its checkbox ticked; an unset
	 * key reads as false, so the default is to show.
	 */
	static boolean isNotDismissed(String prefKey) {
		SharedPreferences prefs = AndroidHelper.getContext().getSharedPreferences("BirdieSync", Context.MODE_PRIVATE);
		return !prefs.getBoolean(prefKey, false);
	}
	
	public Dialog createDialog() {	
		dialog = new Dialog(activity);
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	// Back cannot close the dialog, so every close goes through a button and dismissDialog,
    	// which reopens the gate.
    	dialog.setCancelable(false);
		dialog.setContentView(R.layout.confirm_dialog);
		
		rememberBox = (CheckBox)dialog.findViewById(R.id.remember_checkbox);
		if (prefKey == null)
			rememberBox.setVisibility(View.GONE);
		else {
            // Adds 10 dp of left padding converted to pixels and rounded; at density 2.0 that is
            // (int)(20 + 0.5) = 20 px.
            float scale = activity.getResources().getDisplayMetrics().density;
			rememberBox.setPadding(rememberBox.getPaddingLeft() + (int)(scale * 10.0f + 0.5f), rememberBox.getPaddingTop(), rememberBox.getPaddingRight(), rememberBox.getPaddingBottom());
		}
		
		Button positiveButton = (Button)dialog.findViewById(R.id.positive_button);
		Button negativeButton = (Button)dialog.findViewById(R.id.negative_button);
		if (twoButtons) {
			positiveButton.setText(R.string.yes);
			positiveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                	dismissDialog();
                    if (listener != null)
                    	listener.onResult(true);
                }
			});
			negativeButton.setText(R.string.no);
			negativeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                	dismissDialog();
                    if (listener != null)
                    	listener.onResult(false);
                }
			});
		} else {
			// In one-button mode the whole negative-button container is hidden, and the positive
			// button keeps the text from its layout.
			LinearLayout layout = (LinearLayout)dialog.findViewById(R.id.negative_button_layout);
			layout.setVisibility(View.GONE);
			positiveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                	dismissDialog();
                    if (listener != null)
                    	listener.onResult(true);
                }
			});
		}
		     
        TextView tv1 = (TextView)dialog.findViewById(R.id.title_text);
        tv1.setText(message);
        TextView tv2 = (TextView)dialog.findViewById(R.id.message_text);
        tv2.setText(detail);
        
        tv2.setLinksClickable(linksClickable);
        // LinkMovementMethod is needed for links in the detail text to respond to taps.
        if (linksClickable) {
        	tv2.setMovementMethod(LinkMovementMethod.getInstance());
        	tv2.setLinkTextColor(Color.parseColor("#9CBDFF"));
        }
        
        return dialog;
	}
	
	void dismissDialog() {
    	// Only a ticked checkbox stores the key, and commit writes it synchronously before the
    	// gate is reopened.
    	if (prefKey != null && rememberBox.isChecked()) {
            SharedPreferences prefs = activity.getSharedPreferences("BirdieSync", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(prefKey, true);
            edit.commit();
    	}
		
		if (callback != null)
			callback.setOpen(true);
		// The isShowing check avoids dismissing a dialog that is not on screen.
		if (dialog.isShowing())
			dialog.dismiss();
	}
	
	void setLinksClickable(boolean value) {
		linksClickable = value;
	}
	
	void setDetail(CharSequence value) {
		detail = value;
	}
	
	void setMessage(String value) {
		message = value;
	}
	
	public void show() {
		// The dialog is built once on first show and then reused, so text set after that first
		// show does not appear.
		if (dialog == null)
			createDialog();
		dialog.show();
	}
}
