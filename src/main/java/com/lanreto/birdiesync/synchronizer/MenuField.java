/*
 * Abstract menu field that pairs a value with views built from a layout resource and a label
 * resource. Subclasses create the views, get and set the value, and copy themselves. An attached
 * spinner, if any, supplies the resource id of the selected option.
 */
package com.lanreto.birdiesync.synchronizer;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

public abstract class MenuField {

	private Spinner spinner;
	protected Context context;
	protected int layoutResId;
	protected int labelResId;
	
	MenuField(Context context, int layoutResId, int labelResId) {
		this.context = context;
		this.layoutResId = layoutResId;
		this.labelResId = labelResId;
	}
	
	abstract public Object getValue();

	abstract public View createView();
	
	abstract public View createLabelView();
	
	abstract public void setValue(Object currentValue);
	
	/**
	 * Returns the layout resource id, not the label id.
	 */
	public int getTitleResId() { return layoutResId; }
	
	public int getSelectedOption() { 
		AdapterView spinner = this.spinner;
		// With no spinner attached the result is 0. Otherwise the selected item must be a
		// MenuOption or the cast throws.
		if (spinner == null) return 0;
		else return ((MenuFieldSet.MenuOption)spinner.getSelectedItem()).getResourceId();
	}
	
	abstract public MenuField copy();
	
	void setSpinner(Spinner spinner) { this.spinner = spinner; }
	
}
