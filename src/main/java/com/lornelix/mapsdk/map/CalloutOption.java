package com.lornelix.mapsdk.map;

/**
 * One row of a callout's option list: its text and, for a checkable option, its checked state.
 */
class CalloutOption
{
    private CharSequence text;
    private boolean checkable;
    private boolean checked;

    public CharSequence getText()
    {
        return text;
    }

    public void setText(CharSequence text)
    {
        this.text = text;
    }

    public boolean isCheckable()
    {
        return checkable;
    }

    public void setCheckable(boolean checkable)
    {
        this.checkable = checkable;
    }

    public boolean isChecked()
    {
        return checked;
    }

    public void setChecked(boolean checked)
    {
        this.checked = checked;
    }
}
