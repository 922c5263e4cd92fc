/*
 * Loads the product whose EAN arrives in the intent extra "eanProduto" and lets the user register
 * a sale of it for points. onCreate starts CarregaProdutoAsync, which queries ProdutoDAO off the
 * main thread and then fills the detail views directly when one product matches, or through a
 * selection dialog when several do. registrarVenda, reached from the button or the menu, first
 * needs storage permissions, then opens a dialog where the user gives an NF-e key (typed or read
 * from a QR code) or a coupon photo, and picks a seller loaded on a separate thread. The fields
 * chaveNFe, linkNFe and caminhoArquivo are shared by onActivityResult, the dialog's text watcher
 * and RegistraProdutoAsync, and each new key or photo clears the other. The single dialog field
 * points at whichever dialog was created last, so onDestroy can dismiss it.
 */
package br.com.norrivel.divalentini.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.componentes.PagerAdapterImageDefault;
import br.com.norrivel.divalentini.dao.ProdutoDAO;
import br.com.norrivel.divalentini.dao.UsuarioDAO;
import br.com.norrivel.divalentini.factory.GlideApp;
import br.com.norrivel.divalentini.helper.Keys;
import br.com.norrivel.divalentini.helper.StringUtils;
import br.com.norrivel.divalentini.helper.TranslateMessage;
import br.com.norrivel.divalentini.model.Produto;
import br.com.norrivel.divalentini.model.Usuario;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// Activity com as informações de um produto
public class ActivityProduto extends AppCompatActivity {

    private FrameLayout containerProduto;
    private ViewPager pagerImagensProduto;
    private TabLayout tabLayout;
    /**
     * The progress bar, the details scroll view and the error text are switched so that loading,
     * the product details or a message is shown.
     */
    private ProgressBar progressBarProntaEntregaDetalhes;
    private ScrollView scrollViewProntaEntregaDetalhes;
    private TextView textViewInfoError;

    private Button btnRegistrarVenda;
    private TextView textViewValorProduto;
    private TextView textViewTituloProduto;
    private TextView textViewTamanho;
    private TextView textViewDescricaoProduto;
    /**
     * Query id returned with the product list; it stays -1 until a load succeeds, and
     * registrarVenda does nothing while it is -1.
     */
    private int idConsulta = -1;

    /**
     * Product currently on screen, set either for a single match or when the user taps a card in
     * the selection dialog.
     */
    private Produto produto;
    /**
     * Shared by the selection dialog, the sale dialog and both alert methods; each assignment
     * replaces the previous reference, and onDestroy dismisses only the one held here.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_produto);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        containerProduto = findViewById(R.id.containerProduto);
        pagerImagensProduto = findViewById(R.id.pagerImagensProduto);
        tabLayout = findViewById(R.id.tabDotsImagensProdutos);
        // Passing true lets the dots rebuild whenever a new adapter is set on the pager, which
        // happens again for each chosen product.
        tabLayout.setupWithViewPager(pagerImagensProduto, true);

        progressBarProntaEntregaDetalhes = findViewById(R.id.progressBarProntaEntregaDetalhes);
        textViewInfoError = findViewById(R.id.textViewInfoError);
        scrollViewProntaEntregaDetalhes = findViewById(R.id.scrollViewProntaEntregaDetalhes);
        btnRegistrarVenda = findViewById(R.id.btnRegistrarVenda);
        textViewValorProduto = findViewById(R.id.textViewValorProduto);
        textViewTituloProduto = findViewById(R.id.textViewTituloProduto);
        textViewDescricaoProduto = findViewById(R.id.textViewDescricaoProduto);
        textViewTamanho = findViewById(R.id.textViewTamanho);

        // The EAN becomes strings[0] in doInBackground; the product views stay hidden until
        // onPostExecute runs.
        new CarregaProdutoAsync().execute(getIntent().getStringExtra("eanProduto"));

        btnRegistrarVenda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registrarVenda();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow closes the screen; control still falls through to the super call below,
            // as it does for unmatched items.
            case android.R.id.home:
                finish();
                break;
            case R.id.btn_registrar:
                registrarVenda();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Prevents a dialog that is still showing from staying attached to the destroyed
        // activity's window.
        if(dialog!=null)
            dialog.dismiss();
    }

    /**
     * Request codes matched in onActivityResult: 2 for the QR scanner, 3 for the coupon camera.
     */
    private int BARCODE_READER_REQUEST_CODE = 2;
    private int CAPTURA_CUPOM_REQUEST_CODE = 3;

