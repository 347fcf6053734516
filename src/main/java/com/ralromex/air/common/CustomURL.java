package com.ralromex.air.common;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.tortetro.util.sns.OAuthUtil;
import com.ralromex.air.activity.SPPlayerActivity;
import com.ralromex.air.data.SPUser;
import com.ralromex.air.internal.SPLoginManager;
import com.ralromex.air.internal.dialog.SPAbsDialog;
import com.ralromex.air.internal.dialog.SPAppDetailDialog;
import com.ralromex.air.internal.dialog.SPShareDialog;
import com.ralromex.air.internal.dialog.SPUserDetailDialog;
import com.ralromex.air.internal.dialog.SPVideoDetailDialog;
import com.ralromex.air.internal.dialog.SPVideoListDialog;
import com.ralromex.air.internal.dialog.SPViewerDialog;

import java.util.List;

/**
 * Handles links passed in from a WebView. A link whose scheme equals the app ID is routed by its
 * host and first path segment to a dialog, to the player activity or, for a close action, to
 * cancelling the current dialog. Failing that, mailto links and market.android.com links go to the
 * system as ACTION_VIEW intents. A true result means the link was handled here.
 */
public class CustomURL {

  /**
   * Same routing with no current dialog, so a video_detail close link does nothing yet still
   * returns true.
   */
  public boolean doCustomURL(Context mContext, WebView view, String url, String mAppID) {
    return doCustomURL(null, mContext, view, url, mAppID);
  }

  public boolean doCustomURL(SPAbsDialog curDialog, Context mContext, WebView view, String url, String mAppID) {
    SPLoginManager mLoginManager = SPLoginManager.get(mContext);

    Uri uri = Uri.parse(url);  
    Log.d("SP", "doCustomURL:" + url);
    Log.d("SP", "mAppID:" + mAppID);
    
    String host = uri.getHost();

    // mAppID must not be null, and a link without a scheme simply fails this test; for example, a
    // link of the form <app ID>://video_detail/open/123 opens the video detail dialog for "123".
    if( mAppID.equals(uri.getScheme()) ) {
      List<String> segments = uri.getPathSegments();
      int size = segments.size();
      // At least the action segment is needed; where an action requires a second segment, that
      // segment is the target id or keyword.
      if( size > 0 ) {
        String action = segments.get(0);

        if("video_detail".equals(host) && "close".equals(action)) {
          if( curDialog != null ) curDialog.cancel();
          return true;
        } else if("video_detail".equals(host) && "open".equals(action) && size >= 2) {
          showVideoDetail(mContext, linkedId(segments));
          return true;
        } else if("app_detail".equals(host) && "open".equals(action) && size >= 2) {
          String url2 = segments.get(1);
          showAppDetail(mContext, url2);
          return true;
        } else if( "player".equals(host) && "play".equals(action) && size >= 2 ) {
          Intent intent = new Intent(mContext, SPPlayerActivity.class);
          String videoID = segments.get(1);
          intent.putExtra(SPPlayerActivity.EXTRA_VIDEO_ID, videoID);
          mContext.startActivity(intent);
          return true;
        } else if( "user_detail".equals(host) && "open".equals(action) && size == 2) {
          SPUserDetailDialog uDialog = new SPUserDetailDialog(mContext, segments.get(1));
          uDialog.show();
          return true;
        } else if( "episode_list".equals(host) && "open".equals(action) && size == 2) {
          String keyword = segments.get(1);
          // 0: episode list
          SPVideoListDialog listDialog = new SPVideoListDialog(mContext, keyword, 0);
          listDialog.show();
          return true;
        } else if( "clip_list".equals(host) && "open".equals(action) && size >= 2 ) {
          String keyword = segments.get(1);
          // 1: clip list
          SPVideoListDialog listDialog = new SPVideoListDialog(mContext, keyword, 1);
          listDialog.show();
          return true;
        } else if( "video_share".equals(host) && "open".equals(action) && size >= 2 ) {
          // Without a logged-in user the generic share dialog opens; otherwise the dialog for that
          // user's account type opens.
          String url2 = linkedId(segments);

          SPUser user = mLoginManager.getCurrentUser();
          if (user == null) {
            SPShareDialog shareDialog = new SPShareDialog(mContext, url2);
            shareDialog.show();
          } else {
            showShareDialog(mContext, url2, user);
          }
          return true;
        } else if( "viewer_list".equals(host) && "open".equals(action) && size >= 2 ) {
          String url2 = linkedId(segments);

          SPViewerDialog sPViewerDialog = new SPViewerDialog(mContext, url2);
          sPViewerDialog.show();
          
          return true;
        }
      }
    }

    boolean result = false;

    // Unmatched app-scheme links are also checked here; anything else returns false.
    if ("mailto".equals(uri.getScheme()) || "market.android.com".equals(host)) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
      mContext.startActivity(intent);
      result = true;
    } 

    return result;
  }


  /** The video a link names after its action: a live programme's "channel/program/start" (what it gives of them). */
  private static String linkedId(List<String> segments) {
    // For example, ["open", "C7", "P2", "0900", "x"] gives "C7/P2/0900", ["open", "C7"] gives
    // "C7", and ["open", "V5"] gives "V5"; callers ensure there are at least two segments.
    String id = segments.get(1);
    return id.startsWith("C") ? TextUtils.join("/", segments.subList(1, Math.min(segments.size(), 4))) : id;
  }

  private void showVideoDetail(Context mContext, String keyword) {
    SPVideoDetailDialog vDialog = new SPVideoDetailDialog(mContext, keyword);
    vDialog.show();
  }

  /**
   * 연관 앱 상세화면 호출
   */
  private void showAppDetail(Context mContext, String keyword) {
    SPAppDetailDialog aDialog = new SPAppDetailDialog(mContext, keyword);
    aDialog.show();
  }

  private void showShareDialog(Context mContext, String keyword, SPUser user) {
    Dialog dialog = null;
    // The SNS helper picks the share dialog by the user's account type.
    dialog = OAuthUtil.getDialaog(user.getType(), mContext, keyword);
    dialog.show();
  }
}
