/*
 * Collects a user's registration data (name, company name, CNPJ, password, phone, email, CPF,
 * birth date and responsible person), or edits an existing user's data when started with a true
 * "edicao" extra. Text watchers reformat the phone, CPF, CNPJ and birth date fields into masks as
 * the user types. The register button runs one of two validators, and each marks every bad field
 * at once. If nothing fails, an AsyncTask calls UsuarioDAO off the main thread and gets back a
 * TranslateMessage. On success the activity sets RESULT_OK and finishes; on failure it shows the
 * returned message in a dialog.
 */
package br.com.norrivel.divalentini.activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.dao.UsuarioDAO;
import br.com.norrivel.divalentini.helper.DateUtils;
import br.com.norrivel.divalentini.helper.StringUtils;
import br.com.norrivel.divalentini.helper.TranslateMessage;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Date;

/**
 * onCreate looks up every form widget once and keeps it in a field, so the validators, the
 * watchers and the edit setup can all reach it later.
 */
public class ActivityRegistroClienteVendedor extends AppCompatActivity {

    private ScrollView containerRegistroClienteVendedor;

    private TextInputLayout textInputLayoutNome;
    private TextInputLayout textInputLayoutRazaoSocial;
    private TextInputLayout textInputLayoutCNPJ;
    private TextInputLayout textInputLayoutSenha;
    private TextInputLayout textInputLayoutRepitaSenha;
    private TextInputLayout textInputLayoutTelefone;
    private TextInputLayout textInputLayoutEmail;
    private TextInputLayout textInputLayoutCPF;
    private TextInputLayout textInputLayoutNascimento;
    private TextInputLayout textInputLayoutResponsavel;

    private EditText editTextNome;
    private EditText editTextRazaoSocial;
    private EditText editTextCNPJ;
    private EditText editTextSenha;
    private EditText editTextRepitaSenha;
    private EditText editTextTelefone;
    private EditText editTextEmail;
    private EditText editTextCPF;
    private EditText editTextNascimento;
    private EditText editTextResponsavel;

    private Button btnRegistrar;

