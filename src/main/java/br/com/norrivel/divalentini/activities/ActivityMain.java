/*
 * Runs the app's main screen: a custom action bar with a code search field, a scanner button, a
 * points popover, the user's avatar and logout, plus a highlights carousel and a grid of menu
 * buttons built from server data. onCreate wires the bar and starts CarregaInicio for the carousel
 * and CarregaBotoesAsync for the grid. The grid task always chains CarregaAtualizacoesAsync, which
 * writes badge counts and the points total onto the buttons just built. The nested tasks reach the
 * activity only through a WeakReference. State is shared through the botoes list, the carousel
 * Handler and the "properties_keys" preferences, whose timestamp and counter let onResume reload
 * the carousel and show a poll.
 */
package br.com.norrivel.divalentini.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.componentes.PagerAdapterDestaques;
import br.com.norrivel.divalentini.componentes.RoundedImageView;
import br.com.norrivel.divalentini.dao.AtualizacoesDAO;
import br.com.norrivel.divalentini.dao.DestaqueDAO;
import br.com.norrivel.divalentini.dao.EnqueteDAO;
import br.com.norrivel.divalentini.dao.NotificacaoDAO;
import br.com.norrivel.divalentini.factory.GlideApp;
import br.com.norrivel.divalentini.helper.Const;
import br.com.norrivel.divalentini.helper.Dispositivo;
import br.com.norrivel.divalentini.helper.Keys;
import br.com.norrivel.divalentini.helper.StringUtils;
import br.com.norrivel.divalentini.helper.TranslateMessage;
import br.com.norrivel.divalentini.model.Atualizacoes;
import br.com.norrivel.divalentini.model.CategoriaDestaque;
import br.com.norrivel.divalentini.model.Destaque;
import br.com.norrivel.divalentini.model.Enquete;
import br.com.norrivel.divalentini.model.EnqueteItem;
import br.com.norrivel.divalentini.model.Formulario;
import br.com.norrivel.divalentini.model.ObjetoMenu;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Funcionalidades da <b>TELA PRINCIPAL</b> do aplicativo.
 */
public class ActivityMain extends AppCompatActivity {

    /**
     * Custom bar content inflated in onCreate and handed to the ActionBar; CarregaBotoesAsync
     * later changes the height of its parent Toolbar depending on whether product lookup is
     * enabled.
     */
    private RelativeLayout actionBarView;
    private ImageButton btnSair;
    private ImageButton btnBarcode;
    private EditText editText;
    private TextView btnProcurar;
    private LinearLayout btnPontos;
    /**
     * Avatar button; carregaAvatar loads the user's image into it in onCreate and again on every
     * onResume, and a tap opens the profile editor for the logged user.
     */
    private RoundedImageView btnPerfilUsuario;
    private TextView textViewLabelBtnPontos;
    /**
     * Lives in the activity layout, not in the bar; CarregaBotoesAsync hides it when a menu load
     * starts and shows the server message in it only when that load fails.
     */
    private TextView textViewMensagemInfo;
    /**
     * Emptied and refilled by each CarregaBotoesAsync run; CarregaAtualizacoesAsync looks buttons
     * up in it by the view ids assigned during that run to set their badges.
     */
    private GridLayout gridLayoutMenu;
    private ViewPager pagerDestaques;
    /**
     * Every button of the current grid, menu entries first and category buttons after them, in the
     * order they are placed; cleared in CarregaBotoesAsync.onPreExecute so a reload never doubles
     * buttons, and scanned again for CATEGORIA_STATUS badges.
     */
    private List<RelativeLayout> botoes;
    private FrameLayout containerMain;

    /**
     * Main-thread Handler that posts the carousel auto-advance; each successful CarregaInicio
     * clears the old one's callbacks and replaces it, and onDestroy clears it so no page move runs
     * after the screen is gone.
     */
    private Handler timerPageDestaques;

    /**
     * Page listener installed by the last successful CarregaInicio run.
     */
    private ViewPager.OnPageChangeListener listenerPageDestaques;

    /**
     * Points total taken from the PONTOS update in CarregaAtualizacoesAsync; showPontosPopover
     * reads it each time the popover opens, so it stays 0 until that task succeeds.
     */
    private int qtdPontos = 0;
    private int qtdPontosAnterior = 0;
    /**
     * User id read once in onCreate, -1 when none is stored; sent to every DAO call and built into
     * the avatar URL.
     */
    private int idUsuario;

    private boolean breakLoopAtualizacoes = false;
    /**
     * Created on the first tap of the points button and reused afterwards, so only its text
     * changes on later taps.
     */
    private PopupWindow popupWindowPontos;
    /**
     * Kept so later calls can refresh the points text without inflating the popover layout again.
     */
    private TextView textViewPontosPopupWindow;
    private Button btnResgatar;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the bar, wires every listener, starts the carousel and grid loads, shows any push
     * message carried by the launching intent, registers the push token and loads the avatar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ActionBar actionBar = getSupportActionBar();

        // Inflated without a parent because setCustomView below attaches it to the ActionBar; the
        // bar views are then looked up in it, not in the activity layout.
        actionBarView = (RelativeLayout) getLayoutInflater().inflate(R.layout.fragment_action_bar_main, null);
        btnSair = actionBarView.findViewById(R.id.btnSair);
        btnBarcode = actionBarView.findViewById(R.id.btnBarcode);
        editText = actionBarView.findViewById(R.id.editText);
        btnPontos = actionBarView.findViewById(R.id.btnPontos);
        btnPerfilUsuario = actionBarView.findViewById(R.id.btnPerfilUsuario);
        textViewLabelBtnPontos = actionBarView.findViewById(R.id.textViewLabelBtnPontos);
        btnProcurar = actionBarView.findViewById(R.id.btnProcurar);
        // Looked up in the activity layout, unlike the views above, because it is not part of the
        // bar.
        textViewMensagemInfo = findViewById(R.id.textViewMensagemInfo);

        // Hides the default home icon and title so only the custom view is shown in the bar.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(actionBarView);
        actionBar.setDisplayShowCustomEnabled(true);

