/*
 * Fills the callout with a list of options from getOptionCount and getOptionText, capped at
 * maxOptionCount. When the cap cuts the list, a label from getMoreOptionLabel counts the options
 * left out; otherwise the label is hidden. createOption builds each option and is the hook a
 * subclass overrides to change it.
 */
package com.lornelix.mapsdk.map;

import java.util.LinkedList;
import java.util.List;

public abstract class CalloutOptionOverlay<T extends OverlayItem> extends CalloutOverlay<T>
{
    /**
     * By default the cap cannot be reached.
     */
    private int maxOptionCount = Integer.MAX_VALUE;

    protected abstract CharSequence getOptionText(int calloutIndex, int optionIndex);

    protected abstract int getOptionCount(int calloutIndex);

    protected String getMoreOptionLabel(int calloutIndex, int size, int maxOptionCount)
    {
        // For 12 options and a cap of 10 this gives "... 2 others".
        return String.format("... %d others", size - maxOptionCount);
    }

    CalloutOption createOption(int calloutIndex, int optionIndex)
    {
        CalloutOption calloutOption = new CalloutOption();
        calloutOption.setCheckable(false);
        calloutOption.setText(getOptionText(calloutIndex, optionIndex));
        return calloutOption;
    }

    @Override
    void populateCallout(CalloutView calloutView, int calloutIndex)
    {
        super.populateCallout(calloutView, calloutIndex);

        List<CalloutOption> optionList = new LinkedList<CalloutOption>();
        int optionCount = getOptionCount(calloutIndex);
        // Smaller of count and cap; only indexes 0 to n-1 are requested.
        int n = optionCount > maxOptionCount ? maxOptionCount : optionCount;

        for (int i = 0; i < n; i++)
        {
            optionList.add(createOption(calloutIndex, i));
        }
        calloutView.setOptions(optionList);

        if (optionCount > maxOptionCount)
        {
            calloutView.setMoreOptionsLabel(getMoreOptionLabel(calloutIndex, optionCount, maxOptionCount));
        }
        else
        {
            calloutView.hideMoreOptionsLabel();
        }
    }

    public void setMaxOptionCount(int maxOptionCount)
    {
        this.maxOptionCount = maxOptionCount;
    }
}
