// Stands in for Firebase Storage (pause listener; uploads here never pause) in this build.
package com.google.firebase.storage;

public interface OnPausedListener<ProgressT> {
    void onPaused(ProgressT snapshot);
}
