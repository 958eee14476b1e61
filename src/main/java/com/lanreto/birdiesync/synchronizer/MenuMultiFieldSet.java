/*
 * Builds a repeating group of rows, each made of one spinner and a vertical sub-layout that holds
 * a copy of every declared field. A single createField call adds a whole row at once, and rows
 * keep being added until there are as many rows as menu items. Every field in a row is bound to
 * that row's spinner. The row count drives getMenuCount, and the group resource id is offered by
 * getHiddenResourceIds only while another row can still be added.
 */
package com.lanreto.birdiesync.synchronizer;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

public class MenuMultiFieldSet extends MenuFieldSet {

    /**
     * Kept parallel with spinners: both lists grow only in addRow, so index i in each belongs to
     * the same row.
     */
    ArrayList groupLayouts = new ArrayList();
    ArrayList spinners = new ArrayList();
    int groupResourceId;

    MenuMultiFieldSet(Context context, FieldSetRegistry fieldSetsView, ArrayList fields, int groupResourceId) {
        super(context, fieldSetsView, fields);
        this.groupResourceId = groupResourceId;
    }

    /**
     * Builds the row's spinner and sub-layout only when position is past the existing rows; a
     * later call with the same position reuses them, so every field of one row shares one spinner.
     */
    private void addRow(MenuField field, int position, int menuIndex) {
        if (groupLayouts.size() <= position) {
            LinearLayout view = new LinearLayout(context);
            view.setOrientation(LinearLayout.HORIZONTAL);
            view.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            addView(view);
            Spinner spinner = new Spinner(context);
            spinner.setBackgroundResource(android.R.drawable.btn_default);
            spinner.setAdapter(this.getMenuAdapter());
            spinners.add(spinner);
            // A menu index of 0 leaves the spinner on the adapter's default selection.
            if (menuIndex != 0) {
                selectSpinnerItem(spinner, menuIndex);
            }
            view.addView(spinner);
            LinearLayout subLayout = new LinearLayout(context);
            subLayout.setOrientation(LinearLayout.VERTICAL);
            subLayout.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            view.addView(subLayout);
            groupLayouts.add(subLayout);
        }
        field.setSpinner((Spinner)spinners.get(position));
        LinearLayout layout = (LinearLayout)groupLayouts.get(position);
        layout.addView(field.createView());
        super.addField(field);
    }

    @Override
    MenuField createField(int resourceId, int menuIndex) {
        MenuField field = null;

        // Only the group id or a declared field's title id is accepted; any other id throws.
        if (! (resourceId == groupResourceId || hasDeclaredField(resourceId))) {
            throw new IllegalArgumentException("Unexpected resource id = " + resourceId);
        }

        // A row is added only while rows are fewer than menu items; with 3 menu items and 3 rows,
        // a declared field id gets null back.
        if (groupLayouts.size() < menuItems.size()) {
            int position = groupLayouts.size();
            // Ensure declared fields order is respected
            for (MenuField prototypeField : getDeclaredFields()) {
                MenuField createdField = prototypeField.copy();
                addRow(createdField, position, menuIndex);
                if (createdField.getTitleResId() == resourceId) {
                    field = createdField;
                }
            }
        }
        
        // For the group id the result is whatever field sits at index 0 of getFields(), not a
        // field of the row just added.
        if (resourceId == groupResourceId) {
            field = (MenuField)(getFields().get(0));
        }

        return field;
    }

    @Override
    boolean hasField(int resourceId) {
        // The group id always counts as present, even before any row exists.
        if (resourceId == groupResourceId) {
            return true;
        }
        return super.hasField(resourceId);
    }

    int getGroupResourceStringId() {
        return groupResourceId;
    }

    @Override
    ArrayList<Integer> getHiddenResourceIds() {
        ArrayList<Integer> hiddenResourceIds = new ArrayList<Integer>();
        if (groupLayouts.size() < menuItems.size()) {
            hiddenResourceIds.add(groupResourceId);
        }
        return hiddenResourceIds;
    }

    @Override
    int getMenuCount() {
        return groupLayouts.size();
    }
}
