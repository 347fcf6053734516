/*
 * Shows the lyric candidates passed in the "lyricList" parcelable extra as a list over a dimmed
 * background and returns the user's pick to the calling activity. Tapping a row finishes with
 * result -1 and that row's url in the "url" extra. Pressing back sets the result -9999 before the
 * normal back handling finishes the activity.
 */
package com.torbezo.zimly.audio.lyric;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tortetro.zimly.ui.playback.AudioPlayback;
import com.torbezo.zimly.R;

import java.util.ArrayList;

public class DialogChinaLyricList extends Activity implements AdapterView.OnItemClickListener {
    private AdapterChinaLyricList adapter;
    private Dialog dialog;
    private ArrayList<ChinaLyricData> list;
    private ListView listview_Lyric_selected;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Feature 1 is Window.FEATURE_NO_TITLE, which must be requested before setContentView.
        requestWindowFeature(1);
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        // Flag 2 is FLAG_DIM_BEHIND, which is what makes the 0.75 dimAmount take effect.
        lpWindow.flags = 2;
        lpWindow.dimAmount = 0.75f;
        getWindow().setAttributes(lpWindow);
        setContentView(R.layout.dialog_lyric_list_selected);
        this.dialog = new Dialog(this);
        this.listview_Lyric_selected = (ListView) findViewById(R.id.lay_china_lyric_list);
        this.dialog.setContentView(R.layout.dialog_lyric_list_selected);
        this.list = null;
        this.adapter = null;
        // The list must be a parcelable ArrayList of ChinaLyricData under the "lyricList" key.
        this.list = getIntent().getParcelableArrayListExtra("lyricList");
        this.adapter = new AdapterChinaLyricList(this, R.layout.row_lyric_selected, this.list);
        this.listview_Lyric_selected.setAdapter(this.adapter);
        this.listview_Lyric_selected.setOnItemClickListener(this);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, AudioPlayback.class);
        // -9999 lets the caller tell a back press apart from RESULT_OK (-1) and RESULT_CANCELED
        // (0).
        setResult(-9999, intent);
        super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        ChinaLyricData item = this.adapter.getItem(position);
        Intent intent = new Intent(this, AudioPlayback.class);
        intent.putExtra("url", item.url);
        // -1 is RESULT_OK, and the chosen row's url is carried in the "url" extra.
        setResult(-1, intent);
        finish();
    }
}
