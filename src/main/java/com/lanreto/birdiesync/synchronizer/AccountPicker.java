/*
 * Chooses the host account to connect to from the entries that a fresh discovery returns. With no
 * entry it throws, and with one it returns that entry directly. With several it shows a list
 * dialog through the status notifier, waits for the dialog to complete, and returns the entry at
 * the picked position. A dialog closed without a pick leaves the index at -1, which becomes a
 * cancellation.
 */
package com.lanreto.birdiesync.synchronizer;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.IOException;

public class AccountPicker {
	
	StatusNotifier statusNotifier;
	
	AccountPicker(StatusNotifier statusNotifier) {
		this.statusNotifier = statusNotifier;
	}
	
	HostEntry pickAccount() throws NoAccountException, CancelledException, HostDiscovery.ResponseFormatException, IOException {
		HostEntry[] availableAccounts = new HostDiscovery().discover();
		
		if (availableAccounts.length == 0) throw new NoAccountException();
		else if (availableAccounts.length == 1) return availableAccounts[0]; // direct connection to found account
		else {
			// Several accounts found: ask the user within a choice list
			String[] accountItems = new String[availableAccounts.length];
			int i = 0;
			// Names keep the discovery order, so a picked position maps straight back to an entry:
			// with three hosts, picking 2 returns availableAccounts[2].
			for (HostEntry account : availableAccounts) accountItems[i++] = account.name;
			// display choice list
			AccountChoiceDialog accountChoiceDialog = new AccountChoiceDialog(accountItems);
			statusNotifier.forwardEvent(accountChoiceDialog);
			// The index is read only after this wait, so the answer is whatever the dialog stored
			// before completing.
			accountChoiceDialog.awaitCompletion();
			if (accountChoiceDialog.getSelectedIndex() == -1) throw new CancelledException(); // cancelled
			else return availableAccounts[accountChoiceDialog.getSelectedIndex()];
		}
	}
	
	
	@SuppressWarnings("serial")
	class NoAccountException extends Exception {}
	
	@SuppressWarnings("serial")
	class CancelledException extends Exception {}

	
	private class AccountChoiceDialog extends WaitDialogTask implements DialogInterface.OnClickListener {
		
		String[] items;
		/**
		 * Stays -1 when the dialog is cancelled without a tap, which pickAccount turns into
		 * CancelledException.
		 */
		int selectedIndex = -1;
		
		AccountChoiceDialog(String[] items) {
			this.items = items;
		}
		
		public int getSelectedIndex() { return selectedIndex; }

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the position of the tapped name in items, and therefore in the discovered
			// account array.
			selectedIndex = which;
		}

		@Override
		public void run() {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setIcon(R.drawable.account_choice_icon);
			builder.setTitle(R.string.account_choice_title);
			
			builder.setItems(items, this);
			// Being cancelable lets the user close the list without choosing, leaving
			// selectedIndex at -1.
			builder.setCancelable(true);
			AlertDialog dialog = builder.create();
			attachDialog(dialog);
			dialog.show();
		}
		
	}

}
