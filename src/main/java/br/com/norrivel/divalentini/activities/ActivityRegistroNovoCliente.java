/*
 * Registers a new customer from a form with CNPJ, name, phone, email and Instagram fields. Two
 * TextWatchers reformat the CNPJ and phone as the user types, each filling a mask with the digits
 * entered. Pressing the button runs inciaRegistro, which checks every field, sets or clears the
 * error on each field's TextInputLayout, and starts RegistraNovoClienteAsync only if all checks
 * pass. That task sends the data to UsuarioDAO.insertNovoCliente off the main thread. On success
 * the activity returns RESULT_OK and finishes; on failure it shows the message in an alert and
 * stays open.
 */
package br.com.norrivel.divalentini.activities;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.dao.UsuarioDAO;
import br.com.norrivel.divalentini.helper.StringUtils;
import br.com.norrivel.divalentini.helper.TranslateMessage;

import com.google.android.material.textfield.TextInputLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityRegistroNovoCliente extends AppCompatActivity {

    private RelativeLayout containerRegistroNovoCliente;
    private TextInputLayout textInputLayoutCNPJ;
    private EditText editTextCNPJ;
    private TextInputLayout textInputLayoutNome;
    private EditText editTextNome;
    private TextInputLayout textInputLayoutTelefone;
    private EditText editTextTelefone;
    private TextInputLayout textInputLayoutEmail;
    private EditText editTextEmail;
    private TextInputLayout textInputLayoutInstagram;
    private EditText editTextInstagram;
    private Button btnRegistrar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro_novo_cliente);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        containerRegistroNovoCliente = findViewById(R.id.containerRegistroNovoCliente);
        textInputLayoutCNPJ = findViewById(R.id.textInputLayoutCNPJ);
        textInputLayoutNome = findViewById(R.id.textInputLayoutNome);
        textInputLayoutTelefone = findViewById(R.id.textInputLayoutTelefone);
        textInputLayoutEmail = findViewById(R.id.textInputLayoutEmail);
        textInputLayoutInstagram = findViewById(R.id.textInputLayoutInstagram);

        editTextCNPJ = findViewById(R.id.editTextCNPJ);
        editTextNome = findViewById(R.id.editTextNome);
        editTextTelefone = findViewById(R.id.editTextTelefone);
        editTextEmail = findViewById(R.id.editTextEmail);
        editTextInstagram = findViewById(R.id.editTextInstagram);

        btnRegistrar = findViewById(R.id.btnRegistrar);

        // setText inside onTextChanged fires this watcher again. isUpdating makes that nested call
        // just store the formatted digits in old and return. old is what tells adding digits apart
        // from deleting them.
        editTextCNPJ.addTextChangedListener(new TextWatcher() {
            final String maskCNPJ = "##.###.###/####-##";
            String old = "";
            boolean isUpdating = false;

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

                // Mask characters are stripped first, so only the typed digits are placed back
                // into the mask.
                String digitos = StringUtils.INSTANCE.removeNaoNumericos(sequence.toString());
                String str = "";

                if(isUpdating){
                    old = digitos;
                    isUpdating = false;
                    return;
                }

                int i = 0;
                // Each '#' takes the next digit and any other character is copied as a separator.
                // The mask has 14 '#', so digits past the 14th are dropped when the loop ends.
                for(char m : maskCNPJ.toCharArray()){

                    // While digits are being added, separators are inserted. While deleting, a
                    // separator is dropped once all digits are placed (digitos.length() == i), so a
                    // trailing separator can be removed instead of coming back. Example: typing
                    // "123" gives "12.3"; deleting the 3 then gives "12".
                    if((m != '#' && digitos.length() > old.length()) || (m != '#' && digitos.length() <= old.length() && digitos.length() != i)){
                        str += m;
                        continue;
                    }

                    // Running out of digits throws here and ends the loop, leaving a partly filled
                    // mask. For example, typing a fifth digit when "1234" is stored gives
                    // "12.345.", because the separator after a full group is added before the
                    // failing lookup.
                    try{
                        str += digitos.toCharArray()[i];
                    }catch(Exception e){break;}
                    i++;
                }

                // The flag is set before setText so the nested callback only records old and does
                // not format again.
                isUpdating = true;
                editTextCNPJ.setText(str);
                // The cursor is put at the end, since the text is fully replaced.
                editTextCNPJ.setSelection(str.length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        // Formats phone digits as a landline or mobile number and reuses the CNPJ watcher's
        // isUpdating/old scheme.
        editTextTelefone.addTextChangedListener(new TextWatcher() {
            private final String maskTELEFONE = "(##) ####-####";
            private final String maskCELULAR = "(##) #####-####";
            private String old = "";
            private boolean isUpdating = false;

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

                String fone = StringUtils.INSTANCE.removeNaoNumericos(sequence.toString());
                String str = "";

                if(fone == null) {
                    fone = "";
                }

                // Up to 10 digits use the 8-digit-local mask and 11 or more use the 9-digit-local
                // one. The switch below picks the same mask for 10 and 11. For example
                // "1234567890" becomes "(12) 3456-7890" and "12345678901" becomes "(12)
                // 34567-8901".
                String mask = getDefaultMask(fone);

                if(mask == null) {
                    mask = "";
                }

                switch (fone.length()) {
                    case 10://Telefone
                        mask = maskTELEFONE;
                        break;
                    case 11://CELULAR
                        mask = maskCELULAR;
                        break;
                }

                str = "";
                // On the nested call from setText, the mask chosen above is not used; only old is
                // updated.
                if(isUpdating){
                    old = fone;
                    isUpdating = false;
                    return;
                }

                int i = 0;
                // Digits beyond the 11 slots of the longer mask are dropped.
                for(char m : mask.toCharArray()){

                    if((m != '#' && fone.length() > old.length()) || (m != '#' && fone.length() <= old.length() && fone.length() != i)){
                        str += m;
                        continue;
                    }

                    try{
                        str += fone.toCharArray()[i];
                    }catch(Exception e){break;}
                    i++;
                }

                isUpdating = true;
                editTextTelefone.setText(str);
                editTextTelefone.setSelection(str.length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            // Picks the mask from the digit count: more than 10 gives the mobile mask.
            private String getDefaultMask(String fone) {

                if(fone.length() > 10) {
                    return maskCELULAR;
                } else{
                    return maskTELEFONE;
                }

            }

        });

        btnRegistrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inciaRegistro();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Every field is checked, even after one fails, so all errors appear at once; result becomes
     * false if any check fails.
     */
    private void inciaRegistro() {

        boolean result = true;

        // Returns an empty string when the Instagram user is valid, otherwise the message to show.
        String erroInstagram = validarInstagram(
                getApplicationContext(),
                editTextInstagram.getText().toString());

        // CNPJ and phone are checked and sent as digits only, so the mask separators do not
        // matter.
        String cnpj = StringUtils.INSTANCE.removeNaoNumericos(editTextCNPJ.getText().toString());

        String telefone = StringUtils.INSTANCE.removeNaoNumericos(
                editTextTelefone.getText().toString());

        if(TextUtils.isEmpty(cnpj)) {

            textInputLayoutCNPJ.setError(getString(R.string.houveram_erros_cnpj_nulo));
            result = false;

        } else if(!StringUtils.INSTANCE.validaCNPJ(cnpj)) {

            textInputLayoutCNPJ.setError(getString(R.string.cnpj_invalido));
            result = false;

        } else {
            textInputLayoutCNPJ.setError(null);
        }

        if(TextUtils.isEmpty(editTextNome.getText().toString())) {
            textInputLayoutNome.setError(getString(R.string.houveram_erros_nome_nulo));
            result = false;
        } else {
            textInputLayoutNome.setError(null);
        }

        if (TextUtils.isEmpty(telefone)) {

            textInputLayoutTelefone.setError(getString(R.string.houveram_erros_telefone_nulo));
            result = false;

        } else {

            // 8 or 9 digits is a local number without an area code and gets the area-code error.
            // Other lengths under 10 are invalid, and 10 or more are accepted. For example,
            // "987654321" gives the area-code error.
            switch(telefone.length()){

                case 8:
                case 9:
                    textInputLayoutTelefone.setError(getString(R.string.ddd_obrigatorio));
                    result = false;
                    break;
                default:

                    if(telefone.length() >= 10) {
                        textInputLayoutTelefone.setError(null);
                    } else {
                        textInputLayoutTelefone.setError(getString(R.string.telefone_invalido));
                        result = false;
                    }
                    break;

            }

        }

        if(TextUtils.isEmpty(editTextEmail.getText().toString())) {

            textInputLayoutEmail.setError(getString(R.string.houveram_erros_email_nulo));
            result = false;

        } else if(!StringUtils.INSTANCE.validaEmail(editTextEmail.getText().toString())) {

            textInputLayoutEmail.setError(getString(R.string.houveram_erros_email_invalido));
            result = false;

        } else {
            textInputLayoutEmail.setError(null);
        }

        if(!TextUtils.isEmpty(erroInstagram)) {
            textInputLayoutInstagram.setError(erroInstagram);
            result = false;
        } else {
            textInputLayoutInstagram.setError(null);
        }

        // The arguments must stay in the order name, phone, email, Instagram, CNPJ to match the
        // indexes read in doInBackground. The Instagram text is sent as typed, with its '@'.
        if(result) {

            new RegistraNovoClienteAsync().execute(
                    editTextNome.getText().toString(),
                    telefone,
                    editTextEmail.getText().toString(),
                    editTextInstagram.getText().toString(),
                    cnpj);

        }
    }

    public static String validarInstagram(Context context, String instagram) {
        if (TextUtils.isEmpty(instagram)) {
            return context.getString(R.string.campo_obrigatorio);
        }

        //-- TEM O CARACTERE "@" NO COMEÇO? --//
        char[] chars = instagram.toCharArray();

        if (chars.length > 0) {
            if (chars[0] != '@') {
                return context.getString(R.string.usuario_comecar_a);
            }
        }

        //-- O USUARIO NAO PODE COMEÇAR COM PONTO LOGO APOS O '@' --//
        if (chars.length > 1) {
            if (chars[1] == '.') {
                return context.getString(R.string.usuario_nao_comecar_ponto);
            }
        }

        //-- O USUARIO NAO PODE TERMINAR COM PONTO --//
        if (chars[chars.length - 1] == '.') {
            return context.getString(R.string.usuario_nao_terminar_ponto);
        }

        //-- VALIDA SE NO USUARIO EXISTE APENAS UM PONTO --//
        int numero_pontos = 0;
        for (char aChar : chars) {
            if (aChar == '.') {
                numero_pontos++;
            }
        }

        // Counts dots over the whole text, so one dot anywhere after the first character is
        // allowed.
        if (numero_pontos > 1) {
            return context.getString(R.string.nao_haver_mais_um_ponto);
        }

        //-- VALIDA OS CARACTERES PERMITIDOS --//
        String regex = "^+@[A-Za-z0-9._]+$";
        // The pattern is compiled case-insensitive and searched with find(); no match returns the
        // allowed-characters message.
        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

        Matcher m = p.matcher(instagram);
        boolean result = m.find();

        if (!result) {
            return context.getString(R.string.deve_conter_apenas_letras_digitos_sublinhados_pontos);
        }

        return "";
    }

    /**
     * Sends the registration. The String result is always null; the outcome is read from tm.
     */
    private class RegistraNovoClienteAsync extends AsyncTask<String, Void, String>{

        private TranslateMessage tm;
        private ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) {

            String nome = params[0];
            String telefone = params[1];
            String email = params[2];
            String instagram = params[3];
            String cnpj = params[4];

            new UsuarioDAO();
            // insertNovoCliente is called statically on the worker thread with the already checked
            // values.
            tm = UsuarioDAO.insertNovoCliente(getApplicationContext(),
                    nome, telefone, email, instagram, cnpj);

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(ActivityRegistroNovoCliente.this);
            progressDialog.setTitle(R.string.aguarde);
            progressDialog.setMessage(getString(R.string.registrando_usuario));
            progressDialog.setIndeterminate(true);
            // The user cannot cancel the dialog, so it stays until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if(progressDialog != null) {
                progressDialog.dismiss();
            }

            // A code above 0 means failure: the user sees the message, and a non-empty developer
            // message goes to the log. Any other code sets RESULT_OK for the caller and closes the
            // form.
            if(tm.getCodigo() > 0) {

                alert(tm.getMensagem());

                if(!TextUtils.isEmpty(tm.getMensagemDesenvolvedor())) {
                    Log.e("[ERRO]", tm.getMensagemDesenvolvedor());
                }

            } else {

                setResult(RESULT_OK);
                finish();

            }
        }

    }

    @Override
    protected void onPause() {

        // getCurrentFocus is null when no view has focus, and then there is no window token to
        // hide the keyboard from.
        if(this.getCurrentFocus() != null) {

            //ESCONDE O TECLADO - QUANDO ELE ESTIVER ABERTO
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(ActivityRegistroNovoCliente.this.getCurrentFocus().getWindowToken(), 0);

        }


        super.onPause();
    }

    private void alert(String titulo, String mensagem) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titulo);
        builder.setMessage(mensagem);
        builder.setPositiveButton(R.string.entendido, null);
        builder.create().show();

    }

    /**
     * Shows a one-button alert with the fixed "atencao" title.
     */
    private void alert(String mensagem) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.atencao);
        builder.setMessage(mensagem);
        builder.setPositiveButton(R.string.entendido, null);
        builder.create().show();

    }

}
