/*
 * A SlidingDrawer whose measurement leaves room for a top offset read from the layout attributes.
 * The constructors read orientation and offset once. onMeasure then measures the handle against
 * the full spec, fits the content into what remains along the sliding axis, and reports a size
 * that wraps handle, offset and content.
 */
package com.lanviren.assistant.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SlidingDrawer;

public class SizableSlidingDrawer extends SlidingDrawer{
    private int mTopOffset;     
    private boolean mVertical;    
    
    
    public SizableSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Orientation defaults to vertical, and the offset to 0, when the attribute is absent.
        final int orientation = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", SlidingDrawer.ORIENTATION_VERTICAL);
        mTopOffset = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "topOffset", 0);
        mVertical = (orientation == SlidingDrawer.ORIENTATION_VERTICAL);
    }

    public SizableSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final int orientation = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation", SlidingDrawer.ORIENTATION_VERTICAL);
        mTopOffset = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "topOffset", 0);
        mVertical = (orientation == SlidingDrawer.ORIENTATION_VERTICAL);
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // The content bound is taken out of the parent's size, so an unbounded spec leaves nothing
        // to subtract from.
        if (widthSpecMode == MeasureSpec.UNSPECIFIED || heightSpecMode == MeasureSpec.UNSPECIFIED) {
            throw new RuntimeException("SlidingDrawer cannot have UNSPECIFIED dimensions");
        }

        final View handle = getHandle();        
        final View content = getContent();
        measureChild(handle, widthMeasureSpec, heightMeasureSpec);

        if (mVertical) {
            // Example: an 800 px height spec with a 60 px handle and a 40 px offset gives the
            // content a 700 px bound in the same mode.
            int height = heightSpecSize - handle.getMeasuredHeight() - mTopOffset;
            content.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, heightSpecMode));
            // Content measured at 500 px makes the drawer 60 + 40 + 500 = 600 px tall; the width
            // is the wider of handle and content.
            heightSpecSize = handle.getMeasuredHeight() + mTopOffset + content.getMeasuredHeight();
            widthSpecSize = content.getMeasuredWidth();
            if (handle.getMeasuredWidth() > widthSpecSize) widthSpecSize = handle.getMeasuredWidth();
        } else {
            // Horizontal drawers subtract along the width instead and take the height from the
            // taller child.
            int width = widthSpecSize - handle.getMeasuredWidth() - mTopOffset;
            getContent().measure(MeasureSpec.makeMeasureSpec(width, widthSpecMode), heightMeasureSpec);
            widthSpecSize = handle.getMeasuredWidth() + mTopOffset + content.getMeasuredWidth();
            heightSpecSize = content.getMeasuredHeight();
            if (handle.getMeasuredHeight() > heightSpecSize) heightSpecSize = handle.getMeasuredHeight();
        }

        setMeasuredDimension(widthSpecSize, heightSpecSize);
	}

}
