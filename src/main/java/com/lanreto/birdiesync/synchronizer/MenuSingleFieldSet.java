/*
 * Shows one row per entry, each row holding a spinner and a copy of the first declared field. Text
 * and focus listeners grow and shrink the list. When every field has text, a new empty row is
 * appended, up to the number of menu items. When a field loses focus, the second empty row found
 * is removed, which normally leaves one blank row for input.
 */
package com.lanreto.birdiesync.synchronizer;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

public class MenuSingleFieldSet extends MenuFieldSet implements View.OnKeyListener, View.OnFocusChangeListener, TextWatcher {

    /**
     * When false, removeEmptyField does nothing, so empty rows are kept.
     */
    boolean mustLeaveOnlyOneEmptyField = true;

    MenuSingleFieldSet(Context context, FieldSetRegistry fieldSetsView, ArrayList fields) {
        super(context, fieldSetsView, fields);
    }

    @Override
    MenuField createField(int resourceId, int menuIndex) {
        MenuField field = findDeclaredField(resourceId).copy();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(layout);
        Spinner spinner = new Spinner(context);
        spinner.setBackgroundResource(android.R.drawable.btn_default);
        spinner.setAdapter(this.getMenuAdapter());
        if (menuIndex != 0) {
            selectSpinnerItem(spinner, menuIndex);
        }
        field.setSpinner(spinner);
        layout.addView(spinner);

        View fieldView = field.createView();
        // The set listens for focus on every field view, but the text watcher is attached only
        // when the view is an EditText.
        fieldView.setOnFocusChangeListener(this);
        layout.addView(fieldView);
        if (EditText.class.isInstance(fieldView)) {
            ((EditText)fieldView).addTextChangedListener(this);
        }

        super.addField(field);

        return field;
    }

    @Override
    ArrayList<Integer> getHiddenResourceIds() {
        // Base class getHiddenResourceIds() does not work with this
        // implementation since declared fields cannot be tested for presence in
        // the view using their string id.
        ArrayList<Integer> hiddenResourceIds = new ArrayList<Integer>();
        // The first declared field's id is reported only while the set has no fields at all.
        if (getFields().size() == 0) {
            hiddenResourceIds.add(((MenuField)getDeclaredFields().get(0)).getTitleResId());
        }
        return hiddenResourceIds;
    }

    @Override
    int getMenuCount() {
        return getFields().size();
    }

    @Override
    public void onFocusChange(View view, boolean isFocused) {
        if (!isFocused) {
            removeEmptyField();
        }
        else {
            // Gaining focus calls performClick on the focused view.
            view.performClick();
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // The view is cast to EditText; returning false leaves the key event unconsumed.
        if (((EditText)view).getText().length() > 0) {
            addNextField();
        }

        return false;
    }

    void addNextField() {
        if (menuItems == null) {
            return;
        }

        // Stops once there is one field per menu item.
        if (getFieldCount() == menuItems.size()) {
            return;
        }

        // Add a new field only when no field is left empty
        for (int i = 0; i < getFieldCount(); i++) {
            if (getEditText(i).getText().length() == 0) {
                return;
            }
        }
        // A new row always copies the first declared field and starts at menu index 0.
        createField(((MenuField)getDeclaredFields().get(0)).getTitleResId(), 0);
    }

    EditText getEditText(int position) {
        // Assumes row i is child i of this layout, with the spinner at child 0 and the field view
        // at child 1, which is the order createField adds them.
        return (EditText)((LinearLayout)this.getChildAt(position)).getChildAt(1);
    }

    void removeEmptyField() {
        if (!mustLeaveOnlyOneEmptyField) {
            return;
        }

        if (menuItems == null) {
            return;
        }

        // Keep the first empty field, remove the second one
        boolean foundEmptyField = false;
        // Example: with texts "a", "", "" the row at index 1 is kept and the row at index 2 is
        // removed; at most one row goes per call.
        for (int i = 0; i < getFieldCount(); i++) {
            EditText editText = getEditText(i);
            if (editText.getText().length() == 0) {
                if (!foundEmptyField) {
                    foundEmptyField = true;
                } else {
                    // The row view is removed before the field, so the view and field lists lose
                    // the same index.
                    removeViewAt(i);
                    removeField(editText);
                    break;
                }
            }
        }
    }

    void setMustLeaveOnlyOneEmptyField(boolean flag) {
        mustLeaveOnlyOneEmptyField = flag;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (editable.length() > 0) {
            addNextField();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
}