    /**
     * Holds one of three profile keys, chosen in onCreate from the "perfil" extra; the
     * registration task passes it to UsuarioDAO.insertClienteVendedor.
     */
    private String perfil;
    /**
     * Set only by configuraEdicao from the "id_usuario" extra and stays 0 if that extra is absent;
     * the edit task receives it as text and parses it back to an int.
     */
    private int idUsuario;
    /**
     * Set the same way from the "id_pessoa" extra, with the same default of 0 and the same round
     * trip through a string.
     */
    private int idPessoa;
    /**
     * Decides which flow the register button runs; it stays false unless the intent carries a true
     * "edicao" extra.
     */
    private boolean edicao = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro_cliente_vendedor);

        // Shows the up arrow in the action bar; onOptionsItemSelected handles its home id by
        // finishing the activity.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        // Maps the extra to a profile key and a title: "S", "F" and "V" each get their own pair.
        // Any other value, or no extra at all, falls back to the vendedor key with the generic
        // registration title. For example, "F" selects the financeiro key and title.
        if(getIntent().hasExtra("perfil")){
            String perfilIntent = getIntent().getStringExtra("perfil");
            switch (perfilIntent) {
                case "S":
                    perfil = "ID_PERFIL_PADRAO_MARKETING";
                    ab.setTitle(getString(R.string.registro_social_media));
                    break;
                case "F":
                    perfil = "ID_PERFIL_PADRAO_FINANCEIRO";
                    ab.setTitle(getString(R.string.registro_financeiro));
                    break;
                case "V":
                    perfil = "ID_PERFIL_PADRAO_VENDEDOR";
                    ab.setTitle(getString(R.string.registro_vendedor));
                    break;
                default:
                    perfil = "ID_PERFIL_PADRAO_VENDEDOR";
                    ab.setTitle(getString(R.string.registro_de_usuario));
                    break;
            }
        }else{
            perfil = "ID_PERFIL_PADRAO_VENDEDOR";
            ab.setTitle(getString(R.string.registro_de_usuario));
        }

        // All lookups must finish before the watchers and configuraEdicao run, because both read
        // these fields.
        containerRegistroClienteVendedor = (ScrollView) findViewById(R.id.containerRegistroClienteVendedor);

        textInputLayoutNome = (TextInputLayout) findViewById(R.id.textInputLayoutNome);
        textInputLayoutRazaoSocial = (TextInputLayout) findViewById(R.id.textInputLayoutRazaoSocial);
        textInputLayoutCNPJ = (TextInputLayout) findViewById(R.id.textInputLayoutCNPJ);
        textInputLayoutSenha = (TextInputLayout) findViewById(R.id.textInputLayoutSenha);
        textInputLayoutRepitaSenha = (TextInputLayout) findViewById(R.id.textInputLayoutRepitaSenha);
        textInputLayoutTelefone = (TextInputLayout) findViewById(R.id.textInputLayoutTelefone);
        textInputLayoutEmail = (TextInputLayout) findViewById(R.id.textInputLayoutEmail);
        textInputLayoutCPF = (TextInputLayout) findViewById(R.id.textInputLayoutCPF);
        textInputLayoutNascimento = (TextInputLayout) findViewById(R.id.textInputLayoutNascimento);
        textInputLayoutResponsavel = (TextInputLayout) findViewById(R.id.textInputLayoutResponsavel);

        editTextNome = (EditText) findViewById(R.id.editTextNome);
        editTextRazaoSocial = (EditText) findViewById(R.id.editTextRazaoSocial);
        editTextCNPJ = (EditText) findViewById(R.id.editTextCNPJ);
        editTextSenha = (EditText) findViewById(R.id.editTextSenha);
        editTextRepitaSenha = (EditText) findViewById(R.id.editTextRepitaSenha);
        editTextTelefone = (EditText) findViewById(R.id.editTextTelefone);
        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        editTextCPF = (EditText) findViewById(R.id.editTextCPF);
        editTextNascimento = (EditText) findViewById(R.id.editTextNascimento);
        editTextResponsavel = (EditText) findViewById(R.id.editTextResponsavel);

        btnRegistrar = (Button) findViewById(R.id.btnRegistrar);

        // Masks the phone field as digits are typed: the first 10 digits use the landline pattern,
        // and an 11th digit switches to the mobile pattern.
        editTextTelefone.addTextChangedListener(new TextWatcher() {

            // Digits as the watcher last wrote them. Comparing the current digit count with this
            // value tells typing apart from deleting.
            private String old  = "";

            // Chama a trava de digitacao
            private boolean isUpdating = false;

            // Mascaras
            private final String maskTELEFONE  = "(##) ####-####";
            // The mobile mask has 11 digit slots, and the loop stops at the end of the mask, so
            // any digit past the 11th is dropped from the rewritten text.
            private final String maskCELULAR   = "(##) #####-####";

            // Strips the text to digits, picks a mask, and rebuilds the text by walking the mask.
            // A '#' slot takes the next digit, and any other character is copied as a separator
            // under the rules below. It then writes the result back and moves the cursor to the
            // end.
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String str = StringUtils.INSTANCE.removeNaoNumericos(s.toString());
                String textoMascarado = "";
                String maskCurrent = "";

                // Guards against a null result from removeNaoNumericos so the length checks below
                // cannot fail.
                if(str == null) str = "";

                // getDefaultMask already gives the landline mask for up to 10 digits and the
                // mobile mask above that; the switch then picks the same masks again for exactly
                // 10 and 11 digits.
                String defaultMask = getDefaultMask(str);

                if(defaultMask != null) maskCurrent = defaultMask;

                switch (str.length()) {
                    case 10: {
                        maskCurrent = maskTELEFONE;
                        break;
                    }
                    case 11: {
                        maskCurrent = maskCELULAR;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                StringBuilder mascara = new StringBuilder();

                // setText below fires this watcher again. On that pass the flag is set, so the
                // pass only records the digits in old, clears the flag and returns, which stops
                // the text from being reformatted in a loop.
                if (isUpdating) {
                    old = str;
                    isUpdating = false;
                    return;
                }

                // i counts the digits used so far. With an empty old and one typed digit "1", '('
                // is copied, '#' takes '1', and the next '#' runs out of digits, giving "(1".
                int i = 0;
                for (char m : maskCurrent.toCharArray()) {
                    // While digits grow, separators are always copied, so typing can leave a
                    // trailing separator. While digits shrink or stay equal, a separator is copied
                    // only if digits remain after it, so deleting drops a dangling separator
                    // instead of leaving it at the end.
                    if ((m != '#' && str.length() > old.length()) || (m != '#' && str.length() <= old.length() && str.length() != i)) {
                        mascara.append(m);
                        continue;
                    }
                    // When digits run out, charAt throws; the catch ends the loop, so the text
                    // stops at the last digit or at a separator added before it.
                    try {
                        mascara.append(str.charAt(i));
                    } catch (Exception e) {
                        break;
                    }
                    i++;
                }

                textoMascarado = mascara.toString();

                // The flag must be set before setText, because setText fires this watcher again at
                // once.
                isUpdating = true;
                editTextTelefone.setText(textoMascarado);
                // Puts the cursor at the end, because setText would otherwise leave it at the
                // start of the rewritten text.
                editTextTelefone.setSelection(textoMascarado.length());
            }

            // Returns the landline mask for up to 10 digits and the mobile mask for more. For
            // example, "11234567890" (11 digits) gets the mobile mask and becomes "(11)
            // 23456-7890".
            private String getDefaultMask(String str){

                String defaultMask = maskTELEFONE;

                if(str.length() > 10){
                    defaultMask = maskCELULAR;
                }

                return defaultMask;
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void afterTextChanged(Editable s) {}

        });

        // Masks CPF input with the same old and isUpdating scheme as the phone watcher, using one
        // fixed 11-digit pattern.
        editTextCPF.addTextChangedListener(new TextWatcher() {

            String old = "";

            // Chama a trava de digitacao
            boolean isUpdating = false;

            // Mascara
            final String maskCPF = "###.###.###-##";

            // Typing "1234" after "123" gives "123.4". Deleting the '4' from "123.4" leaves digits
            // "123", and the dot is not copied because no digits follow it, so the field shows
            // "123".
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String str = StringUtils.INSTANCE.removeNaoNumericos(s.toString());
                String textoMascarado = "";

                if (isUpdating) {
                    old = str;
                    isUpdating = false;
                    return;
                }

                int i = 0;
                for (char m : maskCPF.toCharArray()) {
                    if ((m != '#' && str.length() > old.length()) || (m != '#' && str.length() <= old.length() && str.length() != i)) {
                        textoMascarado += m;
                        continue;
                    }

                    try {
                        // Indexing past the digit array throws; the catch ends the loop just as
                        // the phone watcher's charAt does.
                        textoMascarado += str.toCharArray()[i];
                    } catch (Exception e) {
                        break;
                    }
                    i++;
                }

                isUpdating = true;
                editTextCPF.setText(textoMascarado);
                editTextCPF.setSelection(textoMascarado.length());

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void afterTextChanged(Editable s) {}

        });

        // Masks CNPJ input with the same scheme, using a 14-digit pattern.
        editTextCNPJ.addTextChangedListener(new TextWatcher() {

            String old = "";

            // Chama a trava de digitacao
            boolean isUpdating = false;

            // Mascara
            final String maskCNPJ = "##.###.###/####-##";

            // While typing, the separator after the last digit is added in advance: the digits
            // "12345678" give "12.345.678/".
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String str = StringUtils.INSTANCE.removeNaoNumericos(s.toString());
                String textoMascarado = "";

                if (isUpdating) {
                    old = str;
                    isUpdating = false;
                    return;
                }

                int i = 0;
                for (char m : maskCNPJ.toCharArray()) {
                    if ((m != '#' && str.length() > old.length()) || (m != '#' && str.length() <= old.length() && str.length() != i)) {
                        textoMascarado += m;
                        continue;
                    }

                    try {
                        textoMascarado += str.toCharArray()[i];
                    } catch (Exception e) {
                        break;
                    }
                    i++;
                }

                isUpdating = true;
                editTextCNPJ.setText(textoMascarado);
                editTextCNPJ.setSelection(textoMascarado.length());

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void afterTextChanged(Editable s) {}

        });

        // One button serves both flows, and edicao, set in onCreate, decides which validator runs.
        btnRegistrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(edicao){
                    inciaEdicao();
                }else{
                    inciaRegistro();
                }
            }
        });

        // Masks the birth date field as two digits, two digits and four digits. While typing,
        // "1234" becomes "12/34/", and the format matches what validaDataDdMmAaaa parses.
        editTextNascimento.addTextChangedListener(new TextWatcher() {

            String old = "";

            // Chama a trava de digitacao
            boolean isUpdating = false;

            // Mascara
            final String maskDDMMAAAA = "##/##/####";

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String str = StringUtils.INSTANCE.removeNaoNumericos(s.toString());
                String textoMascarado = "";

                if (isUpdating) {
                    old = str;
                    isUpdating = false;
                    return;
                }

                int i = 0;
                for (char m : maskDDMMAAAA.toCharArray()) {
                    if ((m != '#' && str.length() > old.length()) || (m != '#' && str.length() <= old.length() && str.length() != i)) {
                        textoMascarado += m;
                        continue;
                    }

                    try {
                        textoMascarado += str.toCharArray()[i];
                    } catch (Exception e) {
                        break;
                    }
                    i++;
                }

                isUpdating = true;
                editTextNascimento.setText(textoMascarado);
                editTextNascimento.setSelection(textoMascarado.length());

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void afterTextChanged(Editable s) {}

        });

        // Runs after every watcher is attached, so the values configuraEdicao copies in from the
        // intent are masked by them too. Edit mode starts only when the extra is present and true;
        // it retitles the screen and relabels the button.
        if(getIntent().hasExtra("edicao")) {
            if (getIntent().getBooleanExtra("edicao", false)) {
                edicao = getIntent().getBooleanExtra("edicao", false);
                ab.setTitle(R.string.dados_cadastrais);
                btnRegistrar.setText(R.string.atualizar_dados);
                configuraEdicao();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up navigation just closes the screen; the event still goes to the superclass afterwards.
        if (item.getItemId() == android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks each registration field in turn without stopping at the first error, so every bad
     * field shows its message at once. A field that passes has its old error cleared. The
     * background task starts only if no check failed.
     */
    private void inciaRegistro(){
        // A null result from the parse counts as an invalid date in the check further down.
        Date dataValida = DateUtils.Companion.validaDataDdMmAaaa(editTextNascimento.getText().toString());

        boolean tudoOk = true;

        // Checks and sends only the digits, so the mask separators never reach validaCNPJ or the
        // DAO.
        String cnpj = StringUtils.INSTANCE.removeNaoNumericos(editTextCNPJ.getText().toString());

        if(TextUtils.isEmpty(cnpj)){
            textInputLayoutCNPJ.setError(getString(R.string.houveram_erros_cnpj_nulo));
            tudoOk = false;
        }else if(!StringUtils.INSTANCE.validaCNPJ(cnpj)){
            textInputLayoutCNPJ.setError(getString(R.string.cnpj_invalido));
            tudoOk = false;
        }else{
            textInputLayoutCNPJ.setError(null);
        }

        if(TextUtils.isEmpty(editTextRazaoSocial.getText().toString())){
            textInputLayoutRazaoSocial.setError(getString(R.string.houveram_erros_razao_social_nulo));
            tudoOk = false;
        }else{
            textInputLayoutRazaoSocial.setError(null);
        }

        if(TextUtils.isEmpty(editTextNome.getText().toString())){
            textInputLayoutNome.setError(getString(R.string.houveram_erros_nome_nulo));
            tudoOk = false;
        }else{
            textInputLayoutNome.setError(null);
        }

        if(TextUtils.isEmpty(editTextSenha.getText().toString())){
            textInputLayoutSenha.setError(getString(R.string.houveram_erros_senha_nulo));
            tudoOk = false;
        }else{
            textInputLayoutSenha.setError(null);
        }

        if(TextUtils.isEmpty(editTextRepitaSenha.getText().toString())){
            textInputLayoutRepitaSenha.setError(getString(R.string.houveram_erros_repita_senha_nulo));
            tudoOk = false;
        }else if(!editTextSenha.getText().toString().equals(editTextRepitaSenha.getText().toString())){
            textInputLayoutRepitaSenha.setError(getString(R.string.houveram_erros_senhas_nao_iguais));
            tudoOk = false;
        }else{
            textInputLayoutRepitaSenha.setError(null);
        }

        String telefone = StringUtils.INSTANCE.removeNaoNumericos(editTextTelefone.getText().toString());

        // An empty phone is reported as missing. 8 or 9 digits get the area-code error, 1 to 7
        // digits are invalid, and 10 or more pass. For example, "2345-6789" strips to 8 digits and
        // gets the area-code error, while "(11) 2345-6789" gives 10 digits and passes.
        if(TextUtils.isEmpty(telefone)){
            textInputLayoutTelefone.setError(getString(R.string.houveram_erros_telefone_nulo));
            tudoOk = false;
        }else if(telefone.length() == 8 || telefone.length() == 9){
            textInputLayoutTelefone.setError(getString(R.string.ddd_obrigatorio));
            tudoOk = false;
        }else if(telefone.length() < 10){
            textInputLayoutTelefone.setError(getString(R.string.telefone_invalido));
            tudoOk = false;
        }else{
            textInputLayoutTelefone.setError(null);
        }

        if(TextUtils.isEmpty(editTextEmail.getText().toString())){
            textInputLayoutEmail.setError(getString(R.string.houveram_erros_email_nulo));
            tudoOk = false;
        }else if(!TextUtils.isEmpty(editTextEmail.getText().toString()) && !StringUtils.INSTANCE.validaEmail(editTextEmail.getText().toString())){
            textInputLayoutEmail.setError(getString(R.string.houveram_erros_email_invalido));
            tudoOk = false;
        }else{
            textInputLayoutEmail.setError(null);
        }

        String cpf = StringUtils.INSTANCE.removeNaoNumericos(editTextCPF.getText().toString());

        if(TextUtils.isEmpty(cpf)){
            textInputLayoutCPF.setError(getString(R.string.houveram_erros_cpf_nulo));
            tudoOk = false;
        }else if(!StringUtils.INSTANCE.validaCPF(cpf)){
            textInputLayoutCPF.setError(getString(R.string.cpf_invalido));
            tudoOk = false;
        }else{
            textInputLayoutCPF.setError(null);
        }

        // Rejects both an unparseable date and any date later than the current moment.
        if(dataValida == null || new Date().before(dataValida)){
            textInputLayoutNascimento.setError(getString(R.string.data_invalida_dd_mm_aaaa));
            tudoOk = false;
        }else{
            textInputLayoutNascimento.setError(null);
        }

        if(TextUtils.isEmpty(editTextResponsavel.getText().toString())){
            textInputLayoutResponsavel.setError(getString(R.string.houveram_erros_responsavel_invalido));
            tudoOk = false;
        }else{
            textInputLayoutResponsavel.setError(null);
        }

        // The argument order must match the indexes read in
        // RegistraClienteVendedorAsync.doInBackground: name, company name, CNPJ, password, phone,
        // email, CPF, birth date and responsible person, with perfil last.
        if(tudoOk){
            new RegistraClienteVendedorAsync().execute(editTextNome.getText().toString(),
                    editTextRazaoSocial.getText().toString(), cnpj,
                    editTextSenha.getText().toString(), telefone, editTextEmail.getText().toString(), cpf,
                    editTextNascimento.getText().toString(), editTextResponsavel.getText().toString(), perfil);
        }
    }

    /**
     * Runs the same checks as inciaRegistro, but only on enabled fields. configuraEdicao disables
     * every field it fills with a non-empty value, so those values are sent without being checked
     * again. CNPJ, company name and both password fields are never checked here.
     */
    private void inciaEdicao(){
        Date dataValida = DateUtils.Companion.validaDataDdMmAaaa(editTextNascimento.getText().toString());

        boolean tudoOk = true;

        String cnpj = StringUtils.INSTANCE.removeNaoNumericos(editTextCNPJ.getText().toString());
        String cpf = StringUtils.INSTANCE.removeNaoNumericos(editTextCPF.getText().toString());
        String telefone = StringUtils.INSTANCE.removeNaoNumericos(editTextTelefone.getText().toString());

        if(TextUtils.isEmpty(editTextNome.getText().toString()) && editTextNome.isEnabled()){
            textInputLayoutNome.setError(getString(R.string.houveram_erros_nome_nulo));
            tudoOk = false;
        }else{
            textInputLayoutNome.setError(null);
        }

        // Same phone rules as in registration (empty, 8 or 9 digits, fewer than 10), each applied
        // only while the field is editable; a disabled field skips to the branch that clears its
        // error.
        if(TextUtils.isEmpty(telefone) && editTextTelefone.isEnabled()){
            textInputLayoutTelefone.setError(getString(R.string.houveram_erros_telefone_nulo));
            tudoOk = false;
        }else if((telefone.length() == 8 || telefone.length() == 9) && editTextTelefone.isEnabled()){
            textInputLayoutTelefone.setError(getString(R.string.ddd_obrigatorio));
            tudoOk = false;
        }else if(telefone.length() < 10 && editTextTelefone.isEnabled()){
            textInputLayoutTelefone.setError(getString(R.string.telefone_invalido));
            tudoOk = false;
        }else{
            textInputLayoutTelefone.setError(null);
        }

        if(TextUtils.isEmpty(editTextEmail.getText().toString()) && editTextEmail.isEnabled()){
            textInputLayoutEmail.setError(getString(R.string.houveram_erros_email_nulo));
            tudoOk = false;
        }else if(!TextUtils.isEmpty(editTextEmail.getText().toString()) &&
                !StringUtils.INSTANCE.validaEmail(editTextEmail.getText().toString()) && editTextEmail.isEnabled()){
            textInputLayoutEmail.setError(getString(R.string.houveram_erros_email_invalido));
            tudoOk = false;
        }else{
            textInputLayoutEmail.setError(null);
        }

        if(TextUtils.isEmpty(cpf) && editTextCPF.isEnabled()){
            textInputLayoutCPF.setError(getString(R.string.houveram_erros_cpf_nulo));
            tudoOk = false;
        }else if(!StringUtils.INSTANCE.validaCPF(cpf) && editTextCPF.isEnabled()){
            textInputLayoutCPF.setError(getString(R.string.cpf_invalido));
            tudoOk = false;
        }else{
            textInputLayoutCPF.setError(null);
        }

        // The date check is also skipped when the field was locked by a prefilled value.
        if((dataValida == null || new Date().before(dataValida)) && editTextNascimento.isEnabled()){
            textInputLayoutNascimento.setError(getString(R.string.data_invalida_dd_mm_aaaa));
            tudoOk = false;
        }else{
            textInputLayoutNascimento.setError(null);
        }

        if(TextUtils.isEmpty(editTextResponsavel.getText().toString()) && editTextResponsavel.isEnabled()){
            textInputLayoutResponsavel.setError(getString(R.string.houveram_erros_responsavel_invalido));
            tudoOk = false;
        }else{
            textInputLayoutResponsavel.setError(null);
        }

        // This order differs from the registration call, with phone and email before the password,
        // and it must match EdicaoClienteVendedorAsync.doInBackground. The two ids go as decimal
        // strings because every task parameter is a String.
        if(tudoOk){
            new EdicaoClienteVendedorAsync().execute(editTextNome.getText().toString(),
                    editTextRazaoSocial.getText().toString(), cnpj, telefone,
                    editTextEmail.getText().toString(), editTextSenha.getText().toString(), cpf,
                    editTextNascimento.getText().toString(), editTextResponsavel.getText().toString(),
                    Integer.toString(idUsuario), Integer.toString(idPessoa));
        }
    }

    /**
     * Reads the ids and prefilled values from the intent, locks each field that arrives non-empty,
     * and hides the fields this form does not edit. It is called from onCreate only after the
     * watchers are attached.
     */
    private void configuraEdicao(){
        if(getIntent().hasExtra("id_usuario")){
            idUsuario = getIntent().getIntExtra("id_usuario", 0);
        }

        if(getIntent().hasExtra("id_pessoa")){
            idPessoa = getIntent().getIntExtra("id_pessoa", 0);
        }

        // A non-empty value is disabled and dimmed to 0.4 alpha. A missing extra or empty value
        // leaves the field editable, and inciaEdicao then requires it.
        if(getIntent().hasExtra("nome")){
            editTextNome.setText(getIntent().getStringExtra("nome"));
            if(!TextUtils.isEmpty(editTextNome.getText().toString())){
                editTextNome.setEnabled(false);
                textInputLayoutNome.setAlpha(0.4f);
            }
        }

        // This setText goes through the phone watcher, so a digits-only value is shown in its
        // mask; the validators strip the mask again before sending.
        if(getIntent().hasExtra("telefone")){
            editTextTelefone.setText(getIntent().getStringExtra("telefone"));
            if(!TextUtils.isEmpty(editTextTelefone.getText().toString())){
                editTextTelefone.setEnabled(false);
                textInputLayoutTelefone.setAlpha(0.4f);
            }
        }

        if(getIntent().hasExtra("email")){
            editTextEmail.setText(getIntent().getStringExtra("email"));
            if(!TextUtils.isEmpty(editTextEmail.getText().toString())){
                editTextEmail.setEnabled(false);
                textInputLayoutEmail.setAlpha(0.4f);
            }
        }

        if(getIntent().hasExtra("cpf")){
            // This prefilled CPF is also masked by its watcher before the emptiness check below
            // reads it.
            editTextCPF.setText(getIntent().getStringExtra("cpf"));
            if(!TextUtils.isEmpty(editTextCPF.getText().toString())){
                editTextCPF.setEnabled(false);
                textInputLayoutCPF.setAlpha(0.4f);
            }
        }

        if(getIntent().hasExtra("data_nascimento")){
            editTextNascimento.setText(getIntent().getStringExtra("data_nascimento"));
            if(!TextUtils.isEmpty(editTextNascimento.getText().toString())){
                editTextNascimento.setEnabled(false);
                textInputLayoutNascimento.setAlpha(0.4f);
            }
        }

        if(getIntent().hasExtra("responsavel_loja")){
            editTextResponsavel.setText(getIntent().getStringExtra("responsavel_loja"));
            if(!TextUtils.isEmpty(editTextResponsavel.getText().toString())){
                editTextResponsavel.setEnabled(false);
                textInputLayoutResponsavel.setAlpha(0.4f);
            }
        }

        // CNPJ, company name and both password fields are hidden and disabled here; inciaEdicao
        // still reads their current text and sends it to the edit task.
        textInputLayoutCNPJ.setVisibility(View.GONE);
        editTextCNPJ.setEnabled(false);

        textInputLayoutRazaoSocial.setVisibility(View.GONE);
        editTextRazaoSocial.setEnabled(false);

        textInputLayoutSenha.setVisibility(View.GONE);
        editTextSenha.setEnabled(false);

        textInputLayoutRepitaSenha.setVisibility(View.GONE);
        editTextRepitaSenha.setEnabled(false);

    }

    @Override
    protected void onPause() {
        // Hides the soft keyboard when the screen pauses, but only if a view holds focus, since
        // the window token comes from that view.
        if(getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        super.onPause();
    }

    /**
     * Shows a dialog with the given title and message; the single button has no listener, so it
     * only closes the dialog.
     */
    private void alert(String titulo, String mensagem){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titulo);
        builder.setMessage(mensagem);
        builder.setPositiveButton(R.string.entendido, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same dialog with the fixed attention title; both tasks use it to show the DAO's message on
     * failure.
     */
    private void alert(String mensagem){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.atencao);
        builder.setMessage(mensagem);
        builder.setPositiveButton(R.string.entendido, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Registers the user off the main thread. The DAO result is kept in tm during doInBackground
     * and read in onPostExecute on the main thread; the String return value is always null and is
     * not used.
     */
    private class RegistraClienteVendedorAsync extends AsyncTask<String, Void, String> {

        private TranslateMessage tm;
        private ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... strings) {
            String nome = strings[0];
            String razaoSocial = strings[1];
            String cnpj = strings[2];
            String senha = strings[3];
            String telefone = strings[4];
            String email = strings[5];
            String cpf = strings[6];
            String dataNascimento = strings[7];
            String responsavel = strings[8];

            // The profile comes from the activity's perfil field, not from the task arguments.
            tm = UsuarioDAO.insertClienteVendedor(getApplicationContext(), nome, razaoSocial, cnpj, senha, telefone, email, cpf, dataNascimento, responsavel, perfil);

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the user stays on this screen until onPostExecute
            // dismisses it.
            progressDialog = new ProgressDialog(ActivityRegistroClienteVendedor.this);
            progressDialog.setTitle(R.string.aguarde);
            progressDialog.setMessage(getString(R.string.registrando_usuario));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(progressDialog != null){
                progressDialog.dismiss();
            }
            // A code above zero is treated as a failure: the user sees the message, and a
            // non-empty developer message is logged. Otherwise the caller receives RESULT_OK and
            // the screen closes.
            if(tm.getCodigo() > 0) {
                alert(tm.getMensagem());
                if(!TextUtils.isEmpty(tm.getMensagemDesenvolvedor())) {
                    Log.e("[ERRO]", tm.getMensagemDesenvolvedor());
                }
            }else{
                setResult(RESULT_OK);
                finish();
            }
        }

    }

    /**
     * Sends the edited data off the main thread with the same tm handoff and the same result
     * handling as the registration task.
     */
    private class EdicaoClienteVendedorAsync extends AsyncTask<String, Void, String> {

        private TranslateMessage tm;
        private ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... strings) {
            String nome = strings[0];
            String razaoSocial = strings[1];
            String cnpj = strings[2];
            String telefone = strings[3];
            String email = strings[4];
            String senha = strings[5];
            String cpf = strings[6];
            String dataNascimento = strings[7];
            String responsavel = strings[8];
            // Converts the ids back from the strings made in inciaEdicao; a missing extra arrives
            // as "0".
            int idUsuario = Integer.parseInt(strings[9]);
            int idPessoa = Integer.parseInt(strings[10]);

            // The last two arguments are passed as false.
            tm = UsuarioDAO.preencheDados(getApplicationContext(), nome, razaoSocial, cnpj, telefone, email, senha, cpf,
                    dataNascimento, responsavel, idUsuario, idPessoa, false, false);

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ActivityRegistroClienteVendedor.this);
            progressDialog.setTitle(R.string.aguarde);
            // Uses the same progress text as registration.
            progressDialog.setMessage(getString(R.string.registrando_usuario));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(progressDialog != null){
                progressDialog.dismiss();
            }
            // Same rule as registration: a code above zero shows the message and keeps the screen
            // open, anything else returns RESULT_OK and finishes.
            if(tm.getCodigo() > 0) {
                alert(tm.getMensagem());
                if(!TextUtils.isEmpty(tm.getMensagemDesenvolvedor())) {
                    Log.e("[ERRO]", tm.getMensagemDesenvolvedor());
                }
            }else{
                setResult(RESULT_OK);
                finish();
            }
        }

    }

}