        // evita a margem padrão do toolbar das ActionBar.
        Toolbar parent = (Toolbar) actionBarView.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        //Toque no drawable esquerdo do EditText dispara a busca do produto
        editText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Treats a release within the left compound drawable's width plus 70 px as
                        // a tap on the search icon; if the field has no left drawable the lookup
                        // throws and the catch lets the touch through as a normal one.
                        if (event.getX() <= editText.getCompoundDrawables()[0].getBounds().width() + 70) {
                            if (!TextUtils.isEmpty(editText.getText().toString())) {
                                Intent intent = new Intent(getApplicationContext(), ActivityProduto.class);
                                intent.putExtra("eanProduto", editText.getText().toString());
                                // The BUSCA_PRODUTO result is handled in onActivityResult, which
                                // shows a confirmation and clears this field on RESULT_OK.
                                startActivityForResult(intent, Keys.BUSCA_PRODUTO);
                                // Consumes the touch so the field does not also handle it as a
                                // normal tap.
                                return true;
                            } else {
                                alert(getString(R.string.informe_um_codigo_barras));
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Lets the EditText handle every other touch itself, so focus and cursor placement
                // keep working.
                return false;
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The search button is shown only while the field has focus, though
                // CarregaBotoesAsync also makes it visible when product lookup is enabled.
                btnProcurar.setVisibility((hasFocus) ? View.VISIBLE : View.GONE);
            }
        });

        // Filled only by CarregaBotoesAsync; created here so its onPreExecute can clear it on the
        // first run.
        botoes = new ArrayList<>();

        containerMain = findViewById(R.id.containerMain);
        gridLayoutMenu = findViewById(R.id.gridLayoutMenu);
        pagerDestaques = findViewById(R.id.pagerDestaques);
        TabLayout tabLayout = findViewById(R.id.tabDotsDestaques);
        // The tabs act as page dots; the true flag makes them follow adapter changes when
        // CarregaInicio sets a new adapter.
        tabLayout.setupWithViewPager(pagerDestaques, true);

        SharedPreferences sp = getSharedPreferences("properties_keys", MODE_PRIVATE);
        // Falls back to -1 when no user id has been stored.
        idUsuario = sp.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1);

        btnBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.clearFocus();
                escondeTeclado();
                Intent intent = new Intent(getApplicationContext(), ActivityBarcodeCapture.class);
                // The scanner is told to read the ITF barcode format only.
                intent.putExtra("formato_barcode", FirebaseVisionBarcode.FORMAT_ITF);
                // onActivityResult forwards the scanned codigo_de_barras to ActivityProduto.
                startActivityForResult(intent, Keys.BARCODE_INPUT);
            }
        });

        btnProcurar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.clearFocus();
                escondeTeclado();
                if (TextUtils.isEmpty(editText.getText().toString())) {
                    alert(getString(R.string.informe_um_codigo_barras));
                } else {
                    Intent intent = new Intent(getApplicationContext(), ActivityProduto.class);
                    intent.putExtra("eanProduto", editText.getText().toString());
                    startActivityForResult(intent, Keys.BUSCA_PRODUTO);
                }
            }
        });

        btnSair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.clearFocus();
                escondeTeclado();


                // Logout confirmation; the same dialog is built again in onBackPressed.
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this);
                builder.setTitle(R.string.atencao);
                builder.setMessage(R.string.voce_deseja_sair);
                builder.setPositiveButton(R.string.sair, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences sp = getSharedPreferences("properties_keys", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        // Clears the logged-in flag before leaving; apply writes asynchronously,
                        // so the next read in this process already sees false.
                        editor.putBoolean(Keys.LOGIN.INSTANCE.getUSUARIO_LOGADO(), false);
                        editor.apply();

                        Intent intent = new Intent(getApplicationContext(), ActivityLogin.class);
                        // Starts login in a fresh task and clears the current one, so this screen
                        // is not left on the back stack after logout.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });

                // A null listener on the negative button just closes the dialog.
                builder.setNegativeButton(R.string.cancelar, null);
                builder.create();
                builder.show();
            }
        });


        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Fires on the keyboard's search action or on an Enter key; keyEvent is null for
                // plain IME actions, hence the null check.
                boolean buscar = (actionId == EditorInfo.IME_ACTION_SEARCH || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER));
                if (buscar) {

                    escondeTeclado();
                    editText.clearFocus();


                    // Empty text shows a warning and returns false; a non-empty code opens the
                    // product screen and the action counts as handled.
                    if (!TextUtils.isEmpty(editText.getText().toString())) {
                        Intent intent = new Intent(getApplicationContext(), ActivityProduto.class);
                        intent.putExtra("eanProduto", editText.getText().toString());
                        startActivityForResult(intent, Keys.BUSCA_PRODUTO);
                        return true;
                    } else {
                        alert(getString(R.string.informe_um_codigo_barras));
                    }
                }
                return false;
            }
        });

        btnPontos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.clearFocus();
                escondeTeclado();
                // Builds the popover on first use and reuses it afterwards.
                showPontosPopover();
            }
        });

        btnPerfilUsuario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.clearFocus();
                escondeTeclado();
                SharedPreferences sp = getSharedPreferences("properties_keys", MODE_PRIVATE);
                Intent intent = new Intent(getApplicationContext(), ActivityEditarUsuario.class);
                // Reads the id fresh from preferences, not from idUsuario, with -1 when nothing is
                // stored; proprioUsuario marks the edit as the user editing their own profile.
                intent.putExtra("idUsuarioEdicao", sp.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1));
                intent.putExtra("proprioUsuario", true);
                startActivityForResult(intent, Keys.EDITAR_USUARIO);
            }
        });

        // Both tasks run their onPreExecute here on the main thread; the grid task then chains
        // CarregaAtualizacoesAsync when it finishes.
        new CarregaInicio(this).execute();
        new CarregaBotoesAsync(this).execute();

        // A launch from a push notification carries the title and text in extras; an empty or
        // missing message shows nothing.
        String mensagemPush = getIntent().getStringExtra("mensagem_recebida_push");
        String tituloPush = getIntent().getStringExtra("titulo_mensagem_recebida_push");
        if (!TextUtils.isEmpty(mensagemPush)) {
            this.alert(tituloPush, mensagemPush);
        }

        //Registro Push Notification no FCM.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(AsyncTask.THREAD_POOL_EXECUTOR, new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            final String newToken = instanceIdResult.getToken();


                            SharedPreferences sp = getSharedPreferences("properties_keys", Context.MODE_PRIVATE);
                            String tokenPush = sp.getString("pushToken", "");
                            boolean pushTokenSalvo = sp.getBoolean("pushTokenSalvo", false);

                            // Registers only when no token is stored, the token changed, or the
                            // last registration failed; a stored, equal token already marked saved
                            // skips the call.
                            if (TextUtils.isEmpty(tokenPush) || !Objects.equals(tokenPush, newToken) || !pushTokenSalvo) {
                                SharedPreferences.Editor editor = sp.edit();
                                TranslateMessage tm = NotificacaoDAO.registraPushToken(getApplicationContext(), newToken);
                                // A positive code is an error: the token is stored but marked
                                // unsaved, so the next launch retries even when the token has not
                                // changed.
                                if (tm.getCodigo() > 0) {
                                    Log.e("[ERRO]", "Mensagem: " + tm.getMensagem() + ", " +"Desenvolvedor: " + tm.getMensagemDesenvolvedor());
                                    editor.putString("pushToken", newToken);
                                    editor.putBoolean("pushTokenSalvo", false);
                                    editor.apply();
                                } else {
                                    Log.w("[INFO]", "Push salvo com sucesso.");
                                    editor.putString("pushToken", newToken);
                                    editor.putBoolean("pushTokenSalvo", true);
                                    editor.apply();
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // Also called from onResume, so the avatar is reloaded after returning from the profile
        // editor.
        carregaAvatar();

    }

    /**
     * Runs when the activity is brought back with a new intent, such as a push tap; it shows the
     * new push message and rebuilds the grid, but does not reload the carousel.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Drops focus from the search field and closes the keyboard before any dialog appears.
        editText.clearFocus();
        escondeTeclado();

        String mensagemPush = intent.getStringExtra("mensagem_recebida_push");
        String tituloPush = intent.getStringExtra("titulo_mensagem_recebida_push");
        if (!TextUtils.isEmpty(mensagemPush)) {
            this.alert(tituloPush, mensagemPush);
        }

        // Rebuilding the grid also chains a fresh badge and points update.
        new CarregaBotoesAsync(this).execute();
    }

    /**
     * Dispatches results of the screens started from here by request code; other codes pass
     * straight to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case Keys.EDITAR_USUARIO: {
                //Edição de usuário logado.
                if (resultCode == RESULT_OK) {
                    // The confirmation depends only on RESULT_OK; the reload below depends only on
                    // the returned flag.
                    alert(getString(R.string.suas_informacoes_salvas));
                }
                // recarregarMain asks for both the carousel and the grid to be rebuilt, for
                // example after profile changes.
                if (data != null) {
                    boolean recarregarTela = data.getBooleanExtra("recarregarMain", false);
                    if (recarregarTela) {
                        new CarregaInicio(this).execute();
                        new CarregaBotoesAsync(this).execute();
                    }
                }
                break;
            }
            case Keys.BARCODE_INPUT: {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // Forwards the scanned code to the product screen the same way as a typed
                        // code, so the shared BUSCA_PRODUTO handling applies.
                        String barcode = data.getStringExtra("codigo_de_barras");
                        Intent intent = new Intent(getApplicationContext(), ActivityProduto.class);
                        intent.putExtra("eanProduto", barcode);
                        startActivityForResult(intent, Keys.BUSCA_PRODUTO);
                    }
                }
                break;
            }
            case Keys.BUSCA_PRODUTO: {
                switch (resultCode) {
                    // Only RESULT_OK is handled; any other result leaves the typed code in the
                    // field.
                    case RESULT_OK: {
                        alert(getString(R.string.produto_registrado));
                        editText.setText("");
                        break;
                    }
                }
                break;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reloads the carousel when its last load is six or more hours old, counts screen visits to
     * decide when to fetch a poll, and reloads the avatar.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //Atualiza página a cada 6 horas.
        SharedPreferences sp = getSharedPreferences("properties_keys", MODE_PRIVATE);
        Calendar now = Calendar.getInstance();
        // A missing timestamp defaults to now, which gives zero hours and no reload here; the
        // onCreate load writes the first timestamp.
        long ultimoCarregamento = sp.getLong("ultima_carregamento_slide", now.getTimeInMillis());

        // Math.abs also counts a clock moved backwards; convert truncates, so a 10:00 load checked
        // at 16:30 gives 6 hours and reloads, while 5 h 59 min gives 5 and does not.
        long horasUltimo = TimeUnit.HOURS.convert(Math.abs(now.getTimeInMillis() - ultimoCarregamento), TimeUnit.MILLISECONDS);
        if (horasUltimo >= 6) {
            // The empty string argument is ignored by doInBackground.
            new CarregaInicio(this).execute("");
        }

        // Counter trace from 0: resumes one to five store 1 to 5; the sixth sees 5, resets to 0
        // and fetches a poll, so a poll is fetched on every sixth resume, the first one after
        // onCreate included.
        int qtdTelasVistas = sp.getInt("enquetes_count", 0);
        if (qtdTelasVistas >= 5) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("enquetes_count", 0);
            editor.apply();
            new CarregaEnqueteAsync(this).execute();
        } else {
            SharedPreferences.Editor editor = sp.edit();
            // Pre-increment stores the count after this visit, not before it.
            editor.putInt("enquetes_count", ++qtdTelasVistas);
            editor.apply();
        }

        carregaAvatar();

    }

    /**
     * Stops pending carousel moves so the runnable does not touch the pager after the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        this.breakLoopAtualizacoes = true;
        if (timerPageDestaques != null) {
            timerPageDestaques.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Loads the user's picture from the image service by building a GET URL that names the users
     * table, its id field and idUsuario, plus device and app details.
     */
    private void carregaAvatar() {

        try {
            // Every value goes through appendQueryParameter, which encodes it; an idUsuario of -1
            // is sent as "-1".
            String url = Uri.parse(Const.getUrl + getString(R.string.ws_display_img)).buildUpon()
                    .appendQueryParameter("p_chave", getString(R.string.ws_chave))
                    .appendQueryParameter("p_tbl", "usuarios")
                    .appendQueryParameter("p_campo", "id_usuario")
                    .appendQueryParameter("p_valor", idUsuario + "")
                    .appendQueryParameter("p_id_usuario", idUsuario + "")
                    .appendQueryParameter("p_udid", Dispositivo.getUDID(getApplicationContext()))
                    .appendQueryParameter("p_modelo", Dispositivo.getModelo())
                    .appendQueryParameter("p_app_id", Dispositivo.getAppID(getApplicationContext()))
                    .appendQueryParameter("p_os", Dispositivo.getOS())
                    .appendQueryParameter("p_versao_os", Dispositivo.getVersaoOS())
                    .appendQueryParameter("p_versao_app", Dispositivo.getVersaoApp(getApplicationContext()))
                    .build()
                    .toString();


            // Skipping Glide's memory cache makes each call, including the one in every onResume,
            // request the image again instead of reusing an in-memory copy; the placeholder also
            // serves as the error image.
            GlideApp.with(getApplicationContext())
                    .load(url)
                    .placeholder(R.drawable.nobody)
                    .error(R.drawable.nobody)
                    .skipMemoryCache(true)
                    .into(btnPerfilUsuario);
        } catch (Exception e) {
            // A failure while building the URL is only logged, and the button keeps its current
            // image.
            e.printStackTrace();
        }
    }

    /**
     * Shows the points popover under the points button, creating it on the first call and only
     * refreshing its text on later ones.
     */
    private void showPontosPopover() {
        if (this.popupWindowPontos != null) {
            // The string resource is expected to hold a literal %d, which is swapped for the
            // number by text replacement instead of formatting.
            textViewPontosPopupWindow.setText(getString(R.string.voce_possui_d_pontos).replace("%d", Integer.toString(this.qtdPontos)));
            this.popupWindowPontos.showAsDropDown(btnPontos);
        } else {
            this.popupWindowPontos = new PopupWindow(getApplicationContext());

            RelativeLayout floatView = (RelativeLayout) getLayoutInflater().inflate(R.layout.fragment_popover_menu_pontos, null);
            this.popupWindowPontos.setContentView(floatView);
            // 220 dp converted to pixels for this screen, so a density of 2.0 gives 440 px.
            this.popupWindowPontos.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220f, getResources().getDisplayMetrics()));
            this.popupWindowPontos.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Focusable and outside-touchable together let a touch outside the popover reach it as
            // ACTION_OUTSIDE and close it.
            this.popupWindowPontos.setFocusable(true);
            this.popupWindowPontos.setTouchable(true);
            this.popupWindowPontos.setOutsideTouchable(true);
            this.popupWindowPontos.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bg_popup_window_corner_right));
            this.popupWindowPontos.setElevation(10);

            textViewPontosPopupWindow = floatView.findViewById(R.id.textViewMensagemPontos);
            textViewPontosPopupWindow.setText(getString(R.string.voce_possui_d_pontos).replace("%d", Integer.toString(this.qtdPontos)));
            btnResgatar = floatView.findViewById(R.id.btnResgatar);
            // Closes the popover before opening the rewards screen, so it is not left showing when
            // the user returns.
            btnResgatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindowPontos.dismiss();
                    Intent intent = new Intent(getApplicationContext(), ActivityRecompensas.class);
                    startActivityForResult(intent, Keys.RESGATE_PREMIO);
                }
            });

            // Closes the popover on any touch outside it and consumes that touch; inside touches
            // are passed on so the button keeps working.
            popupWindowPontos.setTouchInterceptor(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        popupWindowPontos.dismiss();
                        return true;
                    }
                    return false;
                }
            });

            this.popupWindowPontos.showAsDropDown(btnPontos);
        }
    }

    /**
     * Back never closes the screen directly: it always asks for logout with the same dialog as the
     * exit button, and only confirming leaves, by going to login.
     */
    @Override
    public void onBackPressed() {

        editText.clearFocus();
        escondeTeclado();

        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this);
        builder.setTitle(R.string.atencao);
        builder.setMessage(R.string.voce_deseja_sair);
        builder.setPositiveButton(R.string.sair, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                SharedPreferences sp = getSharedPreferences("properties_keys", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(Keys.LOGIN.INSTANCE.getUSUARIO_LOGADO(), false);
                editor.apply();

                Intent intent = new Intent(getApplicationContext(), ActivityLogin.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // Cancelling just dismisses the dialog and keeps the user on this screen.
        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        builder.create();
        builder.show();
    }


    /**
     * Esconde o teclado
     */
    private void escondeTeclado() {
        // Uses the focused view's window token to close the keyboard; with no focused view there
        // is nothing to close and the call does nothing.
        View teclado = getCurrentFocus();
        if (teclado != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            try {
                imm.hideSoftInputFromWindow(teclado.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Loads the carousel highlights in the background and, on success, installs a new adapter with
     * an auto-advance every 5000 ms, replacing any timer and listener left by an earlier run.
     */
    private static class CarregaInicio extends AsyncTask<String, Void, String> {

        /**
         * Holds the activity weakly so a running task does not keep a finished screen in memory;
         * each step checks for null.
         */
        private WeakReference<ActivityMain> ref;
        /**
         * Index of the next page to show, shared by the auto-advance runnable and the page
         * listener of this run only.
         */
        private int currentPage = 0;
        /**
         * Written in doInBackground and read in onPostExecute.
         */
        private TranslateMessage tm;

        CarregaInicio(ActivityMain context) {
            ref = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... strings) {
            ActivityMain activity = ref.get();
            if (activity != null) {
                // The request and the timestamp write run only when the pager exists; the
                // timestamp is saved whatever code tm carries, and onResume measures its six hours
                // from it.
                if (activity.pagerDestaques != null) {
                    tm = DestaqueDAO.getDestaquesHome(activity.getApplicationContext(), activity.idUsuario);
                    SharedPreferences sp = activity.getSharedPreferences("properties_keys", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    Calendar now = Calendar.getInstance();
                    editor.putLong("ultima_carregamento_slide", now.getTimeInMillis());
                    editor.apply();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A grey background marks the carousel as loading; success turns it white below.
            ActivityMain activity = ref.get();
            if (activity != null) {
                activity.pagerDestaques.setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.cinzaSuave));
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            final ActivityMain activity = ref.get();
            if (activity != null) {
                // A code of zero or less is success here; on a positive code the old adapter and
                // timer are left as they were.
                if (tm.getCodigo() <= 0) {
                    //Monta o carrossel de destaques com troca automática de página.
                    if (activity.timerPageDestaques != null) {
                        activity.timerPageDestaques.removeCallbacksAndMessages(null);
                    }
                    if (activity.listenerPageDestaques != null) {
                        activity.pagerDestaques.removeOnPageChangeListener(activity.listenerPageDestaques);
                    }
                    activity.timerPageDestaques = new Handler();
                    // On success getObj holds the highlight list that the adapter shows.
                    ArrayList<Destaque> destaques = (ArrayList<Destaque>) tm.getObj();

                    PagerAdapterDestaques adapter = new PagerAdapterDestaques(activity, destaques);
                    activity.pagerDestaques.setAdapter(adapter);

                    // Page count fixed at this load; a later reload builds a new runnable with its
                    // own count.
                    final int maxNumPages = adapter.getCount();

                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Wraps to the first page: with 3 pages, after showing page 2 the
                            // counter is 3, so the next run resets it to 0 and shows page 0.
                            if (currentPage == maxNumPages) {
                                currentPage = 0;
                            }
                            // Shows the page, moves the counter to the next one and schedules
                            // itself again in 5000 ms.
                            activity.pagerDestaques.setCurrentItem(currentPage++, true);
                            activity.timerPageDestaques.postDelayed(this, 5000);
                        }
                    };

                    // Stored on the activity so the next successful load can remove this listener
                    // before adding its own.
                    activity.listenerPageDestaques = new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int i, float v, int i1) {

                        }

                        @Override
                        public void onPageSelected(int i) {
                            // Swipes and automatic moves both land here. The page counter moves to
                            // the page after the selected one, and the pending move is rescheduled
                            // so the next automatic change comes 5000 ms after the latest page
                            // change.
                            currentPage = i + 1;
                            activity.timerPageDestaques.removeCallbacks(runnable);
                            activity.timerPageDestaques.postDelayed(runnable, 5000);
                        }

                        @Override
                        public void onPageScrollStateChanged(int i) {

                        }
                    };
                    activity.pagerDestaques.addOnPageChangeListener(activity.listenerPageDestaques);

                    // First automatic move is scheduled 5000 ms after the adapter is set.
                    activity.timerPageDestaques.postDelayed(runnable, 5000);

                    // A second parameter is a form message shown once in a single-button dialog
                    // after the carousel is built.
                    if (tm.getParams().length > 1) {
                        Formulario form = (Formulario) tm.getParam(1);
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(form.getTitulo());
                        builder.setMessage(form.getMensagem());
                        builder.setPositiveButton(form.getTextoBotaoSalvar(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        });
                        builder.create().show();
                    }
                    // White replaces the loading grey only on success; a failure keeps the grey
                    // background.
                    activity.pagerDestaques.setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.colorBranco));
                } else {
                    // Shows the server message to the user and logs the developer message when
                    // there is one.
                    activity.alert(tm.getMensagem());
                    if (!TextUtils.isEmpty(tm.getMensagemDesenvolvedor())) {
                        Log.e("[ERRO]", tm.getMensagemDesenvolvedor());
                    }
                }
            }
        }

    }

    /**
     * Monta os botões do menu
     */
    private static class CarregaBotoesAsync extends AsyncTask<String, Void, String> {

        /**
         * Weak reference to the activity; the task only reads and writes its views when it is
         * still there.
         */
        private WeakReference<ActivityMain> ref;
        private TranslateMessage tm;

        CarregaBotoesAsync(ActivityMain activity) {
            ref = new WeakReference<>(activity);
        }

        /**
         * Fetches categories and menu entries for the user in one call; nothing is requested when
         * the activity is gone.
         */
        @Override
        protected String doInBackground(String... strings) {
            ActivityMain activity = ref.get();
            if (activity != null) {
                tm = DestaqueDAO.getCategoriaBotoes(activity.getApplicationContext(), activity.idUsuario);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ActivityMain activity = ref.get();
            if (activity != null) {
                activity.botoes.clear();
                activity.gridLayoutMenu.removeAllViews();
                activity.textViewMensagemInfo.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            final ActivityMain activity = ref.get();
            if (activity != null) {
                // Success is a code of zero or less; params 0 and 1 then carry the categories and
                // the menu entries.
                if (tm.getCodigo() <= 0) {
                    try {
                        SharedPreferences sp = activity.getSharedPreferences("properties_keys", MODE_PRIVATE);
                        // Enabled features are stored as a JSON array of objects with an
                        // id_objeto; a missing value parses as an empty array and turns both
                        // features off.
                        String funcionalidades = sp.getString("funcionalidades", "[]");
                        JSONArray jsonArray = new JSONArray(funcionalidades);
                        boolean temRegistroDePontos = false;
                        boolean temConsultaProduto = false;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            if ("REGISTRO_PONTOS".equals(jsonObject.getString("id_objeto"))) {
                                temRegistroDePontos = true;
                            } else if ("CONSULTA_PRODUTO".equals(jsonObject.getString("id_objeto"))) {
                                temConsultaProduto = true;
                            }
                        }
                        // The points button is shown only when REGISTRO_PONTOS is among the
                        // features.
                        if (temRegistroDePontos) {
                            activity.btnPontos.setVisibility(View.VISIBLE);
                        } else {
                            activity.btnPontos.setVisibility(View.GONE);
                        }
                        // Product lookup shows the scanner, the field and the search button and
                        // uses the taller bar height; without it they are hidden and the shorter
                        // height is used.
                        if (temConsultaProduto) {
                            activity.btnBarcode.setVisibility(View.VISIBLE);
                            activity.editText.setVisibility(View.VISIBLE);
                            activity.btnProcurar.setVisibility(View.VISIBLE);

                            Toolbar parent = (Toolbar) activity.actionBarView.getParent();
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) parent.getLayoutParams();
                            // getDimension returns pixels as a float, truncated here to an int
                            // height for the Toolbar.
                            params.height = (int) activity.getResources().getDimension(R.dimen.actionBarMainHeight);
                            parent.setLayoutParams(params);

                        } else {
                            activity.btnBarcode.setVisibility(View.GONE);
                            activity.editText.setVisibility(View.GONE);
                            activity.btnProcurar.setVisibility(View.GONE);

                            Toolbar parent = (Toolbar) activity.actionBarView.getParent();
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) parent.getLayoutParams();
                            params.height = (int) activity.getResources().getDimension(R.dimen.actionBarMainHeightMin);
                            parent.setLayoutParams(params);
                        }
                    } catch (Exception e) {
                        // A parse or layout error is only logged; the grid below is still built.
                        e.printStackTrace();
                    }

                    ArrayList<CategoriaDestaque> categorias = (ArrayList<CategoriaDestaque>) tm.getParam(0);
                    ArrayList<ObjetoMenu> menu = (ArrayList<ObjetoMenu>) tm.getParam(1);

                    //Inicializa botões do menu
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.editText.clearFocus();
                            activity.escondeTeclado();

                            switch (v.getId()) {
                                case R.id.btnAgenda: {
                                    Intent intent = new Intent(activity.getApplicationContext(), ActivityAgenda.class);
                                    activity.startActivity(intent);
                                    break;
                                }
                                case R.id.btnGerenciarUsuarios: {
                                    Intent intent = new Intent(activity.getApplicationContext(), ActivityGerenciarUsuarios.class);
                                    activity.startActivity(intent);
                                    break;
                                }
                                case R.id.btnFaleConosco: {
                                    Intent intent = new Intent(activity.getApplicationContext(), ActivityConversas.class);
                                    activity.startActivity(intent);
                                    break;
                                }
                                case R.id.btnCompraRapida: {
                                    Intent intent = new Intent(activity.getApplicationContext(), ActivityCompraRapida.class);
                                    activity.startActivity(intent);
                                    break;
                                }
                                // The same type of screen opened with tipo "R" for this entry.
                                case R.id.btnCompraRapidaRep: {
                                    Intent intent = new Intent(activity.getApplicationContext(), ActivitySacolas.class);
                                    intent.putExtra("tipo", "R");
                                    activity.startActivity(intent);
                                    break;
                                }
                                case R.id.btnMeusPedidos: {
                                    Intent intent = new Intent(activity.getApplicationContext(), ActivityMeusPedidos.class);
                                    activity.startActivity(intent);
                                    break;
                                }
                                case R.id.btnProntaEntrega: {
                                    Intent intent = new Intent(activity.getApplicationContext(), ActivityProntaEntrega.class);
                                    activity.startActivity(intent);
                                    break;

                                }
                                case R.id.btnVitrines: {
                                    Intent intent = new Intent(activity.getApplicationContext(), ActivityVitrines.class);
                                    activity.startActivity(intent);
                                    break;
                                }
                                case R.id.btnTitulosPagar: {
                                    Intent intent = new Intent(activity.getApplicationContext(), ActivityTitulosAPagar.class);
                                    activity.startActivity(intent);
                                    break;
                                }
                                case R.id.btnClientes: {
                                    Intent intent = new Intent(activity.getApplicationContext(), ActivityClientes.class);
                                    activity.startActivity(intent);
                                    break;
                                }
                                // Both ranking entries open the same screen, told apart by the
                                // TIPO extra.
                                case R.id.btnRankingEmissao: {
                                    Intent intent = new Intent(activity.getApplicationContext(), ActivityRankingVendas.class);
                                    intent.putExtra("TIPO", "EMISSAO");
                                    activity.startActivity(intent);
                                    break;
                                }
                                case R.id.btnRankingPrevFat: {
                                    Intent intent = new Intent(activity.getApplicationContext(), ActivityRankingVendas.class);
                                    intent.putExtra("TIPO", "PREV_FATURAMENTO");
                                    activity.startActivity(intent);
                                    break;
                                }
                                case R.id.btnMetasEstatisticas: {
                                    Intent intent = new Intent(activity.getApplicationContext(), ActivityMetasEstatisticas.class);
                                    activity.startActivity(intent);
                                    break;
                                }
                                case R.id.btnSolicitacoesUsuarios: {
                                    Intent intent = new Intent(activity.getApplicationContext(), ActivitySolicitacoes.class);
                                    activity.startActivity(intent);
                                    break;
                                }
                                case R.id.btnPosteMais: {
                                    Intent intent = new Intent(activity.getApplicationContext(), ActivityTemas.class);
                                    activity.startActivity(intent);
                                    break;
                                }
                            }
                        }
                    };


                    //Inicializa o menu dos botões internos.
                    for (ObjetoMenu obj : menu) {
                        RelativeLayout layout = (RelativeLayout) activity.getLayoutInflater()
                                .inflate(R.layout.fragment_button_categoria_destaque, activity.gridLayoutMenu, false);
                        ImageView imageView = layout.findViewById(R.id.imageViewIcone);
                        TextView lblText = layout.findViewById(R.id.labelButton);
                        lblText.setText(obj.getTitulo());
                        int placeholder = R.drawable.logo_di_valentini_simbolo;
                        // Maps the server id to a fixed view id used for clicks and badges; an
                        // unknown id leaves the button without an id, so taps and badges never
                        // reach it.
                        switch (obj.getIdObjeto()) {
                            case "VITRINES": {
                                layout.setId(R.id.btnVitrines);
                                break;
                            }
                            case "PRONTA_ENTREGA": {
                                placeholder = R.drawable.pronta_entrega;
                                layout.setId(R.id.btnProntaEntrega);
                                break;
                            }
                            case "COMPRA_RAPIDA": {
                                layout.setId(R.id.btnCompraRapida);
                                break;
                            }
                            case "COMPRA_RAPIDA_REP": {
                                layout.setId(R.id.btnCompraRapidaRep);
                                break;
                            }
                            case "TITULOS_A_PAGAR": {
                                placeholder = R.drawable.titulos;
                                layout.setId(R.id.btnTitulosPagar);
                                break;
                            }
                            case "MEUS_PEDIDOS": {
                                placeholder = R.drawable.meus_pedidos;
                                layout.setId(R.id.btnMeusPedidos);
                                break;
                            }
                            case "CLIENTES": {
                                layout.setId(R.id.btnClientes);
                                break;
                            }
                            case "GERENCIAR_USUARIOS": {
                                placeholder = R.drawable.gerenciar_usuarios;
                                layout.setId(R.id.btnGerenciarUsuarios);
                                break;
                            }
                            case "FALE_CONOSCO": {
                                placeholder = R.drawable.chat;
                                layout.setId(R.id.btnFaleConosco);
                                break;
                            }
                            case "RANK_VENDAS_EMISSAO": {
                                layout.setId(R.id.btnRankingEmissao);
                                break;
                            }
                            case "RANK_VENDAS_PREV_FATURAMENTO": {
                                layout.setId(R.id.btnRankingPrevFat);
                                break;
                            }

                            case "METAS_ESTATISTICAS": {
                                layout.setId(R.id.btnMetasEstatisticas);
                                break;
                            }
                            case "AGENDA": {
                                layout.setId(R.id.btnAgenda);
                                break;
                            }
                            case "SOLICITACOES": {
                                layout.setId(R.id.btnSolicitacoesUsuarios);
                                break;
                            }
                            case "POSTE_MAIS": {
                                layout.setId(R.id.btnPosteMais);
                                break;
                            }
                        }

                        // Placeholder is the default symbol unless the case above chose an
                        // entry-specific drawable.
                        GlideApp.with(activity.getApplicationContext())
                                .load(obj.getImagem())
                                .placeholder(placeholder)
                                .into(imageView);

                        layout.setOnClickListener(listener);
                        activity.botoes.add(layout);
                    }


                    // Category buttons are added after the menu entries, so they follow them in
                    // the grid.
                    if (categorias.size() > 0) {
                        for (final CategoriaDestaque categoria : categorias) {
                            final RelativeLayout layout = (RelativeLayout) activity.getLayoutInflater()
                                    .inflate(R.layout.fragment_button_categoria_destaque, activity.gridLayoutMenu, false);
                            TextView textView = layout.findViewById(R.id.labelButton);
                            ImageView imageView = layout.findViewById(R.id.imageViewIcone);
                            layout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.editText.clearFocus();
                                    activity.escondeTeclado();

                                    //Site externo
                                    if (Objects.equals(categoria.getTipo(), "L")) {
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(categoria.getLink()));
                                            activity.startActivity(intent);
                                        } catch (Exception e) {
                                            Toast.makeText(activity.getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    //Destaque real
                                    else if (Objects.equals(categoria.getTipo(), "F")) {
                                        try {
                                            Destaque destaque = categoria.getDestaque();
                                            if (destaque.getTipo().equalsIgnoreCase("V") && !destaque.isYoutube()) {
                                                Intent intent = new Intent(activity.getApplicationContext(), ActivityVideoPlayer.class);
                                                intent.putExtra("url_arquivo", destaque.getUrlArquivo());
                                                intent.putExtra("web", true);
                                                activity.startActivity(intent);
                                            } else if (destaque.isYoutube()) {
                                                // The video id is taken from the stored URL and used
                                                // for both the app URI and the web URL.
                                                String videoId = StringUtils.INSTANCE.getVideoIDYoutubeURL(destaque.getUrlArquivo());
                                                Intent intentYoutube = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                                                Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));
                                                try {
                                                    activity.startActivity(intentYoutube);
                                                } catch (ActivityNotFoundException ex) {
                                                    activity.startActivity(intentWeb);
                                                }
                                            } else {
                                                Intent intent = new Intent(activity.getApplicationContext(), ActivityDestaque.class);
                                                intent.putExtra("idDestaque", destaque.getId());
                                                intent.putExtra("tituloDestaque", destaque.getTitulo());
                                                activity.startActivity(intent);
                                            }
                                        } catch (Exception e) {
                                            Toast.makeText(activity.getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    //Categoria mesmo.
                                    else {
                                        Intent intent = new Intent(activity.getApplicationContext(), ActivityCategoriaDestaques.class);
                                        intent.putExtra("idCategoriaDestaques", categoria.getId());
                                        activity.startActivity(intent);
                                    }
                                }
                            });
                            textView.setText(categoria.getTitulo());

                            GlideApp.with(activity.getBaseContext())
                                    .load(categoria.getIcone())
                                    .fitCenter()
                                    .centerInside()
                                    .placeholder(R.drawable.logo_di_valentini_simbolo)
                                    .into(imageView);

                            // The category is stored as a tag so CATEGORIA_STATUS in
                            // CarregaAtualizacoesAsync can match buttons to categories.
                            layout.setTag(R.id.obj, categoria);
                            activity.botoes.add(layout);
                        }
                    }

                    // Places buttons in three columns of 100 dp width each; seven buttons fill
                    // rows 0, 0, 0, 1, 1, 1, 2 and columns 0, 1, 2, 0, 1, 2, 0.
                    if (activity.botoes.size() > 0) {
                        int colunas = 0;
                        int linhas = 0;
                        int largura = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, activity.getResources().getDisplayMetrics());
                        for (int i = 0; i < activity.botoes.size(); i++) {
                            // A fourth button in a row resets the column to 0 and moves to the
                            // next row.
                            if (colunas == 3) {
                                colunas = 0;
                                linhas++;
                            }
                            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                            params.width = largura;
                            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            params.rowSpec = GridLayout.spec(linhas);
                            params.columnSpec = GridLayout.spec(colunas);
                            params.setGravity(Gravity.CENTER);
                            RelativeLayout relativeLayout = activity.botoes.get(i);
                            relativeLayout.setLayoutParams(params);
                            activity.gridLayoutMenu.addView(relativeLayout);
                            colunas++;
                        }
                    }
                } else {
                    // On failure the grid stays empty and the server message is shown in its
                    // place.
                    activity.textViewMensagemInfo.setText(tm.getMensagem());
                    activity.textViewMensagemInfo.setVisibility(View.VISIBLE);
                }

                // Chained after every run, success or failure, so badge lookups run against the
                // buttons this run has just placed.
                new CarregaAtualizacoesAsync(activity).execute();
            }
        }

    }


    /**
     * Exibe uma mensagem de alerta padrão
     *
     * @param message Mensagem de erro a ser exibida
     */
    private void alert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.atencao);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.entendido, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                new Handler(getMainLooper())
                        .postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                escondeTeclado();
                            }
                        }, 1000);
            }
        });
        builder.create().show();
    }

    /**
     * Same as alert(String) but with a caller-given title, used for push messages and poll errors.
     */
    private void alert(String titulo, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titulo);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.entendido, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                new Handler(getMainLooper())
                        .postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                escondeTeclado();
                            }
                        }, 1000);
            }
        });
        builder.create().show();
    }

    /**
     * Fetches a pending poll and shows it in a custom dialog with options, a rating or an optional
     * comment step, then sends the answer from a background thread.
     */
    private static class CarregaEnqueteAsync extends AsyncTask<Object, Void, TranslateMessage> {

        private WeakReference<ActivityMain> activity;

        CarregaEnqueteAsync(ActivityMain activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        protected TranslateMessage doInBackground(Object... objects) {
            return EnqueteDAO.getEnquete(activity.get().getBaseContext());
        }

        @Override
        protected void onPostExecute(TranslateMessage tm) {
            super.onPostExecute(tm);
            // Only a code of exactly zero shows a poll; any other code is only logged.
            if (tm.getCodigo() == 0) {
                final Enquete enquete = (Enquete) tm.getObj();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity.get());

                // Inflated without a parent because the dialog takes it through setView.
                RelativeLayout layout = (RelativeLayout) activity.get().getLayoutInflater().inflate(R.layout.fragment_modal_enquete, null);
                final TextView textViewTituloEnquete = layout.findViewById(R.id.textViewTituloEnquete);
                final TextView textViewTituloComentario = layout.findViewById(R.id.textViewTituloComentario);
                final ImageView imageViewEnquete = layout.findViewById(R.id.imageViewEnquete);
                final RatingBar ratingBarEnquete = layout.findViewById(R.id.ratingBarEnquete);
                final LinearLayout linearLayoutLista = layout.findViewById(R.id.linearLayoutLista);
                final EditText editTextComentario = layout.findViewById(R.id.editTextComentario);

                /**
                 * Lista de items selecionados.
                 */
                final ArrayList<Integer> listaSelecionada = new ArrayList<>();

                // A poll with no image hides the image view instead of showing a placeholder.
                if (TextUtils.isEmpty(enquete.getImagem())) {
                    imageViewEnquete.setVisibility(View.GONE);
                } else {
                    GlideApp.with(activity.get().getBaseContext())
                            .load(enquete.getImagem())
                            .placeholder(R.drawable.loading)
                            .error(R.drawable.no_photo)
                            .into(imageViewEnquete);
                }
                textViewTituloEnquete.setText(enquete.getTitulo());
                // Type "O" is an option list, where a maximum of 1 gives single choice and more
                // than 1 gives multiple choice; any other type uses the rating bar with that
                // maximum as its number of stars.
                if (enquete.getTipo().equals("O")) {
                    ratingBarEnquete.setVisibility(View.GONE);
                    if (enquete.getQtdeMaxima() == 1) {
                        //Radiobox
                        for (EnqueteItem item : enquete.getLista()) {
                            RelativeLayout itemLista = (RelativeLayout) activity.get().getLayoutInflater().inflate(R.layout.fragment_modal_enquete_list_rb, null);
                            final RadioButton radioButton = itemLista.findViewById(R.id.radioButtonItem);
                            TextView textViewItemTitulo = itemLista.findViewById(R.id.textViewTituloItem);
                            ImageView imageViewItem = itemLista.findViewById(R.id.imageViewItem);
                            if (TextUtils.isEmpty(item.getImagem())) {
                                imageViewItem.setVisibility(View.GONE);
                            } else {
                                GlideApp.with(activity.get().getApplicationContext())
                                        .load(item.getImagem())
                                        .placeholder(R.drawable.loading)
                                        .error(R.drawable.no_photo)
                                        .into(imageViewItem);
                            }
                            if (TextUtils.isEmpty(item.getTitulo())) {
                                textViewItemTitulo.setVisibility(View.GONE);
                            } else {
                                textViewItemTitulo.setText(item.getTitulo());
                            }
                            // The item id is the tag, so a button can be found again with
                            // findViewWithTag and its id recorded in listaSelecionada.
                            radioButton.setTag(item.getId());
                            // These buttons are not in a RadioGroup; on each change the listener
                            // unchecks the ids recorded in listaSelecionada and then records only
                            // its own id.
                            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    for (Integer selecionado : listaSelecionada) {
                                        RadioButton tmp = linearLayoutLista.findViewWithTag(selecionado);
                                        tmp.setChecked(false);
                                    }
                                    listaSelecionada.clear();
                                    listaSelecionada.add((int) radioButton.getTag());
                                }
                            });

                            // A tap anywhere on the row checks its button.
                            itemLista.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    radioButton.setChecked(true);
                                }
                            });
                            linearLayoutLista.addView(itemLista);
                        }
                        linearLayoutLista.setVisibility(View.VISIBLE);
                    } else if (enquete.getQtdeMaxima() > 1) {
                        for (EnqueteItem item : enquete.getLista()) {
                            RelativeLayout itemLista = (RelativeLayout) activity.get().getLayoutInflater().inflate(R.layout.fragment_modal_enquete_list_ck, null);
                            final CheckBox checkBox = itemLista.findViewById(R.id.checkBoxItem);
                            TextView textViewItemTitulo = itemLista.findViewById(R.id.textViewTituloItem);
                            ImageView imageViewItem = itemLista.findViewById(R.id.imageViewItem);
                            if (TextUtils.isEmpty(item.getImagem())) {
                                imageViewItem.setVisibility(View.GONE);
                            } else {
                                GlideApp.with(activity.get().getApplicationContext())
                                        .load(item.getImagem())
                                        .placeholder(R.drawable.loading_tiny)
                                        .error(R.drawable.no_photo)
                                        .into(imageViewItem);
                            }
                            if (TextUtils.isEmpty(item.getTitulo())) {
                                textViewItemTitulo.setVisibility(View.GONE);
                            } else {
                                textViewItemTitulo.setText(item.getTitulo());
                            }
                            // Each item id is stored as the checkbox tag and is what
                            // listaSelecionada records.
                            checkBox.setTag(item.getId());
                            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (checkBox.isChecked()) {
                                        // Caps the choices at the poll maximum: with a maximum of
                                        // 2 and two already chosen, a third check is undone at
                                        // once and its id is not added.
                                        if (listaSelecionada.size() < enquete.getQtdeMaxima()) {
                                            listaSelecionada.add((int) checkBox.getTag());
                                        } else {
                                            checkBox.setChecked(false);
                                        }
                                    } else {
                                        // Cast to Integer so remove drops the id as an object
                                        // rather than treating it as an index.
                                        listaSelecionada.remove((Integer) checkBox.getTag());
                                    }
                                }
                            });
                            // A row tap unchecks a checked box, and checks an unchecked one only
                            // while the cap is not reached.
                            itemLista.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (checkBox.isChecked()) {
                                        checkBox.setChecked(false);
                                    } else {
                                        if (listaSelecionada.size() < enquete.getQtdeMaxima()) {
                                            checkBox.setChecked(true);
                                        }
                                    }
                                }
                            });
                            linearLayoutLista.addView(itemLista);
                        }
                        linearLayoutLista.setVisibility(View.VISIBLE);
                    }
                } else {
                    // For a rating poll the maximum sets the number of stars.
                    ratingBarEnquete.setNumStars(enquete.getQtdeMaxima());
                }

                // When comments are allowed the label is set here; the comment field itself is
                // revealed only after the first valid press of the finish button.
                if (enquete.getPermiteComentario().equals("1")) {
                    textViewTituloComentario.setText(enquete.getLabelComentario());
                }
                builder.setView(layout);

                // A null listener here and the real one set in onShow keep the dialog open when
                // the button is pressed, so validation and the comment step can run.
                builder.setPositiveButton(R.string.finalizar, null);
                final AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A rating poll needs at least one star and an option poll at
                                // least one chosen item; otherwise a warning is shown and the
                                // dialog stays open.
                                if (
                                        (
                                                enquete.getTipo().equals("P")
                                                        &&
                                                        ((int) ratingBarEnquete.getRating()) < 1
                                        ) || (
                                        enquete.getTipo().equals("O")
                                                &&
                                                (listaSelecionada.size() <= 0)
                                )
                                ) {
                                    activity.get().alert(activity.get().getString(R.string.ops), activity.get().getString(R.string.selecione_1_opcao));
                                } else if (enquete.getPermiteComentario().equals("1") && editTextComentario.getVisibility() == View.GONE) {
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.concluido);
                                    dialog.setCancelable(false);
                                    linearLayoutLista.setVisibility(View.GONE);
                                    ratingBarEnquete.setVisibility(View.GONE);
                                    textViewTituloEnquete.setVisibility(View.GONE);
                                    imageViewEnquete.setVisibility(View.GONE);
                                    textViewTituloComentario.setVisibility(View.VISIBLE);
                                    editTextComentario.setVisibility(View.VISIBLE);
                                    editTextComentario.requestFocus();
                                } else {
                                    // Closes the dialog and sends rating, chosen ids and comment
                                    // on a new thread, then returns to the UI thread to close the
                                    // keyboard and report the result.
                                    dialog.dismiss();
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            final TranslateMessage tmResposta = EnqueteDAO.respondeEnquete(
                                                    activity.get().getApplicationContext(),
                                                    enquete.getId(),
                                                    (int) ratingBarEnquete.getRating(),
                                                    listaSelecionada,
                                                    editTextComentario.getText().toString()
                                            );
                                            activity.get().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    activity.get().escondeTeclado();
                                                    // A positive code shows the server message; success
                                                    // calls removeEnquetes.
                                                    if (tmResposta.getCodigo() > 0) {
                                                        activity.get().alert(
                                                                activity.get().getString(R.string.ops),
                                                                tmResposta.getMensagem()
                                                        );
                                                    } else {
                                                        EnqueteDAO.removeEnquetes(activity.get().getApplicationContext());
                                                    }
                                                }
                                            });
                                        }
                                    }).start();
                                }
                            }
                        });
                    }
                });
                dialog.show();
            } else {
                // Errors are only logged, so the user sees no poll and no message.
                Log.d("[INFO]", "Erro enquete: " + tm.getMensagem());
            }
        }
    }

    /**
     * Fetches counters for the user and writes them onto the points label and onto the badges of
     * the buttons built by CarregaBotoesAsync.
     */
    private static class CarregaAtualizacoesAsync extends AsyncTask<String, Void, String> {

        private WeakReference<ActivityMain> ref;
        private TranslateMessage tm;

        CarregaAtualizacoesAsync(ActivityMain activity) {
            ref = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(String... strings) {
            ActivityMain activity = ref.get();
            if (activity != null) {
                // Runs only while the activity exists; the result is kept in tm for onPostExecute.
                tm = AtualizacoesDAO.getAtualizacoesMain(activity.getApplicationContext(), activity.idUsuario);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            final ActivityMain activity = ref.get();
            if (activity != null) {
                // Success is a code of zero or less, with the update list in getObj; each entry's
                // tipo selects the button to update.
                if (tm.getCodigo() <= 0) {
                    ArrayList<Atualizacoes> atualizacoes = (ArrayList<Atualizacoes>) tm.getObj();
                    for (Atualizacoes atualizacao : atualizacoes) {
                        switch (atualizacao.getTipo()) {
                            // Stores the points for the popover and shows the number on the points
                            // button.
                            case "PONTOS": {
                                activity.qtdPontos = atualizacao.getQtd();
                                activity.textViewLabelBtnPontos.setText(String.valueOf(atualizacao.getQtd()));
                                break;
                            }
                            // Each fixed case finds its button by the id given in
                            // CarregaBotoesAsync; a null result means that entry is not in the
                            // menu and the update is skipped. A quantity above zero shows the
                            // badge, zero or less hides it.
                            case "VITRINES": {
                                RelativeLayout layout = activity.gridLayoutMenu.findViewById(R.id.btnVitrines);
                                if (layout != null) {
                                    TextView textViewQtd = layout.findViewById(R.id.textViewQtd);
                                    if (atualizacao.getQtd() > 0) {
                                        textViewQtd.setText(String.valueOf(atualizacao.getQtd()));
                                        textViewQtd.setVisibility(View.VISIBLE);
                                    } else {
                                        textViewQtd.setVisibility(View.GONE);
                                    }
                                }

                                break;
                            }
                            case "POSTE_MAIS": {
                                RelativeLayout layout = activity.gridLayoutMenu.findViewById(R.id.btnPosteMais);
                                if (layout != null) {
                                    TextView textViewQtd = layout.findViewById(R.id.textViewQtd);
                                    if (atualizacao.getQtd() > 0) {
                                        textViewQtd.setText(String.valueOf(atualizacao.getQtd()));
                                        textViewQtd.setVisibility(View.VISIBLE);
                                    } else {
                                        textViewQtd.setVisibility(View.GONE);
                                    }
                                }
                                break;
                            }
                            case "COMPRA_RAPIDA_REP": {
                                RelativeLayout layout = activity.gridLayoutMenu.findViewById(R.id.btnCompraRapidaRep);
                                if (layout != null) {
                                    TextView textViewQtd = layout.findViewById(R.id.textViewQtd);
                                    if (atualizacao.getQtd() > 0) {
                                        textViewQtd.setText(String.valueOf(atualizacao.getQtd()));
                                        textViewQtd.setVisibility(View.VISIBLE);
                                    } else {
                                        textViewQtd.setVisibility(View.GONE);
                                    }
                                }
                                break;
                            }
                            case "COMPRA_RAPIDA": {
                                RelativeLayout layout = activity.gridLayoutMenu.findViewById(R.id.btnCompraRapida);
                                if (layout != null) {
                                    TextView textViewQtd = layout.findViewById(R.id.textViewQtd);
                                    if (atualizacao.getQtd() > 0) {
                                        textViewQtd.setText(String.valueOf(atualizacao.getQtd()));
                                        textViewQtd.setVisibility(View.VISIBLE);
                                    } else {
                                        textViewQtd.setVisibility(View.GONE);
                                    }
                                }
                                break;
                            }
                            case "TITULOS_A_PAGAR": {
                                RelativeLayout layout = activity.gridLayoutMenu.findViewById(R.id.btnTitulosPagar);
                                if (layout != null) {
                                    TextView textViewQtd = layout.findViewById(R.id.textViewQtd);
                                    if (atualizacao.getQtd() > 0) {
                                        textViewQtd.setText(String.valueOf(atualizacao.getQtd()));
                                        textViewQtd.setVisibility(View.VISIBLE);
                                    } else {
                                        textViewQtd.setVisibility(View.GONE);
                                    }
                                }
                                break;
                            }
                            case "SOLICITACOES": {
                                RelativeLayout layout = activity.gridLayoutMenu.findViewById(R.id.btnSolicitacoesUsuarios);
                                if (layout != null) {
                                    TextView textViewQtd = layout.findViewById(R.id.textViewQtd);
                                    if (atualizacao.getQtd() > 0) {
                                        textViewQtd.setText(String.valueOf(atualizacao.getQtd()));
                                        textViewQtd.setVisibility(View.VISIBLE);
                                    } else {
                                        textViewQtd.setVisibility(View.GONE);
                                    }
                                }
                                break;
                            }
                            case "MEUS_PEDIDOS": {
                                RelativeLayout layout = activity.gridLayoutMenu.findViewById(R.id.btnMeusPedidos);
                                if (layout != null) {
                                    TextView textViewQtd = layout.findViewById(R.id.textViewQtd);
                                    if (atualizacao.getQtd() > 0) {
                                        textViewQtd.setText(String.valueOf(atualizacao.getQtd()));
                                        textViewQtd.setVisibility(View.VISIBLE);
                                    } else {
                                        textViewQtd.setVisibility(View.GONE);
                                    }
                                }
                                break;
                            }
                            case "RANK_VENDAS_EMISSAO": {
                                RelativeLayout layout = activity.gridLayoutMenu.findViewById(R.id.btnRankingEmissao);
                                if (layout != null) {
                                    TextView textViewQtd = layout.findViewById(R.id.textViewQtd);
                                    if (atualizacao.getQtd() > 0) {
                                        textViewQtd.setText(String.valueOf(atualizacao.getQtd()));
                                        textViewQtd.setVisibility(View.VISIBLE);
                                    } else {
                                        textViewQtd.setVisibility(View.GONE);
                                    }
                                }
                                break;
                            }
                            case "METAS_ESTATISTICAS": {
                                RelativeLayout layout = activity.gridLayoutMenu.findViewById(R.id.btnMetasEstatisticas);
                                if (layout != null) {
                                    TextView textViewQtd = layout.findViewById(R.id.textViewQtd);
                                    if (atualizacao.getQtd() > 0) {
                                        textViewQtd.setText(String.valueOf(atualizacao.getQtd()));
                                        textViewQtd.setVisibility(View.VISIBLE);
                                    } else {
                                        textViewQtd.setVisibility(View.GONE);
                                    }
                                }
                                break;
                            }
                            case "FALE_CONOSCO": {
                                RelativeLayout layout = activity.gridLayoutMenu.findViewById(R.id.btnFaleConosco);
                                if (layout != null) {
                                    TextView textViewQtd = layout.findViewById(R.id.textViewQtd);
                                    if (atualizacao.getQtd() > 0) {
                                        textViewQtd.setText(String.valueOf(atualizacao.getQtd()));
                                        textViewQtd.setVisibility(View.VISIBLE);
                                    } else {
                                        textViewQtd.setVisibility(View.GONE);
                                    }
                                }
                                break;
                            }
                            case "RANK_VENDAS_PREV_FATURAMENTO": {
                                RelativeLayout layout = activity.gridLayoutMenu.findViewById(R.id.btnRankingPrevFat);
                                if (layout != null) {
                                    TextView textViewQtd = layout.findViewById(R.id.textViewQtd);
                                    if (atualizacao.getQtd() > 0) {
                                        textViewQtd.setText(String.valueOf(atualizacao.getQtd()));
                                        textViewQtd.setVisibility(View.VISIBLE);
                                    } else {
                                        textViewQtd.setVisibility(View.GONE);
                                    }
                                }
                                break;
                            }
                            case "CLIENTES": {
                                RelativeLayout layout = activity.gridLayoutMenu.findViewById(R.id.btnClientes);
                                if (layout != null) {
                                    TextView textViewQtd = layout.findViewById(R.id.textViewQtd);
                                    if (atualizacao.getQtd() > 0) {
                                        textViewQtd.setText(String.valueOf(atualizacao.getQtd()));
                                        textViewQtd.setVisibility(View.VISIBLE);
                                    } else {
                                        textViewQtd.setVisibility(View.GONE);
                                    }
                                }
                                break;
                            }
                            // Category badges: scans every button, skips those with a fixed menu
                            // id, and updates the one whose tagged category id equals the update's
                            // idCategoria.
                            case "CATEGORIA_STATUS": {
                                for (RelativeLayout layout : activity.botoes) {
                                    // btnRankingEmissao is not in this list, but it carries no
                                    // category tag, so the null check below skips it.
                                    if (
                                            layout.getId() != R.id.btnMeusPedidos
                                                    && layout.getId() != R.id.btnTitulosPagar
                                                    && layout.getId() != R.id.btnFaleConosco
                                                    && layout.getId() != R.id.btnGerenciarUsuarios
                                                    && layout.getId() != R.id.btnCompraRapida
                                                    && layout.getId() != R.id.btnAgenda
                                                    && layout.getId() != R.id.btnMetasEstatisticas
                                                    && layout.getId() != R.id.btnRankingPrevFat
                                                    && layout.getId() != R.id.btnClientes
                                                    && layout.getId() != R.id.btnVitrines
                                                    && layout.getId() != R.id.btnPosteMais
                                                    && layout.getId() != R.id.btnSolicitacoesUsuarios
                                                    && layout.getId() != R.id.btnCompraRapidaRep
                                    ) {
                                        try {
                                            // Errors while reading the tag or badge are logged and
                                            // the scan goes on with the next button.
                                            CategoriaDestaque categoria = (CategoriaDestaque) layout.getTag(R.id.obj);
                                            if (categoria != null && categoria.getId() == atualizacao.getIdCategoria()) {
                                                TextView textView = layout.findViewById(R.id.textViewQtd);
                                                if (atualizacao.getQtd() > 0) {
                                                    textView.setText(String.valueOf(atualizacao.getQtd()));
                                                    textView.setVisibility(View.VISIBLE);
                                                } else {
                                                    textView.setVisibility(View.GONE);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                break;
                            }
                            case "AGENDA": {
                                RelativeLayout layout = activity.gridLayoutMenu.findViewById(R.id.btnAgenda);
                                if (layout != null) {
                                    TextView textViewQtd = layout.findViewById(R.id.textViewQtd);
                                    if (atualizacao.getQtd() > 0) {
                                        textViewQtd.setText(String.valueOf(atualizacao.getQtd()));
                                        textViewQtd.setVisibility(View.VISIBLE);
                                    } else {
                                        textViewQtd.setVisibility(View.GONE);
                                    }
                                }
                                break;
                            }
                            case "GERENCIAR_USUARIOS": {
                                RelativeLayout layout = activity.gridLayoutMenu.findViewById(R.id.btnGerenciarUsuarios);
                                if (layout != null) {
                                    TextView textViewQtd = layout.findViewById(R.id.textViewQtd);
                                    if (atualizacao.getQtd() > 0) {
                                        textViewQtd.setText(String.valueOf(atualizacao.getQtd()));
                                        textViewQtd.setVisibility(View.VISIBLE);
                                    } else {
                                        textViewQtd.setVisibility(View.GONE);
                                    }
                                }
                                break;
                            }
                        }
                    }
                } else {
                    // On failure the developer message is logged when present, otherwise the user
                    // message; nothing is shown on screen.
                    if (!TextUtils.isEmpty(tm.getMensagemDesenvolvedor())) {
                        Log.e("[ERRO]", tm.getMensagemDesenvolvedor());
                    } else {
                        Log.e("[ERRO]", tm.getMensagem());
                    }
                }
            }
        }
    }

}
