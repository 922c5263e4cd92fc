package br.com.norrivel.divalentini.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.activities.ActivityMain;
import br.com.norrivel.divalentini.activities.ActivityMetasEstatisticas;
import br.com.norrivel.divalentini.activities.ActivityRankingVendas;
import br.com.norrivel.divalentini.activities.ActivitySacola;
import br.com.norrivel.divalentini.activities.ActivitySolicitacao;
import br.com.norrivel.divalentini.dao.NotificacaoDAO;
import br.com.norrivel.divalentini.helper.FileUtils;
import br.com.norrivel.divalentini.helper.Keys;
import br.com.norrivel.divalentini.helper.TranslateMessage;
import br.com.norrivel.divalentini.model.CategoriasTiposSolicitacoes;
import br.com.norrivel.divalentini.model.Empresa;
import br.com.norrivel.divalentini.model.Solicitacao;
import br.com.norrivel.divalentini.model.SolicitacaoAnexo;
import br.com.norrivel.divalentini.model.TiposSolicitacoes;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Receives FCM data messages, builds the notification, and chooses the screen opened on tap. It
 * also registers refreshed push tokens with the server.
 */
public class ServiceFirebaseMessaging extends FirebaseMessagingService {

    public ServiceFirebaseMessaging() {
        super();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        // Keys absent from the data payload come back as null. TextUtils.isEmpty treats null and
        // "" alike, so the defaults above are kept.
        Map<String, String> mapData = remoteMessage.getData();

        //Verifica se a mensagem possui título ou uso o título padrão
        String tituloMensagem = getString(R.string.notification_title);

        //Verifica se a mensagem possui corpo ou uso o nome do app
        String corpoMensagem = getString(R.string.app_name);

        /*
         * Abre a activity de forma diferente de acordo com o tipo de nofiticação recebida
         * */
        //Verifica se a mensagem possui título ou usa o título padrão
        if (!TextUtils.isEmpty(mapData.get("title")))
            tituloMensagem = mapData.get("title");
        //Verifica se a mensagem possui corpo ou o nome do app
        if (!TextUtils.isEmpty(mapData.get("body")))
            corpoMensagem = mapData.get("body");

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        //Verifica se é versão Oreo ou superior
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String idCanal = "notificacoes_canal_padrao";
            String descricao = "Notificações";
            int imp = NotificationManager.IMPORTANCE_HIGH;
            // The id must match the channel passed to the builder below. Recreating an existing
            // channel only updates its name and description, so importance, lights and vibration
            // keep the values from the first creation.
            NotificationChannel mChannel = new NotificationChannel(idCanal, descricao, imp);
            mChannel.setDescription("");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            // Pattern in milliseconds: wait 0, vibrate 200, pause 100, vibrate 200.
            mChannel.setVibrationPattern(new long[]{0, 200, 100, 200});
            mChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        //Verifica se é versão Oreo ou superior
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mNotificationManager.getNotificationChannel("notificacoes_canal_padrao").canBypassDnd();

        //Gera o id do pending
        int numberPending = (int) (new Date().getTime() % Integer.MAX_VALUE);

        //Verifica se usuário logado
        SharedPreferences usuarioPreferences = getSharedPreferences("properties_keys", MODE_PRIVATE);
        // A missing id reads as -1, which the idUsuario > 0 checks below treat as not logged in.
        int idUsuario = usuarioPreferences.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1);

        Intent intentActivity = null;
        // The "tela" key picks the screen. Only the two ranking branches and the cart branch open
        // without a logged-in user.
        if ("rank_emissao".equals(mapData.get("tela"))) {
            intentActivity = new Intent(getApplicationContext(), ActivityRankingVendas.class);
            intentActivity.putExtra("TIPO", "EMISSAO");
        } else if ("rank_prev_fat".equals(mapData.get("tela"))) {
            intentActivity = new Intent(getApplicationContext(), ActivityRankingVendas.class);
            intentActivity.putExtra("TIPO", "PREVISAO_FATURAMENTO");
        } else if ("sacola_cr".equals(mapData.get("tela")) && !TextUtils.isEmpty(mapData.get("id"))) {
            intentActivity = new Intent(getApplicationContext(), ActivitySacola.class);
            intentActivity.putExtra("id_carrinho", Long.parseLong(mapData.get("id")));
            if(mapData.containsKey("tipo"))
                intentActivity.putExtra("tipo", mapData.get("tipo"));
        } else if ("metas_est".equals(mapData.get("tela")) && idUsuario > 0) {
            intentActivity = new Intent(getApplicationContext(), ActivityMetasEstatisticas.class);
        } else if ("solicitacao".equals(mapData.get("tela")) && idUsuario > 0) {
            intentActivity = new Intent(getApplicationContext(), ActivitySolicitacao.class);
            // Both formats read day/month/year. "de" carries only the date, and "di" also carries
            // hours and minutes.
            SimpleDateFormat formatoData = new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR"));
            SimpleDateFormat formatoDataHora = new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("pt", "BR"));
            Solicitacao solicitacao = new Solicitacao();
            //Atribui o id da solicitação
            if (mapData.containsKey("id") && !TextUtils.isEmpty(mapData.get("id")))
                solicitacao.setIdSolicitacao(Long.parseLong(mapData.get("id")));

