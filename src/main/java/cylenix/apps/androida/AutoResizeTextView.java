/*
 * Fits a single line of text by measuring it at each layout. Starting at the size given to
 * setMaxTextSize, it steps down one sp at a time until the text fits the width or reaches the
 * floor, then applies that size. A text change or a new maximum both request a layout, so the fit
 * is redone each time.
 */
package cylenix.apps.androida;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

// A TextView that shrinks its text, from the max text size down, until it fits on one line.
public class AutoResizeTextView extends TextView {
	
	/**
	 * Floor in sp: text that still overflows at 8 sp stays at 8.
	 */
	private static final float MIN_TEXT_SIZE = 8;
	
	private float mMaxTextSize;
	
	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMaxLines(1);
	}
	
	public void setMaxTextSize(float maxTextSize) {
		mMaxTextSize = maxTextSize;
		requestLayout();
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		requestLayout();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
		// The text keeps its current size until setMaxTextSize gives a positive maximum and the
		// view has some width.
		if (mMaxTextSize <= 0 || width <= 0) {
			return;
		}
		
		String text = getText().toString();
		// A copy, so trying sizes doesn't change the view's own paint.
		TextPaint paint = new TextPaint(getPaint());
		float size = mMaxTextSize;
		paint.setTextSize(spToPixels(size));
		// E.g. max 20 sp, text first fitting at 17 sp: it is measured at 20, 19 and 18, and 17
		// ends the loop.
		while (size > MIN_TEXT_SIZE && paint.measureText(text) > width) {
			size--;
			paint.setTextSize(spToPixels(size));
		}
		
		// Comparing pixel sizes skips setTextSize when nothing changed; setTextSize lays out
		// again, and that pass finds equal sizes and stops.
		if (paint.getTextSize() != getTextSize()) {
			setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		}
	}
	
	private float spToPixels(float size) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
	}
}
