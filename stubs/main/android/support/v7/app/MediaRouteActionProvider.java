// Stand-in for android.support.v7.app.MediaRouteActionProvider of the mediarouter-v7 support library (not served by
// any registry here). Its action view is a cast button: while the default route is selected it lists the routes of
// its selector to choose from; once another route is selected it shows the dialog factory's controller dialog.
package android.support.v7.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

public class MediaRouteActionProvider extends ActionProvider {
	private final Context mContext;
	private MediaRouteSelector mSelector;
	private MediaRouteDialogFactory mDialogFactory = new MediaRouteDialogFactory();

	public MediaRouteActionProvider(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * A null selector is stored here; the support library throws IllegalArgumentException instead.
	 */
	public void setRouteSelector(MediaRouteSelector selector) {
		mSelector = selector;
	}

	/**
	 * A null factory is kept here; the support library rejects it with IllegalArgumentException.
	 */
	public void setDialogFactory(MediaRouteDialogFactory factory) {
		mDialogFactory = factory;
	}

	@Override
	public View onCreateActionView() {
		ImageButton button = new ImageButton(mContext);
		button.setImageResource(android.R.drawable.ic_menu_slideshow);
		button.setContentDescription("Cast");
		button.setOnClickListener(v -> showDialog());
		return button;
	}

	private void showDialog() {
		MediaRouter router = MediaRouter.getInstance(mContext);
		if (!router.getSelectedRoute().isDefault()) {
			Context context = mContext;
			while (!(context instanceof FragmentActivity)) {
				context = ((ContextWrapper) context).getBaseContext();
			}
			mDialogFactory.onCreateControllerDialogFragment().show(((FragmentActivity) context).getSupportFragmentManager(),
					"android.support.v7.mediarouter:MediaRouteControllerDialogFragment");
			return;
		}
		final List<MediaRouter.RouteInfo> routes = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for (MediaRouter.RouteInfo route : router.getRoutes()) {
			if (!route.isDefault() && route.matchesSelector(mSelector)) {
				routes.add(route);
				names.add(route.getName());
			}
		}
		new AlertDialog.Builder(mContext).setTitle("Cast to")
				.setItems(names.toArray(new String[0]), (dialog, which) -> routes.get(which).select()).show();
	}
}
