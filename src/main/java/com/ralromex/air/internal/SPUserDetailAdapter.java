/*
 * Builds the flat row list for a two-section detail screen, with videos in section 0 and apps in
 * section 1, and binds each row and the pinned section header for a PinnedHeaderListView. The
 * caller keeps the video list, the app list and the status array, and notifyDataSetChanged
 * rebuilds mItems from them, so each change to them must be followed by that call. getView, the
 * SectionIndexer methods and the pinned header methods all read mItems and rely on every section 0
 * row coming before every section 1 row. Header titles join a section name with the count held in
 * mStatus at that section's index.
 */
package com.ralromex.air.internal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.tortetro.view.PinnedHeaderListView;
import com.ralromex.air.R;
import com.ralromex.air.common.Util;
import com.ralromex.air.data.SPAppInfo;
import com.ralromex.air.data.SPVideoInfo;

import java.util.ArrayList;

public class SPUserDetailAdapter extends BaseAdapter implements SectionIndexer, AbsListView.OnScrollListener,
        PinnedHeaderListView.PinnedHeaderAdapter {
    public static final int VIEW_MY_DETAIL = 1; // 1 : 내 상세보기
    public static final int VIEW_USER_DETAIL = 2; // 2 : User 상세보기

    /**
     * Rebuilt in notifyDataSetChanged; every lookup by position reads this list rather than the
     * referenced data lists.
     */
    private ArrayList<PinnedItem> mItems;
    private LayoutInflater mInflater;
    /**
     * Indexed by section number, so entry 0 is the video title and entry 1 the app title.
     */
    private String[] sections;
    private Context mContext;

    private View.OnClickListener mOnClickListener;
    private ArrayList<SPVideoInfo> mVideosRef;
    private ArrayList<SPAppInfo> mAppsRef;
    private SPImageCacher mImageChacher;
    /**
     * Shared with the caller: entries 0 and 1 are the counts shown in the video and app headers
     * and decide the more rows, and a zero in entry 2 puts a loading row in both sections.
     */
    private int[] mStatus;
    private int currentView; // 1 인경우 영상이 하나라도 있으면 더보기 항목을 표시한다

    public SPUserDetailAdapter(Context context, ArrayList<SPVideoInfo> videosRef, ArrayList<SPAppInfo> appsRef,
            int[] status, View.OnClickListener onClickListener, int currentView) {

        mContext = context;
        mItems = new ArrayList<PinnedItem>();
        sections = new String[] { mContext.getString(R.string.sp_mydetailview_view),
                mContext.getString(R.string.sp_mydetailview_useapp) };

        mOnClickListener = onClickListener;
        mVideosRef = videosRef;
        mAppsRef = appsRef;
        mImageChacher = SPImageCacher.get();
        mStatus = status;
        this.currentView = currentView;

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void notifyDataSetChanged() {
        // 갱신시 reference 된것으로 다시 listup
        mItems.clear();

        // The same mStatus[2] check gates the app section below, so both sections show a loading
        // row together whatever the lists hold.
        if (mStatus[2] == 0) {
            mItems.add(new PinnedItem(0, PinnedItem.TYPE_LOADING, null));
        } else {
            if (mVideosRef.size() == 0) {
                mItems.add(new PinnedItem(0, PinnedItem.TYPE_NO_DATA, null));
            } else {
                for (SPVideoInfo videoInfo : mVideosRef) {
                    mItems.add(new PinnedItem(0, PinnedItem.TYPE_VIDEO, videoInfo));
                }

                // 영상 더보기 항목
                if (mStatus[0] >= 5
                        || (currentView == VIEW_MY_DETAIL && mStatus[0] > 0)) {
                    // The more row follows the videos when the count is at least 5, or in
                    // VIEW_MY_DETAIL when it is above 0; a count of 3 adds it only in the
                    // my-detail view.
                    mItems.add(new PinnedItem(0, PinnedItem.TYPE_MORE, null));
                }
            }
        }

        if (mStatus[2] == 0) {
            mItems.add(new PinnedItem(1, PinnedItem.TYPE_LOADING, null));
        } else {
            if (mAppsRef.size() == 0) {
                mItems.add(new PinnedItem(1, PinnedItem.TYPE_NO_DATA, null));
            } else {
                for (SPAppInfo appInfo : mAppsRef) {
                    mItems.add(new PinnedItem(1, PinnedItem.TYPE_APP, appInfo));
                }

                // 앱 더보기 항목
                if (mStatus[1] > 2) {
                    // Apps get a more row only when mStatus[1] exceeds 2, so a count of 2 adds
                    // none.
                    mItems.add(new PinnedItem(1, PinnedItem.TYPE_MORE, null));
                }
            }
        }

        // Called last so the list view reads the rebuilt mItems.
        super.notifyDataSetChanged();
    }

    /**
     * A row starts a section when it is first or its predecessor has another section; with three
     * videos and a more row, position 4, the first app row, returns true.
     */
    private boolean isSectionStart(int position) {
        if (position == 0) {
            return true;
        } else {
            PinnedItem preItem = (PinnedItem) getItem(position - 1);
            PinnedItem curItem = (PinnedItem) getItem(position);
            return preItem.section != curItem.section;
        }
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // Indexed by PinnedItem type, so the TYPE_ constants must keep this order; TYPE_LOADING
        // has no entry and borrows the TYPE_NO_DATA layout.
        final int[] layoutResourceIds = { R.layout.sp_row_video_pinned, R.layout.sp_row_app_pinned,
                R.layout.sp_row_footer_all_pinned, R.layout.sp_row_body_user_info };

        PinnedItem pinnedItem = (PinnedItem) getItem(position);
        int type = pinnedItem.type;

        if (row != null) {
            // View recycle 하기때문에 view type 이 정상인지 확인한다.
            int rowType = (Integer) row.getTag();
            // Rows inflated here are always tagged with their type, so the cast holds; a mismatch,
            // including loading versus no-data, forces a fresh inflate.
            if (rowType != type) {
                row = null;
            }
        }

        if (row == null) {
            int resType = type == PinnedItem.TYPE_LOADING ? PinnedItem.TYPE_NO_DATA : type;
            row = mInflater.inflate(layoutResourceIds[resType], parent, false);
            // The tag stores the item type, not the layout index, so loading and no-data rows are
            // never swapped on recycling.
            row.setTag(pinnedItem.type);
        }

        boolean isHeadStart = isSectionStart(position);
        // Every row layout carries its own header, shown only on a section's first row; with
        // mStatus[0] at 3 the video header reads the section name followed by (3).
        RelativeLayout vgRowHeader = (RelativeLayout) row.findViewById(R.id.vgRowHeader);
        if (isHeadStart) {
            TextView tvTitle = (TextView) vgRowHeader.findViewById(R.id.tvTitle);
            int section = getSectionForPosition(position);
            String sectionName = sections[section];
            tvTitle.setText(sectionName + "(" + mStatus[section] + ")");

            vgRowHeader.setVisibility(View.VISIBLE);
        } else {
            vgRowHeader.setVisibility(View.GONE);
        }

        if (type == PinnedItem.TYPE_VIDEO) {
            ImageView ivThumbnail = (ImageView) row.findViewById(R.id.ivThumbnail);
            TextView tvName = (TextView) row.findViewById(R.id.tvName);
            TextView tvDescription = (TextView) row.findViewById(R.id.tvDescription);
            TextView tvDuration = (TextView) row.findViewById(R.id.tvDuration);
            TextView tvPrice = (TextView) row.findViewById(R.id.tvPrice);
            ImageButton btnBullet = (ImageButton) row.findViewById(R.id.btnBullet);

            SPVideoInfo spVideoInfo = (SPVideoInfo) pinnedItem.item;
            if (spVideoInfo != null) {
                String name = spVideoInfo.getName();
                int frequency = spVideoInfo.getFrequency();
                // A positive watch frequency is formatted into the name with the shared number
                // formatter; zero or less shows the bare name.
                if (frequency > 0) {
                    tvName.setText(String.format(mContext.getString(R.string.sp_common_watch_video_frequency), name,
                            Util.numberFormat(frequency)));
                } else {
                    tvName.setText(name);
                }
                int price = spVideoInfo.getPrice();
                // Both price strings go through Html.fromHtml, so they may carry markup.
                if (price == 0) {
                    // free
                    tvPrice.setText(Html.fromHtml(mContext.getString(R.string.sp_common_watch_price)));
                } else {
                    tvPrice.setText(Html.fromHtml(String.format(mContext.getString(R.string.sp_common_watch_price_no_free),
                            Util.numberFormat(price))));
                }
                tvDescription.setText(Html.fromHtml(String.format(mContext.getString(R.string.sp_common_watch_count),
                        Util.numberFormat(spVideoInfo.getViewerCount()))));
                tvDuration.setText(SPVideoInfo.timeToString(spVideoInfo.getDuration()));

                // Falls back to the default thumbnail when the cache returns null, which also
                // replaces a recycled row's old image.
                Bitmap bm = mImageChacher.decodeChacheFile(spVideoInfo.getId(), 1);
                if (bm != null) {
                    ivThumbnail.setImageBitmap(bm);
                } else {
                    ivThumbnail.setImageResource(R.drawable.ic_default_180_108);
                }

                // ID 가 C 로 시작하는 영상은 가격을 숨긴다
                if (spVideoInfo.getId().startsWith("C")) {
                    tvPrice.setVisibility(View.GONE);
                } else {
                    tvPrice.setVisibility(View.VISIBLE);
                }

                // ID 가 C 로 시작하는 영상은 버튼을 숨긴다
                if (spVideoInfo.getId().startsWith("C")) {
                    btnBullet.setVisibility(View.GONE);
                } else {
                    btnBullet.setVisibility(View.VISIBLE);
                    // Kept unfocusable so the button does not take the row's clicks, and not
                    // mirroring the row's pressed state; the tag carries the video id for the
                    // shared click listener.
                    btnBullet.setFocusable(false);
                    btnBullet.setDuplicateParentStateEnabled(false);
                    btnBullet.setTag(spVideoInfo.getId());
                    btnBullet.setOnClickListener(mOnClickListener);
                }
            }
        } else if (type == PinnedItem.TYPE_APP) {
            ImageView ivIcon = (ImageView) row.findViewById(R.id.ivIcon);
            TextView tvName = (TextView) row.findViewById(R.id.tvName);
            TextView tvDescription = (TextView) row.findViewById(R.id.tvDescription);

            // App rows are bound without a null check on the item.
            SPAppInfo appInfo = (SPAppInfo) pinnedItem.item;
            tvName.setText(appInfo.getName());
            tvDescription.setText(appInfo.getDescription());

            // Falls back to the default icon when the cache has no bitmap for this app id.
            Bitmap bm = mImageChacher.decodeChacheFile(appInfo.getId(), 2);
            if (bm != null) {
                ivIcon.setImageBitmap(bm);
            } else {
                ivIcon.setImageResource(R.drawable.ic_default_71_71);
            }
        } else if (type == PinnedItem.TYPE_MORE) {

        } else if (type == PinnedItem.TYPE_LOADING) {
            // Loading rows show the progress view; the no-data branch below hides it and picks its
            // text by section.
            TextView tvNoItem = (TextView) row.findViewById(R.id.tvNoItem);
            tvNoItem.setText(R.string.sp_detail_list_adapter_tvNoItem);
            View vProgress = row.findViewById(R.id.progress);
            vProgress.setVisibility(View.VISIBLE);
        } else {
            TextView tvNoItem = (TextView) row.findViewById(R.id.tvNoItem);
            if (pinnedItem.section == 0) {
                tvNoItem.setText(R.string.sp_mydetailview_no);
            } else {
                tvNoItem.setText(R.string.sp_mydetailview_app);
            }
            View vProgress = row.findViewById(R.id.progress);
            vProgress.setVisibility(View.GONE);
        }

        return row;
    }

    /* BEGIN PinnedHeaderListView */

    static final class PinnedHeaderCache {
        /**
         * Held in the header view's tag so the title view is looked up once per header view.
         */
        public TextView titleView;
        public ColorStateList textColor;
    }

    @Override
    public int getPinnedHeaderState(int position) {
        // Negative positions return 0 before any section lookup.
        if (position < 0) {
            return 0;
        }

        int section = getSectionForPosition(position);

        // Returns 2 only for the last row before the next section begins; with apps starting at 4,
        // position 3 gives 2. Section 1 has no following section, so its rows give 1.
        int nextSectionPosition = getPositionForSection(section + 1);
        if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
            return 2;
        }

        return 1;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        // The cache is built on the first call for a header view and reused after that.
        PinnedHeaderCache cache = (PinnedHeaderCache) header.getTag();
        if (cache == null) {
            cache = new PinnedHeaderCache();
            cache.titleView = (TextView) header.findViewById(R.id.tvTitle);
            cache.textColor = cache.titleView.getTextColors();
            header.setTag(cache);
        }

        int realPosition = position;
        int section = getSectionForPosition(realPosition);
        // getSectionForPosition gives -1 outside the list, and then the title is left unchanged.
        if (section >= 0) {
            String title = (String) getSections()[section];
            cache.titleView.setText(title + "(" + mStatus[section] + ")");
        }
    }

    // 전달인자에 해당되는 섹션의 첫번째 항목 인덱스를 반환
    // -1 이면 존재하지 않음
    @Override
    public int getPositionForSection(int section) {
        int count = getCount();
        // Linear scan over mItems; because sections are contiguous, the first match is the
        // section's first row.
        for (int i = 0; i < count; i++) {
            PinnedItem pinnedItem = (PinnedItem) getItem(i);
            if (pinnedItem.section == section) {
                return i;
            }
        }
        return -1;
    }

    // 전달인자에 해당되는 항목의 섹션 인덱스를 반환
    @Override
    public int getSectionForPosition(int position) {
        int count = getCount();
        // Out-of-range positions return -1 instead of reaching getItem.
        if (position < 0 || position >= count) {
            return -1;
        }
        PinnedItem pinnedItem = (PinnedItem) getItem(position);
        return pinnedItem.section;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view instanceof PinnedHeaderListView) {
            final PinnedHeaderListView phlv = (PinnedHeaderListView) view;
            // Refreshes the pinned header from the first visible row on each scroll; other list
            // types are ignored.
            phlv.configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever mItems is rebuilt.
        return position;
    }

    /* END PinnedHeaderListView */

    public static final class PinnedItem {

        /**
         * Type values double as indices into getView's layout array.
         */
        public static final int TYPE_VIDEO = 0;
        public static final int TYPE_APP = 1;
        public static final int TYPE_MORE = 2;
        public static final int TYPE_NO_DATA = 3;
        public static final int TYPE_LOADING = 4;

        public int section; // 아이템이 속한 section
        public int type; // view type
        /**
         * An SPVideoInfo for TYPE_VIDEO, an SPAppInfo for TYPE_APP, and null for the other types.
         */
        public Object item; // data

        public PinnedItem(int section, int type, Object item) {
            this.section = section;
            this.type = type;
            this.item = item;
        }

    }
}
