package br.com.norrivel.divalentini.factory;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * The request options GlideRequests keeps; a plain RequestOptions given to it is merged into one
 * of these through apply().
 */
public final class GlideOptions extends RequestOptions implements Cloneable {

    @Override
    public GlideOptions apply(BaseRequestOptions<?> o) {
        // apply returns this instance, or a clone of it when auto clone is on, so the class stays
        // GlideOptions.
        return (GlideOptions) super.apply(o);
    }
}
