/*
 * Holds the registered FieldSet objects and publishes the most recently constructed registry
 * through a static reference, which the static label helpers read. The menu labels of all field
 * sets are measured once, and the widest width is kept until a new registry resets it.
 */
package com.lanreto.birdiesync.synchronizer;

import android.content.Context;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Iterator;

public class FieldSetRegistry {
	FieldSetRegistry() {
		instance = this;
		maxLabelWidth = 0; // measured again on next use
	}

	static FieldSetRegistry instance;
	static int maxLabelWidth;
	ArrayList fieldSets = new ArrayList();

	/**
	 * Zero means not yet measured, so the loop runs only once. Each width is truncated to int and
	 * the largest is kept.
	 */
	static int measureMaxLabelWidth(Context context, Paint paint) {
		if(maxLabelWidth == 0) {
			ArrayList labels = getMenuLabels(context);
			
			for(Iterator iter = labels.iterator(); iter.hasNext(); ) {
				String label = (String)iter.next();
				int length = (int)paint.measureText(label);
				maxLabelWidth = Math.max(maxLabelWidth, length);
			}
			
		}
		
		return maxLabelWidth;
	}
	
	/**
	 * Reads the static instance, so a registry must have been constructed first; field sets with
	 * no menu ids add nothing.
	 */
	static ArrayList getMenuLabels(Context context) {
		ArrayList labels = new ArrayList();
		
		for(Iterator iter = instance.fieldSets.iterator(); iter.hasNext(); ) {
			FieldSet fieldSet = (FieldSet)iter.next();
			ArrayList menuResIds = fieldSet.getMenuResourceIds();
			if(menuResIds != null) {
				for(Iterator iter2 = menuResIds.iterator(); iter2.hasNext(); ) {
					Integer resId = (Integer)iter2.next();
					labels.add(context.getString(resId));
				}
			}
				
		}
		return labels;
	}
	
	void addFieldSet(FieldSet f) {
		fieldSets.add(f);
	}
	
	/**
	 * Returns the first registered set that owns the field id, or null.
	 */
	FieldSet findFieldSetById(int id) {
		for(Iterator iter = fieldSets.iterator(); iter.hasNext(); ) {
			FieldSet fieldSet = (FieldSet)iter.next();
			if(fieldSet.hasField(id))
				return fieldSet;
		}
		
		return null;
	}

	ArrayList getFieldSets() {
		return fieldSets;
	}

	/**
	 * Only MenuSingleFieldSet entries receive the flag; all other sets are skipped.
	 */
	void applyLeaveOnlyOneEmptyField(boolean arg) {
		for(Iterator iter = fieldSets.iterator(); iter.hasNext(); ) {
			FieldSet fieldSet = (FieldSet)iter.next();
			
			if(MenuSingleFieldSet.class.isInstance(fieldSet)) {
				MenuSingleFieldSet singleFieldSet = (MenuSingleFieldSet)fieldSet;
				singleFieldSet.setMustLeaveOnlyOneEmptyField(arg);
			}
		}
	}
	
}
