package com.ey.sdk.google.pay.tools;

import android.content.Intent;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.common.utils.ResourceUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Completion listener for the snapshot picker request. On success it launches the picker with
 * request code 9002, which onActivityResult expects. On failure it shows and logs the exception.
 */
class GoogleSaveGame$1 implements OnCompleteListener<Intent> {
    public final GoogleSaveGame owner;

    public GoogleSaveGame$1(GoogleSaveGame owner) {
        this.owner = owner;
    }

    @Override
    public void onComplete(Task<Intent> task) {
        if (task.isSuccessful()) {
            this.owner.activity.startActivityForResult((task.getResult()), 9002);
            Log.d("showSnapshots ======================================== success");
        } else {
            GoogleSaveGame.showError(this.owner, task.getException(), ResourceUtils.getString(this.owner.activity, "R.string.show_snapshots_error"));
            Log.e("Error while selecting a snapshot: " + task.getException() + "message:" + task.getException().getMessage());
        }
    }
}
