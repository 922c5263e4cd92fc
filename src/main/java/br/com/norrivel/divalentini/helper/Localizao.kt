/*
 * Looks up a coordinate for a free-text place description through the Google Geocoding web
 * service, and fetches a route between two coordinates through the Directions service as a
 * drawable polyline plus distance and duration text. Both build the URL with the Maps key from
 * string resources and pt-BR output, read the response as a string through WebServiceFactory and
 * parse it with org.json. decodePoly expands each route step's encoded points.
 */
package br.com.norrivel.divalentini.helper

import android.content.Context
import android.net.Uri

import androidx.core.content.ContextCompat

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.WebServiceFactory

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions

import java.util.Locale

import org.json.JSONObject

class Localizao {
    companion object {
        /**
         * Returns null when there is no connection, the result list is empty, the location lacks
         * lat or lng, or any exception is thrown (that one is only printed). Otherwise it returns
         * the first match's location, even when several matches come back.
         */
        fun getFromDescricao(descricao: String, context: Context): LatLng? {
            try {
                val webServiceFactory = WebServiceFactory()
                if (webServiceFactory.isInternetDisponivel(context)) {
                    val uri = Uri.parse("https://maps.googleapis.com/maps/api/geocode/json")
                            .buildUpon()
                            .appendQueryParameter("address", descricao)
                            .appendQueryParameter("key", context.getString(R.string.google_maps_api_key))
                            .appendQueryParameter("language", "pt-BR")
                            .build()

                    val json = JSONObject(webServiceFactory.getString(uri.toString()))
                    val resultados = json.getJSONArray("results")
                    if (resultados.length() > 0) {
                        val location = resultados.getJSONObject(0).getJSONObject("geometry").getJSONObject("location")
                        if (location.has("lat") && location.has("lng")) {
                            return LatLng(location.getDouble("lat"), location.getDouble("lng"))
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }

        /**
         * Reports through callback rather than a return value. On success the error is null and
         * the polyline holds every step's points in order; on an exception only the message, which
         * may itself be null, is passed. Unlike getFromDescricao it skips the connectivity check,
         * so an offline request lands in the catch.
         */
        fun getCaminho(context: Context, inicio: LatLng, fim: LatLng, callback: (mensagemErro: String?, _poly: PolylineOptions?, totalDistancia: String?, totalDuracao: String?) -> Unit) {
            try {
                val webServiceFactory = WebServiceFactory()
                // Locale.US keeps a dot as the decimal separator; under a pt-BR default -23.5
                // would print as -23,500000 and break the comma-separated pair.
                val origin = String.format(Locale.US, "%f,%f", inicio.latitude, inicio.longitude)
                val dest = String.format(Locale.US, "%f,%f", fim.latitude, fim.longitude)

                val urlDirections = "https://maps.googleapis.com/maps/api/directions/json"

                val uri = Uri.parse(urlDirections)
                        .buildUpon()
                        .appendQueryParameter("origin", origin)
                        .appendQueryParameter("destination", dest)
                        .appendQueryParameter("key", context.getString(R.string.google_maps_api_key))
                        .appendQueryParameter("language", "pt-BR")
                        .build()

                val json = JSONObject(webServiceFactory.getString(uri.toString()))

                val routes = json.getJSONArray("routes")
                val _poly = PolylineOptions()
                        .color(ContextCompat.getColor(context, R.color.colorPrimaryAtenuado))
                        .width(5f)
                        .visible(true)
                        .geodesic(true)

                var _distancia: String? = null
                var _duracao: String? = null

                // With no routes the callback still reports success, with an empty polyline and
                // null distance and duration.
                if (routes.length() > 0) {
                    val legs = routes.getJSONObject(0).getJSONArray("legs")
                    for (legIndex in 0..(legs.length() - 1)) {
                        val leg = legs.getJSONObject(legIndex)
                        // These are overwritten on every leg, so only the last leg's texts are
                        // reported.
                        _distancia = leg.getJSONObject("distance").getString("text")
                        _duracao = leg.getJSONObject("duration").getString("text")

                        val steps = leg.getJSONArray("steps")
                        for (stepIndex in 0..(steps.length() - 1)) {
                            val step = steps.getJSONObject(stepIndex)
                            val polyline = step.getJSONObject("polyline").getString("points")
                            _poly.addAll(decodePoly(polyline))
                        }
                    }
                }

                callback(null, _poly, _distancia, _duracao)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()

                callback(e.message, null, null, null)
            }
        }

        // Decodes a polyline in Google's encoded polyline format into a list of coordinates
        private fun decodePoly(encoded: String): List<LatLng> {
            val poly = ArrayList<LatLng>()
            var index = 0
            val len = encoded.length
            // Each point is stored as a delta from the previous one, so lat and lng accumulate
            // across the loop in units of 1e-5 degrees.
            var lat = 0
            var lng = 0

            while (index < len) {
                var b: Int
                var shift = 0
                var result = 0
                do {
                    // After subtracting 63 each character carries 5 data bits; the 0x20 bit means
                    // another chunk follows, and chunks join low bits first. A truncated string
                    // runs index past the end and throws, which getCaminho turns into an error
                    // callback.
                    b = encoded[index++].code - 63
                    result = result or (b and 0x1f shl shift)
                    shift += 5
                } while (b >= 0x20)
                // Bit 0 holds the sign: result 2 gives 2 shr 1 = 1, while result 1 gives (1 shr
                // 1).inv() = -1.
                val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
                lat += dlat

                shift = 0
                result = 0
                do {
                    b = encoded[index++].code - 63
                    result = result or (b and 0x1f shl shift)
                    shift += 5
                } while (b >= 0x20)
                val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
                lng += dlng

                // Dividing by 100000.0 restores degrees, so an accumulated lat of -2350000 gives
                // -23.5.
                val p = LatLng(lat / 100000.0, lng / 100000.0)
                poly.add(p)
            }

            return poly
        }
    }
}