    /**
     * Path of the coupon photo; non-empty only while a photo is the chosen proof of purchase.
     */
    private String caminhoArquivo = "";
    /**
     * Key sent with the sale; empty whenever a photo is chosen, which makes RegistraProdutoAsync
     * send the photo instead.
     */
    private String chaveNFe = "";
    /**
     * Full text read from the QR code, sent along with the key; it is cleared when a photo is
     * taken.
     */
    private String linkNFe = "";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == BARCODE_READER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // ActivityBarcodeCapture returns the decoded text under the extra
                    // "codigo_de_barras".
                    linkNFe = data.getStringExtra("codigo_de_barras");
                    if (!TextUtils.isEmpty(linkNFe)) {
                        // Extrai a chave da NF-e do link lido no QR Code
                        String chNFe = "chNFe";
                        // StringUtils returns the value of the named parameter in the link; an
                        // empty result falls back to parameter "p" below.
                        chaveNFe = StringUtils.INSTANCE.getParametroURL(linkNFe, chNFe);
                        if(TextUtils.isEmpty(chaveNFe)){
                            // Tenta pegar da url padrão por pNFE
                            chNFe = "p";
                            chaveNFe = StringUtils.INSTANCE.getParametroURL(linkNFe, chNFe);
                            if(!TextUtils.isEmpty(chaveNFe)){
                                try{
                                    // split takes a regex, so the pipe is quoted to mean a literal
                                    // character; "ABC|2|1" gives ["ABC", "2", "1"] and the first
                                    // part is kept as the key.
                                    String[] strArray = chaveNFe.split(Pattern.quote("|"));
                                    // A value with no pipe is kept whole; a value made only of
                                    // pipes splits to an empty array, indexing it throws, and the
                                    // catch leaves the unsplit value in chaveNFe.
                                    chaveNFe = strArray[0];
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }
                        // setText fires the text watcher, which already drops any photo; when both
                        // lookups fail the field is set to an empty key.
                        editTextNFE.setText(chaveNFe);
                        caminhoArquivo = "";
                        if(imageViewFotoCupom!=null)
                            imageViewFotoCupom.setVisibility(View.GONE);
                    } else {
                        // An empty scan leaves all state unchanged and returns before the super
                        // call.
                        return;
                    }
                }
            }
        } else if (requestCode == CAPTURA_CUPOM_REQUEST_CODE) {
            // A photo result is used only after the sale dialog has been built; a cancelled
            // capture, missing data or no dialog all end in the error alert.
            if (resultCode == Activity.RESULT_OK && data != null && imageViewFotoCupom!=null) {
                String output = data.getStringExtra("output");
                if (!TextUtils.isEmpty(output)) {
                    // The field is cleared before caminhoArquivo takes the new path, because
                    // setText runs the watcher and would otherwise wipe the path just stored.
                    editTextNFE.setText("");
                    linkNFe = "";
                    chaveNFe = "";
                    caminhoArquivo = output;
                    // decodeFile returns null when the file can't be decoded, which leaves the
                    // preview blank while the path is still kept for sending.
                    Bitmap myBitmap = BitmapFactory.decodeFile(caminhoArquivo);
                    imageViewFotoCupom.setImageBitmap(myBitmap);
                    imageViewFotoCupom.setVisibility(View.VISIBLE);
                }else{
                    // The capture activity answered OK but gave no file path.
                    alert(getString(R.string.ops), getString(R.string.erro_salvar_foto));
                }
            } else {
                alert(getString(R.string.ops), getString(R.string.erro_salvar_foto));
            }
        }
        // Reached for every result except an empty scan, including request codes this class
        // doesn't handle.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request code matched in onRequestPermissionsResult for the storage permission pair.
     */
    private static final int RC_HANDLE_WRITE_EXTERNAL_STORAGE_PERM = 11;

    /**
     * Called only from registrarVenda when either storage permission is missing; a grant later
     * re-enters registrarVenda through onRequestPermissionsResult.
     */
    private void solicitaPermissaoArmazenamento() {
        Log.w("[INFO]", "Permissão de armazenamento negada. Solicitando permissão");

        final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

        // When the rationale check is true for both permissions, a message is shown first and the
        // request is made once the user confirms it.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) && ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.atencao)
                    .setMessage(R.string.no_sd_permission)
                    .setPositiveButton(R.string.entendido, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            ActivityCompat.requestPermissions(ActivityProduto.this, permissions,
                                    RC_HANDLE_WRITE_EXTERNAL_STORAGE_PERM);
                        }
                    })
                    .show();
            // Without this return the request would also be sent right away, before the user has
            // read the explanation.
            return;
        }

        // No explanation is due, so the system prompt is requested directly for both permissions.
        ActivityCompat.requestPermissions(this, permissions,
                RC_HANDLE_WRITE_EXTERNAL_STORAGE_PERM);
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @SuppressLint("InlinedApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes other than 11 are logged and handed to the superclass.
        if (requestCode != RC_HANDLE_WRITE_EXTERNAL_STORAGE_PERM) {
            Log.d("[ERRO]", "Resultado da permissão inesperado: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Only the first result is checked, which belongs to WRITE_EXTERNAL_STORAGE since it is
        // first in the request array; registrarVenda rechecks both and asks again if READ is still
        // missing.
        if (grantResults.length != 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d("[ERRO]", "Permissão de escrita garantida");
            // Reopens the sale flow right away so the user doesn't have to tap the button again.
            registrarVenda();
            return;
        }

        Log.e("[ERRO]", "Permissão não garantida: resultados len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(vazio)"));

        // A denial only shows the explanation; the request is not repeated until the user tries to
        // register again.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.atencao)
                .setMessage(R.string.no_sd_permission)
                .setPositiveButton(R.string.entendido, null)
                .show();
    }

    /**
     * Views of the sale dialog, assigned anew each time registrarVenda builds it; onActivityResult
     * and the watcher always use the latest set.
     */
    private EditText editTextNFE;
    private Spinner spinnerVendedor;
    private ProgressBar progressBarVendedor;
    private ImageButton btnEscanearQrCode;
    private Button btnAbrirCapturaCupom;
    private TextInputLayout textInputLayoutNFe;
    private ImageView imageViewFotoCupom;

    private void registrarVenda() {
        // Until a product query has succeeded this method silently does nothing, whether called
        // from the button, the menu or the permission callback.
        if (idConsulta != -1) {
            int permissionCheckWrite = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionCheckRead = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            // Both permissions must be granted; if either is missing the permission flow runs
            // instead of the dialog.
            if (permissionCheckWrite == PackageManager.PERMISSION_GRANTED && permissionCheckRead == PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.registro_de_venda);

                LayoutInflater inflater = getLayoutInflater();
                // Inflated without a parent because the AlertDialog becomes its container through
                // setView.
                RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.fragment_modal_registro_produto, null);

                textInputLayoutNFe = layout.findViewById(R.id.textInputLayoutNFe);
                editTextNFE = textInputLayoutNFe.findViewById(R.id.editTextNFE);
                spinnerVendedor = layout.findViewById(R.id.spinnerVendedor);
                progressBarVendedor = layout.findViewById(R.id.progressBarVendedor);
                btnEscanearQrCode = layout.findViewById(R.id.btnEscanearQrCode);
                btnAbrirCapturaCupom = layout.findViewById(R.id.btnAbrirCapturaCupom);
                imageViewFotoCupom = layout.findViewById(R.id.imageViewFotoCupom);

                editTextNFE.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Any change to the key field, typed or set by the scan and photo
                        // handlers, discards a chosen photo so only one proof of purchase is sent.
                        if(!TextUtils.isEmpty(caminhoArquivo)){
                            caminhoArquivo = "";
                            imageViewFotoCupom.setVisibility(View.GONE);
                        }
                    }
                });

                // Starts empty, so the spinner has no selected item until the seller thread fills
                // it, and the register button rejects input until then.
                final List<Usuario> vendedores = new ArrayList<>();
                // The adapter shows Usuario objects through their toString, using the same item
                // layout for closed and dropdown views.
                final ArrayAdapter<Usuario> adapterVendedores = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_item, vendedores);
                adapterVendedores.setDropDownViewResource(R.layout.spinner_item);
                spinnerVendedor.setAdapter(adapterVendedores);

                btnEscanearQrCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Restricts the scanner to QR codes; the result comes back under request
                        // code 2.
                        Intent intent = new Intent(getApplicationContext(), ActivityBarcodeCapture.class);
                        intent.putExtra("formato_barcode", FirebaseVisionBarcode.FORMAT_QR_CODE);
                        startActivityForResult(intent, BARCODE_READER_REQUEST_CODE);
                    }
                });

                btnAbrirCapturaCupom.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The camera activity returns the saved file path in the "output" extra
                        // under request code 3.
                        Intent intent = new Intent(getApplicationContext(), ActivityCapturaCupom.class);
                        startActivityForResult(intent, CAPTURA_CUPOM_REQUEST_CODE);
                    }
                });

                builder.setView(layout);
                // No listener is set here because a builder listener dismisses the dialog on
                // click; the real listener is attached after show so failed validation keeps the
                // dialog open.
                builder.setPositiveButton(R.string.registrar, null);
                builder.setNegativeButton(R.string.cancelar, null);

                // Executa operação de consulta em background
                Thread threadVendedores = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Logged user id and profile type, defaulting to -1 and an empty string
                        // when nothing is stored.
                        SharedPreferences sp = getSharedPreferences("properties_keys", Context.MODE_PRIVATE);
                        int usuarioLogadoId = sp.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1);
                        String tipoPerfil = sp.getString(Keys.USUARIO.INSTANCE.getTIPO_PERFIL(), "");
                        TranslateMessage tm;
                        // A user whose profile is the seller profile can only register for
                        // themselves, so only their own record is loaded; any other profile gets
                        // the full user list.
                        if (tipoPerfil.equals(Keys.ID_PADRAO.INSTANCE.getVENDEDOR())) {
                            tm = UsuarioDAO.getUsuario(getApplicationContext(), usuarioLogadoId, usuarioLogadoId);
                            // Adapter and view changes are posted to the main thread because this
                            // runnable runs on the worker thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A positive code marks a failure in TranslateMessage, as in
                                    // every other check in this class; the spinner then stays
                                    // empty and the sale can't be confirmed.
                                    if (tm.getCodigo() > 0) {
                                        progressBarVendedor.setVisibility(View.GONE);
                                        alert(tm.getMensagem());
                                        if (!TextUtils.isEmpty(tm.getMensagemDesenvolvedor())) {
                                            Log.e("[ERRO]", tm.getMensagemDesenvolvedor());
                                        }
                                    } else {
                                        progressBarVendedor.setVisibility(View.GONE);
                                        Usuario usuario = (Usuario) tm.getObj();
                                        vendedores.add(usuario);
                                        adapterVendedores.notifyDataSetChanged();
                                        // The single entry is selected so the seller doesn't have
                                        // to open the spinner.
                                        spinnerVendedor.setSelection(0, true);
                                    }
                                }
                            });
                        } else {
                            tm = UsuarioDAO.getUsuariosNovosAntigosGeral(getApplicationContext(), usuarioLogadoId);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (tm.getCodigo() > 0) {
                                        progressBarVendedor.setVisibility(View.GONE);
                                        alert(tm.getMensagem());
                                        if (!TextUtils.isEmpty(tm.getMensagemDesenvolvedor())) {
                                            Log.e("[ERRO]", tm.getMensagemDesenvolvedor());
                                        }
                                    } else {
                                        progressBarVendedor.setVisibility(View.GONE);
                                        // For this call the DAO puts a list of users in the result
                                        // object.
                                        List<Usuario> vendedoresServidor = (List<Usuario>) tm.getObj();
                                        vendedores.addAll(vendedoresServidor);
                                        adapterVendedores.notifyDataSetChanged();
                                        // With exactly one user it is selected automatically; with
                                        // more, the choice is left to the spinner.
                                        if (vendedores.size() == 1)
                                            spinnerVendedor.setSelection(0, true);
                                    }
                                }
                            });
                        }

                    }
                });
                // Started before the dialog exists; results are posted to views already inflated
                // in the layout, so the order doesn't matter.
                threadVendedores.start();

                // The shared field now holds the sale dialog, replacing the reference to any
                // earlier dialog.
                dialog = builder.create();
                dialog.show();
                // getButton returns the button only after show, which is why the listener is
                // attached here.
                Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Either a key in the field or a photo is required, plus a selected
                        // seller; both failures show the same error on the key field and keep the
                        // dialog open.
                        if ((TextUtils.isEmpty(editTextNFE.getText().toString()) && TextUtils.isEmpty(caminhoArquivo))
                                || spinnerVendedor.getSelectedItem() == null) {
                            textInputLayoutNFe.setError(getString(R.string.houveram_erros_nfe_imagem));
                        } else {
                            // For a photo, chaveNFe was already emptied when the photo was taken
                            // and any later scan or typing would have dropped the photo, so the
                            // async task takes the photo branch.
                            dialog.dismiss();
                            // Without a coupon photo the key in the field is sent, typed or scanned.
                            if (TextUtils.isEmpty(caminhoArquivo))
                                chaveNFe = editTextNFE.getText().toString().trim();
                            Usuario vendedor = (Usuario) spinnerVendedor.getSelectedItem();
                            // The seller id is boxed into the Object varargs and cast back to int
                            // in doInBackground.
                            new RegistraProdutoAsync().execute(vendedor.getId());
                        }
                    }
                });

            } else {
                // No dialog is built now; a later grant calls this method again.
                solicitaPermissaoArmazenamento();
            }
        }
    }

    /**
     * Loads the product list for the EAN; the work runs off the main thread and every view change
     * happens in onPreExecute and onPostExecute.
     */
    private class CarregaProdutoAsync extends AsyncTask<String, Void, String> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * writes visible to the post-execute step.
         */
        private TranslateMessage tm;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides any previous error and details so only the progress bar shows during the
            // query.
            textViewInfoError.setVisibility(View.GONE);
            scrollViewProntaEntregaDetalhes.setVisibility(View.GONE);
            progressBarProntaEntregaDetalhes.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            SharedPreferences sp = getSharedPreferences("properties_keys", Context.MODE_PRIVATE);
            // Falls back to -1 when no logged user id is stored.
            int idUsuarioLogado = sp.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1);
            String eanProduto = strings[0];
            tm = ProdutoDAO.getProdutos(getApplicationContext(), idUsuarioLogado, eanProduto);
            // The result travels through tm, so the returned string is always null.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // On failure the details stay hidden, the user message is shown and the developer
            // message is logged.
            if (tm.getCodigo() > 0) {
                textViewInfoError.setText(tm.getMensagem());
                textViewInfoError.setVisibility(View.VISIBLE);
                progressBarProntaEntregaDetalhes.setVisibility(View.GONE);

                if (!TextUtils.isEmpty(tm.getMensagemDesenvolvedor())) {
                    Log.e("[ERRO]", tm.getMensagemDesenvolvedor());
                }
            } else {
                try {
                    // The register button is shown only when the stored feature list contains an
                    // entry whose id_objeto is "REGISTRO_PONTOS"; for
                    // [{"id_objeto":"REGISTRO_PONTOS"}] it becomes visible.
                    SharedPreferences sp = getSharedPreferences("properties_keys", Context.MODE_PRIVATE);
                    String f = sp.getString("funcionalidades", "[]");
                    JSONArray funcionalidades = new JSONArray(f);
                    boolean hasRegistroPontosFuncionalidade = false;
                    for (int i = 0; i < funcionalidades.length(); i++) {
                        JSONObject funcionalidade = funcionalidades.getJSONObject(i);
                        String idObjeto = funcionalidade.getString("id_objeto");
                        if ("REGISTRO_PONTOS".equals(idObjeto)) {
                            hasRegistroPontosFuncionalidade = true;
                            break;
                        }
                    }
                    if (hasRegistroPontosFuncionalidade)
                        btnRegistrarVenda.setVisibility(View.VISIBLE);
                    else
                        btnRegistrarVenda.setVisibility(View.GONE);
                } catch (Exception e) {
                    // Malformed JSON or an entry without id_objeto lands here and leaves the
                    // button as the layout defines it.
                    e.printStackTrace();
                }

                // For this call the DAO returns the product list as parameter 0 and the query id
                // as parameter 1.
                ArrayList<Produto> produtos = (ArrayList<Produto>) tm.getParam(0);
                // Stored before the list size is checked, so it is set even when no product
                // matched.
                idConsulta = (int) tm.getParam(1);

                if (produtos.size() <= 0) {
                    textViewInfoError.setText(R.string.nenhum_produto_encontrado);
                    textViewInfoError.setVisibility(View.VISIBLE);
                    progressBarProntaEntregaDetalhes.setVisibility(View.GONE);
                } else if (produtos.size() == 1) {
                    // Exactly one match is shown directly, with no selection dialog.
                    produto = produtos.get(0);
                    // Points followed by the localized word, for example 150 becomes "150 pontos".
                    textViewValorProduto.setText(produto.getPontos() + " " + getString(R.string.pontos));
                    textViewTituloProduto.setText(produto.getTitulo());
                    // The number is text, so "%d" is replaced literally; String.format with %d
                    // would reject a String argument.
                    textViewTamanho.setText(getString(R.string.tamanho_d).replace("%d", produto.getNumero()));
                    // The one-argument fromHtml is used below API 24, where the flag overload
                    // doesn't exist.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                        textViewDescricaoProduto.setText(Html.fromHtml(produto.getDescricao()));
                    else
                        textViewDescricaoProduto.setText(Html.fromHtml(produto.getDescricao(), Html.FROM_HTML_MODE_COMPACT));

                    // Setting the adapter also rebuilds the dot tabs bound in onCreate.
                    final PagerAdapterImageDefault pagerAdapter = new PagerAdapterImageDefault(ActivityProduto.this, produto.getImagens());
                    pagerImagensProduto.setAdapter(pagerAdapter);
                    scrollViewProntaEntregaDetalhes.setVisibility(View.VISIBLE);
                    progressBarProntaEntregaDetalhes.setVisibility(View.GONE);

                } else {
                    // Several matches: one card per product in a dialog, and the detail views stay
                    // hidden until a card is tapped.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityProduto.this);
                    LayoutInflater inflater = getLayoutInflater();
                    ScrollView view = (ScrollView) inflater.inflate(R.layout.fragment_modal_seleciona_produto, null);
                    LinearLayout linearLayoutSelecionaProduto = view.findViewById(R.id.linearLayoutSelecionaProduto);

                    // The loop variable shadows the produto field, so the click handler must write
                    // the field through ActivityProduto.this.
                    for (final Produto produto : produtos) {
                        CardView layout = (CardView) getLayoutInflater().inflate(R.layout.fragment_modal_seleciona_produto_item, null);

                        ImageView imgViewProduto = layout.findViewById(R.id.imgViewProduto);
                        TextView textViewTituloItem = layout.findViewById(R.id.textViewTituloProduto);
                        TextView textViewTamanhoItem = layout.findViewById(R.id.textViewTamanho);
                        TextView textViewValorItem = layout.findViewById(R.id.textViewValorProduto);

                        // A product with no images keeps the image the item layout defines;
                        // otherwise the first image loads with a placeholder.
                        if (produto.getImagens().size() > 0) {
                            GlideApp.with(getApplicationContext())
                                    .load(produto.getImagens().get(0))
                                    .placeholder(R.drawable.no_photo)
                                    .into(imgViewProduto);
                        }
                        textViewTituloItem.setText(produto.getTitulo());
                        // Here the size is shown as it is, without the tamanho_d text used in the
                        // detail view.
                        textViewTamanhoItem.setText(produto.getNumero());
                        textViewValorItem.setText(produto.getPontos() + " " + getString(R.string.pontos));
                        layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // From here the tapped product fills the detail views exactly as
                                // the single-match branch does.
                                ActivityProduto.this.produto = produto;
                                textViewValorProduto.setText(produto.getPontos() + " " + getString(R.string.pontos));
                                textViewTituloProduto.setText(produto.getTitulo());
                                textViewTamanho.setText(getString(R.string.tamanho_d).replace("%d", produto.getNumero()));
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                                    textViewDescricaoProduto.setText(Html.fromHtml(produto.getDescricao()));
                                else
                                    textViewDescricaoProduto.setText(Html.fromHtml(produto.getDescricao(), Html.FROM_HTML_MODE_COMPACT));

                                final PagerAdapterImageDefault pagerAdapterImageDefault = new PagerAdapterImageDefault(ActivityProduto.this, produto.getImagens());
                                pagerImagensProduto.setAdapter(pagerAdapterImageDefault);
                                scrollViewProntaEntregaDetalhes.setVisibility(View.VISIBLE);
                                progressBarProntaEntregaDetalhes.setVisibility(View.GONE);
                                // Dismisses through the shared field, which still holds this
                                // selection dialog as long as no other dialog was created since.
                                dialog.dismiss();
                            }
                        });
                        linearLayoutSelecionaProduto.addView(layout);
                    }

                    builder.setTitle(R.string.selecione_um_produto);
                    builder.setView(view);
                    // Not cancelable, so the user must pick a product; backing out of it would
                    // leave the details hidden.
                    builder.setCancelable(false);
                    dialog = builder.create();
                    dialog.show();
                }
            }
        }
    }

    /**
     * Sends the sale with the query id, the seller id and either the NF-e key and link or the
     * coupon photo path, then closes the screen on success.
     */
    private class RegistraProdutoAsync extends AsyncTask<Object, Void, String> {
        private TranslateMessage tm;
        /**
         * Non-cancelable modal that blocks the screen while the sale is sent.
         */
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(ActivityProduto.this);
            progressDialog.setTitle(R.string.aguarde);
            progressDialog.setMessage(getString(R.string.registrando_sua_venda));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... args) {
            // args[0] must be a boxed Integer, as passed from the sale dialog's positive button.
            int idVendedor = (int) args[0];
            ProdutoDAO produtoDAO = new ProdutoDAO();
            // Which registraProduto overload runs depends only on chaveNFe, which is set from the
            // key field (scanned or typed). When chaveNFe is empty, the photo path in
            // caminhoArquivo is sent instead.
            if (TextUtils.isEmpty(chaveNFe))
                tm = produtoDAO.registraProduto(getApplicationContext(), idConsulta, idVendedor, caminhoArquivo);
            else
                tm = produtoDAO.registraProduto(getApplicationContext(), idConsulta, idVendedor, chaveNFe, linkNFe);
            // The outcome is read from tm in onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Dismissed before any alert so the error message is not covered by the progress
            // dialog.
            if (progressDialog != null)
                progressDialog.dismiss();

            // On failure the screen stays open, so the user can try again through the register
            // button.
            if (tm.getCodigo() > 0) {
                alert(tm.getMensagem());
                if (!TextUtils.isEmpty(tm.getMensagemDesenvolvedor())) {
                    Log.e("[ERRO]", "Deu ruim no envio: " + tm.getMensagemDesenvolvedor());
                }
            } else {
                // Lets the calling activity know a sale was registered.
                setResult(Activity.RESULT_OK);

                // Removes the app's folder on external storage; File.delete removes a directory
                // only when it is empty.
                File sdCard = Environment.getExternalStorageDirectory();
                File dir = new File (sdCard.getAbsolutePath() + File.separator + "DiValentiniStore");
                dir.delete();

                // Closes the screen so the result reaches the caller.
                finish();
            }
        }
    }

    /**
     * Alert with a caller-chosen title; it takes over the dialog field so onDestroy can dismiss
     * it.
     */
    private void alert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.entendido, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The parameter shadows the field, so this dismisses the alert that was clicked
                // rather than the one the field holds.
                if (dialog != null)
                    dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Same as the two-argument alert but always titled with R.string.atencao; used for DAO error
     * messages.
     */
    private void alert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.atencao);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.entendido, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null)
                    dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.show();
    }

}
