package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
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

    @After
    public void para() {
        Servidor.para();
    }

    private static String texto(ActivityCliente a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The representative's client 101, once its tabs show. */
    private static ActivityCliente abre() throws Exception {
        Sessao.loga("representante", "rep123");
        Intent i = new Intent(Sessao.contexto(), ActivityCliente.class).putExtra("idPessoa", 101);
        ActivityCliente a = Robolectric.buildActivity(ActivityCliente.class, i).setup().get();
        TabLayout abas = a.findViewById(R.id.tabLayoutCliente);
        Sessao.espera(() -> abas.getVisibility() == View.VISIBLE);
        return a;
    }

    @Test
    public void showsTheClientsHeaderAndItsTabs() throws Exception {
        ActivityCliente a = abre();
        TabLayout abas = a.findViewById(R.id.tabLayoutCliente);

        assertEquals("Calçados Aurora Ltda", texto(a, R.id.textViewTituloCliente));
        assertEquals("11.222.333/0001-81", texto(a, R.id.textViewSubtituloCliente));
        assertEquals("São Paulo - SP", texto(a, R.id.textViewCidadeCliente));
        assertEquals(String.format(a.getString(R.string.dias_sem_comprar_d), 12), texto(a, R.id.textViewDiasSemComprar));
        assertEquals(5, abas.getTabCount());
        assertEquals(a.getString(R.string.crm), abas.getTabAt(3).getText().toString());
        assertEquals("Localização", abas.getTabAt(4).getText().toString());
    }

    @Test
    public void locationTabAsksForTheLocationAndGoesOnWhenAllowed() throws Exception {
        ActivityCliente a = abre();
        TabLayout abas = a.findViewById(R.id.tabLayoutCliente);
        abas.getTabAt(4).select();
        Sessao.espera(() -> a.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FragmentLocalizacao));
        FragmentLocalizacao aba = (FragmentLocalizacao) a.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FragmentLocalizacao).findFirst().get();
        // the tab's MapView hands it its map (stubs/host), and the tab then asks for the location
        GoogleMap mapa = ((ShadowMapView) Shadow.extract(aba.getMapViewLocalizacao())).mapa();
        Sessao.espera(() -> aba.mMap == mapa);

        ShadowActivity.PermissionsRequest pedido = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, pedido.requestedPermissions[0]);
        shadowOf((Application) Sessao.contexto()).grantPermissions(pedido.requestedPermissions);
        a.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[pedido.requestedPermissions.length]);

        LocationManager gps = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        Sessao.espera(() -> !shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        Location aqui = new Location(LocationManager.GPS_PROVIDER);
        aqui.setLatitude(-23.56);
        aqui.setLongitude(-46.65);
        shadowOf(gps).simulateLocation(aqui);
        // the route comes from Google's directions service, out of reach here: its error replaces the spinner
        TextView aviso = aba.getView().findViewById(R.id.textViewFragLocalizacao);
        Sessao.espera(() -> aba.getView().findViewById(R.id.progressBarFragLocalizacao).getVisibility() == View.GONE);
        assertTrue(aviso.getVisibility() == View.VISIBLE);
        assertNotEquals(a.getString(R.string.no_location_permission), aviso.getText().toString());
    }
}
