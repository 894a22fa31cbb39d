/*
 * Builds the extra sent with each request (key "210") from the ID providers, which keep the IDs:
 * for each, its ID and its status, "id|status", joined by ';'. A forced request refreshes them
 * first.
 */
package com.tencent.turingfd.sdk.ams.ad;

import android.content.Context;

public class UserIdCache {
    static final IdProvider[] PROVIDERS = {new AdIdProvider(), new PackageIdProvider()};

    public static String buildExtra(Context context, boolean tryForce) {
        StringBuilder extra = new StringBuilder();
        for (IdProvider provider : PROVIDERS) {
            if (tryForce) {
                provider.refresh(context);
            }
            if (extra.length() > 0) {
                extra.append(';');
            }
            extra.append(provider.getId(context)).append('|').append(provider.getStatus(context));
        }
        return extra.toString();
    }
}