            //Atribui data da solicitação
            if (mapData.containsKey("de")) {
                String sDataEnvio = mapData.get("de");
                if (!TextUtils.isEmpty(sDataEnvio)) {
                    Calendar dataEnvio = Calendar.getInstance();
                    try {
                        Date date = formatoData.parse(sDataEnvio);
                        dataEnvio.setTime(date);
                        solicitacao.setDataEnvio(dataEnvio);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }

            //Atribui data de inserção da solicitação
            if (mapData.containsKey("di")) {
                String sDataInsercao = mapData.get("di");
                if (!TextUtils.isEmpty(sDataInsercao)) {
                    Calendar dataInsercao = Calendar.getInstance();
                    try {
                        Date date = formatoDataHora.parse(sDataInsercao);
                        dataInsercao.setTime(date);
                        solicitacao.setDataInsercao(dataInsercao);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }

            //Atribui a observação da solicitação
            if (mapData.containsKey("ob"))
                solicitacao.setObservacao(mapData.get("ob"));

            //Atribui a observação do status da solicitação
            if (mapData.containsKey("obs"))
                solicitacao.setObservacaoStatus(mapData.get("obs"));

            //Atribui o status da solicitação
            if (mapData.containsKey("s"))
                solicitacao.setStatus(mapData.get("s"));

            //Atribui a quantidade
            if (mapData.containsKey("q")) {
                String sQuantidade = mapData.get("q");
                // An empty "q" leaves the quantity unset instead of failing the parse.
                if (!TextUtils.isEmpty(sQuantidade))
                    solicitacao.setQuantidade(Integer.parseInt(sQuantidade));
            }

            //Atribui o cliente
            if (mapData.containsKey("ipc")) {
                String sIdCliente = mapData.get("ipc");
                if (!TextUtils.isEmpty(sIdCliente)) {
                    Empresa cliente = new Empresa();
                    cliente.setId(Integer.parseInt(sIdCliente));

                    //Atribui a razão do cliente
                    if (mapData.containsKey("rsc"))
                        cliente.setRazaoSocial(mapData.get("rsc"));

                    //Atribui o CNPJ do cliente
                    if (mapData.containsKey("ccc"))
                        cliente.setCnpj(mapData.get("ccc"));

                    solicitacao.setCliente(cliente);
                }
            }


            //Atribui o tipo de solicitação
            if (mapData.containsKey("its")) {
                String sIdTipoSolicitacao = mapData.get("its");
                if (!TextUtils.isEmpty(sIdTipoSolicitacao)) {
                    TiposSolicitacoes tipoSolicitacao = new TiposSolicitacoes();
                    tipoSolicitacao.setIdTipoSolicitacao(Long.parseLong(sIdTipoSolicitacao));

                    //Atribui o título do tipo de solicitação
                    if (mapData.containsKey("tts"))
                        tipoSolicitacao.setTitulo(mapData.get("tts"));

                    //Atribui o título para observação do tipo de solicitação
                    if (mapData.containsKey("tots"))
                        tipoSolicitacao.setTituloObservacao(mapData.get("tots"));

                    //Atribui se o tipo informa o cliente
                    if (mapData.containsKey("icts"))
                        tipoSolicitacao.setInformaCliente(Objects.equals(mapData.get("icts"), "1"));

                    //Atribui se é obrigatório a inserção de obsevação
                    if (mapData.containsKey("oots"))
                        tipoSolicitacao.setObservacaoObrigatoria(Objects.equals(mapData.get("oots"), "1"));

                    //Atribui a quantidade máxima
                    if (mapData.containsKey("qmx")) {
                        String sQuantidadeMaximoTipo = mapData.get("qmx");
                        if (!TextUtils.isEmpty(sQuantidadeMaximoTipo))
                            tipoSolicitacao.setQuantidadeMaxima(Integer.parseInt(sQuantidadeMaximoTipo));
                    }

                    //Atribui a quantidade minima
                    if (mapData.containsKey("qmn")) {
                        // An empty "qmn" leaves the minimum quantity unset.
                        String sQuantidadeMinimoTipo = mapData.get("qmn");
                        if (!TextUtils.isEmpty(sQuantidadeMinimoTipo))
                            tipoSolicitacao.setQuantidadeMinima(Integer.parseInt(sQuantidadeMinimoTipo));
                    }

                    //Atribui a imagem
                    if (mapData.containsKey("ui")) {
                        String sUrlImagemTipo = mapData.get("ui");
                        tipoSolicitacao.setUrlImagem(sUrlImagemTipo);
                    }

                    //Atribui o valor do produto
                    if (mapData.containsKey("vp")) {
                        String sValorProduto = mapData.get("vp");
                        // An empty or non-numeric "vp" leaves the product value unset.
                        try {
                            if (!TextUtils.isEmpty(sValorProduto))
                                tipoSolicitacao.setValorProduto(new BigDecimal(sValorProduto));
                        } catch (NumberFormatException exception) {
                            exception.printStackTrace();
                        }
                    }

                    //Atribui a observação da fábrica
                    if (mapData.containsKey("obf")) {
                        String sObservacaoFabrica = mapData.get("obf");
                        tipoSolicitacao.setObservacaoFabrica(sObservacaoFabrica);
                    }
                    solicitacao.setTipoSolicitacao(tipoSolicitacao);
                }
            }

            //Atribui categoria da solicitação
            if (mapData.containsKey("ic") && !TextUtils.isEmpty(mapData.get("ic"))) {
                // The category is attached whenever "ic" is given, even when "its" is missing
                // and no type was built. ("icts" is the type's informa-cliente flag.)
                CategoriasTiposSolicitacoes categoria = new CategoriasTiposSolicitacoes();
                categoria.setIdCategoriaTipoSolicitacao(Long.parseLong(mapData.get("ic")));

                //Atribui o título da categoria
                if (mapData.containsKey("tc"))
                    categoria.setTitulo(mapData.get("tc"));

                //Atribui o tipo da categoria
                if (mapData.containsKey("tpc"))
                    categoria.setTipo(mapData.get("tpc"));

                solicitacao.setCategoria(categoria);
            }


            //Atribui os anexos para solicitação
            if (mapData.containsKey("ax")) {
                String sAnxesList = mapData.get("ax");
                if (!TextUtils.isEmpty(sAnxesList)) {
                    // Comma-separated URLs. The array index, starting at 0, becomes the attachment
                    // id. The extension gets a leading "." added to whatever FileUtils returns.
                    String[] anexoUrls = sAnxesList.split(",");
                    for (int i = 0; i < anexoUrls.length; i++) {
                        String urlAnexo = anexoUrls[i];
                        SolicitacaoAnexo anexo = new SolicitacaoAnexo();
                        anexo.setIdSolicitacao(solicitacao.getIdSolicitacao());
                        anexo.setIdSolicitacaoAnexo(i);
                        anexo.setUrlAnexo(urlAnexo);
                        anexo.setExtensao("." + FileUtils.Companion.getExtensao(urlAnexo));
                        solicitacao.getAnexos().add(anexo);
                    }
                }
            }


            // The whole request travels as an extra, so ActivitySolicitacao can open without first
            // loading it.
            intentActivity.putExtra("solicitacao", solicitacao);

            //Nível de fechamento de telas
            intentActivity.putExtra("close_times", String.valueOf(1));

        } else if (idUsuario > 0) {
            // Fallback for any other screen value: the main screen receives the title and body to
            // display.
            intentActivity = new Intent(getApplicationContext(), ActivityMain.class);
            intentActivity.putExtra("mensagem_recebida_push", corpoMensagem);
            intentActivity.putExtra("titulo_mensagem_recebida_push", tituloMensagem);
        }

        // No branch matched, for example a logged-out user with a screen other than the rankings
        // or the cart. In that case nothing is shown.
        if(intentActivity != null) {
            // The notification id is used as the request code, so each notification keeps its
            // own PendingIntent and extras, and tapping it opens its own payload.
            int flagsPending = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                flagsPending |= PendingIntent.FLAG_IMMUTABLE;
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "notificacoes_canal_padrao")
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(ServiceFirebaseMessaging.getNotificationIcon())
                    .setContentTitle(tituloMensagem)
                    .setContentText(corpoMensagem)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setLargeIcon(largeIcon)
                    .setTicker(corpoMensagem)
                    .setContentIntent(PendingIntent.getActivity(getApplicationContext(), numberPending, intentActivity, flagsPending))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true);
            // The id is the current time in milliseconds modulo Integer.MAX_VALUE, so only
            // messages within the same millisecond replace each other.
            mNotificationManager.notify(numberPending, mBuilder.build());
        }
    }

