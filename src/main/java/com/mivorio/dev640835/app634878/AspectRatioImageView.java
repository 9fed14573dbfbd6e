/*
 * Image view that sizes itself to its drawable's aspect ratio, optionally capped by a fraction of
 * a chosen ancestor's size. The constructor reads the flags, ancestor id and ratios from styled
 * attributes. onMeasure first lowers the available size to that cap, then scales the drawable and
 * passes exact specs to ImageView.
 */
package com.mivorio.dev640835.app634878;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
	this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);

	TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.AspectRatioImageView, defStyle, 0);

	// Attribute 0 holds flags: 1 = match width, 2 = match height
	matchWidth = (a.getInt(0, 0) & 1) == 1;
	matchHeight = (a.getInt(0, 0) & 2) == 2;
	// -1 means no ancestor cap, and onMeasure then skips the walk up the view tree.
	parentId = a.getResourceId(1, -1);
	// Both ratios default to 1; with both at 1 the ancestor search is skipped.
	widthRatio = a.getFloat(2, 1);
	heightRatio = a.getFloat(3, 1);

	a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

	final int xPadding = getPaddingLeft() + getPaddingRight();
	final int yPadding = getPaddingTop() + getPaddingBottom();
	// Available size excludes padding, which is added back when the final specs are built.
	double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - xPadding;
	double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - yPadding;

	if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
	    View p = (View) getParent();
	    double pw, ph;
	    while (p != null) {
		if (p.getId() == parentId) {
		    ViewGroup.LayoutParams pLayoutParams = p.getLayoutParams();
		    if (pLayoutParams != null) {
			// An explicit positive layout size takes priority over the measured one. For example,
			// a layout width of 400, ratio 0.5 and padding 20 give a cap of 180.
			pw = pLayoutParams.width > 0 ? pLayoutParams.width * widthRatio - xPadding : p.getMeasuredWidth() * widthRatio - xPadding;
			ph = pLayoutParams.height > 0 ? pLayoutParams.height * heightRatio - yPadding : p.getMeasuredHeight() * heightRatio - yPadding;

			// The cap only ever lowers the limits, and a non-positive cap is ignored.
			if (ph > 0 && maxHeight > ph) {
			    maxHeight = ph;
			}
			if (pw > 0 && maxWidth > pw) {
			    maxWidth = pw;
			}
		    }
		    break;
		} else {
		    p = (View) p.getParent();
		}
	    }
	}

	double w, h;
	final Drawable drawable = getDrawable();
	if (drawable != null) {
	    if (matchWidth && matchHeight) {
		w = drawable.getIntrinsicWidth();
		h = drawable.getIntrinsicHeight();
		if (w > 0 && h > 0) {
		    // Fits both limits using the smaller scale. For example, a 200x100 drawable in 300x300
		    // gives min(1.5, 3) = 1.5 and a 300x150 measure.
		    double scale = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));
		    w = w * scale;
		    h = h * scale;
		    // Adding 0.5 before the int cast rounds to the nearest pixel.
		    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5) + xPadding, MeasureSpec.EXACTLY),
				    MeasureSpec.makeMeasureSpec((int) (h + 0.5) + yPadding, MeasureSpec.EXACTLY));
		} else {
		    // A drawable with no intrinsic size reports a non-positive value, so measuring falls
		    // back to ImageView's default.
		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	    } else if (matchWidth) {
		w = drawable.getIntrinsicWidth();
		if (w > 0) {
		    h = drawable.getIntrinsicHeight();
		    // Width keeps the incoming mode at the full available width, and height follows the
		    // ratio. For example, 300 wide with a 200x100 drawable gives 150.
		    super.onMeasure(MeasureSpec.makeMeasureSpec((int) maxWidth + xPadding, MeasureSpec.getMode(widthMeasureSpec)),
				    MeasureSpec.makeMeasureSpec((int) (maxWidth * h / w + 0.5) + yPadding, MeasureSpec.EXACTLY));
		} else {
		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	    } else if (matchHeight) {
		h = drawable.getIntrinsicHeight();
		if (h > 0) {
		    w = drawable.getIntrinsicWidth();
		    // Mirror of the width case: height stays at the available size and width is derived
		    // from it.
		    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (maxHeight * w / h + 0.5) + xPadding, MeasureSpec.EXACTLY),
				    MeasureSpec.makeMeasureSpec((int) maxHeight + yPadding, MeasureSpec.getMode(heightMeasureSpec)));
		} else {
		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	    } else {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
	} else {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
    }
}
