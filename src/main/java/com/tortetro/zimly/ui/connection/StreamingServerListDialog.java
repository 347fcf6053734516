/*
 * Shows a dialog for picking one streaming server from a list given at creation and reports the
 * pick to a listener. newInstance stores the servers in the arguments Bundle under the Server
 * class name and keeps the listener in a field. onCreateDialog builds a notice when the list is
 * null or empty, otherwise a single-choice list of server names. A tap checks the server version:
 * a supported one goes to the listener and closes the dialog, any other shows a toast and leaves
 * the dialog open. Cancelling reports null.
 */
package com.tortetro.zimly.ui.connection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.torbezo.zimly.R;

import java.util.ArrayList;

public class StreamingServerListDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String SERVER_SELECT = "ServerSelect";

    /**
     * Kept only in this instance, not in the arguments; if the framework recreates the dialog from
     * its arguments the field is null and the null checks below skip the calls.
     */
    private ServerSelectListener mServerSelectListener;

    public interface ServerSelectListener {
        public void onServerSelect(Server server);
    }

    public static StreamingServerListDialog newInstance(ArrayList<Server> servers, ServerSelectListener serverSelectListener) {
        StreamingServerListDialog dialog = new StreamingServerListDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList(Server.class.getName(), servers);
        dialog.setArguments(args);
        dialog.mServerSelectListener = serverSelectListener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ArrayList<Server> servers = getArguments().getParcelableArrayList(Server.class.getName());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog dialog;

        // With no servers there is nothing to pick: the dialog shows a caution with a single OK
        // button and no item listener.
        if (servers == null || servers.isEmpty()) {
            builder.setTitle(R.string.caution);
            builder.setMessage(R.string.libListServerNotFoundDialog);
            builder.setNeutralButton(android.R.string.ok, null);
            dialog = builder.create();

        } else {
            String[] serverArray = new String[servers.size()];
            for (int i = 0; i < serverArray.length; ++i) {
                serverArray[i] =  servers.get(i).name;
            }
            builder.setTitle(R.string.libSelectServerTitle);
            // -1 starts with no item checked; passing this routes each tap to onClick with the
            // item index.
            builder.setSingleChoiceItems(serverArray, -1, this);

            dialog = builder.create();
            dialog.setOnDismissListener(this);
        }

        return dialog;
    }

    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or a tap outside reports null, which callers treat as a cancel.
        if (mServerSelectListener != null) {
            mServerSelectListener.onServerSelect(null);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Reads the same argument list as onCreateDialog, so which indexes the server whose name
        // was shown at that position.
        ArrayList<Server> servers = getArguments().getParcelableArrayList(Server.class.getName());

        if (servers == null) {
            dialog.dismiss();
            return;
        }

        Server server = servers.get(which);
        // Only the first four characters are compared, e.g. "3.25.1" becomes "3.25" and 3.25 is
        // accepted; a shorter version is compared whole, and one that is no number is refused.

        if (!isVersionSupported(server.version)) {
            Toast.makeText(getActivity(), R.string.version_error, Toast.LENGTH_SHORT).show();
        } else {
            if (mServerSelectListener != null) {
                mServerSelectListener.onServerSelect(server);
            }
            // The dialog closes only after a supported server has been passed on.
            dismiss();
        }
    }

    /**
     * The comparison is strict, so "3.24" is refused and "3.3" is accepted. Dotted parts are read
     * as decimals, so "3.10.2" becomes 3.1 and is refused.
     */
    private static boolean isVersionSupported(String version) {
        try {
            return Float.parseFloat(version.substring(0, Math.min(4, version.length()))) > 3.24f;
        } catch (NumberFormatException e) {
            return false;
        }
    }


}
