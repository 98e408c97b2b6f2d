package com.ey.sdk.google.pay.tools;

import com.ey.sdk.base.common.utils.ResourceUtils;
import com.google.android.gms.tasks.OnFailureListener;

class GoogleSaveGame$4$1 implements OnFailureListener {
    public final GoogleSaveGame$4 parent;

    public GoogleSaveGame$4$1(GoogleSaveGame$4 parent) {
        this.parent = parent;
    }

    @Override
    public void onFailure(Exception e) {
        // The error text depends on whether the open was by metadata or by name. The exception
        // comes from the open task.
        String errorString = parent.byMetadata ? ResourceUtils.getString(parent.owner.activity, "R.string.error_opening_metadata") : ResourceUtils.getString(parent.owner.activity, "R.string.error_opening_filename");
        GoogleSaveGame.showError(this.parent.owner, e, errorString);
    }
}