    private static int getNotificationIcon() {
        return R.drawable.ic_stat_simbolo_branco;
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);

        // Registration runs on its own thread, and onNewToken returns before the server answers.
        Thread threadTokenPush = new Thread() {
            @Override
            public void run() {
                super.run();

                //Tenta registrar o push_token na base do servidor
                final TranslateMessage translateMessage = NotificacaoDAO.registraPushToken(getApplicationContext(), token);
                // A positive codigo signals an error. In that case nothing is written, so
                // "pushTokenSalvo" keeps its previous value.
                if (translateMessage.getCodigo() > 0) {
                    Log.e("[ERRO]", "Mensagem: " + translateMessage.getMensagem() +
                            ", Desenvolvedor: " + translateMessage.getMensagemDesenvolvedor());
                } else {
                    //Salva o status do push token
                    SharedPreferences.Editor sharedPreferencesEditor = getSharedPreferences("properties_keys", MODE_PRIVATE).edit();
                    //Atualiza a propriedade que diz que o token está salvo
                    sharedPreferencesEditor.putString("pushToken", token);
                    // Set only after the server accepted the token, together with the token that
                    // was saved.
                    sharedPreferencesEditor.putBoolean("pushTokenSalvo", true);
                    //Confirma a alteração
                    sharedPreferencesEditor.apply();
                }
            }
        };
        threadTokenPush.start();
    }
}
