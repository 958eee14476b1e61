/*
 * Renders each list row as a right-aligned text view whose width is set from
 * FieldSetRegistry.measureMaxLabelWidth, using the adapter's context and the row's text paint.
 */
package com.lanreto.birdiesync.synchronizer;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

//----------------------------------------------------------------------------
// Array adapter whose text views are right-aligned.
//----------------------------------------------------------------------------
class RightAlignedArrayAdapter<T> extends ArrayAdapter<T>
{
    RightAlignedArrayAdapter(Context context, int textViewResourceId)
    {
        super(context, textViewResourceId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = super.getView(position, convertView, parent);

        // The cast needs the row resource's root view to be a TextView, or a ClassCastException is
        // thrown.
        TextView textView = (TextView)view;

        textView.setGravity(Gravity.RIGHT); // Set to align on the right
        // Applied on every call, because recycled views come back through here too.
        textView.setWidth(FieldSetRegistry.measureMaxLabelWidth(this.getContext(), textView.getPaint()));

        return(view);
   }
    
}
