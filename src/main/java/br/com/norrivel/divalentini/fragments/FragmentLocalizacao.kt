/*
 * Draws a route on an embedded map from the device's current GPS position to the stored location
 * of one company, and offers to open turn-by-turn directions. The MapView gets the host's
 * lifecycle calls, and getMapAsync leads to onMapReady. That method either starts
 * carregaLocalizacao or asks for three permissions; the permission result also comes back to
 * carregaLocalizacao. carregaLocalizacao loads the company on a worker thread, settles
 * targetLocation from stored coordinates or a geocoded address, and then asks for GPS updates. The
 * first fix sets currentLocation and calls carregaCaminho, which fetches the route and, on the UI
 * thread, draws markers and the polyline, fits the camera and fills the navigation panel. Every
 * failure ends the same way: the message text is shown and the progress bar is hidden.
 */
package br.com.norrivel.divalentini.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.dao.EmpresaDAO
import br.com.norrivel.divalentini.helper.Localizao
import br.com.norrivel.divalentini.model.Empresa

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton

import kotlinx.android.synthetic.main.fragment_localizacao.view.*

import java.util.Locale

/**
 * Bundle key shared by newInstance and onCreate.
 */
private const val ARG_ID_PESSOA = "idPessoa"

class FragmentLocalizacao : Fragment(), LocationListener, OnMapReadyCallback {
    /**
     * Stays null when the fragment has no arguments; carregaLocalizacao then passes 0 to the DAO.
     */
    private var paramIdPessoa: Int? = null
    /**
     * Request code for the three-permission request, checked in onRequestPermissionsResult.
     */
    private val LOCALIZACAO_ATUAL = 2
    /**
     * Written on the worker thread of carregaLocalizacao, read by carregaCaminho and by the
     * directions button.
     */
    var targetLocation: LatLng? = null
    var cliente: Empresa? = null
    var mapViewLocalizacao: MapView? = null
    /**
     * Set from a GPS fix in onLocationChanged; carregaCaminho needs it to be non-null.
     */
    var currentLocation: LatLng? = null
    /**
     * Assigned in onMapReady; carregaLocalizacao and carregaCaminho use it, so they depend on
     * onMapReady having run.
     */
    lateinit var mMap : GoogleMap
    /**
     * Set in onCreateView, which is why onDestroy checks isInitialized before using it.
     */
    private lateinit var locationManager: LocationManager
    lateinit var constrainerLayoutNavegacao : ConstraintLayout
    lateinit var textViewFragLocalizacao: TextView
    lateinit var progressBarFragLocalizacao: ProgressBar
    lateinit var textViewTempoRota: TextView
    lateinit var textViewDistainciaRota: TextView
    lateinit var textViewEnderecoRota: TextView
    lateinit var btnIniciarRota : FloatingActionButton
    companion object {
        /**
         * The id is stored under ARG_ID_PESSOA, the same key onCreate reads.
         */
        @JvmStatic fun newInstance(paramIdPessoa: Int) = FragmentLocalizacao().apply {
            arguments = Bundle().apply {
                putInt(ARG_ID_PESSOA, paramIdPessoa)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Bundle.getInt yields 0 when the key is absent from a present bundle.
            paramIdPessoa = it.getInt(ARG_ID_PESSOA)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val root =  inflater.inflate(R.layout.fragment_localizacao, container, false)
        locationManager = context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // The map, the message text and the navigation panel stay hidden until a route or an error
        // is ready.
        root.constrainerLayoutNavegacao.visibility = View.GONE
        root.textViewFragLocalizacao.visibility = View.GONE
        root.mapViewLocalizacao.visibility = View.GONE

        mapViewLocalizacao = root.mapViewLocalizacao
        constrainerLayoutNavegacao = root.constrainerLayoutNavegacao
        textViewFragLocalizacao = root.textViewFragLocalizacao
        progressBarFragLocalizacao = root.progressBarFragLocalizacao
        textViewTempoRota = root.textViewTempoRota
        textViewDistainciaRota = root.textViewDistainciaRota
        textViewEnderecoRota = root.textViewEnderecoRota
        btnIniciarRota = root.btnIniciarRota

        try {
            // A failure here is only printed; the map is still requested below.
            MapsInitializer.initialize(activity!!.applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // MapView needs its host to forward lifecycle calls. This and the overrides below pass on
        // onCreate, onResume, onPause, onSaveInstanceState, onDestroy and onLowMemory; getMapAsync
        // delivers onMapReady on the main thread.
        mapViewLocalizacao?.onCreate(savedInstanceState)
        mapViewLocalizacao?.getMapAsync(this)

        return root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapViewLocalizacao?.onSaveInstanceState(outState)
    }

    override fun onPause() {
        super.onPause()
        // Stops GPS updates while the fragment is paused.
        locationManager.removeUpdates(this)
        mapViewLocalizacao?.onPause()
    }

    override fun onResume() {
        super.onResume()
        mapViewLocalizacao?.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::locationManager.isInitialized) {
            locationManager.removeUpdates(this)
        }
        mapViewLocalizacao?.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapViewLocalizacao?.onLowMemory()
    }
    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results arrive in the order of solicitaPermissao's array: fine location, coarse
        // location, write storage. All three must be granted; a denial, a cancelled request with
        // an empty array, or another request code shows the no-permission message.
        if (requestCode == LOCALIZACAO_ATUAL && grantResults.size == 3 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                grantResults[2] == PackageManager.PERMISSION_GRANTED) {
            carregaLocalizacao()
        } else {
            activity?.runOnUiThread {
                textViewFragLocalizacao.setText(R.string.no_location_permission)
                textViewFragLocalizacao.visibility = View.VISIBLE
                progressBarFragLocalizacao.visibility = View.GONE
            }
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap!!
        mMap.uiSettings.isZoomControlsEnabled = true

        // The map must be ready before carregaLocalizacao runs, because that method turns on the
        // my-location layer of mMap.
        if (isPermissaoLocalizacaoHabilitada()) {
            carregaLocalizacao()
        } else {
            solicitaPermissao()
        }
    }

    /**
     * The same three permissions that solicitaPermassao requests.
     */
    private fun isPermissaoLocalizacaoHabilitada(): Boolean {
        return ContextCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    @SuppressLint("MissingPermission")
    private fun carregaLocalizacao() {
        mapViewLocalizacao?.visibility = View.GONE
        constrainerLayoutNavegacao.visibility = View.GONE
        textViewFragLocalizacao.visibility = View.GONE

        progressBarFragLocalizacao.visibility = View.VISIBLE
        // Shows the device position on the map; callers reach this only once the permissions are
        // granted, hence the suppressed lint check.
        mMap.isMyLocationEnabled = true
        Thread {
            // If the fragment has lost its context, the thread simply ends and the progress bar
            // stays visible. EmpresaDAO is called off the main thread here.
            val loja = EmpresaDAO.getLoja(context ?: return@Thread, paramIdPessoa?:0)
            // A positive codigo is an error whose message is shown instead of a map.
            if(loja.codigo > 0) {
                activity?.runOnUiThread {
                    textViewFragLocalizacao.text = loja.mensagem
                    textViewFragLocalizacao.visibility = View.VISIBLE
                    progressBarFragLocalizacao.visibility = View.GONE
                }
                return@Thread
            }

            try {
                // If obj is not an Empresa, the cast throws, and the catch below shows the
                // exception text.
                cliente = loja.obj as Empresa

                // Only when both coordinates are exactly 0.0 does the address get geocoded. For
                // example, (0.0, -46.6) is used as stored.
                if(cliente!!.longitude == 0.toDouble() && cliente!!.latitude == 0.toDouble()) {
                    // No stored coordinates: geocode the address instead
                    val targetAddress = cliente!!.geoEndereco
                    // Blocking lookup on this worker thread; a null result stops the flow with a
                    // not-found message.
                    val location = Localizao.getFromDescricao(targetAddress, context!!)
                    if (location == null) {
                        activity?.runOnUiThread {
                            textViewFragLocalizacao.setText(R.string.localizacao_nao_encontrada)
                            textViewFragLocalizacao.visibility = View.VISIBLE
                            progressBarFragLocalizacao.visibility = View.GONE
                        }
                        return@Thread
                    }
                    targetLocation = location
                } else {
                    targetLocation = LatLng(cliente!!.latitude, cliente!!.longitude)
                }

                // Checked again because this runs later on another thread; if a permission is
                // missing by now, the request is posted to the UI thread.
                if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    activity?.runOnUiThread {
                        // Posted to the UI thread because this overload delivers updates on the
                        // calling thread's Looper, which a plain Thread lacks. Minimum time 0 and
                        // distance 0 ask for fixes as soon as they come; onLocationChanged removes
                        // the updates after the first one.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this)
                    }
                } else {
                    activity?.runOnUiThread {
                        solicitaPermissao()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                activity?.runOnUiThread {
                    textViewFragLocalizacao.setText(e.localizedMessage)
                    textViewFragLocalizacao.visibility = View.VISIBLE
                    progressBarFragLocalizacao.visibility = View.GONE
                }
            }
        }.start()
    }

    /**
     * The order of this array fixes the indices checked in onRequestPermissionsResult.
     */
    private fun solicitaPermissao() {
        requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                LOCALIZACAO_ATUAL)
    }


    /**
     * Needs both currentLocation and targetLocation. A null one makes !! throw inside the thread,
     * which the inner catch reports as location disabled.
     */
    private fun carregaCaminho() {
        try {
            Thread {
                try {
                val currentMarker = MarkerOptions().position(LatLng(currentLocation!!.latitude, currentLocation!!.longitude)).title(getString(R.string.voce))
                val storeMarker = MarkerOptions().position(LatLng(targetLocation!!.latitude,targetLocation!!.longitude)).title(cliente?.razaoSocial)

                // The callback gets either an error string or a polyline, plus distance and
                // duration texts for the panel.
                Localizao.getCaminho(context!!, currentLocation!!, targetLocation!!) {
                    error: String?, caminho: PolylineOptions?, distancia: String?, duracao: String? ->

                    if (error != null) {
                        activity?.runOnUiThread {
                            textViewFragLocalizacao.text = error
                            textViewFragLocalizacao.visibility = View.VISIBLE
                            progressBarFragLocalizacao.visibility = View.GONE
                        }
                    } else if (caminho!!.points.isEmpty()) {
                        activity?.runOnUiThread {
                            textViewFragLocalizacao.text = getText(R.string.nenhuma_rota_encontrada)
                            textViewFragLocalizacao.visibility = View.VISIBLE
                            progressBarFragLocalizacao.visibility = View.GONE
                        }
                    } else {
                        activity?.runOnUiThread {
                            mapViewLocalizacao?.visibility = View.VISIBLE
                            mapViewLocalizacao?.onResume()
                            mMap.addMarker(currentMarker)
                            mMap.addMarker(storeMarker)
                            mMap.addPolyline(caminho)
                            // The bounds cover every point of the polyline.
                            // LatLngBounds.Builder.build throws when no point was added, which the
                            // empty-route branch above prevents.
                            val b = LatLngBounds.builder()
                            for (latLng in caminho.points){
                                b.include(latLng)
                            }

                            val bounds = b.build()

                            // The camera move waits for the next idle event, because
                            // newLatLngBounds with padding needs a laid-out map and the map was
                            // just made visible. The listener then removes itself so it fires only
                            // once; 9 is the padding in pixels.
                            this@FragmentLocalizacao.mMap.setOnCameraIdleListener {
                                this@FragmentLocalizacao.mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 9))
                                this@FragmentLocalizacao.mMap.setOnCameraIdleListener(null)
                            }
                            textViewTempoRota.text = duracao
                            textViewDistainciaRota.text = distancia
                            textViewEnderecoRota.text = cliente?.geoEndereco

                            // Opens a Google Maps directions URL. Locale.US keeps the decimal
                            // point in the coordinates, and %f gives six decimals; for example,
                            // origin becomes "-23.550520,-46.633308". The empty path segment
                            // yields a trailing slash after "dir".
                            btnIniciarRota.setOnClickListener {
                                val mapIntent = Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.Builder()
                                        .scheme("https")
                                        .authority("www.google.com")
                                        .appendPath("maps")
                                        .appendPath("dir")
                                        .appendPath("")
                                        .appendQueryParameter("api", "1")
                                        .appendQueryParameter("origin", String.format(Locale.US, "%f,%f",
                                            currentLocation!!.latitude, currentLocation!!.longitude))
                                        .appendQueryParameter("destination", String.format(Locale.US, "%f,%f",
                                            targetLocation!!.latitude, targetLocation!!.longitude))
                                        .appendQueryParameter("travelmode", "driving")
                                        .build()
                                )

                                context?.startActivity(mapIntent)
                            }

                            constrainerLayoutNavegacao.visibility = View.VISIBLE
                            progressBarFragLocalizacao.visibility = View.GONE
                        }
                    }
                }
                } catch (e: Exception) {
                    e.printStackTrace()
                    activity?.runOnUiThread {
                        textViewFragLocalizacao.setText(R.string.localizacao_desativada)
                        textViewFragLocalizacao.visibility = View.VISIBLE
                        progressBarFragLocalizacao.visibility = View.GONE
                    }
                }
            }.start()
        } catch (e: Exception) {
            textViewFragLocalizacao.setText(R.string.localizacao_desativada)
            textViewFragLocalizacao.visibility = View.VISIBLE
            progressBarFragLocalizacao.visibility = View.GONE
        }
    }

    /**
     * Runs on the main thread, where updates are delivered, and hands the work to a worker thread.
     * Updates are removed on the UI thread, so only fixes arriving before that removal can get
     * this far.
     */
    override fun onLocationChanged(location: Location) {
        Thread {
            try {
                activity?.runOnUiThread {
                    locationManager.removeUpdates(this@FragmentLocalizacao)
                }
                // Written on this worker thread and read by the thread that carregaCaminho starts.
                currentLocation = LatLng(location.latitude, location.longitude)
                carregaCaminho()
            } catch (e: Exception) {
                e.printStackTrace()
                activity?.runOnUiThread {
                    textViewFragLocalizacao.text = e.localizedMessage
                    textViewFragLocalizacao.visibility = View.VISIBLE
                    progressBarFragLocalizacao.visibility = View.GONE
                }
            }
        }.start()
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        // Do nothing
    }

    override fun onProviderEnabled(provider: String) {
        // Re-enabling GPS reruns the whole load, including the DAO fetch and the permission check.
        carregaLocalizacao()
    }

    override fun onProviderDisabled(provider: String) {
        // Shows the disabled message in place of the progress bar; the registered updates are left
        // in place.
        activity?.runOnUiThread {
            textViewFragLocalizacao.setText(R.string.localizacao_desativada)
            textViewFragLocalizacao.visibility = View.VISIBLE
            progressBarFragLocalizacao.visibility = View.GONE
        }
    }
}
