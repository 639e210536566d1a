/*
 * Spinner over a cursor-backed adapter that can select an entry by its database _id rather than by
 * its position.
 */
package com.solmetra.psomobile.preferences;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.widget.Spinner;

public class StateCountySpinner extends Spinner
{
    public StateCountySpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void selectItemById(int itemId)
    {
        // The scan is linear and stops at the first row whose _id matches; with no match, the
        // current selection is left unchanged.
        for (int i = 0; i < getCount(); i++)
        {
            Cursor cursor = (Cursor) getItemAtPosition(i);
            long id = cursor.getLong(cursor.getColumnIndex("_id"));

            if (id == itemId)
            {
                setSelection(i, false);
                break;
            }
        }
    }
}
