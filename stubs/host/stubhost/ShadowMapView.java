/*
 * STAND-IN for Google Maps' map view (com.google.android.gms.maps.MapView, play-services-maps) under Robolectric:
 * without Google Play services the real getMapAsync never calls back. Here it hands the callback, on the main looper,
 * a GoogleMap whose delegate takes every call and draws nothing, as Maps would once ready; mapa() is that map.
 * Registered in src/test/resources/robolectric.properties.
 */
package stubhost;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

@Implements(value = MapView.class, isInAndroidSdk = false)
public class ShadowMapView extends ShadowViewGroup {

    private GoogleMap mapa;

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(mapa()));
    }

    /** The map this view hands out. */
    public synchronized GoogleMap mapa() {
        if (mapa == null) {
            mapa = new GoogleMap((IGoogleMapDelegate) delegado(IGoogleMapDelegate.class));
        }
        return mapa;
    }

    /** Takes every call: an interface comes back as another such object, a number or flag as 0/false, else null. */
    private static Object delegado(Class<?> tipo) {
        return Proxy.newProxyInstance(tipo.getClassLoader(), new Class<?>[]{tipo}, (p, metodo, args) -> {
            Class<?> r = metodo.getReturnType();
            if (r.isInterface()) {
                return delegado(r);
            }
            return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        });
    }
}
