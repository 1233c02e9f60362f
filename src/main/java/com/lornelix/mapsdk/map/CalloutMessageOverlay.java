/*
 * Adds a message to the callout, set from getMessage after the parent has filled in the title,
 * image, note and chevron.
 */
package com.lornelix.mapsdk.map;

public abstract class CalloutMessageOverlay<T extends OverlayItem> extends CalloutOverlay<T>
{
    protected abstract CharSequence getMessage(int calloutIndex);

    @Override
    void populateCallout(CalloutView calloutView, int calloutIndex)
    {
        super.populateCallout(calloutView, calloutIndex);
        calloutView.setMessage(getMessage(calloutIndex));
    }
}
