// Stand-in for the Play in-app review service: the permission to launch one review flow.
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
