/*
 * Fetches the user's contacts, grouped by contact type, and turns the nested JSON into a list of
 * GrupoContato, each holding its own Contato list. The user id comes from the caller rather than
 * from stored preferences. The result is a TranslateMessage carrying the list with code 0, the
 * server's code and message when it refuses, or code 2 when there is no connection or the reply
 * cannot be parsed.
 */
package br.com.norrivel.divalentini.dao;

import android.content.Context;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.factory.WebServiceFactory;
import br.com.norrivel.divalentini.helper.Const;
import br.com.norrivel.divalentini.helper.Dispositivo;
import br.com.norrivel.divalentini.helper.TranslateMessage;
import br.com.norrivel.divalentini.model.Contato;
import br.com.norrivel.divalentini.model.GrupoContato;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrupoContatoDAO {

	public TranslateMessage getGruposContatos(Context context, int idUsuario) {
		TranslateMessage mensagem = null;

		WebServiceFactory webfactory = new WebServiceFactory();

		if (webfactory.isInternetDisponivel(context)) {

			String url = Const.getUrl;
			url += context.getString(R.string.ws_contatos_usuario);

			// montando post

			final HashMap<String, String> postMap = new HashMap<String, String>();
			postMap.put("p_chave", context.getString(R.string.ws_chave));
			postMap.put("p_id_usuario", Integer.toString(idUsuario));

			postMap.put("p_udid", Dispositivo.getUDID(context));
			postMap.put("p_modelo", Dispositivo.getModelo());
			postMap.put("p_app_id", Dispositivo.getAppID(context));
			postMap.put("p_os", Dispositivo.getOS());
			postMap.put("p_versao_os", Dispositivo.getVersaoOS());
			postMap.put("p_versao_app", Dispositivo.getVersaoApp(context));

			// The post happens outside the try below, which only guards the JSON parsing.
			String resposta = webfactory.postString(url, postMap);

			try {
				JSONObject respostaJSON = new JSONObject(resposta);
				int status = respostaJSON.getInt("codigo");

				if (status == 0) {

					// The top-level "contatos" array holds groups, and each group holds its own
					// "contatos" array of people.
					JSONArray jsonGrupos = respostaJSON.getJSONArray("contatos");

					List<GrupoContato> grupoList = new ArrayList<GrupoContato>();
					// Builds each group in reply order; an empty array gives an empty list that is
					// still returned with code 0.
					for (int i = 0; i < jsonGrupos.length(); i++) {

						JSONObject jsonGrupo = jsonGrupos.getJSONObject(i);

						JSONArray jsonContatos = jsonGrupo.getJSONArray("contatos");

						GrupoContato grupoContato = new GrupoContato();
						List<Contato> contatoList = new ArrayList<Contato>();

						grupoContato.setId(jsonGrupo.getInt("id_tipo_contato"));
						grupoContato.setNome(jsonGrupo.getString("tipo_contato"));

						// A group whose inner array is empty keeps an empty contact list rather
						// than being skipped.
						for (int j = 0; j < jsonContatos.length(); j++) {
							JSONObject jsonContato = jsonContatos.getJSONObject(j);

							Contato contato = new Contato();
							contato.setId(jsonContato.getInt("id_contato"));
							contato.setEndereco(jsonContato.getString("endereco"));
							contato.setNome(jsonContato.getString("nome"));
							contato.setEmail(jsonContato.getString("email"));
							contato.setTelefone(jsonContato.getString("telefone"));
							contatoList.add(contato);
						}

						grupoContato.setContatos(contatoList);
						grupoList.add(grupoContato);
					}

					// The grouped list is passed as the last argument for the caller to read back.
					mensagem = new TranslateMessage(0, "Resultado da busca", null, grupoList);

				} else {
					mensagem = new TranslateMessage(respostaJSON.getInt("codigo"), respostaJSON.getString("mensagem"));

					if (respostaJSON.has("mensagemdesenvolvedor"))
						mensagem.setMensagemDesenvolvedor(respostaJSON.getString("mensagemdesenvolvedor"));
				}
			} catch (JSONException e) {

				// Any missing key or malformed reply discards the partly built list and returns
				// code 2.
				mensagem = new TranslateMessage(2, context.getString(R.string.erro_processar_dados_servidor), e.getMessage());

			}
		} else {
			mensagem = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
		}

		return mensagem;
	}
}
