// Stand-in for android.support.v7.app.MediaRouteControllerDialog of the mediarouter-v7 support library (not served
// by any registry here): a dialog titled with the selected route's name that shows the media control view and a
// button that stops casting (selects the default route). It has no volume slider.
package android.support.v7.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.view.View;

public class MediaRouteControllerDialog extends AlertDialog {
	public MediaRouteControllerDialog(Context context) {
		super(context);
	}

	public View onCreateMediaControlView(Bundle savedInstanceState) {
		return null;
	}

	/**
	 * Ignored in this stub; in the support library this shows or hides the volume slider.
	 */
	public void setVolumeControlEnabled(boolean enable) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final MediaRouter router = MediaRouter.getInstance(getContext());
		setTitle(router.getSelectedRoute().getName());
		setView(onCreateMediaControlView(savedInstanceState));
		setButton(BUTTON_NEGATIVE, "Stop casting", (dialog, which) -> router.getDefaultRoute().select());
		super.onCreate(savedInstanceState);
	}
}
