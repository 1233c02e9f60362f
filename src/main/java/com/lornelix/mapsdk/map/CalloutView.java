package com.lornelix.mapsdk.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * A popup over the map view whose bottom centre stands at a pixel of the view. It holds, top to
 * bottom, an image, the title and note with the chevron beside them, a message, the options and
 * the "more options" label; all but the title are hidden until set.
 */
class CalloutView
{
    private final MapView mapView;
    private final PopupWindow popup;
    private final LinearLayout content;
    private final ImageView image;
    private final TextView title;
    private final TextView note;
    private final ImageView chevron;
    private final TextView message;
    private final LinearLayout options;
    private final TextView moreOptions;
    private AdapterView.OnItemClickListener optionClickListener;
    private int checkBoxDrawable;

    /**
     * A null background gives a plain white one.
     */
    CalloutView(MapView mapView, Drawable background, Drawable chevronDrawable)
    {
        this.mapView = mapView;
        Context context = mapView.getContext();

        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        if (background != null)
        {
            content.setBackground(background);
        }
        else
        {
            content.setBackgroundColor(Color.WHITE);
        }

        image = new ImageView(context);
        content.addView(image);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        title = newText(context);
        note = newText(context);
        texts.addView(title);
        texts.addView(note);
        header.addView(texts);
        chevron = new ImageView(context);
        chevron.setImageDrawable(chevronDrawable);
        header.addView(chevron);
        content.addView(header);

        message = newText(context);
        content.addView(message);
        options = new LinearLayout(context);
        options.setOrientation(LinearLayout.VERTICAL);
        content.addView(options);
        moreOptions = newText(context);
        content.addView(moreOptions);

        hideImage();
        hideNote();
        message.setVisibility(View.GONE);
        hideMoreOptionsLabel();

        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setClippingEnabled(false);
    }

    private static TextView newText(Context context)
    {
        TextView text = new TextView(context);
        text.setTextColor(Color.BLACK);
        return text;
    }

    void setCheckBoxDrawable(int checkBoxDrawable)
    {
        this.checkBoxDrawable = checkBoxDrawable;
    }

    void setTitle(CharSequence text)
    {
        title.setText(text);
    }

    void setOnCalloutClickListener(View.OnClickListener listener)
    {
        content.setOnClickListener(listener);
    }

    void setImage(Drawable drawable)
    {
        image.setImageDrawable(drawable);
        image.setVisibility(View.VISIBLE);
    }

    void hideImage()
    {
        image.setVisibility(View.GONE);
    }

    void setNote(CharSequence text)
    {
        note.setText(text);
        note.setVisibility(View.VISIBLE);
    }

    void hideNote()
    {
        note.setVisibility(View.GONE);
    }

    void setChevronVisible(boolean visible)
    {
        chevron.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A null message hides it.
     */
    void setMessage(CharSequence text)
    {
        message.setText(text);
        message.setVisibility(text != null ? View.VISIBLE : View.GONE);
    }

    /**
     * The listener gets no AdapterView (the rows are plain views), the tapped row, and its index
     * as position and id. A checkable row is its CheckBox, toggled before the listener hears.
     */
    void setOnOptionClickListener(AdapterView.OnItemClickListener listener)
    {
        optionClickListener = listener;
    }

    /**
     * One row an option: a CheckBox for a checkable one, with the checkbox drawable resource when
     * one is set, a plain text otherwise.
     */
    void setOptions(List<CalloutOption> optionList)
    {
        options.removeAllViews();
        Context context = mapView.getContext();
        for (int i = 0; i < optionList.size(); i++)
        {
            CalloutOption option = optionList.get(i);
            TextView row;
            if (option.isCheckable())
            {
                CheckBox checkBox = new CheckBox(context);
                checkBox.setTextColor(Color.BLACK);
                if (checkBoxDrawable != 0)
                {
                    checkBox.setButtonDrawable(checkBoxDrawable);
                }
                checkBox.setChecked(option.isChecked());
                row = checkBox;
            }
            else
            {
                row = newText(context);
            }
            row.setText(option.getText());
            final int index = i;
            row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (optionClickListener != null)
                    {
                        optionClickListener.onItemClick(null, view, index, index);
                    }
                }
            });
            options.addView(row);
        }
    }

    void setMoreOptionsLabel(String label)
    {
        moreOptions.setText(label);
        moreOptions.setVisibility(View.VISIBLE);
    }

    void hideMoreOptionsLabel()
    {
        moreOptions.setVisibility(View.GONE);
    }

    void show(int x, int y)
    {
        int[] at = place(x, y);
        popup.showAtLocation(mapView, Gravity.NO_GRAVITY, at[0], at[1]);
    }

    void updatePosition(int x, int y)
    {
        int[] at = place(x, y);
        popup.update(at[0], at[1], -1, -1);
    }

    /**
     * The window position that puts the callout's bottom centre at the view pixel: in a view at
     * window (0, 100), a 200 x 80 callout for pixel (300, 400) goes to (200, 420).
     */
    private int[] place(int x, int y)
    {
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] at = new int[2];
        mapView.getLocationInWindow(at);
        at[0] += x - content.getMeasuredWidth() / 2;
        at[1] += y - content.getMeasuredHeight();
        return at;
    }

    boolean isShowing()
    {
        return popup.isShowing();
    }

    void dismiss()
    {
        popup.dismiss();
    }

    /**
     * Dismisses the callout with the exit animation of that style resource; 0 for none.
     */
    void close(int animationStyle)
    {
        popup.setAnimationStyle(animationStyle);
        if (popup.isShowing())
        {
            popup.update();
        }
        popup.dismiss();
    }
}
