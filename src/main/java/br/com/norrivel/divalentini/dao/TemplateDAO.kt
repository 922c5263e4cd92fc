/*
 * Fetches the templates of one theme, filtered by template type and post type, and maps each
 * "items" entry of the reply to a Template. The theme id goes into the path, and the two filters
 * go into the query string. Like theme loading, it checks connectivity, does a GET through
 * WebServiceFactory, and returns a TranslateMessage. That message carries codigo 0 and the list in
 * obj on success, or codigo 2 with a message otherwise.
 */
package br.com.norrivel.divalentini.dao

import android.content.Context
import android.net.Uri
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.WebServiceFactory
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Template
import java.util.ArrayList
import org.json.JSONObject

class TemplateDAO{

    companion object {

        fun getTemplates(context: Context,idTema:Long, tipoTemplate:String, tipoPost:String) : TranslateMessage{

            var mensagem:TranslateMessage = TranslateMessage()

            var factory = WebServiceFactory()

            if (factory.isInternetDisponivel(context)) {

                try {

                    // For example, idTema 7 with tipoTemplate "A" and tipoPost "B" gives the base
                    // followed by templates/7?p_tipo_template=A&p_tipo_post=B.
                    // appendQueryParameter encodes the values, so spaces or ampersands in them
                    // cannot split the query.
                    val url = Uri.parse(context.getString(R.string.ws_url_ords_postfacil) + "templates" + "/" + idTema).buildUpon().appendQueryParameter("p_tipo_template",tipoTemplate).appendQueryParameter("p_tipo_post",tipoPost).build().toString()

                    val json = factory.getString(url)

                    val result = JSONObject(json)

                    val templates: ArrayList<Template> = ArrayList()

                    // codigo is never read from the reply. A reply without "items" yields an empty
                    // list with codigo 0.
                    if (result.has("items")) {

                        val jsonTemplates = result.getJSONArray("items")

                        // An empty array gives the range 0..-1, which is empty, so no templates
                        // are added and the call still succeeds.
                        for (pos in 0..(jsonTemplates.length() - 1)){

                            val jsonTempalte = jsonTemplates.getJSONObject(pos)

                            var template:Template = Template()

                            // Each field is set only when its key is present, and a missing key
                            // keeps the Template default.
                            if (jsonTempalte.has("id_template")){
                                template.idTemplate = jsonTempalte.getLong("id_template")
                            }

                            if (jsonTempalte.has("titulo")){
                                template.titulo = jsonTempalte.getString("titulo")
                            }

                            if (jsonTempalte.has("descricao")){
                                template.descricao = jsonTempalte.getString("descricao")
                            }

                            if (jsonTempalte.has("url_imagem")){
                                template.urlImagem = jsonTempalte.getString("url_imagem")
                            }

                            if (jsonTempalte.has("template")){
                                template.template = jsonTempalte.getString("template")
                            }

                            if (jsonTempalte.has("tipo_template")){
                                template.tipoTemplate = jsonTempalte.getString("tipo_template")
                            }

                            if (jsonTempalte.has("tipo_post")){
                                template.tipoPost = jsonTempalte.getString("tipo_post")
                            }

                            // The reply's maximo_produtos is stored as qtdProdutos. getInt throws
                            // on a value that cannot be read as an integer, which sends the whole
                            // call to the catch and discards every template.
                            if (jsonTempalte.has("maximo_produtos")){
                                template.qtdProdutos = jsonTempalte.getInt("maximo_produtos")
                            }

                            if (jsonTempalte.has("id_tema")){
                                template.idTema = jsonTempalte.getLong("id_tema")
                            }

                            if (jsonTempalte.has("segue_wizard")){
                                // segueWizard is true only when the value reads as the text "1".
                                // Any other value, such as "0" or "true", gives false.
                                template.segueWizard = jsonTempalte.getString("segue_wizard").equals("1")
                            }

                            templates.add(template)

                        }

                    }

                    mensagem.codigo = 0
                    mensagem.mensagem = context.getString(R.string.resultado_busca)
                    mensagem.obj = templates


                }catch (e:Exception) {
                    e.printStackTrace()
                    mensagem.codigo = 2
                    mensagem.mensagem = e.localizedMessage
                }

            }else{
                mensagem.codigo = 2
                mensagem.mensagem = context.getString(R.string.nao_ha_conexao_com_internet)
            }

            return mensagem

        }

    }

}
