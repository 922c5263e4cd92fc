/*
 * Checks the boleto flow through the DAOs. A store user lists the títulos of store 101, and all of
 * them belong to one company, with one worth 1.10 after rounding to two places. The test then asks
 * BoletoDAO for the PDF of the first título and gets code 0 and a file that holds PDF content. A
 * second test asks for a título id outside the store's list and gets code 2 and no file.
 * Servidor.para runs after every test, even a failed one.
 */
package br.com.norrivel.divalentini.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;

import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.helper.TranslateMessage;
import br.com.norrivel.divalentini.model.Titulo;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class BoletoDAOTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void storeUserListsItsTitulosAndDownloadsABoleto() throws Exception {
        Sessao.loga("lojista", "loja123");
        TranslateMessage tm = new TituloDAO().getTitulos(Sessao.contexto(), 1, new int[]{101}, 0);
        assertEquals(tm.getMensagem(), 0, tm.getCodigo());
        @SuppressWarnings("unchecked")
        ArrayList<Titulo> titulos = (ArrayList<Titulo>) tm.getObj();
        assertTrue(titulos.stream().allMatch(t -> "Calçados Aurora Ltda".equals(t.getEmpresa().getRazaoSocial())));
        // 1.10 stays 1.10 (it used to show as 1.11)
        assertTrue(titulos.stream().anyMatch(t -> t.getValor().setScale(2, java.math.RoundingMode.HALF_UP).equals(new BigDecimal("1.10"))));

        // The callback hands back a code, a message and a file. A local array carries them out of
        // the lambda, because any local the lambda captures must be effectively final.
        Object[] r = new Object[3];
        BoletoDAO.Companion.geraPDF(Sessao.contexto(), titulos.get(0).getId(), (c, m, f) -> {
            r[0] = c;
            r[2] = f;
            return kotlin.Unit.INSTANCE;
        });
        assertEquals(0, r[0]);
        // Reading the whole file and checking for the leading %PDF marker confirms the file holds
        // a PDF, not just that some file was returned.
        assertTrue(new String(Files.readAllBytes(((File) r[2]).toPath())).startsWith("%PDF"));
    }

    @Test
    public void anotherStoresBoletoIsRefused() throws Exception {
        Sessao.loga("lojista", "loja123");
        Object[] r = new Object[3];
        // no such título among store 101's
        BoletoDAO.Companion.geraPDF(Sessao.contexto(), 999999L, (c, m, f) -> {
            r[0] = c;
            r[2] = f;
            return kotlin.Unit.INSTANCE;
        });
        // Code 2 is what the callback receives for a título outside the store's list, and the file
        // slot stays null.
        assertEquals(2, r[0]);
        assertNull(r[2]);
    }
}
