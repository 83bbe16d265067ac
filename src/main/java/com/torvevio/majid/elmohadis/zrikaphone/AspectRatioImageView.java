/*
 * Measures an image view so its drawable keeps its aspect ratio along the axis or axes chosen by
 * the aspectMatch attribute. The constructor reads the mode bits, an optional ancestor id and two
 * ratios from styled attributes once. onMeasure first caps the available content size at a
 * fraction of that ancestor's size. It then derives the other dimension from the drawable's
 * intrinsic size and passes exact specs to ImageView. Without a drawable, without a positive
 * intrinsic size, or with mode 0, the incoming specs go to ImageView unchanged.
 */
package com.torvevio.majid.elmohadis.zrikaphone;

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
	 * Decoded from bit 0 and bit 1 of aspectMatch; both true means fit inside both bounds.
	 */
	private final boolean matchWidth;
	private final boolean matchHeight;
	/**
	 * -1 when no ancestor is given, which turns off the ancestor bound.
	 */
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		int mode = array.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0);
		// 00 (0) = stretch (really means don't keep aspect ratio)
		// 01 (1) = match width, scale height
		// 10 (2) = match height, scale width
		// 11 (3) = scale to fit within both width and height, keeping the aspect ratio
		matchWidth = (mode & 0x1) == 0x1;
		matchHeight = (mode & 0x2) == 0x2;
		ratioParentId = array.getResourceId(R.styleable.AspectRatioImageView_ratioAncestor, -1);
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();

		double w = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double h = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
		
		// If possible, bound the width and height to a fraction of the given ancestor's width or height:
		if(ratioParentId != -1) {
			// With both ratios at 1.0 the ancestor bound is skipped, even when an ancestor id is
			// set.
			if(widthRatio != 1.0 || heightRatio != 1.0) {
				ViewParent p = this.getParent();
				while (p != null && p instanceof View) { 
					View v = (View)p;
					if(v.getId() == this.ratioParentId) {
						ViewGroup.LayoutParams lp = v.getLayoutParams();
						if(lp != null) {
							double ww;
							double hh;
							// A fixed layout size wins; otherwise the ancestor's last measured
							// size is used. Example: width 1000, ratio 0.5 and padding 20 give ww
							// 480, so a w of 600 is cut to 480.
							ww = lp.width > 0 ? lp.width : v.getMeasuredWidth();
							ww *= widthRatio;
							ww -= hPadding;
							
							hh = lp.height > 0 ? lp.height : v.getMeasuredHeight();
							hh *= heightRatio;
							hh -= vPadding;
							
							// Only shrinks the bounds, and only by a positive value.
							if(ww > 0 && w > ww)
								w = ww;
							if(hh > 0 && h > hh)
								h = hh;
						}

						break;
					}
					else
						p = v.getParent();
				}
			} 
		}
		
		Drawable d = this.getDrawable();
		
		if(d != null) {
			if(matchWidth && matchHeight) {
				double dw = d.getIntrinsicWidth();
		        double dh = d.getIntrinsicHeight();
		        if(dw > 0 && dh > 0) {
					double widthScale = Math.abs(w / dw);
					double heightScale = Math.abs(h / dh);
					// Example: a 200x100 drawable with 300x300 available gives scales 1.5 and 3.0;
					// the smaller one, 1.5, yields 300x150 after rounding, so the image fits both
					// bounds.
					double minScale = Math.min(widthScale, heightScale);
					w = minScale * dw + 0.5;
					h = minScale * dh + 0.5;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)w + hPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)h + vPadding, MeasureSpec.EXACTLY));
					return;
				} 
			} else if(matchWidth) {
				double dw = d.getIntrinsicWidth();
		        if(dw > 0) {
		        	double scale = w / dw;
		        	double dh = d.getIntrinsicHeight();
					// The width keeps its incoming mode; only the derived height is forced
					// EXACTLY, with 0.5 added so the int cast rounds.
					h = (scale * dh) + 0.5;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)w + hPadding, widthMode),
							MeasureSpec.makeMeasureSpec((int)h + vPadding, MeasureSpec.EXACTLY));
					return;
				}
			} else if(matchHeight) {
				double dh = d.getIntrinsicHeight();
		        if(dh > 0) {
		        	double scale = h / dh;
		        	double dw = d.getIntrinsicWidth();
					w = (scale * dw) + 0.5;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)w + hPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)h + vPadding, heightMode));
					return;
				}
			}
		}
		
		// Default case: ignore image or unknown/disabled aspect matching:
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
