/*
 * Abstract type whose only member is a callback interface; each of its four hooks receives the
 * mode and an android.view.MenuItem and returns a boolean.
 */
package com.torbezo.lib.view;

public abstract class ActionMode {
    public interface Callback {
        public boolean onPrepareActionMode(ActionMode mode, android.view.MenuItem item);
        public boolean onCreateActionMode(ActionMode mode, android.view.MenuItem item);
        public boolean onDestroyActionMode(ActionMode mode, android.view.MenuItem item);
        public boolean onActionItemClicked(ActionMode mode, android.view.MenuItem item);
    }
}
