/*
 * Shows a confirmation dialog that SPSignupDialog opens when registration returns -5. Its confirm
 * button calls SmartPlatform.startTvingAir with the dialog's context and the fixed argument 16.
 */
package com.ralromex.air.internal.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.ralromex.air.R;
import com.ralromex.air.core.SmartPlatform;

public class SPSignupDuplicateDialog extends SPAbsDialog implements View.OnClickListener {
    public SPSignupDuplicateDialog(Context context) {
        super(context, false);
    }

    @Override
    protected void initializeWindowFeature() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.sp_dialog_signup_duplicate);

        super.initializeWindowFeature();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.btnConfirm).setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnConfirm) {
            // Only starts the call. This handler does not dismiss the dialog.
            SmartPlatform.get().startTvingAir(mContext, 16);
        }
    }
}
