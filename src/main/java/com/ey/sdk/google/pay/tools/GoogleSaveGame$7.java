package com.ey.sdk.google.pay.tools;

import android.content.DialogInterface;

import com.ey.sdk.google.log.GoogleSign;

class GoogleSaveGame$7 implements DialogInterface.OnClickListener {
    public final GoogleSign gs;

    public GoogleSaveGame$7(GoogleSign gs) {
        this.gs = gs;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Starts sign-in when OK is pressed.
        this.gs.startSignInIntent();
    }
}
