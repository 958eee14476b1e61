/*
 * Wraps an EditText as a menu field whose hint is the title; createView must run first, since
 * getValue, setValue and createLabelView all use the view it builds.
 */
package com.lanreto.birdiesync.synchronizer;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Text field: an EditText whose hint is the field's title. An empty text is the value null.
 */
public class TextField extends MenuField {
    int inputType;
    EditText textField;

    public TextField(Context context, int titleId, int inputType) {
        // The title id is kept in layoutResId, which copy and createView read back as the title.
        super(context, titleId, 0);
        this.inputType = inputType;
    }

    @Override
    public MenuField copy() {
        return new TextField(context, layoutResId, inputType);
    }

    @Override
    public View createView() {
        textField = new EditText(context);
        textField.setHint(context.getString(layoutResId));
        textField.setInputType(inputType);
        textField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        return textField;
    }

    @Override
    public View createLabelView() {
        // The label is the same EditText, so it exists only after createView.
        return textField;
    }

    @Override
    public Object getValue() {
        String text = textField.getText().toString().trim();
        // The text is trimmed first, so text of only spaces also reads as null.
        return text.length() == 0 ? null : text;
    }

    @Override
    public void setValue(Object value) {
        textField.setText(value == null ? "" : (String) value);
    }
}
