/*
 * Shows one callout at a time for a tapped item. showCallout, also reached from onTap, drops any
 * open callout and builds a new CalloutView. It fills the view through populateCallout, whose
 * hooks subclasses override, pans the map to the item and opens the view at the centre of the
 * item's padded bounds. The mapView field is captured in hitTest and showCallout and used later by
 * draw, which moves an open callout to follow selectedItem on each redraw.
 */
package com.lornelix.mapsdk.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

public class CalloutOverlay<T extends OverlayItem> extends ItemizedOverlay<T>
{
    private CalloutView callout;
    MapView mapView;
    int checkBoxDrawable;
    private Drawable backgroundDrawable;
    private Drawable chevronDrawable;
    /**
     * Item of the open callout, used by draw to place it; closeCallout sets it to null.
     */
    private T selectedItem;

    protected void onCalloutTap(int calloutIndex)
    {

    }

    protected Drawable getImageDrawable(int calloutIndex)
    {
        return null;
    }

    protected CharSequence getNote(int calloutIndex)
    {
        return null;
    }

    protected boolean isChevronVisible(int calloutIndex)
    {
        return true;
    }

    void populateCallout(CalloutView calloutView, final int calloutIndex)
    {
        T item = get(calloutIndex);
        calloutView.setTitle(item.getTitle());

        // The listener captures calloutIndex, so the tap is reported for the item this callout was
        // built for.
        calloutView.setOnCalloutClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onCalloutTap(calloutIndex);
            }
        });

        Drawable drawable = getImageDrawable(calloutIndex);

        if (drawable != null)
        {
            calloutView.setImage(drawable);
        }
        else
        {
            calloutView.hideImage();
        }

        CharSequence note = getNote(calloutIndex);

        if (note != null)
        {
            calloutView.setNote(note);
        }
        else
        {
            calloutView.hideNote();
        }

        calloutView.setChevronVisible(isChevronVisible(calloutIndex));
    }

    public boolean closeCallout(int id)
    {
        if (callout != null)
        {
            // The result is whether the callout was showing before this close; the view object is
            // kept for later calls.
            boolean result = callout.isShowing();
            callout.close(id);
            selectedItem = null;
            return result;
        }

        return false;
    }

    public void showCallout(MapView mapView, int calloutIndex)
    {
        this.mapView = mapView;
        T item = get(calloutIndex);

        if (callout != null)
        {
            callout.dismiss();
            callout = null;
        }

        callout = new CalloutView(mapView, backgroundDrawable, chevronDrawable);
        callout.setCheckBoxDrawable(checkBoxDrawable);
        populateCallout(callout, calloutIndex);
        MapPoint geoPoint = item.getPoint();
        mapView.getMapContoller().animateTo(geoPoint);

        Point anchorPoint = getAnchorPoint(item);
        // (re)open callout
        if (callout.isShowing())
        {
            callout.dismiss();
        }
        callout.show(anchorPoint.x, anchorPoint.y);
        selectedItem = item;
    }

    @Override
    protected boolean onTap(int index)
    {
        // mapView comes from an earlier hitTest or showCallout; returning true always marks the
        // tap as handled.
        super.onTap(index);
        showCallout(mapView, index);
        return true;
    }

    public void setBackgroundDrawable(Drawable drawable)
    {
        backgroundDrawable = drawable;
    }

    public void setChevronDrawable(Drawable chevronDrawable)
    {
        this.chevronDrawable = chevronDrawable;
    }

    public boolean isCalloutShowing()
    {
        return callout != null && callout.isShowing();
    }

    @Override
    boolean hitTest(GeoPoint geoPoint, int level, MapView mapView)
    {
        this.mapView = mapView;
        return super.hitTest(geoPoint, level, mapView);
    }

    private Point getAnchorPoint(T item)
    {
        Rect bounds = paddedBounds(mapView.getProjection(), item);
        // Centre of the padded bounds: left 100, right 140, top 50 and bottom 90 give (120, 70).
        int x = (bounds.left + bounds.right) / 2;
        int y = (bounds.top + bounds.bottom) / 2;
        return new Point(x, y);
    }

    @Override
    void draw(Canvas canvas, int level, MapView mapView)
    {
        super.draw(canvas, level, mapView);
        // Moved on every draw so the callout follows the item when the projection changes.
        if (callout != null && callout.isShowing())
        {
            Point p = getAnchorPoint(selectedItem);
            callout.updatePosition(p.x, p.y);
        }
    }
}
