/*
 * Loads, caches, clears and answers a poll (Enquete) for the signed-in user. getEnquete first
 * tries to deserialize a poll from a private app file and, if anything in that step throws, posts
 * to the poll web service and builds the poll from its JSON reply. It does not write the fetched
 * poll back to the file; salveEnquete writes that same file and removeEnquetes deletes it on a
 * background thread. respondeEnquete posts the user's answer. Each method reports through a
 * TranslateMessage: code 0 on success, the server's own code and message when it refuses, and code
 * 2 for no connection or a local or parsing error.
 */
package br.com.norrivel.divalentini.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.factory.WebServiceFactory;
import br.com.norrivel.divalentini.helper.Const;
import br.com.norrivel.divalentini.helper.Dispositivo;
import br.com.norrivel.divalentini.helper.Keys;
import br.com.norrivel.divalentini.helper.TranslateMessage;
import br.com.norrivel.divalentini.model.Enquete;
import br.com.norrivel.divalentini.model.EnqueteItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnqueteDAO {

	/**
	 * Returns the cached poll when the file can be read, so the server is not contacted again
	 * until the file is removed; otherwise it returns the fetched poll or an error message.
	 */
	public static TranslateMessage getEnquete(Context context) {

		TranslateMessage mensagem = null;

		FileInputStream fis = null;
		Enquete enquete = null;
		// tentando buscar enquete arquivo
		try {
			fis = context.openFileInput(Enquete.arquivoSerializado);
			ObjectInputStream is = new ObjectInputStream(fis);
			enquete = (Enquete) is.readObject();
			is.close();
			fis.close();

			// The deserialized poll is passed as the last argument, the same way a freshly fetched
			// poll is passed below.
			mensagem = new TranslateMessage(0, context.getString(R.string.resultado_busca), null, enquete);

		} catch (Exception e) {

			// Any failure lands here, whether the file is missing, unreadable or holds an
			// incompatible class, and each case falls through to the network request.
			e.printStackTrace();

			// Closes the file stream before falling back, so the open handle is not left behind.
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ce) {
					ce.printStackTrace();
				}
			}

			// caso não tenha arquivo de enquete
			WebServiceFactory webfactory = new WebServiceFactory();

			if (webfactory.isInternetDisponivel(context)) {

				String url = Const.getUrl;
				url += context.getString(R.string.ws_enquete);
				String urlImagemPadrao = Const.getUrl;
				// Base for image links; it already carries the p_chave query parameter, so image
				// names returned by the server are appended directly after it.
				urlImagemPadrao += context.getString(R.string.ws_display_img) + "?p_chave=" + context.getString(R.string.ws_chave);
				SharedPreferences preferencias = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE);
				// Falls back to -1 when no user id has been stored, and that -1 is still sent as
				// p_id_usuario.
				final int idUsuario = preferencias.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1);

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

				String resposta = webfactory.postString(url, postMap);

				try {
					JSONObject respostaJSON = new JSONObject(resposta);
					int status = respostaJSON.getInt("codigo");

					// Only codigo 0 is parsed as a poll; any other value is treated as the
					// server's own error.
					if (status == 0) {

						JSONObject jsonEnquete = respostaJSON.getJSONObject("enquete");
						JSONArray jsonItens = jsonEnquete.getJSONArray("lista");

						List<EnqueteItem> itensList = new ArrayList<EnqueteItem>();
						// An empty "lista" array still yields a valid poll with no items.
						for (int i = 0; i < jsonItens.length(); i++) {
							JSONObject jsonItem = jsonItens.getJSONObject(i);
							EnqueteItem item = new EnqueteItem();
							item.setId(jsonItem.getInt("id_enquete_item"));
							item.setTitulo(jsonItem.getString("titulo"));
							item.setImagem(jsonItem.getString("imagem"));

							// Empty image names stay empty; a name such as "a.jpg" becomes
							// urlImagemPadrao followed by "a.jpg".
							if (!TextUtils.isEmpty(item.getImagem()))
								item.setImagem(urlImagemPadrao + item.getImagem());

							itensList.add(item);
						}

						// cria e popula objeto enquete
						enquete = new Enquete();
						enquete.setLista(itensList);
						enquete.setId(jsonEnquete.getInt("id_enquete"));
						enquete.setTitulo(jsonEnquete.getString("titulo"));
						enquete.setImagem(jsonEnquete.getString("imagem"));
						enquete.setLabelComentario(jsonEnquete.getString("label_comentario"));
						enquete.setPermiteComentario(jsonEnquete.getString("permite_comentario"));
						enquete.setTipo(jsonEnquete.getString("tipo"));
						// The key is read exactly as the server spells it; if it is absent, the
						// exception aborts the whole poll.
						enquete.setQtdeMaxima(jsonEnquete.getInt("qdte_maxima"));
						if (!TextUtils.isEmpty(enquete.getImagem()))
							enquete.setImagem(urlImagemPadrao + enquete.getImagem());

						mensagem = new TranslateMessage(0, context.getString(R.string.resultado_busca), null, enquete);

					} else {
						// Passes the server's nonzero code and message through unchanged; the
						// developer message is added only when the reply contains it.
						mensagem = new TranslateMessage(respostaJSON.getInt("codigo"), respostaJSON.getString("mensagem"));

						if (respostaJSON.has("mensagemdesenvolvedor"))
							mensagem.setMensagemDesenvolvedor(respostaJSON.getString("mensagemdesenvolvedor"));
					}
				} catch (Exception je) {
					// A missing key or malformed reply discards any partly built poll and returns
					// code 2 with the exception text.
					je.printStackTrace();
					mensagem = new TranslateMessage(2, context.getString(R.string.erro_processar_dados_servidor), je.getMessage());
				}

			} else {
				mensagem = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
			}
		}

		return mensagem;
	}

	/**
	 * Replaces the cache file with the given poll; writeObject needs Enquete to be Serializable,
	 * and any write failure is returned as code 2 rather than thrown.
	 */
	public static TranslateMessage salveEnquete(Enquete enquete, Context context) {
		TranslateMessage mensagem = null;

		FileOutputStream fos;
		try {
			fos = context.openFileOutput(Enquete.arquivoSerializado, Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(enquete);
			os.close();
			fos.close();

			mensagem = new TranslateMessage(0, context.getString(R.string.resultado_busca));

		} catch (Exception e) {

			e.printStackTrace();

			mensagem = new TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.getMessage());

		}

		return mensagem;
	}

	/**
	 * Returns at once, before the file is actually gone; the deletion runs on a new thread and any
	 * failure is only printed, never reported to the caller.
	 */
	public static void removeEnquetes(final Context context) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					File arquivo = context.getFileStreamPath(Enquete.arquivoSerializado);
					// When there is no cached file, nothing is done.
					if (arquivo.exists())
						arquivo.delete();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Sends one answer for the poll idEnquete: a score, the chosen item ids and a comment. It
	 * returns code 0 when the server accepts the answer.
	 */
	public static TranslateMessage respondeEnquete(Context context, int idEnquete, int nota, List<Integer> opcoesResposta, String comentario) {
		TranslateMessage mensagem = null;

		WebServiceFactory webfactory = new WebServiceFactory();

		if (webfactory.isInternetDisponivel(context)) {

			try {
				String url = Const.getUrl;
				url += context.getString(R.string.ws_envia_enquete);

				SharedPreferences preferencias = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE);
				final int idUsuario = preferencias.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1);

				// montando post
				final HashMap<String, String> postMap = new HashMap<String, String>();
				postMap.put("p_chave", context.getString(R.string.ws_chave));

				postMap.put("p_id_usuario", Integer.toString(idUsuario));

				postMap.put("p_id_enquete", Integer.toString(idEnquete));
				postMap.put("p_nota", Integer.toString(nota));
				postMap.put("p_comentario", comentario);

				// Item ids are sent as strings inside an object; for example [3, 7] becomes
				// {"itens":["3","7"]}.
				if (opcoesResposta != null && opcoesResposta.size() > 0) {

					JSONArray jsonArray = new JSONArray();
					for (Integer opcao : opcoesResposta) {
						jsonArray.put(Integer.toString(opcao));
					}

					JSONObject json = new JSONObject();
					json.put("itens", jsonArray);

					postMap.put("p_opcoes", json.toString());
				} else {
					// A null or empty list sends the same shape with an empty array.
					postMap.put("p_opcoes", "{\"itens\":[]}");
				}

				postMap.put("p_udid", Dispositivo.getUDID(context));
				postMap.put("p_modelo", Dispositivo.getModelo());
				postMap.put("p_app_id", Dispositivo.getAppID(context));
				postMap.put("p_os", Dispositivo.getOS());
				postMap.put("p_versao_os", Dispositivo.getVersaoOS());
				postMap.put("p_versao_app", Dispositivo.getVersaoApp(context));

				String webService = webfactory.postString(url, postMap);

				JSONObject confirmacaoJSON = new JSONObject(webService);
				int status = confirmacaoJSON.getInt("codigo");

				// No reply data is parsed on success; only codigo is checked.
				if (status == 0) {

					mensagem = new TranslateMessage(0, context.getString(R.string.resultado_busca));

				} else {
					mensagem = new TranslateMessage(confirmacaoJSON.getInt("codigo"), confirmacaoJSON.getString("mensagem"));

					if (confirmacaoJSON.has("mensagemdesenvolvedor"))
						mensagem.setMensagemDesenvolvedor(confirmacaoJSON.getString("mensagemdesenvolvedor"));
				}

			} catch (Exception e) {
				// This handler covers building the request, the post and the reply parsing, so
				// every failure among them becomes code 2 with the exception text.
				e.printStackTrace();
				mensagem = new TranslateMessage(2, context.getString(R.string.erro_processar_dados_servidor), e.getMessage());

			}
		} else {
			mensagem = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
		}

		return mensagem;
	}
}
