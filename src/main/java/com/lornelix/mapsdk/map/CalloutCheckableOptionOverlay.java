/*
 * Makes every callout option a check box. Each option the parent builds is marked checkable and
 * given its state from isOptionChecked. A listener on the callout reports each click through
 * onOptionChanged, then redraws the row and the map.
 */
package com.lornelix.mapsdk.map;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

public abstract class CalloutCheckableOptionOverlay<T extends OverlayItem> extends CalloutOptionOverlay<T>
{
    protected abstract boolean isOptionChecked(int calloutIndex, int optionIndex);

    protected void onOptionChanged(int calloutIndex, int optionIndex, boolean isChecked)
    {
    }

    @Override
    CalloutOption createOption(final int calloutIndex, int optionIndex)
    {
        CalloutOption calloutOption = super.createOption(calloutIndex, optionIndex);
        calloutOption.setCheckable(true);
        calloutOption.setChecked(isOptionChecked(calloutIndex, optionIndex));
        return calloutOption;
    }

    @Override
    void populateCallout(final CalloutView calloutView, final int calloutIndex)
    {
        calloutView.setOnOptionClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View itemView, int itemIndex, long id)
            {
                CheckBox checkBox = (CheckBox) itemView;
                // Each option row is cast to CheckBox, so a row of any other view type throws
                // ClassCastException here; the reported state is the box's state at click time.
                onOptionChanged(calloutIndex, itemIndex, checkBox.isChecked());

                itemView.invalidate();
                mapView.invalidate();
            }
        });
        super.populateCallout(calloutView, calloutIndex);
    }

    public void setCheckBoxDrawable(int checkBoxDrawable)
    {
        this.checkBoxDrawable = checkBoxDrawable;
    }
}
