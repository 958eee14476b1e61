/*
 * Shows at most one view per declared field, inserted so the on-screen order follows the
 * declaration order. Any declared field that is not currently shown is reported as hidden. No menu
 * ids are offered.
 */
package com.lanreto.birdiesync.synchronizer;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

public class SimpleFieldSet extends FieldSet {
    SimpleFieldSet(Context context, FieldSetRegistry fieldSetsView) {
        super(context, fieldSetsView);
    }

    @Override
    MenuField createField(int resourceId, int menuIndex) {
        MenuField field = findDeclaredField(resourceId).copy();

        // Ensure declared fields order is respected
        int position = positionOf(resourceId);
        View fieldView = field.createView();
        this.addView(fieldView, position);
        super.addField(field);

        return field;
    }

    @Override
    ArrayList<Integer> getHiddenResourceIds() {
        ArrayList<Integer> hiddenResourceIds = new ArrayList<Integer>();

        ArrayList<MenuField> declaredFields = getDeclaredFields();
        Iterator iterator = declaredFields.iterator();
        MenuField nextField;

        while (iterator.hasNext()) {
            nextField = (MenuField)iterator.next();
            // A declared field counts as hidden when findField finds no field with its title id at
            // index 0.
            if (findField(nextField.getTitleResId(), 0) == null) {
                hiddenResourceIds.add(nextField.getTitleResId());
            }
        }

        return hiddenResourceIds;
    }

    @Override
    ArrayList<Integer> getMenuResourceIds() {
        // null means this set has no menu resource ids.
        return null;
    }

    int positionOf(int resourceId) {
        int position = 0;

        for (MenuField field : getDeclaredFields()) {
            if (field.getTitleResId() == resourceId) {
                break;
            }

            // Presence is counted by layout kind, not by title id.
            if (hasFieldOfKind(field.layoutResId)) {
                position++;
            }
        }

        return position;
    }
}
