/*
 * Preference that, when its row layout has a delete button, tags that button with the preference
 * key so a handler can read the key back with getTag.
 */
package com.tortetro.zimly.ui.connection;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.torbezo.zimly.R;

public class WidgetPreference extends Preference {
    
    public WidgetPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WidgetPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetPreference(Context context) {
        super(context);
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        
        View v = view.findViewById(R.id.preference_delete_button);
        // Layouts without the button are bound normally and left untagged.
        if (v != null) {
            v.setTag(getKey());
        }
    }
    
}
