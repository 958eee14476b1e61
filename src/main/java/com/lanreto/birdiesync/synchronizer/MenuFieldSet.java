/*
 * Field set whose rows each hold a Spinner as first child, all drawing from one shared list of
 * menu options so that no option is chosen in two rows. After any row is added or removed,
 * refreshSpinners rebuilds every spinner's adapter from the options not selected elsewhere,
 * putting the spinner's own choice first. Subclasses supply getMenuCount, the number of leading
 * rows that carry a spinner.
 */
package com.lanreto.birdiesync.synchronizer;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

public abstract class MenuFieldSet extends FieldSet {
	ArrayList<Integer> menuResourceIds;
	ArrayList<MenuOption> menuItems;
	        
	MenuFieldSet(Context context, FieldSetRegistry registry, ArrayList<Integer> menuIds) {
		
		super(context, registry);
		this.context = context;
		menuResourceIds = menuIds;
		menuItems = new ArrayList<MenuOption>();
		// One MenuOption per resource id, in the given order, which is the order the spinners
		// show.
		for (Integer menuId : menuResourceIds) {
			menuItems.add(new MenuOption(menuId));
		}
	}
	
	protected class MenuOption {
		
		private int resourceId;
		
		MenuOption(int menuId) {
			resourceId = menuId;
		}
		
		int getResourceId() {
			return resourceId;
		}
		
		@Override
		public String toString() {
			// ArrayAdapter displays items through toString, so each option shows the text of its
			// string resource.
			return AndroidHelper.getContext().getString(resourceId);
		}
	}
	
	abstract int getMenuCount();
	
	// get the spinner of the nth field layout
	private Spinner getSpinner(int index) {
        // Assumes the row at index is a LinearLayout whose first child is the Spinner; any other
        // layout fails the cast.
        LinearLayout layout = (LinearLayout)getChildAt(index);
        return (Spinner)layout.getChildAt(0);
	}

	@Override
	void addField(final MenuField field) {
		super.addField(field);

		refreshSpinners();
	}

	ArrayAdapter<MenuOption> getMenuAdapter() {
		ArrayAdapter<MenuOption> adapter = new RightAlignedArrayAdapter<MenuOption>(context, android.R.layout.simple_spinner_item);
		ArrayList<Integer> selectedResourceIds = getSelectedResourceIds();
		
		// Skips options selected in any spinner, including the one this adapter is built for;
		// refreshSpinners adds that choice back.
		for (MenuOption mi : menuItems) {
			if (!selectedResourceIds.contains(mi.getResourceId())) {
				adapter.add(mi);
			}
		}
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	
		return adapter;
	}

	@Override
	ArrayList<Integer> getMenuResourceIds() {
		return menuResourceIds;
	}

	ArrayList<Integer> getSelectedResourceIds() {
		ArrayList<Integer> items = new ArrayList<Integer>();
		for (int nField = 0; nField < getMenuCount(); nField++) {
			Spinner spinner =  getSpinner(nField);
			if (spinner != null) {
				MenuOption mi = (MenuOption)spinner.getSelectedItem();
				items.add(mi.getResourceId());
			}
		}
		return items;
	}

	@Override
	void removeField(View field) {
		super.removeField(field);
		refreshSpinners();
	}

	// Set the spinner selection from a resource id which is set as the item data id
	protected void selectSpinnerItem(Spinner spinner, int resourceId) {
		
		ArrayAdapter<MenuOption> adapter = (ArrayAdapter<MenuOption>)spinner.getAdapter();
		// Linear search by resource id. An id missing from this adapter throws, for example one
		// that another row already has selected.
		for (int i = 0; i < adapter.getCount(); i++) {
			MenuOption mi = adapter.getItem(i);
			if (mi.getResourceId() == resourceId) {
				spinner.setSelection(i);
				return;
			}
		}
		throw new IllegalStateException("Could not find menu resource id " + resourceId + " in spinner");
	}

	void refreshSpinners() {
		for (int nField = 0; nField < getMenuCount(); nField++) {
			Spinner spinner = getSpinner(nField);
			// Example: options A, B, C with rows selecting A and B. Row 0 gets [C] and A is
			// inserted at 0, giving [A, C]; row 1 gets [B, C]. A new adapter starts at position 0,
			// so each spinner keeps its choice.
			MenuOption selectedItem = (MenuOption)spinner.getSelectedItem();
			ArrayAdapter<MenuOption> adapter= getMenuAdapter();
			adapter.insert(selectedItem, 0);
			spinner.setAdapter(adapter);
		}
	}
}
