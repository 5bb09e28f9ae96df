/*
 * A TextView drawn as a narrow vertical toggle cell: a square box at the bottom shows 1 or 0, and
 * the label text runs upward above it. value holds the state last set by setChecked, and check
 * holds the state the user toggles by clicking. The digit turns orange when the two differ, which
 * isDifferent also reports. Cells without label text act as unused, so isChecked reports true and
 * isDifferent false. The view starts disabled, and until it is enabled it draws no digit.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class ViewCheck extends TextView {
	public interface OnCheckedChangeListener {
		public void onCheckedChanged(View v, boolean c);
	}
	/**
	 * Box and label colors for the enabled and disabled states, and digit colors for unchanged
	 * (EQU) versus user-changed (NEQ).
	 */
	static final int COLOR_RECT_ENA = 0xFF999999;
	static final int COLOR_RECT_DIS = 0xFF333333;
	static final int COLOR_TEXT_ENA = 0xFFFFFFFF;
	static final int COLOR_TEXT_DIS = 0xFF333333;
	static final int COLOR_TEXT_EQU = 0xFFFFFFFF;
	static final int COLOR_TEXT_NEQ = 0xFFFFBB33;

	private OnCheckedChangeListener listener = null;
	private float density = 1.0f;
	private Paint paintR = null;	// rectangle
	private Paint paintT = null;	// text
	private RectF rectF = null;
	/**
	 * value is the reference state from setChecked; check starts equal to it and is flipped by
	 * clicks.
	 */
	private boolean value = true;
	private boolean check = value;
	private float width = 0;
	private float height = 0;
	public ViewCheck(Context context) { this(context, null); }
	public ViewCheck(Context context, AttributeSet attrs) { this(context, attrs, 0); }
	public ViewCheck(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		density = context.getResources().getDisplayMetrics().density;
		paintR = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintR.setStyle(Paint.Style.STROKE);
		paintR.setStrokeWidth(1.0f * density);
		paintT = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintT.setTextSize(12 * density);
		paintT.setTypeface(Typeface.MONOSPACE);
		rectF = new RectF();
		setClickable(true);
		setFocusable(true);
		setBackgroundResource(R.drawable.select_space);
		setOnClickListener(clickHdr);
		setEnabled(false);
	}
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener_) {
		listener = listener_;
	}
	@Override
	protected void onMeasure(int vw, int vh) {
		super.onMeasure(vw, vh);
		width = 32 * density;
		height = 102 * density;
		rectF.left = width * 0.15f;
		rectF.right = width * 0.85f;
		rectF.top = height - rectF.right;
		rectF.bottom = height - rectF.left;
		setMeasuredDimension((int)width, (int)height);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		paintR.setColor(isEnabled() ? COLOR_RECT_ENA : COLOR_RECT_DIS);
		canvas.drawRect(rectF, paintR);
		if (isEnabled()) {
			paintT.setColor(check == value ? COLOR_TEXT_EQU : COLOR_TEXT_NEQ);
			canvas.drawText(check ? "1" : "0", 12*density, height - (width - 8*density) / 2, paintT);
		}
		// Moving the origin to the bottom-right corner and rotating by -90 degrees makes the label
		// run bottom to top; drawing at x = width starts it one width above the bottom, clear of
		// the box.
		canvas.save();
		canvas.translate(width, height);
		canvas.rotate(-90);
		paintT.setColor(isEnabled() ? COLOR_TEXT_ENA : COLOR_TEXT_DIS);
		String s = super.getText().toString();
		canvas.drawText(s, width, -12*density, paintT);
		canvas.restore();
	}
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent me){
		float y = me.getY();
		// Touches above the bottom square (y < height - width) are declined, so only the box area
		// toggles the cell.
		if (y < height - width) return false;
		else return super.onTouchEvent(me);
	}
	private OnClickListener clickHdr = new OnClickListener() {
		public void onClick(View v) {
			// Flips only check and not value, so the digit turns orange and isDifferent becomes
			// true until setChecked is called again.
			check = !check;
			invalidate();
			if (listener != null) listener.onCheckedChanged(v, check);
		}
	};
	public boolean isAssigned() {	// true when a label text is set
		CharSequence cs = super.getText();
		return cs != null && cs.length() != 0;
	}
	public void setChecked(boolean check_) {
		// Sets both states, which clears any difference left by clicks; the listener is not
		// called.
		value = check = check_;
		invalidate();
	}
	public boolean isChecked() {
		return !isAssigned() ? true : check;	// if no-text then true
	}
	public boolean isDifferent() {
		return !isAssigned() ? false : check ^ value;	// if no-text then false
	}
}
