// Stand-in for android.support.v7.app.MediaRouteDialogFactory of the mediarouter-v7 support library (not served by
// any registry here).
package android.support.v7.app;

public class MediaRouteDialogFactory {
	public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
		return new MediaRouteControllerDialogFragment();
	}
}
