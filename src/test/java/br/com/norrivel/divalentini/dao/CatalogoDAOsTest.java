/*
 * Each test logs in as one of the seeded users (store, representative or seller) and drives the
 * DAOs' companion methods. Results come back in TranslateMessage: getCodigo 0 means success,
 * getMensagem carries the refusal text, and getObj or getParam(n) carries the payload. Several
 * checks read a change back through a second DAO call, so the order of calls inside each test
 * matters.
 */
package br.com.norrivel.divalentini.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.helper.TranslateMessage;
import br.com.norrivel.divalentini.model.Carrinho;
import br.com.norrivel.divalentini.model.CompraRapidaItem;
import br.com.norrivel.divalentini.model.Pedido;
import br.com.norrivel.divalentini.model.Produto;
import br.com.norrivel.divalentini.model.TotalPedidos;
import stubws.Servidor;

/**
 * The catalogue rules the screens rest on, through the app's DAOs against the replacement: cart status changes, the
 * quick-purchase catalogue and wish list, ready-stock favourites and groups, order paging and filters, the sale
 * for points.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogoDAOsTest {

    /**
     * Taken once per test instance, before that test's own Sessao.loga call, and passed to every
     * DAO call in the test.
     */
    private final Context ctx = Sessao.contexto();

    @After
    public void para() {
        Servidor.para();
    }

    /**
     * A null id asks for the current cart. Callers re-read it after each change so that assertions
     * see what the server holds, not the object the test edited.
     */
    private Carrinho carrinhoAtual() {
        return (Carrinho) CarrinhoDao.Companion.getCarrinho(ctx, null).getObj();
    }

    @Test
    public void sacolaExcluiItemFinalizaERepresentanteAtende() throws Exception {
        Sessao.loga("lojista", "loja123");
        Carrinho c = carrinhoAtual();
        assertEquals(1L, c.getIdCarrinho());
        assertEquals(3, c.getProdutos().size());

        // Removing product 201 from cart 1 takes the cart from 3 items to 2, which the fresh read
        // confirms.
        assertEquals(0, CompraRapidaDao.Companion.excluiItem(ctx, 201L, 1L).getCodigo());
        assertEquals(2, carrinhoAtual().getProdutos().size());

        c.setStatus("A");
        c.setObservacaoCliente("Entregar na loja do centro.");
        assertEquals(0, CarrinhoDao.Companion.alteraCarrinho(ctx, c).getCodigo());
        Carrinho lido = null;
        // getCarrinhos puts its list in param 0. The loop keeps the entry with id 1, and its
        // status and customer note show that alteraCarrinho stored both fields.
        for (Carrinho x : (List<Carrinho>) CarrinhoDao.Companion.getCarrinhos(ctx).getParam(0)) {
            if (x.getIdCarrinho() == 1L) {
                lido = x;
            }
        }
        assertEquals("A", lido.getStatus());
        assertEquals("Entregar na loja do centro.", lido.getObservacaoCliente());

        // a store cannot attend its own cart; the representative can
        lido.setStatus("E");
        // When the store user sets status E on its own cart, the result is a refusal carried as
        // message text, so the assertion compares the exact wording.
        assertEquals("Mudança de situação não permitida.", CarrinhoDao.Companion.alteraCarrinho(ctx, lido).getMensagem());
        // Logging in as the representative switches the session. Cart 2 is read by id, moved to E
        // with a representative note, and the move is confirmed by a second read.
        Sessao.loga("representante", "rep123");
        Carrinho doRep = (Carrinho) CarrinhoDao.Companion.getCarrinho(ctx, 2L).getObj();
        doRep.setStatus("E");
        doRep.setObservacaoRepresentante("Faturado amanhã.");
        assertEquals(0, CarrinhoDao.Companion.alteraCarrinho(ctx, doRep).getCodigo());
        assertEquals("E", ((Carrinho) CarrinhoDao.Companion.getCarrinho(ctx, 2L).getObj()).getStatus());
    }

    @Test
    public void compraRapidaCatalogoFavoritoEItemNaSacola() throws Exception {
        Sessao.loga("lojista", "loja123");
        // A null filter returns the whole catalogue: 8 products in param 0 and 2 entries in param
        // 1.
        TranslateMessage produtos = CompraRapidaDao.Companion.getProdutos(ctx, null);
        assertEquals(8, ((List<?>) produtos.getParam(0)).size());
        assertEquals(2, ((List<?>) produtos.getParam(1)).size());

        // For product 1, the item in param 0 holds 3 variants, and params 2 and 3 carry the values
        // asserted below.
        TranslateMessage cores = CompraRapidaDao.Companion.getProdutoCores(ctx, 1L);
        assertEquals(3, ((CompraRapidaItem) cores.getParam(0)).getProdutos().size());
        assertEquals("11987650005", cores.getParam(2));
        assertEquals(1L, cores.getParam(3));

        // Marking 102 as a favourite adds it to the two the store already had, so the set of ids
        // equals exactly those three.
        assertEquals(0, CompraRapidaDao.Companion.setFavorito(ctx, 102L, true).getCodigo());
        TranslateMessage favoritos = CompraRapidaDao.Companion.getFavoritos(ctx);
        Set<Integer> ids = new HashSet<>();
        for (Produto p : (List<Produto>) favoritos.getParam(0)) {
            ids.add(p.getId());
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList(301, 501, 102)), ids);
        assertEquals("1", favoritos.getParam(2));

        // Buying 102 for store 101 brings the cart total to 4. Buying it a second time is refused
        // with the "already in the bag" message instead of adding it again.
        assertEquals(0, CompraRapidaDao.Companion.compraItem(ctx, 102L, null, 101).getCodigo());
        assertEquals(4, CarrinhoDao.Companion.getTotalCarrinho(ctx, null).getObj());
        assertEquals("Este produto já está na sacola.", CompraRapidaDao.Companion.compraItem(ctx, 102L, null, 101).getMensagem());
    }

    @Test
    public void favoritosCompradosVaoParaALojaEscolhida() throws Exception {
        Sessao.loga("representante", "rep123");
        // The representative sends favourites 101 and 301, given as one comma-separated string, as
        // a cart for store 103. The new cart id comes back as an Integer in getObj and is widened
        // to long for getCarrinho.
        TranslateMessage tm = CarrinhoDao.Companion.enviaCarrinhoFavoritos(ctx, "Pedido da feira", 103, "101, 301");
        assertEquals(0, tm.getCodigo());

        Carrinho c = (Carrinho) CarrinhoDao.Companion.getCarrinho(ctx, ((Integer) tm.getObj()).longValue()).getObj();
        assertEquals(103, c.getEmpresa().getId());
        assertEquals("A", c.getStatus());
        assertEquals(2, c.getProdutos().size());
    }

    @Test
    public void prontaEntregaFavoritoDesmarcadoSaiEGruposSalvam() throws Exception {
        Sessao.loga("representante", "rep123");
        // With -1 as the argument, the representative gets 2 groups.
        assertEquals(2, ((List<?>) GrupoFavoritoDAO.Companion.getGrupoFavorito(ctx, -1).getObj()).size());

        // A product built locally with favorito set to false. Passing it to favoritaProduto
        // unmarks product 1, which leaves one ready-stock favourite and makes
        // prontaEntregaDetalhesFavoritado report false.
        Produto p = new Produto();
        p.setId(1);
        p.setReferencia("DV-1001 Preto");
        p.setValor(new BigDecimal("289.90"));
        p.setImagens(Collections.singletonList(""));
        p.setFavorito(false);
        assertEquals(0, GrupoFavoritoDAO.favoritaProduto(ctx, p).getCodigo());
        assertEquals(1, ProdutoDAO.getQtdFavPE(ctx, 5).getObj());
        assertFalse((Boolean) GrupoFavoritoDAO.prontaEntregaDetalhesFavoritado(ctx, 1).getObj());

        // A new group gets id 2 and the list grows to 2. A name made of a single space is refused
        // as if empty, and deleting id 2 brings the list back to 1.
        TranslateMessage novo = GrupoFavoritoDAO.Companion.insereGruposFavoritos(ctx, "Vitrine de verão");
        assertEquals(2, novo.getObj());
        assertEquals(2, ((List<?>) GrupoFavoritoDAO.Companion.listaGruposFavoritos(ctx).getObj()).size());
        assertEquals("Informe o nome da lista.", GrupoFavoritoDAO.Companion.insereGruposFavoritos(ctx, " ").getMensagem());
        assertEquals(0, GrupoFavoritoDAO.Companion.excluiGrupoFavorito(ctx, 2).getCodigo());
        assertEquals(1, ((List<?>) GrupoFavoritoDAO.Companion.listaGruposFavoritos(ctx).getObj()).size());
    }

    @Test
    public void pedidosPaginamSemRepetirEFiltramPorStatusEPeriodo() throws Exception {
        Sessao.loga("lojista", "loja123");
        // An empty id array and four zero status flags apply no store or status filter. Pages 1
        // and 2 return 10 and 4 orders, and 14 distinct order numbers show that the two pages
        // share none.
        int[] todas = new int[0];
        int[] semStatus = {0, 0, 0, 0};
        List<Pedido> p1 = (List<Pedido>) PedidoDAO.Companion.getPedidosClientes(ctx, 1, 1, 3, todas, semStatus, "Lojista").getObj();
        List<Pedido> p2 = (List<Pedido>) PedidoDAO.Companion.getPedidosClientes(ctx, 1, 2, 3, todas, semStatus, "Lojista").getObj();
        assertEquals(10, p1.size());
        assertEquals(4, p2.size());
        Set<String> numeros = new HashSet<>();
        for (Pedido p : p1) numeros.add(p.getPedido());
        for (Pedido p : p2) numeros.add(p.getPedido());
        assertEquals(14, numeros.size());
        // the total is in pairs: 24 + 25 + ... + 37
        assertEquals(427, ((TotalPedidos) PedidoDAO.Companion.getTotalPedidosClientes(ctx, 1, 3, todas, semStatus, "Lojista").getObj()).getQuantidade());

        // A 3 in the third status slot keeps only orders whose third step is done and whose fourth
        // is not; 2 orders match.
        List<Pedido> faturados = (List<Pedido>) PedidoDAO.Companion.getPedidosClientes(ctx, 1, 1, 3, todas, new int[]{0, 0, 3, 0}, "Lojista").getObj();
        assertEquals(2, faturados.size());
        for (Pedido p : faturados) {
            assertTrue(p.getEtapaPedidos().get(2).isConcluida() && !p.getEtapaPedidos().get(3).isConcluida());
        }
        // Changing the argument that was 3 to 0 (the period, per the test name) changes the total
        // from 427 to 285.
        assertEquals(285, ((TotalPedidos) PedidoDAO.Companion.getTotalPedidosClientes(ctx, 1, 0, todas, semStatus, "Lojista").getObj()).getQuantidade());
    }

    @Test
    public void vendaPorPontosComChaveDigitadaERecusaDeChaveInvalida() throws Exception {
        Sessao.loga("vendedor", "vend123");
        // The seller searches under 2 with a 13-digit code. Param 0 holds 2 products and param 1
        // holds the query id, which registraProduto needs.
        TranslateMessage tm = ProdutoDAO.getProdutos(ctx, 2, "7891234560032");
        Object[] dados = tm.getParams();
        assertEquals(2, ((List<?>) dados[0]).size());
        int idConsulta = (Integer) dados[1];

        ProdutoDAO dao = new ProdutoDAO();
        // The same query id is used twice. A 4-digit key is refused with the 44-digit rule, and a
        // 44-digit key is accepted with code 0.
        assertEquals("Chave da NF-e inválida: são 44 números.", dao.registraProduto(ctx, idConsulta, 2, "1234", "").getMensagem());
        assertEquals(0, dao.registraProduto(ctx, idConsulta, 2, "35261211222333000181550010000880001000088000", "").getCodigo());
    }
}
