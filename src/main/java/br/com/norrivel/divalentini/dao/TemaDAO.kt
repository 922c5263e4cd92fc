/*
 * Loads the list of themes with a plain GET and maps each entry of the reply's "items" array into
 * a Tema. On success it returns codigo 0, the search-result string and the list in obj. When
 * offline or when anything throws, it returns codigo 2 with a message.
 */
package br.com.norrivel.divalentini.dao

import android.content.Context
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.WebServiceFactory
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Tema
import java.util.ArrayList
import org.json.JSONObject

class TemaDAO{

    companion object {

        fun getTemas(context: Context) : TranslateMessage{

            var mensagem:TranslateMessage = TranslateMessage()

            var factory = WebServiceFactory()

            if (factory.isInternetDisponivel(context)){

                try {

                    // The address is the ORDS base string with "temas" appended directly.
                    val url = context.getString(R.string.ws_url_ords_postfacil)  + "temas"

                    val json = factory.getString(url)

                    val result = JSONObject(json)

                    val temas:ArrayList<Tema> = ArrayList()

                    // A reply without "items" still counts as success and returns an empty list
                    // with codigo 0, because codigo is set locally rather than read from the
                    // reply.
                    if (result.has("items")){

                        val jsonTemas = result.getJSONArray("items")

                        for (pos in 0..(jsonTemas.length() - 1)){


                            val jsonTema = jsonTemas.getJSONObject(pos)

                            var tema:Tema = Tema()

                            // Missing keys leave Tema defaults in place. A non-numeric id makes
                            // getLong throw, and the whole list is discarded in the catch.
                            if (jsonTema.has("id_tema")){
                                tema.idTema = jsonTema.getLong("id_tema")
                            }

                            if (jsonTema.has("titulo")){
                                tema.titulo = jsonTema.getString("titulo")
                            }

                            if (jsonTema.has("descricao")){
                                tema.descricao = jsonTema.getString("descricao")
                            }

                            if (jsonTema.has("url_imagem")){
                                tema.urlImagem = jsonTema.getString("url_imagem")
                            }

                            if (jsonTema.has("url_imagem_capa")){
                                tema.urlImagemCapa = jsonTema.getString("url_imagem_capa")
                            }

                            temas.add(tema)


                        }

                    }

                    mensagem.codigo = 0
                    mensagem.mensagem = context.getString(R.string.resultado_busca)
                    mensagem.obj = temas

                }catch (e:Exception){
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
