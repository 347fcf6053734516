package com.torbezo.zimly;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

/**
 * A radio button drawn as a tab: no radio mark, its text centred, its background showing the
 * checked state.
 */
public class CustomRadioButton extends RadioButton {
	public CustomRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A null drawable removes the radio mark; the checked state then shows only through the
		// background.
		setButtonDrawable(null);
		setGravity(Gravity.CENTER);
	}
}
