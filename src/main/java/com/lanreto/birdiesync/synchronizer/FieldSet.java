/*
 * Lays out menu-driven fields vertically. The set registers itself with a FieldSetRegistry on
 * construction and tracks two lists: the fields currently added and the fields declared for it.
 * Subclasses supply field creation and the hidden and menu resource ids. Vertical padding appears
 * once a field is added and is cleared when the last one is removed.
 */
package com.lanreto.birdiesync.synchronizer;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public abstract class FieldSet extends LinearLayout {

	Context context;
	
	private ArrayList<MenuField> fields = new ArrayList<MenuField>();
	
	private ArrayList<MenuField> declaredFields = new ArrayList<MenuField>();
	
	FieldSet(Context context, FieldSetRegistry registry) {
		super(context);
	
		this.context = context;
		
		setOrientation(LinearLayout.VERTICAL);
		
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		registry.addFieldSet(this);		
	}
	
	abstract MenuField createField(int resourceId, int style);
	
	abstract ArrayList<Integer> getHiddenResourceIds();
	
	abstract ArrayList<Integer> getMenuResourceIds();
	
	static int getHorizontalPadding(Context context) {
		return AndroidHelper.dpToPxScaled(context, 0);
	}
	
	static int getVerticalPadding(Context context) {
		return AndroidHelper.dpToPxScaled(context, 6);
	}
	
	/**
	 * Builds a new field with style 0 on each call rather than looking up an existing one.
	 */
	MenuField getField(int resourceId) {
		return createField(resourceId, 0);
	}
	
	void addField(MenuField menuField) {
		fields.add(menuField);
		
		// Sets 0 dp of horizontal and 6 dp of vertical padding, scaled to pixels; later adds just
		// set the same values again.
		setPadding(getHorizontalPadding(context), getVerticalPadding(context), getHorizontalPadding(context), getVerticalPadding(context));
	}
	
	void addDeclaredField(MenuField menuField) {
		declaredFields.add(menuField);
	}

	boolean hasField(int resourceId) {
		return findDeclaredField(resourceId) != null;
	}
	
	MenuField findDeclaredField(int resourceId) {
		for (MenuField field : declaredFields) {
			if (field.layoutResId == resourceId) {
				return field;
			}
		}
		
		return null;
	}
	
	/**
	 * Matches both the layout resource and the selected option; the first match in add order wins.
	 */
	MenuField findField(int resourceId, int selectedOption) {
		for (MenuField field : fields) {
			if (field.layoutResId == resourceId && field.getSelectedOption() == selectedOption) {
				return field;
			}
		}
		return null;
	}
	
	ArrayList<MenuField> getDeclaredFields() {
		return declaredFields;
	}
	
	int getFieldCount() {
		return fields.size();
	}
	
	ArrayList<MenuField> getFields() {
		return fields;
	}
	
	boolean hasDeclaredField(int resourceId) {
		return findDeclaredField(resourceId) != null;
	}
	
	boolean hasFieldOfKind(int resourceId) {
		return findField(resourceId, 0) != null;
	}
	
	boolean hasFieldOfKindAndIndex(int resourceId, int selectedOption) {
		return findField(resourceId, selectedOption) != null;
	}
	
	/**
	 * Compares each field's createLabelView() result with the view by reference. Returning right
	 * after remove stops the for-each loop from continuing over the changed list.
	 */
	void removeField(View view) {
		for (MenuField field : fields) {
			if (field.createLabelView() == view) {			
				fields.remove(field);
				
				if (fields.size() == 0) {
					setPadding(0, 0, 0, 0);
				}
				
				return;
			}
		}
		
		throw new IllegalStateException("Could not find field attached to view");
	}
}
