/*
 * Shows a single-choice dialog of accounts for one object type and reports the chosen account, or
 * null, to a listener. show has the object type's handler prepare and refresh its accounts, then
 * drops accounts that hold no items. For each account it keeps, it appends matching entries to the
 * name, count and label lists. Tapping a row stores its index in selectedIndex, and OK reads all
 * lists at that index.
 */
package com.lanreto.birdiesync.synchronizer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

public class AccountPickerDialog {
	/**
	 * show appends one entry per kept account to accountNames, labels and counts, in the same
	 * order as accounts.
	 */
	ArrayList accounts;
	ArrayList accountNames;
	ArrayList labels;
	ArrayList counts;
	/**
	 * The index of the checked row; it starts at 0, so pressing OK without tapping picks the first
	 * account.
	 */
	int selectedIndex;
	
	public AccountPickerDialog() {
		accounts = new ArrayList();
		accountNames = new ArrayList();
		labels = new ArrayList();
		counts = new ArrayList();
		selectedIndex = 0;
	}
	
	public class SelectedAccount {
		public String label;
		public AccountIdentity account;
		public int count;
	}
	
	public void show(Context context, String title, app.sync.core.ObjectType objectType, boolean addAll, boolean addVirtual, final SelectionListener listener) {
		FolderHandler handler = HandlerRegistry.getInstance().getHandler(objectType).getAdapter();
		handler.prepare();
		handler.getController().refreshAccounts();	
		
		accounts = handler.getController().getFilteredAccounts(addAll, true, addVirtual, true);
		Iterator iterator = accounts.iterator();
		
		// Removing through the iterator keeps accounts aligned with the other lists, since an
		// empty account is added to none of them.
		while (iterator.hasNext()) {
			AccountIdentity accountIdentity = (AccountIdentity)iterator.next();
			
			int count = handler.countAccount(accountIdentity);
			if (count == 0) {
				iterator.remove();
				continue;
			}
			
			String accountName = accountIdentity.getName();
			accountNames.add(accountName);
			counts.add(count);
			
			// Label example: an account named Home with 3 items becomes "Home (3 ", then the
			// object type's label for 3, then ")".
			accountName += " (";
			accountName += count;
			accountName += " ";
			accountName += app.sync.core.ObjectTypeInfo.getLabelFor(objectType, count);
			accountName += ")";
	
			labels.add(accountName);
		}
		
		ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.dialog_theme);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctw);
		
		TextView tv = new TextView(context);
		tv.setText(title);
        tv.setMaxLines(10);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		tv.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        int pad = AndroidHelper.dpToPx(context, 12);
        tv.setPadding(pad, pad, pad, pad);

        dialogBuilder.setCustomTitle(tv);
		dialogBuilder.setSingleChoiceItems((String[])labels.toArray(new String[labels.size()]), selectedIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				selectedIndex = which;
			}
		});
		
		// With no accounts left the dialog has no OK button, so only Cancel or back can close it,
		// and both report null.
		if (accounts.size() > 0) {
			dialogBuilder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SelectedAccount selected = new SelectedAccount();
					selected.account = (AccountIdentity)accounts.get(selectedIndex);
					selected.label = (String)accountNames.get(selectedIndex);
					selected.count = (Integer)counts.get(selectedIndex);
					
					listener.onSelected(selected);
				}
			});
		}
		
		dialogBuilder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				listener.onSelected(null);
			}
		});
		
		Dialog dialog = dialogBuilder.create();
		// Leaving the dialog with back reports null, as Cancel does.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				listener.onSelected(null);
			}
		});
		dialog.show();
	}
	
	public interface SelectionListener {
		void onSelected(SelectedAccount selected);
	}
}
