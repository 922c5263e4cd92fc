/*
 * Fetches receivables and delinquency summaries from a remote web service and turns the JSON
 * replies into model objects wrapped in a TranslateMessage. Each public method follows the same
 * path: check connectivity through WebServiceFactory, build a map of form parameters that always
 * holds the service key, a user id and the device fields from Dispositivo, POST it, then read the
 * "codigo" field of the reply. In the three list methods a code of 0 builds the payload list from
 * the reply's array, and any other code is passed back with the server's message and optional
 * developer message. The class keeps no state, so its methods can be called in any order.
 */
package br.com.norrivel.divalentini.dao;

import android.content.Context;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.factory.WebServiceFactory;
import br.com.norrivel.divalentini.helper.Const;
import br.com.norrivel.divalentini.helper.Dispositivo;
import br.com.norrivel.divalentini.helper.Keys;
import br.com.norrivel.divalentini.helper.StringUtils;
import br.com.norrivel.divalentini.helper.TranslateMessage;
import br.com.norrivel.divalentini.model.Empresa;
import br.com.norrivel.divalentini.model.ObjetoTitulo;
import br.com.norrivel.divalentini.model.Titulo;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TituloDAO
{
	/**
	 * Lists receivables for the given user, optionally narrowed to some company ids and to a start
	 * date dias days before now; the result carries a List of Titulo as its payload when the
	 * service answers with code 0.
	 */
	public TranslateMessage getTitulos(Context context, int idUsuario, int[] idsEmpresas, int dias)
	{
		WebServiceFactory httpRestFactory = new WebServiceFactory();
		TranslateMessage valueReturn;
		if(httpRestFactory.isInternetDisponivel(context)) {
			try {
				SimpleDateFormat parse = null;
				Date date = null;
				Locale locale = new Locale("pt", "BR");
				parse = new SimpleDateFormat("yyyy-MM-dd", locale);

				// setDate is lenient and rolls across month boundaries, so on the 10th of a month
				// a dias of 15 gives the 25th of the previous month; a negative dias moves the
				// date forward.
				date = new Date();
				date.setDate(date.getDate() - dias);

				// The request side uses yyyy-MM-dd, while the reply's dates use dd/MM/yyyy, parsed
				// further down.
				String periodo = parse.format(date);

				String url = Const.getUrl + context.getString(R.string.ws_titulos);
				HashMap<String, String> param = new HashMap<>();
				param.put("p_chave", context.getString(R.string.ws_chave));
				param.put("p_id_usuario", Integer.toString(idUsuario));

				// The p_empresas key is always sent: for ids {3, 7} it is "3,7", and for a null or
				// empty array it is an empty string.
				if (idsEmpresas != null && idsEmpresas.length > 0)
					param.put("p_empresas", StringUtils.INSTANCE.join(idsEmpresas, ","));
				else
					param.put("p_empresas", "");

				// The period string is computed even when dias is 0, but then an empty p_periodo
				// is sent instead of today's date.
				if (dias != 0)
					param.put("p_periodo", periodo);
				else
					param.put("p_periodo", "");

				param.put("p_udid", Dispositivo.getUDID(context));
				param.put("p_modelo", Dispositivo.getModelo());
				param.put("p_app_id", Dispositivo.getAppID(context));
				param.put("p_os", Dispositivo.getOS());
				param.put("p_versao_os", Dispositivo.getVersaoOS());
				param.put("p_versao_app", Dispositivo.getVersaoApp(context));

				String response = httpRestFactory.postString(url, param);
				// A reply body that is not a JSON object throws JSONException here, which the
				// catch below turns into code 2.
				JSONObject json = new JSONObject(response);

				// Declared as List<?> and filled through an unchecked cast to List<Titulo>, so the
				// payload reaches TranslateMessage as an untyped list.
				List<?> titulos = new ArrayList<>();

				if (json.getInt("codigo") == 0) {
					JSONArray jTitulos = json.getJSONArray("titulos");

					locale = new Locale("pt", "BR");
					parse = new SimpleDateFormat("dd/MM/yyyy", locale);

					for (int i = 0; i < jTitulos.length(); i++) {
						JSONObject jObj = jTitulos.getJSONObject(i);

						Empresa empresa = new Empresa();
						// The company id is the loop index, not a value from the reply, so ids run
						// 0..n-1 within this reply only.
						empresa.setId(i);
						empresa.setCnpj(jObj.getString("cnpj"));
						empresa.setRazaoSocial(jObj.getString("cliente"));
						empresa.setNomeFantasia("");

						Titulo titulo = new Titulo();
						titulo.setId(jObj.getInt("codigo"));
						titulo.setEmpresa(empresa);
						// BigDecimal.valueOf goes through Double.toString, so a valor of 10.5
						// becomes exactly 10.5 rather than the binary expansion of the double.
						titulo.setValor(BigDecimal.valueOf(jObj.getDouble("valor")));
						titulo.setTitulo(jObj.getString("titulo"));

						Calendar cal = Calendar.getInstance(locale);
						// A vencimento the dd/MM/yyyy parser cannot read throws ParseException,
						// which drops every Titulo already built and returns code 2 instead.
						cal.setTime(parse.parse(jObj.getString("vencimento")));
						titulo.setVencimento(cal);

						((List<Titulo>) titulos).add(titulo);
					}

					// An empty "titulos" array still gives code 0 with an empty list.
					valueReturn = new TranslateMessage(0, context.getString(R.string.resultado_busca), null, titulos);

				} else {
					// Any non-zero code from the server is passed through unchanged together with
					// its "mensagem".
					valueReturn = new TranslateMessage(json.getInt("codigo"), json.getString("mensagem"));

					if (json.has("mensagemdesenvolvedor"))
						valueReturn.setMensagemDesenvolvedor(json.getString("mensagemdesenvolvedor"));

				}
			} catch (JSONException | ParseException e) {
				// Code 2 carries the exception text as its third argument.
				valueReturn = new TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
			}
		}else{
			// No connection also yields code 2; only the message tells it apart from a parse
			// failure.
			valueReturn = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
		}
		return valueReturn;
	}

	/**
	 * Lists overdue receivables of one person between periodoMin and periodoMax, which are sent
	 * exactly as given; unlike getTitulos, the user id comes from stored preferences and the URL
	 * is built on Const.getRawUrl.
	 */
	public TranslateMessage getTitulosAtrasados(Context context, String idPessoa, String periodoMin, String periodoMax)
	{
		WebServiceFactory httpRestFactory = new WebServiceFactory();
		TranslateMessage valueReturn;
		if(httpRestFactory.isInternetDisponivel(context)) {
			try {
				String url = Const.getRawUrl + context.getString(R.string.ws_titulos_atrasados);

				// If no user id was ever stored under this key, -1 is used and sent as the string
				// "-1".
				int idUsuario = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE).getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1);

				HashMap<String, String> param = new HashMap<>();
				param.put("p_chave", context.getString(R.string.ws_chave));
				param.put("p_id_usuario", Integer.toString(idUsuario));
				param.put("p_id_pessoa", idPessoa);
				param.put("p_periodo_min", periodoMin);
				param.put("p_periodo_max", periodoMax);
				param.put("p_udid", Dispositivo.getUDID(context));
				param.put("p_modelo", Dispositivo.getModelo());
				param.put("p_app_id", Dispositivo.getAppID(context));
				param.put("p_os", Dispositivo.getOS());
				param.put("p_versao_os", Dispositivo.getVersaoOS());
				param.put("p_versao_app", Dispositivo.getVersaoApp(context));

				String response = httpRestFactory.postString(url, param);
				JSONObject json = new JSONObject(response);

				List<?> titulos = new ArrayList<>();

				if (json.getInt("codigo") == 0) {
					JSONArray jTitulos = json.getJSONArray("titulos");

					Locale locale = new Locale("pt", "BR");
					SimpleDateFormat parse = new SimpleDateFormat("dd/MM/yyyy", locale);

					for (int i = 0; i < jTitulos.length(); i++) {
						JSONObject jObj = jTitulos.getJSONObject(i);

						Empresa empresa = new Empresa();
						empresa.setId(i);
						empresa.setCnpj(jObj.getString("cnpj"));
						empresa.setRazaoSocial(jObj.getString("cliente"));
						empresa.setNomeFantasia("");

						Titulo titulo = new Titulo();
						titulo.setId(jObj.getInt("codigo"));
						titulo.setEmpresa(empresa);
						titulo.setValor(BigDecimal.valueOf(jObj.getDouble("valor")));
						// Each overdue entry also carries an integer "dias" field that getTitulos
						// does not read; its absence throws JSONException.
						titulo.setDias(jObj.getInt("dias"));
						titulo.setTitulo(jObj.getString("titulo"));

						Calendar cal = Calendar.getInstance(locale);
						cal.setTime(parse.parse(jObj.getString("vencimento")));
						titulo.setVencimento(cal);

						((List<Titulo>) titulos).add(titulo);
					}

					valueReturn = new TranslateMessage(0, context.getString(R.string.resultado_busca), null, titulos);

				} else {
					valueReturn = new TranslateMessage(json.getInt("codigo"), json.getString("mensagem"));

					if (json.has("mensagemdesenvolvedor"))
						valueReturn.setMensagemDesenvolvedor(json.getString("mensagemdesenvolvedor"));

				}
			} catch (JSONException | ParseException e) {
				valueReturn = new TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
			}
		}else{
			valueReturn = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
		}
		return valueReturn;
	}

	/**
	 * Fetches per-period summaries, each holding a period label, a client count and an optional
	 * total, for the user id kept in preferences.
	 */
	public TranslateMessage getInadinplencia(Context context)
	{
		WebServiceFactory httpRestFactory = new WebServiceFactory();
		TranslateMessage valueReturn;
		if(httpRestFactory.isInternetDisponivel(context)) {
			try {
				String url = Const.getRawUrl + context.getString(R.string.ws_inadinplentes);

				int idUsuario = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE).getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1);

				HashMap<String, String> param = new HashMap<>();
				param.put("p_chave", context.getString(R.string.ws_chave));
				param.put("p_id_usuario", Integer.toString(idUsuario));
				param.put("p_udid", Dispositivo.getUDID(context));
				param.put("p_modelo", Dispositivo.getModelo());
				param.put("p_app_id", Dispositivo.getAppID(context));
				param.put("p_os", Dispositivo.getOS());
				param.put("p_versao_os", Dispositivo.getVersaoOS());
				param.put("p_versao_app", Dispositivo.getVersaoApp(context));

				String response = httpRestFactory.postString(url, param);
				JSONObject json = new JSONObject(response);

				List<?> dados = new ArrayList<>();
				if (json.getInt("codigo") == 0) {
					JSONArray jInadimplencia = json.getJSONArray("registros");

					for (int i = 0; i < jInadimplencia.length(); i++) {
						JSONObject jObj = jInadimplencia.getJSONObject(i);

						ObjetoTitulo objetoTitulo = new ObjetoTitulo();
						objetoTitulo.setPeriodo(jObj.getString("periodo"));
						objetoTitulo.setQtdClientes(jObj.getInt("qtd_clientes"));
						// valor_total arrives as a string with a decimal comma, so "1234,56"
						// becomes "1234.56" and parses to 1234.56; when the key is absent the
						// total is left unset.
						if (jObj.has("valor_total"))
							objetoTitulo.setValorTotal(Double.parseDouble(jObj.getString("valor_total").replace(",", ".")));

						((List<ObjetoTitulo>) dados).add(objetoTitulo);
					}

					valueReturn = new TranslateMessage(0, context.getString(R.string.resultado_busca), null, dados);

				} else {
					valueReturn = new TranslateMessage(json.getInt("codigo"), json.getString("mensagem"));

					if (json.has("mensagemdesenvolvedor"))
						valueReturn.setMensagemDesenvolvedor(json.getString("mensagemdesenvolvedor"));

				}
			} catch (JSONException | NumberFormatException e) {
				// No ParseException is caught here, since this response has no dates to parse; an unreadable valor_total ends here too.
				valueReturn = new TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
			}
		}else{
			valueReturn = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
		}
		return valueReturn;
	}
	
	/**
	 * Sends a request concerning a single titulo and returns the server's code and message without
	 * any payload.
	 */
	public TranslateMessage solicitaTitulo(Context context, int idUsuario, String titulo)
	{
		WebServiceFactory httpRestFactory = new WebServiceFactory();
		TranslateMessage valueReturn;
		if(httpRestFactory.isInternetDisponivel(context)){
			try
			{
				String url = Const.getUrl + context.getString(R.string.ws_solicita_titulos);
				HashMap<String, String> param = new HashMap<>();
				param.put("p_chave", context.getString(R.string.ws_chave));
				param.put("p_id_usuario", Integer.toString(idUsuario));
				param.put("p_titulo", titulo);
				param.put("p_udid", Dispositivo.getUDID(context));
				param.put("p_modelo", Dispositivo.getModelo());
				param.put("p_app_id", Dispositivo.getAppID(context));
				param.put("p_os", Dispositivo.getOS());
				param.put("p_versao_os", Dispositivo.getVersaoOS());
				param.put("p_versao_app", Dispositivo.getVersaoApp(context));

				String response = httpRestFactory.postString(url, param);
				JSONObject json = new JSONObject(response);
				// Unlike the list methods, codigo is not checked, so a 0 and any error code are
				// both returned as they come.
				valueReturn = new TranslateMessage(json.getInt("codigo"), json.getString("mensagem"));
				if(json.has("mensagemdesenvolvedor"))
				    valueReturn.setMensagemDesenvolvedor(json.getString("mensagemdesenvolvedor"));
			}
			catch (JSONException e)
			{
				valueReturn = new TranslateMessage(2, context.getString(R.string.erro_processar_info_dispositivo), e.getMessage());
			}
		}else{
			valueReturn = new TranslateMessage(2, context.getString(R.string.nao_ha_conexao_com_internet));
		}
		return valueReturn;
	}
}
