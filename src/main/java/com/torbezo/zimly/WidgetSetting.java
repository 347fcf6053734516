/*
 * A settings screen for the home-screen widget. It lets the user pick the widget size (a 4x1 or
 * 4x2 preview), the background color, the font color and the transparency, and shows each change
 * at once on the visible preview. The fields backgroundColor, fontColor and transparency hold the
 * current choice, and every paint method reads them rather than its own arguments. The color
 * dialogs report back through one shared listener. The Random button changes only the values whose
 * lock checkbox is unchecked. Pressing Back writes all three values to the default shared
 * preferences and asks AudioService to refresh the widget.
 */
package com.torbezo.zimly;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbezo.zimly.service.AudioService;

import java.util.Random;

public class WidgetSetting extends Activity implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	/**
	 * Passed to changedPreviewWidgetSize, which compares against the literals 1 and 2, so these
	 * values must stay 1 and 2.
	 */
	private static final int WIDGET_SIZE_4X1 = 1;
	private static final int WIDGET_SIZE_4X2 = 2;

	/**
	 * Either "WIDGET_SIZE_4X1" or "WIDGET_SIZE_4X2". It picks which preview layout the paint
	 * methods touch; any other string makes their size branches do nothing.
	 */
	private String widget_size_type;
	RelativeLayout widget_view, widget_layout_preview_1, widget_layout_preview_2;
	RadioButton widget_radiobutton_size_1, widget_radiobutton_size_2;
	SeekBar widget_seekbar_transparency;
	Button widget_button_setting_random;
	View widget_imageview_backgroung_color, widget_imageview_font_color;
	CheckBox widget_checkbox_background_color, widget_checkbox_font_color, widget_checkbox_transparency;
	ScrollView widget_scrollview;

	TextView songTitle, artist;

	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	int fontColor;
	int backgroundColor;
	/**
	 * Alpha from 0 to 255 that toRGB puts on the background color; it is not applied to the font
	 * color.
	 */
	int transparency;

	Random r = new Random();
	GradientDrawable gradientDrawable;

	/* Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Views must be found before initListener attaches listeners to them.
		initContentView();
		initListener();
		initDate();
	}

	/** init contentView. */
	private void initContentView() {
		Window window = getWindow();

		UtilsAndConstants.initBackground(this, window);
		UtilsAndConstants.reduceBanding(window);
		setContentView(R.layout.widget_setting);

		widget_layout_preview_1 = (RelativeLayout)findViewById(R.id.widget_layout_preview_1);
		widget_layout_preview_2 = (RelativeLayout)findViewById(R.id.widget_layout_preview_2);
		// Only the 4x1 preview starts visible, matching the size type that initDate sets.
		widget_layout_preview_2.setVisibility(View.GONE);

		widget_radiobutton_size_1 = (RadioButton)findViewById(R.id.widget_radiobutton_size_1);
		widget_radiobutton_size_2 = (RadioButton)findViewById(R.id.widget_radiobutton_size_2);

		widget_seekbar_transparency = (SeekBar)findViewById(R.id.widget_seekbar_transparency);

		widget_button_setting_random = (Button)findViewById(R.id.widget_button_setting_random);

		widget_imageview_backgroung_color = (View)findViewById(R.id.widget_imageview_backgroung_color);
		widget_imageview_font_color = (View)findViewById(R.id.widget_imageview_font_color);

		widget_checkbox_background_color = (CheckBox)findViewById(R.id.widget_checkbox_background_color);
		widget_checkbox_font_color = (CheckBox)findViewById(R.id.widget_checkbox_font_color);
		widget_checkbox_transparency = (CheckBox)findViewById(R.id.widget_checkbox_transparency);

	}
	/** init listeners. */
	private void initListener() {
		widget_radiobutton_size_1.setOnCheckedChangeListener(this);
		widget_radiobutton_size_2.setOnCheckedChangeListener(this);
		widget_seekbar_transparency.setOnSeekBarChangeListener(this);
		widget_button_setting_random.setOnClickListener(this);
		widget_imageview_backgroung_color.setOnClickListener(this);
		widget_imageview_font_color.setOnClickListener(this);

		// Both color dialogs share this listener. It tells them apart by comparing the title with
		// the same string resources that onClick uses as dialog titles, so those strings must stay
		// identical.
		onColorChangedListener = new DialogColorPallet.OnColorChangedListener() {

			@Override
			public void onColorChange(String title, int color) {
				if(title.equals(getString(R.string.zimly_setting_widget_backgroud_color))) {
					backgroundColor = color;

					// Repaints only the preview; the color swatch is repainted by
					// changedBackgroundColor, which runs on dialog cancel or through
					// changedColors.
					changedWidgetBackgroundColor();
				}
				else if(title.equals(getString(R.string.zimly_setting_widget_font_icon_color))) {
					fontColor = color;

					changedWidgetFontColor(color);
				}
			}
		};

	}
	/** init data from preferences. */
	private void initDate() {
		widget_size_type = "WIDGET_SIZE_4X1";
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = prefs.edit();
		// If nothing has been saved yet, the background defaults to white and the font to blue.
		backgroundColor = prefs.getInt(getString(R.string.zimly_setting_widget_backgroud_color), Color.WHITE);
		fontColor = prefs.getInt(getString(R.string.zimly_setting_widget_font_icon_color), Color.BLUE);
		// Default 150 here, while onResume reads the same key with its own default of 140 and
		// overwrites the seek bar.
		transparency = prefs.getInt("transparency", 150);

	}
	/** change View widget size.
	 * @param widget_size
	 *            view.
	 */
	private void changedPreviewWidgetSize(int widget_size) {
		// A value other than 1 or 2 leaves visibility and size type unchanged but still repaints.
		if (widget_size == 1) {
			widget_layout_preview_1.setVisibility(View.VISIBLE);
			widget_layout_preview_2.setVisibility(View.GONE);

			widget_size_type = "WIDGET_SIZE_4X1";
		}
		else if (widget_size == 2) {
			widget_layout_preview_1.setVisibility(View.GONE);
			widget_layout_preview_2.setVisibility(View.VISIBLE);

			widget_size_type = "WIDGET_SIZE_4X2";
		}

		//색 반영.
		changedWidgetBackgroundColor();
		// The layout just made visible has not been painted with the current colors, so both
		// background and font are reapplied to it.
		changedWidgetFontColor(changedFontColor());
	}
	/** change transparency.
	 * @param transparency
	 *            value.
	 */
	private void changedPreviewWidgetTransparency(int transparency) {
		// The parameter is not read; toRGB uses the transparency field, so callers must set the
		// field first, as onProgressChanged does.
		if ("WIDGET_SIZE_4X1".equals(widget_size_type)) {
			widget_layout_preview_1.findViewById(R.id.widget_audio_4x1).setBackgroundColor(toRGB());
		} else if ("WIDGET_SIZE_4X2".equals(widget_size_type)) {
			widget_layout_preview_2.findViewById(R.id.widget_audio_4x2).setBackgroundColor(toRGB());
		}
	}


	// 배경, 폰트 색상 변경.
	/** c h a n g e d   c o l o r s. */
	private void changedColors() {
		changedBackgroundColor();
		changedWidgetBackgroundColor();
		changedWidgetFontColor(changedFontColor());
	}
	/** changedBackgroundColor. */
	private void changedBackgroundColor() {
		widget_imageview_backgroung_color.setBackgroundColor(backgroundColor);
	}
	/** changedFontColor.
	 * r e t u r n font color.
	 */
	private int changedFontColor() {
		// Paints the font swatch and returns the same color, so callers can chain it straight into
		// changedWidgetFontColor.
		widget_imageview_font_color.setBackgroundColor(fontColor);

		return fontColor;
	}
	/** changedWidgetBackgroundColor. */
	private void changedWidgetBackgroundColor() {

		if ("WIDGET_SIZE_4X1".equals(widget_size_type)) {
			widget_layout_preview_1.findViewById(R.id.widget_audio_4x1).setBackgroundColor(toRGB());
		}
		else if ("WIDGET_SIZE_4X2".equals(widget_size_type)) {
			widget_layout_preview_2.findViewById(R.id.widget_audio_4x2).setBackgroundColor(toRGB());
		}
	}
	/** changedWidgetBackgroundColor.
	 * @param resourcesId
	 *            color.
	 */
	private void changedWidgetBackgroundColor(int resourcesId) {

		if ("WIDGET_SIZE_4X1".equals(widget_size_type)) {
			// Applies the given color as is, without the alpha from the transparency field.
			widget_layout_preview_1.findViewById(R.id.widget_audio_4x1).setBackgroundColor(resourcesId);

		}
		else if ("WIDGET_SIZE_4X2".equals(widget_size_type)) {
			widget_layout_preview_2.findViewById(R.id.widget_audio_4x2).setBackgroundColor(resourcesId);
		}
	}
	// 폰트 변경.

	/** changedWidgetFontColor.
	 * @param resourcesId
	 *            font color.
	 */
	private void changedWidgetFontColor(int resourcesId) {
		// songTitle and artist are re-pointed on each call to the text views of whichever preview
		// matches the size type.
		if ("WIDGET_SIZE_4X1".equals(widget_size_type)) {
			songTitle = (TextView)widget_layout_preview_1.findViewById(R.id.widget_tv_song_title);
			artist = (TextView)widget_layout_preview_1.findViewById(R.id.widget_tv_artist);

		}
		else if ("WIDGET_SIZE_4X2".equals(widget_size_type)) {
			songTitle = (TextView)widget_layout_preview_2.findViewById(R.id.widget_tv_song_title);
			artist = (TextView)widget_layout_preview_2.findViewById(R.id.widget_tv_artist);

		}
		songTitle.setTextColor(resourcesId);
		artist.setTextColor(resourcesId);
	}
	// 투명도를 적용한 배경 색상.
	/** colorToRGB. */
	private int toRGB() {
		// Keeps only the RGB bytes and replaces the alpha with transparency. For example,
		// 0xFFFF8000 with transparency 150 gives red 255, green 128, blue 0, and argb yields
		// 0x96FF8000.
		float red = (backgroundColor >> 16) & 0xFF;
		float green = (backgroundColor >> 8) & 0xFF;
		float blue = (backgroundColor >> 0) & 0xFF;
		int color = Color.argb(transparency, (int)red, (int)green, (int)blue);
		return color;
	}
	/** setSharedPreferences. */
	private void setSharedPreferences() {
		// A checked box locks its value. Unlocked colors are committed to preferences, but
		// transparency is only pushed to the seek bar and preview; its key is written solely in
		// onBackPressed.
		if ((widget_checkbox_transparency.isChecked()) == false) {
			setSharedPreferencesTransparency(transparency);
		}
		if ((widget_checkbox_background_color.isChecked()) == false) {
			setSharedPreferencesBackgroundColor(backgroundColor);
		}
		if ((widget_checkbox_font_color.isChecked()) == false) {
			setSharedPreferencesFontColor(fontColor);
		}
	}
	/** setSharedPreferencesTransparency.
	 * @param transparency
	 *            s e t   tranceparency.
	 */
	private void setSharedPreferencesTransparency(int transparency) {
		widget_seekbar_transparency.setProgress(transparency);

		changedPreviewWidgetTransparency(transparency);
	}
	/** setSharedPreferencesBackgroundColor.
	 * @param backgroundColor
	 *            s e t backgroudcolor.
	 */
	private void setSharedPreferencesBackgroundColor(int backgroundColor) {
		editor.putInt(getString(R.string.zimly_setting_widget_backgroud_color), backgroundColor);
		// commit writes synchronously and returns once the value is stored.
		editor.commit();
	}
	/** setSharedPreferencesFontColor.
	 * @param fontColor
	 *            set font color.
	 */
	private void setSharedPreferencesFontColor(int fontColor) {
		editor.putInt(getString(R.string.zimly_setting_widget_font_icon_color), fontColor);
		editor.commit();
	}

	/** get random color. */
	private int getRandomColor() {
		// nextInt(255) gives 0 to 254, so no channel ever reaches 255. Color.rgb sets full alpha,
		// so a random color is opaque until toRGB applies transparency.
		int redColor = r.nextInt(255);
		int greenColor = r.nextInt(255);
		int blueColor = r.nextInt(255);

		int color = Color.rgb(redColor, greenColor, blueColor);

		return color;
	}

	// 1. 위젯 크기. -> 2개 중 선택 -> 라디오버튼.
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int ViewId = buttonView.getId();
		// Radio buttons also fire when unchecked; the isChecked test keeps it to one repaint for
		// the button that became selected.
		if ((ViewId == R.id.widget_radiobutton_size_1) && isChecked) {
			changedPreviewWidgetSize(WIDGET_SIZE_4X1);
		}
		else if ((ViewId == R.id.widget_radiobutton_size_2) && isChecked) {
			changedPreviewWidgetSize(WIDGET_SIZE_4X2);
		}
	}
	// 2. 투명도 조절 -> 시크바.
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
		// fromUser is ignored, so a programmatic setProgress (from onResume or
		// setSharedPreferencesTransparency) also updates the field and the preview here.
		transparency = progress;
		setSharedPreferencesTransparency(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {
	}

	/** onStopTrackingTouch.
	 * @param seekbar
	 *            trackingtouch.
	 */
	public void onStopTrackingTouch(SeekBar seekbar) {
		// Reapplies the final position when the drag ends.
		transparency = seekbar.getProgress();
		setSharedPreferencesTransparency(seekbar.getProgress());
	}
	private DialogColorPallet.OnColorChangedListener onColorChangedListener;

	/** onClick.
	 * @param view
	 *            clicked view.
	 */
	public void onClick(View view) {
		String title;

		switch(view.getId()) {
		// Cancelling the dialog repaints the swatch and preview from the fields, which hold
		// whatever color was last reported through onColorChangedListener.
		case R.id.widget_imageview_backgroung_color:
			title = getString(R.string.zimly_setting_widget_backgroud_color);
			DialogColorPallet BackgroundDialog = new DialogColorPallet(this, title, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					changedBackgroundColor();
					changedWidgetBackgroundColor();
				}

			}, onColorChangedListener);
			BackgroundDialog.show();
			break;
		case R.id.widget_imageview_font_color:
			title = getString(R.string.zimly_setting_widget_font_icon_color);
			DialogColorPallet FontDialog = new DialogColorPallet(this, title, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					changedWidgetFontColor(changedFontColor());
				}
			}, onColorChangedListener);
			FontDialog.show();
			break;

		// Each unlocked value is randomized, with transparency in 0 to 254. setSharedPreferences
		// then stores the colors and moves the seek bar, and changedColors repaints swatches and
		// preview.
		case R.id.widget_button_setting_random:

			if ((widget_checkbox_transparency.isChecked()) == false) {
				transparency = r.nextInt(255);
			}
			if ((widget_checkbox_background_color.isChecked()) == false) {
				backgroundColor = getRandomColor();
			}
			if ((widget_checkbox_font_color.isChecked()) == false) {
				fontColor = getRandomColor();
			}
			setSharedPreferences();

			changedColors();
			break;
		}
	}


	/** onResume. */
	@Override
	protected void onResume() {
		super.onResume();

		// This local shadows the field; the field is updated only through onProgressChanged when
		// setProgress changes the bar. changedColors then repaints from the fields.
		int transparency = prefs.getInt("transparency", 140);
		widget_seekbar_transparency.setProgress(transparency);
		changedColors();
	}


	@Override
	public void onBackPressed() {
		// Saves all three values whatever the lock checkboxes say. commit finishes these writes
		// before changedWidgetView is called.
		editor.putInt(getString(R.string.zimly_setting_widget_font_icon_color), fontColor);
		editor.putInt(getString(R.string.zimly_setting_widget_backgroud_color), backgroundColor);
		editor.putInt("transparency", transparency);
		editor.commit();
		AudioService.getInstance().changedWidgetView();

		super.onBackPressed();
	}

}
