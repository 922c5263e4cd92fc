/*
 * Logs in as a representative, loads favourites group 1 through GrupoFavoritoDAO, and passes its
 * products and title to GrupoFavoritoPDF, which writes a file. The test checks that the result
 * code is 0 and that the file begins with the PDF header.
 */
package br.com.norrivel.divalentini.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.dao.GrupoFavoritoDAO;
import br.com.norrivel.divalentini.helper.TranslateMessage;
import br.com.norrivel.divalentini.model.GrupoFavorito;
import stubws.Servidor;

@RunWith(RobolectricTestRunner.class)
public class GrupoFavoritoPDFTest {

    @After
    public void para() {
        Servidor.para();
    }

    @Test
    public void favouritesGroupBecomesAPdf() throws Exception {
        Sessao.loga("representante", "rep123");
        // The DAO returns a wrapper whose getObj holds the group.
        GrupoFavorito grupo = (GrupoFavorito) GrupoFavoritoDAO.Companion.getGrupoFavorito(Sessao.contexto(), 1).getObj();

        TranslateMessage tm = new GrupoFavoritoPDF(Sessao.contexto(), new ArrayList<>(grupo.getProdutos()), true, true,
                grupo.getTitulo(), 5).gerarArquivo();

        // A non-zero code fails with the message the generator returned, which shows why.
        assertEquals(tm.getMensagem(), 0, tm.getCodigo());
        // ISO-8859-1 maps each byte to one char, so the header check works on binary file content.
        assertTrue(new String(Files.readAllBytes(((File) tm.getObj()).toPath()), "ISO-8859-1").startsWith("%PDF"));
    }
}
