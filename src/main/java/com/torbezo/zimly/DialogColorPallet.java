/*
 * Shows a grid of sixteen color swatches in a dialog and reports the picked color to a listener.
 * The constructor stores both listeners and the title, then builds the window and the grid right
 * away, so the dialog is ready before onCreate runs. Each grid cell is a plain view whose
 * background is one color resource. A tap looks up the same resource, resolves it to a color int
 * and passes it, with the stored title, to the listener.
 */
package com.torbezo.zimly;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

public class DialogColorPallet extends Dialog implements AdapterView.OnItemClickListener {

    private OnColorChangedListener onColorChangedListener;

    public void setOnColorSelectListener(OnColorChangedListener onColorChangedListener) {
        this.onColorChangedListener = onColorChangedListener;
    }

    /**
     * Callback for a pick. Title is the string given to the constructor, passed back unchanged,
     * and color is the resolved color value, not the resource id.
     */
    public static interface OnColorChangedListener {
        public void onColorChange(String title, int color);
    }

    public DialogColorPallet(Context context, String title, DialogInterface.OnCancelListener onCancelListener, OnColorChangedListener onColorChangedListener) {
        super(context);
        this.setOnCancelListener(onCancelListener);
        this.setOnColorSelectListener(onColorChangedListener);
        mContext = context;
        this.title = title;
        initializeWindowFeature();
    }

    /**
     * Builds the whole dialog. requestWindowFeature must run before setContentView, because
     * Android rejects window features requested after content is set. A dimAmount of 1 darkens
     * everything behind the dialog fully.
     */
    protected void initializeWindowFeature() {
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 1;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.dialog_color_palette);
        dialog_gridview_color_palette = (GridView) findViewById(R.id.dialog_gridview_color_palette);
        dialog_gridview_color_palette.setAdapter(new BackgroundColorAdapter());
        dialog_gridview_color_palette.setOnItemClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    Context mContext;
    GridView dialog_gridview_color_palette;
    TextView dialog_textview_color_palette;
    String title;

    /**
     * Holds the resource id of the last tapped swatch and stays null until the first tap.
     */
    Integer ResourceColorId;
    /**
     * The order of this array is the grid order: grid position n shows entry n and returns entry
     * n.
     */
    public Integer[] mBackgrondColors = {
            R.color.widget_color_1,
            R.color.widget_color_2,
            R.color.widget_color_3,
            R.color.widget_color_4,
            R.color.widget_color_5,
            R.color.widget_color_6,
            R.color.widget_color_7,
            R.color.widget_color_8,
            R.color.widget_color_9,
            R.color.widget_color_10,
            R.color.widget_color_11,
            R.color.widget_color_12,
            R.color.widget_color_13,
            R.color.widget_color_14,
            R.color.widget_color_15,
            R.color.widget_color_16
    };

    public class BackgroundColorAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The cell count is the array length, so adding an entry adds a cell.
            return mBackgrondColors.length;
        }

        @Override
        public Object getItem(int position) {
            // Items and ids are not used, because onItemClick works from the position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ZimlyLog.d("sp", "mBackgrondColors[" + position + "]:" + mBackgrondColors[position]);
            // A new view is made for every call and convertView is ignored. The 45 by 45 size is
            // in pixels.
            View view = new View(mContext);
            view.setLayoutParams(new AbsListView.LayoutParams(45, 45));
            view.setBackgroundResource(mBackgrondColors[position]);
            return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // Example: tapping the third cell gives position 2, so widget_color_3 is resolved through
        // the resources and sent.
        ResourceColorId = mBackgrondColors[position];
        onColorChangedListener.onColorChange(title, mContext.getResources().getColor(ResourceColorId));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
