package br.com.norrivel.divalentini.factory;

import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * Entry point for Glide requests that come back as {@link GlideRequests}. Glide builds its request
 * managers through com.bumptech.glide.GeneratedAppGlideModuleImpl, whose factory makes
 * GlideRequests, so the cast below always holds.
 */
public final class GlideApp {

    private GlideApp() {
    }

    /**
     * Requests tied to the context: an Activity's requests stop with it, the application context's
     * live as long as the app.
     */
    public static GlideRequests with(Context context) {
        return (GlideRequests) Glide.with(context);
    }
}
