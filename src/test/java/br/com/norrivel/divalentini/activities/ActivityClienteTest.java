/*
 * Opens one of the representative's clients and checks its header and tabs, then drives the
 * location tab. The fragment receives its map from the shadow MapView, asks for fine location, is
 * granted it, gets one simulated GPS fix in São Paulo and shows a route. One test checks the route
 * to a client's stored point and the navigation intent. The other checks that a prospect without
 * coordinates is routed to its city's centre. Call abre before rota, because rota expects the
 * client screen with its tabs already shown.
 */
package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.fragments.FragmentLocalizacao;
import stubhost.ShadowMapView;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class ActivityClienteTest {

    /**
     * Stops the stub server after each test.
     */
    @After
    public void para() {
        Servidor.para();
    }

    /**
     * Reads the text of a view on the client screen; the other overload reads from the location
     * tab instead.
     */
    private static String texto(ActivityCliente a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** One of the representative's clients, once its tabs show. */
    private static ActivityCliente abre(int idPessoa) throws Exception {
        // Logs in on every open, so each test gets its own session and stub server.
        Sessao.loga("representante", "rep123");
        Intent i = new Intent(Sessao.contexto(), ActivityCliente.class).putExtra("idPessoa", idPessoa);
        ActivityCliente a = Robolectric.buildActivity(ActivityCliente.class, i).setup().get();
        TabLayout abas = a.findViewById(R.id.tabLayoutCliente);
        // Waits for the tabs to become visible, which marks the client as loaded, so callers can
        // read the header right away.
        Sessao.espera(() -> abas.getVisibility() == View.VISIBLE);
        return a;
    }

    @Test
    public void showsTheClientsHeaderAndItsTabs() throws Exception {
        ActivityCliente a = abre(101);
        TabLayout abas = a.findViewById(R.id.tabLayoutCliente);

        assertEquals("Calçados Aurora Ltda", texto(a, R.id.textViewTituloCliente));
        assertEquals("11.222.333/0001-81", texto(a, R.id.textViewSubtituloCliente));
        assertEquals("São Paulo - SP", texto(a, R.id.textViewCidadeCliente));
        // Builds the expected text from the same string resource with 12 days, so the check does
        // not depend on the resource's wording.
        assertEquals(String.format(a.getString(R.string.dias_sem_comprar_d), 12), texto(a, R.id.textViewDiasSemComprar));
        // Five tabs: index 3 is the CRM tab and index 4 is the location tab that rota selects.
        assertEquals(5, abas.getTabCount());
        assertEquals(a.getString(R.string.crm), abas.getTabAt(3).getText().toString());
        assertEquals("Localização", abas.getTabAt(4).getText().toString());
    }

    /** Opens the client's location tab, allows the location and sends a GPS fix in São Paulo; the tab once its spinner is gone. */
    private static FragmentLocalizacao rota(ActivityCliente a) throws Exception {
        TabLayout abas = a.findViewById(R.id.tabLayoutCliente);
        abas.getTabAt(4).select();
        // The fragment is attached only after the tab is selected, so the test waits until the
        // manager holds a FragmentLocalizacao before looking it up.
        Sessao.espera(() -> a.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FragmentLocalizacao));
        FragmentLocalizacao aba = (FragmentLocalizacao) a.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FragmentLocalizacao).findFirst().get();
        // the tab's MapView hands it its map (stubs/host), and the tab then asks for the location
        GoogleMap mapa = ((ShadowMapView) Shadow.extract(aba.getMapViewLocalizacao())).mapa();
        // This compares references: the fragment's mMap must be the exact GoogleMap that the
        // shadow MapView holds before the permission step starts.
        Sessao.espera(() -> aba.mMap == mapa);

        ShadowActivity.PermissionsRequest pedido = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, pedido.requestedPermissions[0]);
        shadowOf((Application) Sessao.contexto()).grantPermissions(pedido.requestedPermissions);
        // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted. The grant on the application shadow just
        // before keeps later permission checks consistent with this result.
        a.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[pedido.requestedPermissions.length]);

        LocationManager gps = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        // The fix is simulated only after the tab has registered for GPS updates; a fix sent
        // earlier would reach no listener.
        Sessao.espera(() -> !shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        Location aqui = new Location(LocationManager.GPS_PROVIDER);
        aqui.setLatitude(-23.56);
        aqui.setLongitude(-46.65);
        shadowOf(gps).simulateLocation(aqui);
        // The spinner hiding marks the route as computed and shown.
        Sessao.espera(() -> aba.getView().findViewById(R.id.progressBarFragLocalizacao).getVisibility() == View.GONE);
        return aba;
    }

    private static String texto(FragmentLocalizacao aba, int id) {
        return ((TextView) aba.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void locationTabAsksForTheLocationAndShowsTheRouteWhenAllowed() throws Exception {
        ActivityCliente a = abre(101);
        FragmentLocalizacao aba = rota(a);

        // Google's directions (a straight step at 40 km/h in the replacement) from the fix to the stored point
        assertEquals(View.VISIBLE, aba.getView().findViewById(R.id.constrainerLayoutNavegacao).getVisibility());
        // With a route, the plain message text is hidden and the navigation block is shown.
        assertEquals(View.GONE, aba.getView().findViewById(R.id.textViewFragLocalizacao).getVisibility());
        assertEquals("3 min", texto(aba, R.id.textViewTempoRota));
        assertEquals("1,7 km", texto(aba, R.id.textViewDistainciaRota));
        assertEquals("Rua das Flores, 120 - Centro, São Paulo - SP, 01010000", texto(aba, R.id.textViewEnderecoRota));

        aba.getView().findViewById(R.id.btnIniciarRota).performClick();
        // Start route hands off to a map app through an ACTION_VIEW intent whose query carries
        // both ends of the route.
        Intent mapa = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mapa.getAction());
        // The origin is the simulated fix written with six decimals, so -23.56 and -46.65 become
        // -23.560000,-46.650000.
        assertEquals("-23.560000,-46.650000", mapa.getData().getQueryParameter("origin"));
        assertEquals("-23.548900,-46.638800", mapa.getData().getQueryParameter("destination"));
    }

    @Test
    public void aProspectWithoutCoordinatesIsRoutedToItsCitysCentre() throws Exception {
        // prospect 501 of Campinas: its address geocoded to the city's centre, 84 km from the fix
        FragmentLocalizacao aba = rota(abre(501));

        // The distance uses a comma as the decimal mark, and longer times are shown in hours plus
        // minutes.
        assertEquals("84,0 km", texto(aba, R.id.textViewDistainciaRota));
        assertEquals("2 horas 6 min", texto(aba, R.id.textViewTempoRota));
        assertEquals("Rua José Paulino, 210, Campinas - SP, 13010100", texto(aba, R.id.textViewEnderecoRota));
    }
}
