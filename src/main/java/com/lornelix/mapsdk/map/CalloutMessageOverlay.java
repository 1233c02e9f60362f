package com.lornelix.mapsdk.map;

public abstract class CalloutMessageOverlay<T extends OverlayItem> extends CalloutOverlay<T>
{
    protected abstract CharSequence getMessage(int i);

    @Override
    void populateCallout(CalloutView calloutView, int i)
    {
        // Base content is filled first, then the message for the same index is added.
        super.populateCallout(calloutView, i);
        calloutView.setMessage(getMessage(i));
    }
}
