/*
 * Logs in as two kinds of user and, for each, taps every button the services tab shows on the tabs
 * screen. Each tap must start the activity that TELAS maps to the button's id. The number of
 * buttons shown is also checked per user, so a button that appears or disappears fails the test.
 * The server is stopped after the test.
 */
package br.com.norrivel.divalentini.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.activities.*;
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterServicos;
import br.com.norrivel.divalentini.model.ObjetoMenu;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class FragmentServicosTest {

    /**
     * Maps each button id to the screen it must open. A shown button whose id is missing here
     * makes TELAS.get return null, and the assertion throws.
     */
    private static final Map<String, Class<?>> TELAS = new HashMap<>();

    static {
        TELAS.put("AGENDA", ActivityAgenda.class);
        TELAS.put("TITULOS_A_PAGAR", ActivityTitulosAPagar.class);
        TELAS.put("MEUS_PEDIDOS", ActivityMeusPedidos.class);
        TELAS.put("FALE_CONOSCO", ActivityConversas.class);
        TELAS.put("CONTATOS", ActivityContatos.class);
        TELAS.put("GERENCIAR_USUARIOS", ActivityGerenciarUsuarios.class);
        TELAS.put("METAS_ESTATISTICAS", ActivityMetasEstatisticas.class);
        TELAS.put("CLIENTES", ActivityClientes.class);
        TELAS.put("RANK_VENDAS_EMISSAO", ActivityRankingVendas.class);
        // Both ranking buttons open the same screen; what tells them apart would be in the Intent,
        // which this test does not check.
        TELAS.put("RANK_VENDAS_PREV_FATURAMENTO", ActivityRankingVendas.class);
        TELAS.put("POSTE_MAIS", ActivityTemas.class);
        TELAS.put("SOLICITACOES", ActivityCategoriasSolicitacoes.class);
        TELAS.put("COMPRA_RAPIDA_REP", ActivitySacolas.class);
        TELAS.put("COMPRA_RAPIDA", ActivityCompraRapida.class);
        TELAS.put("PRONTA_ENTREGA", ActivityProntaEntrega.class);
        TELAS.put("GALERIA", ActivityMinhasImagens.class);
        TELAS.put("MINHAS_VENDAS", ActivityMinhasVendas.class);
        TELAS.put("SEM_VENDA", ActivityClientesSemVendas.class);
        TELAS.put("VENDA_ANUAL", ActivityVendaAnual.class);
        TELAS.put("VENDA_DIARIA", ActivityVendaDiaria.class);
        TELAS.put("VENDA_MENSAL", ActivityVendaMensal.class);
        TELAS.put("TITULOS_ATRASADOS", ActivityInadinplencia.class);
        TELAS.put("DASHBOARD_REP", ActivityDashboard.class);
        TELAS.put("COMPARATIVO_ANUAL", ActivityComparativoAnual.class);
        TELAS.put("POSICAO_PEDIDOS", ActivityRelatorioPosicaoPedido.class);
        TELAS.put("LINHAS_REFERENCIAS_VENDIDAS", ActivityRelatorioLinhasReferencias.class);
        TELAS.put("VENDAS_SUBREGIOES", ActivityVendasSubregiao.class);
        TELAS.put("TREINAMENTOS", ActivityTreinamentosCategorias.class);
    }

    @After
    public void para() {
        Servidor.para();
    }

    /** Opens the tabs after logging in, as the app does, and taps each button the services tab lists. */
    private static int tocaCadaBotao(String login, String senha) throws Exception {
        // Each call logs in again, so the second user's grid is built from that login's
        // permissions.
        Sessao.loga(login, senha);
        ActivityTabMain a = Robolectric.buildActivity(ActivityTabMain.class).setup().get();
        RecyclerView grade = a.findViewById(R.id.recyclerViewServicos);
        // The grid fills asynchronously, so the test waits for a non-empty adapter.
        Sessao.espera(() -> grade.getAdapter() != null && grade.getAdapter().getItemCount() > 0);
        RecyclerViewAdapterServicos adapter = (RecyclerViewAdapterServicos) grade.getAdapter();
        for (int i = 0; i < adapter.getMObjetos().size(); i++) {
            ObjetoMenu botao = adapter.getMObjetos().get(i);
            // The adapter's listener is called directly for each item, so every button is tried
            // whether or not it is laid out on screen.
            adapter.getOnClickItemListener().clickItem(botao, i);
            // Each tap must start exactly one activity. getNextStartedActivity consumes it, and a
            // tap that starts none returns null and fails here.
            Intent tela = shadowOf(a).getNextStartedActivity();
            // The button id is the assertion message, so a failure names the button that opened
            // the wrong screen.
            assertEquals(botao.getIdObjeto(), TELAS.get(botao.getIdObjeto()).getName(), tela.getComponent().getClassName());
        }
        return adapter.getMObjetos().size();
    }

    @Test
    public void eachServiceButtonOpensItsScreen() throws Exception {
        // The representative's grid has 23 buttons.
        assertEquals(23, tocaCadaBotao("representante", "rep123"));
        // the store's grid: the server also lists VITRINES, which the allowed keys leave out
        assertEquals(11, tocaCadaBotao("lojista", "loja123"));
        // The feature list stored from the last login still contains REGISTRO_PONTOS. It has no
        // entry in TELAS, so the count of 11 and the taps above show it is kept out of the grid.
        assertTrue(Sessao.prefs().getString("funcionalidades", "").contains("REGISTRO_PONTOS"));
    }
}
