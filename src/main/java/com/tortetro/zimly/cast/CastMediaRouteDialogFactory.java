/*
 * Supplies the cast route button with a controller dialog bound to CastService. The factory
 * creates the fragment, and the fragment creates the dialog and passes the service along. The
 * dialog's control view shows either a ready message, or a row with the thumbnail, the title and a
 * play/pause button. Tapping the button toggles playback through the service; tapping elsewhere on
 * the row opens VideoPlayback for the current video.
 */
package com.tortetro.zimly.cast;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.MediaRouteControllerDialog;
import android.support.v7.app.MediaRouteControllerDialogFragment;
import android.support.v7.app.MediaRouteDialogFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbezo.zimly.R;
import com.tortetro.zimly.data.Video;
import com.tortetro.zimly.ui.playback.VideoPlayback;

public class CastMediaRouteDialogFactory extends MediaRouteDialogFactory {

	private CastService mCastService;

	public CastMediaRouteDialogFactory(CastService castService) {
		mCastService = castService;
	}

	@Override
	public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
		return CastMediaRouteControllerDialogFragment.newInstance(mCastService);
	}

	/**
	 * The service is handed over through a setter, not fragment arguments, so a fragment recreated
	 * by the system has a null service.
	 */
	public static class CastMediaRouteControllerDialogFragment extends MediaRouteControllerDialogFragment {

		private CastService mCastService;

		static CastMediaRouteControllerDialogFragment newInstance(CastService service) {
			CastMediaRouteControllerDialogFragment fragment
					= new CastMediaRouteControllerDialogFragment();
			fragment.setCastService(service);
			return fragment;
		}

		public void setCastService(CastService castService) {
			mCastService = castService;
		}

		@Override
		public MediaRouteControllerDialog onCreateControllerDialog(Context context,
				Bundle savedInstanceState) {
			return new CastMediaRouteControllerDialog(context, mCastService);
		}
	}

	public static class CastMediaRouteControllerDialog extends MediaRouteControllerDialog
			implements View.OnClickListener {

		private CastService mCastService;

		/**
		 * Creates a media route controller dialog.
		 *
		 * @param context The context of the dialog.
		 */
		public CastMediaRouteControllerDialog(Context context, CastService castService) {
			super(context);
			mCastService = castService;
		}

		@Override
		public View onCreateMediaControlView(Bundle savedInstanceState) {
			LayoutInflater inflater = getLayoutInflater();

			// The receiver's volume slider is hidden in this dialog.
			setVolumeControlEnabled(false);

			View view;
			// A fragment recreated by the system has no service, so no control view is returned.
			if (mCastService == null) {
				return null;
			}
			// Nothing is loaded yet, so a single centred text row is shown instead of controls.
			if (!mCastService.isPrepared()) {
				view = inflater.inflate(android.R.layout.simple_list_item_1, null);
				TextView textView = (TextView) view;
				textView.setGravity(Gravity.CENTER);
				textView.setText(R.string.cast_route_dialog_ready);
			} else {
				view = inflater.inflate(R.layout.row_media_control, null);
				ImageView imageView = (ImageView) view.findViewById(R.id.image);
				TextView textView = (TextView) view.findViewById(R.id.title);
				ImageButton imageButton = (ImageButton) view.findViewById(R.id.play_button);

				Bitmap bitmap = mCastService.getBitmap();
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					imageView.setImageResource(R.drawable.img_alternative_118);
				}

				String title = mCastService.getTitle();
				if (title != null) {
					textView.setText(title);
				} else {
					// Without a title, no control view is shown at all.
					view = null;
					return view;
				}
				boolean isPlaying = mCastService.isPlaying();
				if (isPlaying) {
					imageButton.setImageResource(R.drawable.noti_btn_pause);
				} else {
					imageButton.setImageResource(R.drawable.noti_btn_play);
				}
				// The button and the row share this listener; onClick tells them apart by view id.
				imageButton.setOnClickListener(this);
				view.setOnClickListener(this);
			}
			return view;
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.play_button) {
				ImageButton imageButton = (ImageButton) v;
				// The icon is switched from the state before the toggle, without waiting for the
				// receiver to confirm.
				boolean isPlaying = mCastService.isPlaying();
				if (isPlaying) {
					mCastService.pause();
					imageButton.setImageResource(R.drawable.noti_btn_play);
				} else {
					mCastService.play();
					imageButton.setImageResource(R.drawable.noti_btn_pause);
				}
			} else {
				// The dialog is dismissed before the playback screen opens. The video goes in the
				// extra keyed by the Video class name.
				dismiss();
				Intent intent = new Intent(v.getContext(), VideoPlayback.class);
				intent.setAction(Intent.ACTION_VIEW);
				intent.putExtra(Video.class.getName(), mCastService.getCurrentVideo());
				v.getContext().startActivity(intent);
			}
		}
	}
}
