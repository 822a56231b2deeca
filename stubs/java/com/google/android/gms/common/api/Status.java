// Stand-in for Play services' Status, used because it is not available here.
package com.google.android.gms.common.api;

/** What the place picker hands to onError; the app reads nothing of it. */
public final class Status {
}
