/*
 * Lets the user page through candidate lyric texts, passed as URL-encoded strings in the
 * "arrayList" extra, and pick one. Each page shows one decoded text, and a row of dot images in
 * mPageMark marks the current page. mPrevPosition tracks both the lit dot and the page that Select
 * returns. Select finishes with result -1 and the decoded text in "lyricData", while Cancel
 * finishes without setting a result.
 */
package com.torbezo.zimly.audio.lyric;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortetro.zimly.ui.playback.AudioPlayback;
import com.torbezo.zimly.R;
import com.torbezo.zimly.ZimlyActivity;

import java.net.URLDecoder;
import java.util.ArrayList;

public class SearchLyricsPagerView extends ZimlyActivity {
    /**
     * A static reference set in onCreate; nothing here clears it.
     */
    public static Activity mainAct = null;
    private Button btCancel;
    private Button btSelect;
    private ArrayList<String> lyricsList;
    private LinearLayout mPageMark;
    /**
     * The index of the lit dot, which is also the page that Select returns.
     */
    private int mPrevPosition = 0;
    private CustomPagerAdapter pagerAdapter;
    private ViewPager vpMain;
    /**
     * Fixed from the list size in onCreate and read by the adapter's getCount.
     */
    private int viewPageNum = 0;

    private class CustomPagerAdapter extends PagerAdapter {
        private LayoutInflater mInflater;

        public CustomPagerAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return SearchLyricsPagerView.this.viewPageNum;
        }

        /**
         * Inflates a fresh page for each position, shows the URL-decoded text and returns the view
         * itself as the page key, which the identity check in isViewFromObject relies on.
         */
        public Object instantiateItem(View pager, int position) {
            View v = this.mInflater.inflate(R.layout.page_one, null);
            TextView tvLyricsView = (TextView) v.findViewById(R.id.tvLyricsone);
            tvLyricsView.setText(URLDecoder.decode(SearchLyricsPagerView.this.lyricsList.get(position)));
            ((ViewPager) pager).addView(v, 0);
            return v;
        }

        public void destroyItem(View pager, int position, Object view) {
            ((ViewPager) pager).removeView((View) view);
        }

        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        public void finishUpdate(View arg0) {
        }

        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        public Parcelable saveState() {
            // No pager state is saved or restored.
            return null;
        }

        public void startUpdate(View arg0) {
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_lyrics_pager);
        mainAct = this;
        this.lyricsList = getIntent().getStringArrayListExtra("arrayList");
        // The "arrayList" extra must be present, since its size fixes the page count and the
        // number of dots.
        this.viewPageNum = this.lyricsList.size();
        this.pagerAdapter = new CustomPagerAdapter(this);
        this.mPageMark = (LinearLayout) findViewById(R.id.page_mark);
        this.vpMain = (ViewPager) findViewById(R.id.vp_main);
        this.btSelect = (Button) findViewById(R.id.button_select);
        this.btCancel = (Button) findViewById(R.id.button_cancel);
        // The dots must exist before a page change reaches pageCheck, since pageCheck indexes them
        // by position.
        initPageMark();
        this.btSelect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SearchLyricsPagerView.this, AudioPlayback.class);
                // Returns the text of the last selected page, decoded the same way as on screen.
                intent.putExtra("lyricData", URLDecoder.decode(SearchLyricsPagerView.this.lyricsList.get(SearchLyricsPagerView.this.mPrevPosition)));
                SearchLyricsPagerView.this.setResult(-1, intent);
                SearchLyricsPagerView.this.finish();
            }
        });
        this.btCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no setResult call, the caller receives RESULT_CANCELED.
                SearchLyricsPagerView.this.finish();
            }
        });
        this.vpMain.setAdapter(this.pagerAdapter);
        this.vpMain.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {
                SearchLyricsPagerView.this.pageCheck(position);
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    public void pageCheck(int position) {
        // Relies on mPageMark having one child per page, in page order, as built by initPageMark.
        this.mPageMark.getChildAt(this.mPrevPosition).setBackgroundResource(R.drawable.p_lr_icon_off);
        this.mPageMark.getChildAt(position).setBackgroundResource(R.drawable.p_lr_icon_on);
        this.mPrevPosition = position;
    }

    private void initPageMark() {
        int i = 0;
        while (i < this.viewPageNum) {
            ImageView iv = new ImageView(getApplicationContext());
            // -2 is WRAP_CONTENT, and the 5 left margin is in pixels.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.setMargins(5, 0, 0, 0);
            iv.setLayoutParams(params);
            // The first dot starts lit to match the pager's initial page 0.
            if (i == 0) {
                iv.setBackgroundResource(R.drawable.p_lr_icon_on);
            } else {
                iv.setBackgroundResource(R.drawable.p_lr_icon_off);
            }
            this.mPageMark.addView(iv);
            i++;
        }
        this.mPrevPosition = 0;
    }
}
