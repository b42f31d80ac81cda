/* Stand-in for Play Games Services v2 (not served here): the SDK needs no setting up. */
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    public static void initialize(Context context) {
    }
}
