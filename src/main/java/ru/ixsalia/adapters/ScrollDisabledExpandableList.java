/*
 * Makes an ExpandableListView lay out at the full height of its content and forwards touches to an
 * enclosing NestedScrollView set through setParent, so the outer view does the scrolling.
 * setParent must be called before any touch reaches the list.
 */
package ru.ixsalia.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.core.widget.NestedScrollView;

public class ScrollDisabledExpandableList extends ExpandableListView
{

    private int mPosition;
    private NestedScrollView parent;

    public ScrollDisabledExpandableList(Context context)
    {
        super(context);
    }

    public ScrollDisabledExpandableList(Context context, AttributeSet attr)
    {
        super(context, attr);
    }

    public ScrollDisabledExpandableList(Context context, AttributeSet attr, int defStyleAttr)
    {
        super(context, attr, defStyleAttr);
    }

    public void setParent(NestedScrollView parent)
    {
        this.parent = parent;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold, so AT_MOST with it
        // lets the list measure every row. The measured height is then written back to the layout
        // params.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = getMeasuredHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Tell the NestedScrollView to intercept touchevent,
        // so it scrolls instead on the ExpandableListView
        parent.onGenericMotionEvent(event);
        return true;
    }
}
