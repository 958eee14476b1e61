/*
 * A form field for dates: a read-only text box that opens a date picker when tapped and shows the
 * chosen date in the locale's long format. The picker dialog is owned by the activity. onClick
 * therefore stores the tapped field in the static current and asks the activity for dialog 0.
 * createDatePicker then seeds the picker from current's date and registers current both as the
 * date-set listener and as the listener of the erase button. onDateSet and the erase button write
 * selectedDate back and refresh the text. createView must run before setValue, because the text is
 * written into the box it creates.
 */
package com.lanreto.birdiesync.synchronizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanreto.birdiesync.tool.SyncDate;

import java.text.DateFormat;
import java.util.Calendar;

public class DateField extends MenuField implements View.OnClickListener, DatePickerDialog.OnDateSetListener, DialogInterface.OnClickListener, View.OnFocusChangeListener
{
    /**
     * Picked date, or null after erase; this is what getValue returns.
     */
    SyncDate selectedDate;
    EditText textField;
    
    // Date field whose picker dialog is shown, used by the dialog callbacks
    static DateField current;
    
    public DateField(Context context, int labelId) {
        super(context, labelId, Gravity.CENTER_VERTICAL);
    }

    /** Update text label */
    private void updateText() {
        // selectedDate must be non-null here, so setValue expects a real SyncDate.
        DateFormat format = DateFormat.getDateInstance(DateFormat.LONG); 	
        textField.setText(format.format(selectedDate.getTime()));  
    }
    
    /** Copy object */
    @Override
    public MenuField copy() {
        // Only context and label resource are carried over; the copy has no date and no text box
        // until its own createView and setValue run.
        return new DateField(this.context, this.layoutResId);
    }
    
    /** Copy interface */
    @Override
    public Object clone() {
        return copy();
    }

    /** Create text field */
    @Override
    public View createView() {
        textField = new EditText(context);
        textField.setHint(context.getString(layoutResId));
        // With no input type, no cursor and no focus the keyboard never opens, so a tap is the
        // only way to change the value.
        textField.setInputType(InputType.TYPE_NULL);
        textField.setCursorVisible(false); 
        textField.setOnClickListener(this);
        textField.setGravity(Gravity.CENTER_VERTICAL);
        textField.setFocusable(false);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        textField.setLayoutParams(params);
        return textField;
    }

    /** Create label field */
    @Override
    public View createLabelView() {
        // The box acts as its own label through its hint; this is null if createView has not run
        // yet.
        return textField;
    }
    
    @Override
    public Object getValue() {
        return selectedDate;
    }

    /** Set value */
    @Override
    public void setValue(Object newValue) {
    	selectedDate = (SyncDate) newValue;
    	updateText();
    }
    
    /** Open date picker */
    public void onClick(View view) {
        // Must be stored before showDialog, because the static createDatePicker reads it to know
        // which field to seed and report to.
        current = this;
        Activity activity = (Activity) view.getContext();
        // The activity keeps a managed dialog once it has been created. Removing it first forces a
        // rebuild, so the picker shows this field's date and not the date of a field opened
        // earlier.
        activity.removeDialog(0);
        activity.showDialog(0);
    }
    
    /** Create the dialog */
    public static Dialog createDatePicker(Context context) {
        Calendar calendar = Calendar.getInstance();
        // Without a date the picker opens on today.
        if (current.selectedDate != null)
        	calendar.setTime(current.selectedDate.getTime());
        int mYear = calendar.get(Calendar.YEAR);
        int mMonth = calendar.get(Calendar.MONTH);
        int mDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar months are zero-based, which is what DatePickerDialog takes, so mMonth passes
        // through unchanged.
        AlertDialog dialog = new DatePickerDialog(context, current, mYear, mMonth, mDay); 
        // Reuse cancel button to erase date
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.dialog_erase), current);  
        return dialog;
    }

    /** Date was set */
	public void onDateSet(DatePicker dat, int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		// The picker's zero-based month goes straight into Calendar.set, and the time of day is
		// set to 00:00:00 local.
		calendar.set(year, month, day, 0, 0, 0);
    	selectedDate = new SyncDate(calendar.getTime());
    	updateText();
	}

	/** Focus is changed */
	public void onFocusChange(View v, boolean focus) {
		if (focus) onClick(v);
	}

	/** Dialog button is clicked */
	public void onClick(DialogInterface dialog, int n) {
		// Only the erase button drops the date; the text is blanked on every call.
		if (n == DialogInterface.BUTTON_NEGATIVE) 
			selectedDate = null;
		textField.setText("");
	}
}
