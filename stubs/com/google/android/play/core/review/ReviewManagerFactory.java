// Stand-in for the Play in-app review service: makes the review manager.
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        // The context is ignored here; the real factory builds its manager from it.
        return new ReviewManager();
    }
}
