package br.com.norrivel.divalentini.helper

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns

import java.io.File
import java.io.FileOutputStream
import java.net.URLDecoder
import java.util.UUID

/**
 * File names, the app's folders on the shared storage, and content URIs turned into files.
 */
class FileUtils {

    companion object {

        /**
         * Extension of a path or URL, without the dot and as written: "http://x/a/video.MP4?t=1"
         * gives "MP4". A name without a dot gives "".
         */
        fun getExtensao(url: String): String {
            val nome = getNomeURL(url)
            val ponto = nome.lastIndexOf('.')
            return if (ponto >= 0 && ponto < nome.length - 1) nome.substring(ponto + 1) else ""
        }

        /**
         * File name at the end of a path or URL, decoded and without query or fragment:
         * "http://x/anexos/nota%20fiscal.pdf?v=2" gives "nota fiscal.pdf".
         */
        fun getNomeURL(url: String): String {
            var caminho = url.substringBefore('?').substringBefore('#').trimEnd('/')
            caminho = caminho.substringAfterLast('/')
            return try {
                URLDecoder.decode(caminho, "UTF-8")
            } catch (e: Exception) {
                caminho
            }
        }

        /**
         * The app's folder nome at the root of the shared storage (external-path in the
         * FileProvider paths), created when missing. "dvposts" holds the finished arts.
         */
        @Suppress("DEPRECATION")
        fun getDiretorio(nome: String): File {
            val diretorio = File(Environment.getExternalStorageDirectory(), nome)
            if (!diretorio.exists()) {
                diretorio.mkdirs()
            }
            return diretorio
        }

        /**
         * Files of getDiretorio(nome) whose names end in one of the extensions (".jpeg", any
         * case), newest first. A missing or empty folder gives an empty list.
         */
        fun getArquivosDiretorio(nome: String, extensoes: Array<String>): ArrayList<File> {
            val arquivos = ArrayList<File>()
            val lista = getDiretorio(nome).listFiles() ?: return arquivos
            for (arquivo in lista) {
                if (arquivo.isFile && extensoes.any { arquivo.name.endsWith(it, true) }) {
                    arquivos.add(arquivo)
                }
            }
            arquivos.sortByDescending { it.lastModified() }
            return arquivos
        }

        /**
         * Removes the characters a file name can't hold (\ / : * ? " < > | and control
         * characters) and trims. Null gives "".
         */
        fun removeCharInvalidosNome(nome: String?): String {
            if (nome == null) {
                return ""
            }
            return nome.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "").trim()
        }

        /**
         * A file path for the picked uri: the path itself for file:// URIs, the real file when
         * the provider tells it (primary storage documents, MediaStore _data), otherwise a copy in
         * the cache folder under the file's display name. Null when the content can't be read.
         */
        fun getPath(context: Context, uri: Uri): String? {
            if (ContentResolver.SCHEME_FILE.equals(uri.scheme, true)) {
                return uri.path
            }
            if (!ContentResolver.SCHEME_CONTENT.equals(uri.scheme, true)) {
                return null
            }

            // Documento do armazenamento principal: "primary:pasta/arquivo.jpg"
            try {
                if (DocumentsContract.isDocumentUri(context, uri)
                        && uri.authority == "com.android.externalstorage.documents") {
                    val partes = DocumentsContract.getDocumentId(uri).split(":")
                    if (partes.size == 2 && partes[0].equals("primary", true)) {
                        @Suppress("DEPRECATION")
                        val arquivo = File(Environment.getExternalStorageDirectory(), partes[1])
                        if (arquivo.canRead()) {
                            return arquivo.absolutePath
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Coluna _data, quando o provedor ainda a informa e o arquivo pode ser lido
            try {
                @Suppress("DEPRECATION")
                context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
                    val indice = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                    if (indice >= 0 && cursor.moveToFirst()) {
                        val caminho = cursor.getString(indice)
                        if (!caminho.isNullOrEmpty() && File(caminho).canRead()) {
                            return caminho
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return copiaParaCache(context, uri)
        }

        private fun copiaParaCache(context: Context, uri: Uri): String? {
            var nome: String? = null
            try {
                context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                    val indice = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (indice >= 0 && cursor.moveToFirst()) {
                        nome = cursor.getString(indice)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            nome = removeCharInvalidosNome(nome ?: uri.lastPathSegment)
            if (nome.isNullOrEmpty()) {
                nome = "arquivo_" + System.currentTimeMillis()
            }

            return try {
                val pasta = File(File(context.cacheDir, "arquivos_selecionados"), UUID.randomUUID().toString())
                pasta.mkdirs()
                val destino = File(pasta, nome!!)
                val entrada = context.contentResolver.openInputStream(uri) ?: return null
                entrada.use { input ->
                    FileOutputStream(destino).use { output -> input.copyTo(output) }
                }
                destino.absolutePath
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}
