package br.com.norrivel.divalentini.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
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

    @Test
    public void showsTheClientsHeaderAndItsTabs() throws Exception {
        Sessao.loga("representante", "rep123");
        Intent i = new Intent(Sessao.contexto(), ActivityCliente.class).putExtra("idPessoa", 101);
        ActivityCliente a = Robolectric.buildActivity(ActivityCliente.class, i).setup().get();
        TabLayout abas = a.findViewById(R.id.tabLayoutCliente);
        Sessao.espera(() -> abas.getVisibility() == View.VISIBLE);

        assertEquals("Calçados Aurora Ltda", texto(a, R.id.textViewTituloCliente));
        assertEquals("11.222.333/0001-81", texto(a, R.id.textViewSubtituloCliente));
        assertEquals("São Paulo - SP", texto(a, R.id.textViewCidadeCliente));
        assertEquals(String.format(a.getString(R.string.dias_sem_comprar_d), 12), texto(a, R.id.textViewDiasSemComprar));
        assertEquals(5, abas.getTabCount());
        assertEquals(a.getString(R.string.crm), abas.getTabAt(3).getText().toString());
        assertEquals("Localização", abas.getTabAt(4).getText().toString());
    }
}
