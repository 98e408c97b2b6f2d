// Stand-in for Google Play services' API result type (only used as a task's result type).
package com.google.android.gms.common.api;

public interface Result {
}
