/*
 * Sizes an ImageView so its drawable keeps its aspect ratio: height from width, width from height,
 * or both from the tighter fit, as chosen by an integer flag attribute. The constructor reads the
 * flags, an optional ancestor id and two ratios once into final fields. onMeasure computes the
 * room left after padding and may cap it by a fraction of that ancestor's size. It then hands
 * exact specs to ImageView.onMeasure, falling back to the incoming specs when there is no
 * drawable, no flag, or no positive intrinsic size.
 */
package com.cyrezo.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Set by bit 1 of the flag attribute; with bit 2 also set, onMeasure takes the uniform-scale
     * branch.
     */
    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    /**
     * -1 when the attribute is absent, which disables the ancestor cap.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height; both default to 1.0, and the cap is only
     * computed when at least one differs from 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are read by position, so the indices must follow the order in
        // R.styleable.AspectRatioImageView; recycle() returns the TypedArray once all values are
        // copied.
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Index 0 holds the direction flags: 1 = height from width, 2 = width from height
        heightFromWidth = (a.getInt(0, 0) & 1)
            == 1;
        widthFromHeight = (a.getInt(0, 0) & 2)
            == 2;
        parentId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1f);
        heightRatio = a.getFloat(1, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        final int paddingWidth = paddingLeft + paddingRight;
        final int paddingHeight = paddingTop + paddingBottom;

        // Room for the drawable itself, taken from the spec size whatever the spec mode.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec)
            - paddingHeight;

        // Walks up to the first ancestor whose id equals parentId and stops there; if none
        // matches, the loop ends at the first non-View parent with no cap.
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent matchParent = (ViewParent) this.getParent();

            while (matchParent instanceof View) {
                View matchParentView =
                    (View) matchParent;

                if (matchParentView.getId() == parentId) {
                    ViewGroup.LayoutParams layoutParams = matchParentView.getLayoutParams();

                    if (layoutParams != null) {
                        // A positive fixed layout size wins over the measured size, since
                        // MATCH_PARENT and WRAP_CONTENT are negative. Example: ancestor 400 px
                        // wide, widthRatio 0.5, padding 20 gives 400 * 0.5 - 20 = 180.
                        double maxMatchParentWidth =
                            (layoutParams.width > 0 ?
                             layoutParams.width :
                             matchParentView.getMeasuredWidth()) *
                                widthRatio - paddingWidth;
                        double maxMatchParentHeight =
                            (layoutParams.height > 0 ?
                             layoutParams.height :
                             matchParentView.getMeasuredHeight()) *
                                heightRatio - paddingHeight;

                        // The cap can only shrink the room and is ignored when it comes out
                        // non-positive.
                        if (maxMatchParentWidth > 0 &&
                                maxWidth > maxMatchParentWidth) {
                            maxWidth = maxMatchParentWidth;
                        }
                        if (maxMatchParentHeight > 0 &&
                                maxHeight > maxMatchParentHeight) {
                            maxHeight = maxMatchParentHeight;
                        }
                    }
                    break;
                }

                matchParent = matchParentView.getParent();
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (heightFromWidth && widthFromHeight) {
                // Height and width are determined by the smaller ratio
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                double scale;

                // Picks the scale that fits both limits. Example: room 300 x 100 and a 100 x 50
                // drawable give scales 3 and 2; the smaller, 2, yields 200 x 100 plus padding.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    scale = Math.min(Math.abs(maxWidth / intrinsicWidth),
                        Math.abs(maxHeight / intrinsicHeight));
                } else {
                    // Drawables without an intrinsic size report -1, so no ratio exists and the
                    // incoming specs are used.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // Adding 0.5 before the int cast rounds to the nearest pixel; padding is added
                // back because specs cover the whole view.
                widthSize = (int) ((intrinsicWidth * scale) + 0.5) + paddingWidth;
                heightSize = (int) ((intrinsicHeight * scale) + 0.5) + paddingHeight;

                int newWidthMeasureSpec =
                    MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
                int newHeightMeasureSpec =
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);

                super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
            } else if (heightFromWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();
                int newHeightMeasureSpec;

                if (intrinsicWidth > 0) {
                    double intrinsicHeight = d.getIntrinsicHeight();

                    // Example: maxWidth 300 and a 100 x 50 drawable give 300 * 50 / 100 = 150 plus
                    // vertical padding as an exact height; the width spec passes through.
                    heightSize = (int) ((maxWidth * intrinsicHeight / intrinsicWidth) + 0.5) + paddingHeight;

                    newHeightMeasureSpec =
                        MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
                } else {
                    newHeightMeasureSpec = heightMeasureSpec;
                }

                super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
            } else if (widthFromHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();
                int newWidthMeasureSpec;

                if (intrinsicHeight > 0) {
                    double intrinsicWidth = d.getIntrinsicWidth();

                    // Mirror of the height case: maxHeight 100 and a 100 x 50 drawable give width
                    // 200 plus horizontal padding.
                    widthSize = (int) ((maxHeight * intrinsicWidth / intrinsicHeight) + 0.5) + paddingWidth;

                    newWidthMeasureSpec =
                        MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
                }
                else {
                    newWidthMeasureSpec = widthMeasureSpec;
                }
                super.onMeasure(newWidthMeasureSpec, heightMeasureSpec);
            } else {
                // No scaling, just use the drawable's intrinsic sizes as the
                // defaults for width and height.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
