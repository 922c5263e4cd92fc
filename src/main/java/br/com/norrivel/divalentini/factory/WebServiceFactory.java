/*
 * Sends blocking HTTP requests with HttpURLConnection and returns either the response body as a
 * UTF-8 string or a File written from the body. Form parameters are URL-encoded by
 * converteHashMapParaURI, response bodies are read by converteStreamParaString, and downloads are
 * written to disk by salvaResposta. The three string POST methods each run the request on a new
 * thread, but they block the caller on a CountDownLatch until it finishes. The class holds no
 * fields, so the calls share no state. Errors are logged and turned into a null or empty return
 * instead of being thrown; isInternetDisponivel is a separate check for an active connected
 * network.
 */
package br.com.norrivel.divalentini.factory;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class WebServiceFactory {

    /**
     * Issues a GET on the calling thread with no timeouts set and returns the body decoded as
     * UTF-8. Any exception is logged and gives null; HttpURLConnection throws from getInputStream
     * on error statuses such as 404, so those also give null.
     */
    public String getString(final String url) {
        String retorno = null;
        try {
            URL urlObj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            conn.setRequestMethod("GET");
            InputStream in = new BufferedInputStream(conn.getInputStream());
            // The helper reads until end of stream but does not close it, which is why the stream
            // is closed here.
            retorno = converteStreamParaString(in);
            in.close();
            conn.disconnect();
        } catch (MalformedURLException e) {
            Log.e("[ERRO]", "MalformedURLException: " + e.getMessage());
        } catch (ProtocolException e) {
            Log.e("[ERRO]", "ProtocolException: " + e.getMessage());
        } catch (IOException e) {
            Log.e("[ERRO]", "IOException: " + e.getMessage());
        } catch (Exception e) {
            Log.e("[ERRO]", "Exception: " + e.getMessage());
        }
        return retorno;
    }

    /**
     * Sends parametros as a form-encoded body, saves a 200 response body to the path destino and
     * returns that File. Any other status or any exception gives null after logging.
     */
    public File getFile(final String url, final HashMap<String, String> parametros, final String destino) {
        File retorno = null;
        try {
            URL urlObj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            conn.setRequestMethod("GET");
            // 30 * 1000 = 30000 ms applies only to connecting; no read timeout is set, so a
            // stalled download can block this thread.
            conn.setConnectTimeout(30 * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            OutputStream os = null;
            BufferedWriter writer = null;
            // With null parametros no body is written and the request goes out with just the
            // headers.
            if (parametros != null) {
                os = new BufferedOutputStream(conn.getOutputStream());
                writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // For example {a=1, b=x y} is written as a=1&b=x+y, with pairs in HashMap
                // iteration order.
                writer.write(converteHashMapParaURI(parametros));
                writer.flush();
                writer.close();
                os.close();
            }
            Log.e("URL", conn.getURL().toString());
            // getResponseCode sends the request and reads the status line. Any status other than
            // 200 becomes an Exception carrying the decoded header text, which the catch-all below
            // logs.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                retorno = salvaResposta(conn, destino);
            } else {
                // o servidor envia a mensagem de erro em Base64 no cabeçalho
                throw new Exception(new String(Base64.decode(conn.getHeaderField("Status-Message"), Base64.DEFAULT), "UTF-8"));
            }
            conn.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.e("[ERRO]", "MalformedURLException: " + e.getMessage());
        } catch (ProtocolException e) {
            e.printStackTrace();
            Log.e("[ERRO]", "ProtocolException: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("[ERRO]", "IOException: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[ERRO]", "Exception: " + e.getMessage());
        }
        // Null tells the caller that the download failed, whatever the cause.
        return retorno;
    }

    /**
     * Form-encoded POST that returns the body of a 200 response. The one-element array carries the
     * worker's result out, because the anonymous Runnable cannot assign a local variable of this
     * method.
     */
    public String postString(final String reqUrl, final HashMap<String, String> parametros) {
        CountDownLatch doneSignal = new CountDownLatch(1);
        final String[] retor = new String[1];

        // executa a requisição em outra thread e aguarda o resultado
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String retorno = null;
                try {
                    URL url = new URL(reqUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    OutputStream os = null;
                    BufferedWriter writer = null;
                    if (parametros != null) {
                        os = new BufferedOutputStream(conn.getOutputStream());
                        writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                        writer.write(converteHashMapParaURI(parametros));
                        writer.flush();
                        writer.close();
                        os.close();
                    }
                    // A status other than 200 gives "" rather than null. A caller can therefore
                    // tell an unsuccessful answer ("") from an exception (null).
                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream in = new BufferedInputStream(conn.getInputStream());
                        retorno = converteStreamParaString(in);
                        in.close();
                    } else {
                        Log.e("[ERRO]", "Respondeu vazio");
                        retorno = "";
                    }
                    conn.disconnect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    Log.e("[ERRO]", "MalformedURLException: " + e.getMessage());
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    Log.e("[ERRO]", "ProtocolException: " + e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("[ERRO]", "IOException: " + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("[ERRO]", "Exception: " + e.getMessage());
                }
                // The result is stored before countDown. The latch guarantees that the thread
                // returning from await sees this write.
                retor[0] = retorno;
                doneSignal.countDown();
            }
        });
        t.start();
        try {
            // Waits with no timeout, so the caller is blocked for the whole request. It is
            // released only by countDown in the worker.
            doneSignal.await();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[ERRO]", "Exceção no wait da thread " + e.getMessage());
            // An interrupted wait returns "", even though the worker thread may still finish the
            // request.
            return "";
        }
        return retor[0];
    }

    /**
     * Same flow as the form POST, but the body is a JSON object built from the map, so every value
     * is sent as a JSON string, e.g. {"id":"5"}.
     */
    public String postStringJSON(final String reqUrl,
                                 final HashMap<String, String> parametros) {
        CountDownLatch doneSignal = new CountDownLatch(1);
        final String[] retor = new String[1];

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String retorno = null;
                try {
                    URL url = new URL(reqUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("Content-Type", "application/json");
                    OutputStream os = null;
                    BufferedWriter writer;
                    if (parametros != null) {
                        os = new BufferedOutputStream(conn.getOutputStream());
                        writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                        writer.write(new JSONObject(parametros).toString());
                        writer.flush();
                        writer.close();
                        os.close();
                    }
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = new BufferedInputStream(conn.getInputStream());
                        retorno = converteStreamParaString(in);
                        in.close();
                    } else {
                        // Unlike the form variant, a status other than 200 gives "" here with
                        // nothing logged.
                        retorno = "";
                    }
                    conn.disconnect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    Log.e("[ERRO]", "MalformedURLException: " + e.getMessage());
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    Log.e("[ERRO]", "ProtocolException: " + e.getMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("[ERRO]", "IOException: " + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("[ERRO]", "Exception: " + e.getMessage());
                }
                retor[0] = retorno;
                doneSignal.countDown();
            }
        });
        t.start();
        try {
            doneSignal.await();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return retor[0];
    }

    /**
     * Writes the body of a 200 answer to destino and returns that File. A read or write that fails
     * partway throws, so no caller gets a truncated file; the streams and the connection are
     * closed either way.
     */
    private static File salvaResposta(HttpURLConnection conn, String destino) throws IOException {
        // try-with-resources closes the response stream and the finally block disconnects, on
        // success and on an IOException alike.
        try (InputStream in = new BufferedInputStream(conn.getInputStream())) {
            File arquivo = new File(destino);
            // An existing file is only deleted when it is writable. If it is not writable, opening
            // the FileOutputStream below throws, and that surfaces as an IOException to the
            // caller.
            if (arquivo.exists() && arquivo.canWrite())
                arquivo.delete();
            try (OutputStream out = new FileOutputStream(arquivo)) {
                // The buffer is 32 KiB (32768 bytes). Each pass writes only the count returned by
                // read, so a short final read of, say, 100 bytes adds exactly 100.
                byte buffer[] = new byte[32 * 1024];
                int tamanhoTemporario;
                while ((tamanhoTemporario = in.read(buffer)) != -1) {
                    out.write(buffer, 0, tamanhoTemporario);
                }
            }
            return arquivo;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * POST counterpart of getFile, with the same parameter encoding, 30000 ms connect timeout,
     * file saving and null-on-failure contract.
     */
    public File postFile(final String url,
                         final HashMap<String, String> parametros,
                         final String destino) {
        File retorno = null;
        try {
            URL urlObj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(30 * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            OutputStream os = null;
            BufferedWriter writer = null;
            if (parametros != null) {
                os = new BufferedOutputStream(conn.getOutputStream());
                writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(converteHashMapParaURI(parametros));
                writer.flush();
                writer.close();
                os.close();
            }
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                retorno = salvaResposta(conn, destino);
            } else {
                // As in getFile, a status other than 200 is turned into an Exception whose message
                // is the Base64-decoded Status-Message header text; the catch-all logs it.
                throw new Exception(new String(Base64.decode(conn.getHeaderField("Status-Message"), Base64.DEFAULT), "UTF-8"));
            }
            conn.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.e("[ERRO]", "MalformedURLException: " + e.getMessage());
        } catch (ProtocolException e) {
            e.printStackTrace();
            Log.e("[ERRO]", "ProtocolException: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("[ERRO]", "IOException: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("[ERRO]", "Exception: " + e.getMessage());
        }
        return retorno;
    }

    /**
     * Multipart upload of text fields and files that returns the response body as a string.
     * Exceptions give null, and a status other than 200 gives a JSON error string.
     */
    public String postString(final String reqUrl,
                             final HashMap<String, String> parametros,
                             final HashMap<String, String> arquivos) {
        CountDownLatch doneSignal = new CountDownLatch(1);
        final String[] retor = new String[1];

        // envio multipart/form-data com campos de texto e arquivos
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The boundary is the current time in milliseconds written in hex; a value of 255
                // would give "ff". It must not appear inside any part's content.
                String boundary = Long.toHexString(System.currentTimeMillis());
                // Multipart framing requires CRLF line endings, not a bare newline.
                String LINE_FEED = "\r\n";
                String retorno = null;
                try {
                    URL url = new URL(reqUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Cache-Control", "no-cache");
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    // The body is written only when both maps are non-null. Otherwise the request
                    // is sent with the multipart header and no body.
                    if (parametros != null && arquivos != null) {
                        OutputStream outputStream = conn.getOutputStream();
                        // PrintWriter's autoflush only acts on println, printf and format, not
                        // append. The explicit flush calls are what push header text out before
                        // raw file bytes go to outputStream.
                        PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);
                        try {
                            if (!parametros.isEmpty()) {
                                // Each text field becomes its own part: boundary line,
                                // Content-Disposition naming the field, a text/plain content type,
                                // a blank line, then the value.
                                for (Map.Entry<String, String> entry : parametros.entrySet()) {
                                    writer.append("--" + boundary).append(LINE_FEED);
                                    writer.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"").append(LINE_FEED);
                                    writer.append("Content-Type: text/plain; charset=UTF-8").append(LINE_FEED);
                                    writer.append(LINE_FEED);
                                    writer.append(entry.getValue()).append(LINE_FEED);
                                    writer.flush();
                                }
                            }
                            if (!arquivos.isEmpty()) {
                                for (Map.Entry<String, String> entry : arquivos.entrySet()) {
                                    File uploadFile = new File(entry.getValue());
                                    // Map entries whose path does not exist are skipped without
                                    // any log, so the server receives fewer parts than entries.
                                    if (uploadFile.exists()) {
                                        String fileName = uploadFile.getName();
                                        // The type is guessed from the file extension alone; an
                                        // unknown extension falls back to
                                        // application/octet-stream.
                                        String contentType = URLConnection.guessContentTypeFromName(fileName);
                                        writer.append("--" + boundary).append(LINE_FEED);
                                        writer.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + fileName + "\"").append(LINE_FEED);
                                        writer.append("Content-Type: " + (contentType != null ? contentType : "application/octet-stream")).append(LINE_FEED);
                                        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
                                        writer.append(LINE_FEED);
                                        writer.flush();
                                        FileInputStream inputStream = new FileInputStream(uploadFile);
                                        try {
                                            byte[] buffer = new byte[4096];
                                            int bytesRead = -1;
                                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                                // File bytes are written straight to the underlying
                                                // stream, bypassing the writer. That is why the
                                                // writer was flushed just before, so the part
                                                // headers come ahead of the data.
                                                outputStream.write(buffer, 0, bytesRead);
                                            }
                                            outputStream.flush();
                                        } finally {
                                            inputStream.close();
                                        }
                                        // CRLF ends the file part before the next boundary line.
                                        writer.append(LINE_FEED);
                                        writer.flush();
                                    }
                                }
                            }
                            writer.flush();
                            // The closing delimiter is the boundary followed by "--". It has to
                            // come after every part.
                            writer.append("--" + boundary + "--").append(LINE_FEED);
                        } finally {
                            // Closing the writer also closes outputStream, which completes the
                            // request body before getResponseCode is read.
                            writer.close();
                        }
                    }
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = new BufferedInputStream(conn.getInputStream());
                        retorno = converteStreamParaString(in);
                        in.close();
                    } else {
                        Log.e("[ERRO]", conn.getResponseCode() + ": " + conn.getResponseMessage());
                        // On a status other than 200, the caller gets a JSON string with codigo 2
                        // and the server's reason phrase, in place of a body.
                        retorno = "{\"codigo\":2,\"mensagem\":\"Erro no retorno do servidor. " + conn.getResponseMessage() + "\"}";
                    }
                    conn.disconnect();
                } catch (MalformedURLException e) {
                    Log.e("[ERRO]", "MalformedURLException: " + e.getMessage());
                } catch (ProtocolException e) {
                    Log.e("[ERRO]", "ProtocolException: " + e.getMessage());
                } catch (IOException e) {
                    Log.e("[ERRO]", "IOException: " + e.getMessage());
                } catch (Exception e) {
                    Log.e("[ERRO]", "Exception: " + e.getMessage());
                }
                // Any exception leaves retorno null, and null is what the caller receives.
                retor[0] = retorno;
                doneSignal.countDown();
            }
        });
        t.start();
        try {
            doneSignal.await();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return retor[0];
    }

    /**
     * Joins entries as key=value pairs separated by "&", each side URL-encoded in UTF-8 (a space
     * becomes "+"). An empty map gives "".
     */
    private String converteHashMapParaURI(final HashMap<String, String> parametro) {
        StringBuilder sbParametro = new StringBuilder();
        boolean primeraVez = true;
        Set<Map.Entry<String, String>> param = parametro.entrySet();
        for (Map.Entry<String, String> paramAtual : param) {
            // The flag puts "&" only between pairs, never at the start.
            if (primeraVez) {
                primeraVez = false;
            } else {
                sbParametro.append("&");
            }
            try {
                sbParametro.append(URLEncoder.encode(paramAtual.getKey(), "UTF-8"));
                sbParametro.append("=");
                sbParametro.append(URLEncoder.encode(paramAtual.getValue(), "UTF-8"));
            } catch (IOException e) {
                Log.e("[ERRO]", e.getMessage());
            }
        }
        return sbParametro.toString();
    }

    /**
     * Reads the whole stream into memory in 32 KiB chunks and decodes it as UTF-8. Any failure is
     * logged and gives null. The caller owns the stream and must close it.
     */
    private String converteStreamParaString(final InputStream in) {
        String retorno = null;
        try {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[32 * 1024];
            int tamanhoTemporario;
            while ((tamanhoTemporario = in.read(buffer)) != -1) {
                result.write(buffer, 0, tamanhoTemporario);
            }
            retorno = result.toString("UTF-8");
            result.flush();
            result.close();
        } catch (Exception e) {
            Log.e("ERRO", String.valueOf(e.getMessage()));
        }
        return retorno;
    }

    /**
     * True only when there is an active network and it reports connected. A null active network
     * gives false, and any exception, such as a missing system service or permission, is caught
     * and also gives false.
     */
    public boolean isInternetDisponivel(final Context contexto) {
        boolean conectado = false;
        try {
            ConnectivityManager conectivtyManager = (ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conectivtyManager.getActiveNetworkInfo();
            conectado = activeNetwork != null && activeNetwork.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return conectado;
    }
}
