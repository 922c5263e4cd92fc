/*
 * Registration screen for a new client, which also edits an existing client when started with the
 * "edicao" extra set to true. onCreate binds the views, attaches digit masks to the birth date,
 * CPF, CNPJ and phone fields, and sends the button to inciaRegistro or inciaEdicao depending on
 * the edicao flag. Each of those checks every field, sets or clears the error on the matching
 * TextInputLayout and, only if all pass, starts an AsyncTask that calls UsuarioDAO off the main
 * thread. That task's onPostExecute shows the returned message in an alert on failure, or sets
 * RESULT_OK and closes the screen on success.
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.dao.UsuarioDAO;
import br.com.norrivel.divalentini.helper.DateUtils;
import br.com.norrivel.divalentini.helper.StringUtils;
import br.com.norrivel.divalentini.helper.TranslateMessage;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Date;

public class ActivityRegistroCliente extends AppCompatActivity {

    private ScrollView containerRegistroCliente;
    private TextInputLayout textInputLayoutNome;
    private TextInputLayout textInputLayoutRazaoSocial;
    private TextInputLayout textInputLayoutCNPJ;
    private TextInputLayout textInputLayoutTelefone;
    private TextInputLayout textInputLayoutEmail;
    private TextInputLayout textInputLayoutCPF;
    private TextInputLayout textInputLayoutNascimento;
    private TextInputLayout textInputLayoutSenha;
    private TextInputLayout textInputLayoutRepitaSenha;
    private EditText editTextNome;
    private EditText editTextRazaoSocial;
    private EditText editTextCNPJ;
    private EditText editTextTelefone;
    private EditText editTextEmail;
    private EditText editTextCPF;
    private EditText editTextNascimento;
    private EditText editTextSenha;
    private EditText editTextRepitaSenha;
    private Button btnRegistrar;

    /**
     * Chooses edit mode over registration for the button. Only onCreate sets it, and only when the
     * "edicao" extra is true; it is never reset.
     */
    private boolean edicao=false;

    //Só serão utilizados para edição de dados
    private int idUsuario;
    /**
     * Both ids stay 0 when configuraEdicao finds no matching extra. They reach EditaClienteAsync
     * as decimal strings and are parsed back there.
     */
    private int idPessoa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro_cliente);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        containerRegistroCliente = findViewById(R.id.containerRegistroCliente);
        textInputLayoutNome = findViewById(R.id.textInputLayoutNome);
        textInputLayoutRazaoSocial = findViewById(R.id.textInputLayoutRazaoSocial);
        textInputLayoutCNPJ = findViewById(R.id.textInputLayoutCNPJ);
        textInputLayoutTelefone = findViewById(R.id.textInputLayoutTelefone);
        textInputLayoutEmail = findViewById(R.id.textInputLayoutEmail);
        textInputLayoutCPF = findViewById(R.id.textInputLayoutCPF);
        textInputLayoutNascimento = findViewById(R.id.textInputLayoutNascimento);
        textInputLayoutSenha = findViewById(R.id.textInputLayoutSenha);
        textInputLayoutRepitaSenha = findViewById(R.id.textInputLayoutRepitaSenha);

        editTextNome = findViewById(R.id.editTextNome);
        editTextRazaoSocial = findViewById(R.id.editTextRazaoSocial);
        editTextCNPJ = findViewById(R.id.editTextCNPJ);
        editTextTelefone = findViewById(R.id.editTextTelefone);
        editTextEmail = findViewById(R.id.editTextEmail);
        editTextCPF = findViewById(R.id.editTextCPF);
        editTextNascimento = findViewById(R.id.editTextNascimento);
        editTextSenha = findViewById(R.id.editTextSenha);
        editTextRepitaSenha = findViewById(R.id.editTextRepitaSenha);

        btnRegistrar = findViewById(R.id.btnRegistrar);

        // Rebuilds the birth date text as dd/mm/yyyy after each change. The user types only digits
        // and the separators are inserted or dropped automatically.
        editTextNascimento.addTextChangedListener(new TextWatcher() {
            final String maskDDMMAAAA = "##/##/####";
            // Set just before this watcher calls setText itself, so the nested onTextChanged that
            // setText fires only records the digits and returns, instead of masking again without
            // end.
            boolean isUpdating;
            // Digits of the last text this watcher wrote. Comparing against it tells whether the
            // user is typing (more digits) or deleting (same or fewer).
            String old = "";

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable editable) {}

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Works on digits alone, so separators already in the field, or pasted in, never
                // count toward the mask.
                String str = StringUtils.INSTANCE.removeNaoNumericos(s.toString());

                if (isUpdating) {
                    old = str;
                    isUpdating = false;
                    return;
                }

                String mascara = "";

                int i = 0;

                // Walks the mask. Each '#' takes the next digit, and digits beyond the mask's
                // eight slots are dropped. When index i runs past the last digit, the exception
                // from the array read ends the loop through the catch.
                for (char m : maskDDMMAAAA.toCharArray()) {
                    // While typing, a separator is written ahead of the next digit, so "12"
                    // becomes "12/". While deleting, a separator is written only if more digits
                    // follow, so deleting back to "12" leaves "12" without a trailing slash that
                    // would block further deletion.
                    if ((m != '#' && str.length() > old.length())
                            || (m != '#' && str.length() <= old.length() && str.length() != i)) {
                        mascara = mascara + m;
                        continue;
                    }

                    try {
                        mascara = mascara + str.toCharArray()[i];
                    } catch (Exception e) {
                        break;
                    }
                    i++;
                }

                // The flag must be set before setText, because setText calls onTextChanged again
                // synchronously.
                isUpdating = true;
                editTextNascimento.setText(mascara);
                // Keeps the cursor at the end after the text is replaced, since the inserted
                // separators would otherwise shift it.
                editTextNascimento.setSelection(mascara.length());
            }
        });

        // Uses the same masking scheme as the birth date watcher with the CPF pattern. Eleven
        // digits such as 12345678901 become "123.456.789-01", and any twelfth digit is dropped.
        editTextCPF.addTextChangedListener(new TextWatcher() {
            final String maskCPF = "###.###.###-##";
            boolean isUpdating;
            String old = "";

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable editable) {}

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String str = StringUtils.INSTANCE.removeNaoNumericos(s.toString());

                if (isUpdating) {
                    old = str;
                    isUpdating = false;
                    return;
                }

                String mascara = "";

                int i = 0;

                for (char m : maskCPF.toCharArray()) {
                    if ((m != '#' && str.length() > old.length())
                            || (m != '#' && str.length() <= old.length() && str.length() != i)) {
                        mascara = mascara + m;
                        continue;
                    }

                    try {
                        mascara = mascara + str.toCharArray()[i];
                    } catch (Exception e) {
                        break;
                    }
                    i++;
                }

                isUpdating = true;
                editTextCPF.setText(mascara);
                editTextCPF.setSelection(mascara.length());
            }
        });

        // Uses the same masking scheme with the CNPJ pattern, which holds fourteen digits. For
        // example, 12345678000190 becomes "12.345.678/0001-90".
        editTextCNPJ.addTextChangedListener(new TextWatcher() {
            final String maskCNPJ = "##.###.###/####-##";
            boolean isUpdating;
            String old = "";

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable editable) {}

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String str = StringUtils.INSTANCE.removeNaoNumericos(s.toString());

                if (isUpdating) {
                    old = str;
                    isUpdating = false;
                    return;
                }

                String mascara = "";

                int i = 0;

                for (char m : maskCNPJ.toCharArray()) {
                    if ((m != '#' && str.length() > old.length())
                            || (m != '#' && str.length() <= old.length() && str.length() != i)) {
                        mascara = mascara + m;
                        continue;
                    }

                    try {
                        mascara = mascara + str.toCharArray()[i];
                    } catch (Exception e) {
                        break;
                    }
                    i++;
                }

                isUpdating = true;
                editTextCNPJ.setText(mascara);
                editTextCNPJ.setSelection(mascara.length());
            }
        });

        // Phone mask that switches pattern by digit count: up to ten digits use the eight-digit
        // local form and eleven use the nine-digit form. Typing never gets past eleven digits
        // because the longer mask has only eleven '#' slots.
        editTextTelefone.addTextChangedListener(new TextWatcher() {
            private final String maskTELEFONE = "(##) ####-####";
            private final String maskCELULAR = "(##) #####-####";
            private boolean isUpdating;
            private String old = "";

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable editable) {}

            // More than ten digits means the extra leading digit of a nine-digit number, so the
            // wider pattern applies.
            private String getDefaultMask(String value) {
                if (value.length() > 10) {
                    return maskCELULAR;
                } else {
                    return maskTELEFONE;
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = StringUtils.INSTANCE.removeNaoNumericos(s.toString());

                if (str == null) {
                    str = "";
                }

                String defaultMask = getDefaultMask(str);

                String mask = "";

                if (defaultMask != null) {
                    mask = defaultMask;
                }

                //verificar se número de caracteres tem o mínimo da máscara setado
                switch (str.length()) {
                    case 10:
                        mask = maskTELEFONE;
                        break;
                    case 11:
                        mask = maskCELULAR;
                        break;
                }

                StringBuilder mascara = new StringBuilder();

                // This check comes after the mask is chosen, so the nested call caused by setText
                // still computes a mask. It then only stores the digits and returns.
                if (isUpdating) {
                    old = str;
                    isUpdating = false;
                    return;
                }

                int i = 0;
                // Same walk as the other watchers. Example: typing the eleventh digit of
                // 12345678901 gives "(12) 34567-8901", where the opening "(" is written before the
                // first digit and ") " after the second.
                for (char m : mask.toCharArray()) {
                    if ((m != '#' && str.length() > old.length())
                            || (m != '#' && str.length() <= old.length()
                            && str.length() != i)) {
                        mascara.append(m);
                        continue;
                    }

                    try {
                        mascara.append(str.charAt(i));
                    } catch (Exception e) {
                        break;
                    }
                    i++;
                }

                String mascaraStr = mascara.toString();

                isUpdating = true;
                editTextTelefone.setText(mascaraStr);
                editTextTelefone.setSelection(mascaraStr.length());
            }
        });

        // The same button registers or updates. Its label is changed to the update text in edit
        // mode.
        btnRegistrar.setOnClickListener(v -> {
            if (edicao) {
                inciaEdicao();
            } else {
                inciaRegistro();
            }
        });

        // Edit mode needs the extra present and true. configuraEdicao then fills and locks the
        // fields from the other extras.
        if (getIntent().hasExtra("edicao") && getIntent().getBooleanExtra("edicao", false)) {
            edicao = getIntent().getBooleanExtra("edicao", false);
            getSupportActionBar().setTitle(R.string.dados_cadastrais);
            btnRegistrar.setText(R.string.atualizar_dados);
            configuraEdicao();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow simply closes the screen without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks every field for registration, requiring all of them. Each check runs even after an
     * earlier one fails, so every wrong field shows its error at once, and continua records
     * whether any failed.
     */
    private void inciaRegistro() {
        boolean continua = true;
        // Returns null when the text is not a valid dd/mm/yyyy date, which the birth date check
        // below treats as an error.
        Date dataNascimento = DateUtils.Companion.validaDataDdMmAaaa(editTextNascimento.getText().toString());
        // CNPJ, phone and CPF are checked and sent as digits only, while the birth date is sent as
        // the masked text.
        String cnpj = StringUtils.INSTANCE.removeNaoNumericos(editTextCNPJ.getText().toString());
        String telefone = StringUtils.INSTANCE.removeNaoNumericos(editTextTelefone.getText().toString());
        String cpf = StringUtils.INSTANCE.removeNaoNumericos(editTextCPF.getText().toString());

        // Clearing the error on success matters because errors from a previous attempt otherwise
        // stay visible.
        if (TextUtils.isEmpty(editTextNome.getText().toString())) {
            continua = false;
            textInputLayoutNome.setError(getString(R.string.houveram_erros_nome_nulo));
        } else {
            textInputLayoutNome.setError(null);
        }

        if (TextUtils.isEmpty(editTextRazaoSocial.getText().toString())) {
            continua = false;
            textInputLayoutRazaoSocial.setError(getString(R.string.houveram_erros_razao_social_nulo));
        } else {
            textInputLayoutRazaoSocial.setError(null);
        }

        if (TextUtils.isEmpty(cnpj)) {
            continua = false;
            textInputLayoutCNPJ.setError(getString(R.string.houveram_erros_cnpj_nulo));
        } else {
            if (StringUtils.INSTANCE.validaCNPJ(cnpj)) {
                textInputLayoutCNPJ.setError(null);
            } else {
                continua = false;
                textInputLayoutCNPJ.setError(getString(R.string.cnpj_invalido));
            }
        }

        if (TextUtils.isEmpty(telefone)) {
            continua = false;
            textInputLayoutTelefone.setError(getString(R.string.houveram_erros_telefone_nulo));
        } else {
            // Eight or nine digits is read as a number without its two-digit area code, so a
            // specific error asks for it. Ten or more passes, and one to seven digits is reported
            // as invalid.
            if (telefone.length() == 8 || telefone.length() == 9) {
                continua = false;
                textInputLayoutTelefone.setError(getString(R.string.ddd_obrigatorio));
            } else {
                if (telefone.length() >= 10) {
                    textInputLayoutTelefone.setError(null);
                } else {
                    continua = false;
                    textInputLayoutTelefone.setError(getString(R.string.telefone_invalido));
                }
            }
        }

        if (TextUtils.isEmpty(editTextSenha.getText().toString())) {
            continua = false;
            textInputLayoutSenha.setError(getString(R.string.houveram_erros_senha_nulo));
        } else {
            textInputLayoutSenha.setError(null);
        }

        if (TextUtils.isEmpty(editTextRepitaSenha.getText().toString())) {
            continua = false;
            textInputLayoutRepitaSenha.setError(getString(R.string.houveram_erros_repita_senha_nulo));
        } else {
            // Only reached when the repeat field is non-empty, so this condition always holds. The
            // two password texts must be identical.
            if (!TextUtils.isEmpty(editTextRepitaSenha.getText().toString())) {
                if (editTextSenha.getText().toString().equals(editTextRepitaSenha.getText().toString())) {
                    textInputLayoutRepitaSenha.setError(null);
                } else {
                    continua = false;
                    textInputLayoutRepitaSenha.setError(getString(R.string.houveram_erros_senhas_nao_iguais));
                }
            }
        }

        if (TextUtils.isEmpty(editTextEmail.getText().toString())) {
            continua = false;
            textInputLayoutEmail.setError(getString(R.string.houveram_erros_email_nulo));
        } else {
            if (!TextUtils.isEmpty(editTextEmail.getText().toString())) {
                if (StringUtils.INSTANCE.validaEmail(editTextEmail.getText().toString())) {
                    textInputLayoutEmail.setError(null);
                } else {
                    continua = false;
                    textInputLayoutEmail.setError(getString(R.string.houveram_erros_email_invalido));
                }
            }
        }

        if (TextUtils.isEmpty(cpf)) {
            continua = false;
            textInputLayoutCPF.setError(getString(R.string.houveram_erros_cpf_nulo));
        } else {
            if (StringUtils.INSTANCE.validaCPF(cpf)) {
                textInputLayoutCPF.setError(null);
            } else {
                continua = false;
                textInputLayoutCPF.setError(getString(R.string.cpf_invalido));
            }
        }

        // Rejects an unparseable date and any date later than the current moment.
        if (dataNascimento == null || new Date().before(dataNascimento)) {
            continua = false;
            textInputLayoutNascimento.setError(getString(R.string.data_invalida_dd_mm_aaaa));
        } else {
            textInputLayoutNascimento.setError(null);
        }

        if (continua) {
            // The argument order is a contract with RegistraClienteAsync.doInBackground, which
            // reads fields by index 0 to 7.
            new RegistraClienteAsync().execute(
                    editTextNome.getText().toString(),
                    editTextRazaoSocial.getText().toString(),
                    cnpj,
                    telefone,
                    editTextEmail.getText().toString(),
                    editTextSenha.getText().toString(),
                    cpf,
                    editTextNascimento.getText().toString()
            );
        }

    }

    /**
     * Edit-mode validation. Every check is skipped for a disabled field, which configuraEdicao
     * disables when it came pre-filled, so only fields the user may still type in are required and
     * checked. Password fields are not checked here.
     */
    private void inciaEdicao() {
        boolean continua = true;
        Date dataNascimento = DateUtils.Companion.validaDataDdMmAaaa(editTextNascimento.getText().toString());
        String cnpj = StringUtils.INSTANCE.removeNaoNumericos(editTextCNPJ.getText().toString());
        String telefone = StringUtils.INSTANCE.removeNaoNumericos(editTextTelefone.getText().toString());
        String cpf = StringUtils.INSTANCE.removeNaoNumericos(editTextCPF.getText().toString());

        if (TextUtils.isEmpty(cnpj) && editTextCNPJ.isEnabled()) {
            continua = false;
            textInputLayoutCNPJ.setError(getString(R.string.houveram_erros_cnpj_nulo));
        } else {
            // A disabled CNPJ field passes even though the validator is not consulted for it. An
            // enabled one must be valid, since the empty case was handled above.
            if (StringUtils.INSTANCE.validaCNPJ(cnpj) || !editTextCNPJ.isEnabled()) {
                textInputLayoutCNPJ.setError(null);
            } else {
                continua = false;
                textInputLayoutCNPJ.setError(getString(R.string.cnpj_invalido));
            }
        }

        if (TextUtils.isEmpty(editTextRazaoSocial.getText().toString()) && editTextRazaoSocial.isEnabled()) {
            continua = false;
            textInputLayoutRazaoSocial.setError(getString(R.string.houveram_erros_razao_social_nulo));
        } else {
            textInputLayoutRazaoSocial.setError(null);
        }

        if (TextUtils.isEmpty(editTextNome.getText().toString()) && editTextNome.isEnabled()) {
            continua = false;
            textInputLayoutNome.setError(getString(R.string.houveram_erros_nome_nulo));
        } else {
            textInputLayoutNome.setError(null);
        }

        if (TextUtils.isEmpty(telefone) && editTextTelefone.isEnabled()) {
            continua = false;
            textInputLayoutTelefone.setError(getString(R.string.houveram_erros_telefone_nulo));
        } else {
            if ((telefone.length() == 8 || telefone.length() == 9) && editTextTelefone.isEnabled()) {
                continua = false;
                textInputLayoutTelefone.setError(getString(R.string.ddd_obrigatorio));
            } else {
                if (telefone.length() >= 10 || !editTextTelefone.isEnabled()) {
                    textInputLayoutTelefone.setError(null);
                } else {
                    continua = false;
                    textInputLayoutTelefone.setError(getString(R.string.telefone_invalido));
                }
            }
        }

        if (TextUtils.isEmpty(editTextEmail.getText().toString()) && editTextEmail.isEnabled()) {
            continua = false;
            textInputLayoutEmail.setError(getString(R.string.houveram_erros_email_nulo));
        } else {
            // An empty email reaching this branch can only belong to a disabled field, because an
            // empty enabled one is caught by the check above.
            if (TextUtils.isEmpty(editTextEmail.getText().toString())
                    || StringUtils.INSTANCE.validaEmail(editTextEmail.getText().toString()) || !editTextEmail.isEnabled()) {
                textInputLayoutEmail.setError(null);
            } else {
                continua = false;
                textInputLayoutEmail.setError(getString(R.string.houveram_erros_email_invalido));
            }
        }

        if (TextUtils.isEmpty(cpf) && editTextCPF.isEnabled()) {
            continua = false;
            textInputLayoutCPF.setError(getString(R.string.houveram_erros_cpf_nulo));
        } else {
            if (StringUtils.INSTANCE.validaCPF(cpf) || !editTextCPF.isEnabled()) {
                textInputLayoutCPF.setError(null);
            } else {
                continua = false;
                textInputLayoutCPF.setError(getString(R.string.cpf_invalido));
            }
        }

        // Same date rule as registration, applied only while the field is editable.
        if ((dataNascimento == null || new Date().before(dataNascimento)) && editTextNascimento.isEnabled()) {
            continua = false;
            textInputLayoutNascimento.setError(getString(R.string.data_invalida_dd_mm_aaaa));
        } else {
            textInputLayoutNascimento.setError(null);
        }

        if (continua) {
            // Adds the two ids after the eight fields registration sends, as indices 8 and 9 for
            // EditaClienteAsync. The password value is taken from the hidden, disabled field.
            new EditaClienteAsync().execute(
                    editTextNome.getText().toString(),
                    editTextRazaoSocial.getText().toString(),
                    cnpj,
                    telefone,
                    editTextEmail.getText().toString(),
                    editTextSenha.getText().toString(),
                    cpf,
                    editTextNascimento.getText().toString(),
                    Integer.toString(idUsuario),
                    Integer.toString(idPessoa)
            );
        }
    }

    /**
     * Fills the form from the intent extras in edit mode. Every field that ends up non-empty is
     * disabled and dimmed so it cannot be changed, and password entry is removed.
     */
    private void configuraEdicao() {
        if (getIntent().hasExtra("id_usuario")) {
            idUsuario = getIntent().getIntExtra("id_usuario", 0);
        }

        if (getIntent().hasExtra("id_pessoa")) {
            idPessoa = getIntent().getIntExtra("id_pessoa", 0);
        }

        if (getIntent().hasExtra("cnpj")) {
            // The CNPJ and CPF are formatted before setText, and setText also runs through the
            // mask watcher. The watcher sees a longer digit string than its empty history and
            // writes the masked form again.
            editTextCNPJ.setText(StringUtils.INSTANCE.formatCPFouCNPJ(getIntent().getStringExtra("cnpj")));

            // Disables only when text actually arrived. An empty or missing value leaves the field
            // editable, and inciaEdicao then requires it.
            if (!TextUtils.isEmpty(editTextCNPJ.getText().toString())) {
                editTextCNPJ.setEnabled(false);
                textInputLayoutCNPJ.setAlpha(0.4f);
            }
        }

        if (getIntent().hasExtra("razao_social")) {
            editTextRazaoSocial.setText(getIntent().getStringExtra("razao_social"));

            if (!TextUtils.isEmpty(editTextRazaoSocial.getText().toString())) {
                editTextRazaoSocial.setEnabled(false);
                textInputLayoutRazaoSocial.setAlpha(0.4f);
            }
        }

        if (getIntent().hasExtra("nome")) {
            editTextNome.setText(getIntent().getStringExtra("nome"));

            if (!TextUtils.isEmpty(editTextNome.getText().toString())) {
                editTextNome.setEnabled(false);
                textInputLayoutNome.setAlpha(0.4f);
            }
        }

        if (getIntent().hasExtra("telefone")) {
            editTextTelefone.setText(StringUtils.INSTANCE.formataTelefone(getIntent().getStringExtra("telefone")));

            if (!TextUtils.isEmpty(editTextTelefone.getText().toString())) {
                editTextTelefone.setEnabled(false);
                textInputLayoutTelefone.setAlpha(0.4f);
            }
        }

        if (getIntent().hasExtra("email")) {
            editTextEmail.setText(getIntent().getStringExtra("email"));

            if (!TextUtils.isEmpty(editTextEmail.getText().toString())) {
                editTextEmail.setEnabled(false);
                textInputLayoutEmail.setAlpha(0.4f);
            }
        }

        if (getIntent().hasExtra("cpf")) {
            editTextCPF.setText(StringUtils.INSTANCE.formatCPFouCNPJ(getIntent().getStringExtra("cpf")));

            if (!TextUtils.isEmpty(editTextCPF.getText().toString())) {
                editTextCPF.setEnabled(false);
                textInputLayoutCPF.setAlpha(0.4f);
            }
        }

        if (getIntent().hasExtra("data_nascimento")) {
            editTextNascimento.setText(getIntent().getStringExtra("data_nascimento"));

            if (!TextUtils.isEmpty(editTextNascimento.getText().toString())) {
                editTextNascimento.setEnabled(false);
                textInputLayoutNascimento.setAlpha(0.4f);
            }
        }

        // GONE removes the password rows from the layout. Disabling them also keeps them out of
        // any isEnabled-based checks.
        textInputLayoutSenha.setVisibility(View.GONE);
        editTextSenha.setEnabled(false);
        textInputLayoutRepitaSenha.setVisibility(View.GONE);
        editTextRepitaSenha.setEnabled(false);
    }

    @Override
    protected void onPause() {
        // Hides the soft keyboard when the screen loses the foreground. A focused view is needed
        // for its window token.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(ActivityRegistroCliente.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        super.onPause();
    }

    /**
     * Shows a message with a caller-given title and a single dismiss button that only closes the
     * dialog.
     */
    private void alert(String titulo, String mensagem) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(titulo);
        alert.setMessage(mensagem);
        alert.setPositiveButton(R.string.entendido, null);
        alert.create().show();
    }

    /**
     * Same as the other alert, with the fixed attention title. The task callbacks use this form to
     * report DAO errors.
     */
    private void alert(String mensagem) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.atencao);
        alert.setMessage(mensagem);
        alert.setPositiveButton(R.string.entendido, null);
        alert.create().show();
    }

    /**
     * Sends the edited data to UsuarioDAO.preencheDados on a background thread while a progress
     * dialog blocks the screen.
     */
    private class EditaClienteAsync extends AsyncTask<String, Void, String> {

        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the main
         * thread after the background work ends.
         */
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
            // Parses back the ids that inciaEdicao turned into strings. They are always digit
            // strings built by Integer.toString.
            int idUsuario = Integer.parseInt(strings[8]);
            int idPessoa = Integer.parseInt(strings[9]);

            tm = UsuarioDAO.preencheDados(getApplicationContext(), nome, razaoSocial, cnpj, telefone, email, senha, cpf, dataNascimento, "", idUsuario, idPessoa, true, false);

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be dismissed by the user, so the screen stays blocked until
            // onPostExecute dismisses it.
            progressDialog = new ProgressDialog(ActivityRegistroCliente.this);
            progressDialog.setTitle(R.string.aguarde);
            progressDialog.setMessage(getString(R.string.registrando_usuario));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // A code above zero is treated as failure. The user sees mensagem, and
            // mensagemDesenvolvedor goes only to the log when present.
            if (tm.getCodigo() > 0) {
                alert(tm.getMensagem());

                if (!TextUtils.isEmpty(tm.getMensagemDesenvolvedor())) {
                    Log.e("[ERRO]", tm.getMensagemDesenvolvedor());
                }
            } else {
                // RESULT_OK tells the calling activity the update succeeded before this screen
                // closes.
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Registration counterpart of EditaClienteAsync. It reads the eight validated values by index
     * and passes them to UsuarioDAO.insertCliente.
     */
    private class RegistraClienteAsync extends AsyncTask<String, Void, String> {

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

            // The result is kept in tm, and onPostExecute uses it to decide between an alert and
            // closing with RESULT_OK.
            tm = UsuarioDAO.insertCliente(getApplicationContext(), nome, razaoSocial, cnpj, telefone, email, senha, cpf, dataNascimento);

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ActivityRegistroCliente.this);
            progressDialog.setTitle(R.string.aguarde);
            progressDialog.setMessage(getString(R.string.registrando_usuario));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Uses the same rule as the edit task: codes above zero are errors shown to the user.
            // Anything else counts as success and closes the screen.
            if (tm.getCodigo() > 0) {
                alert(tm.getMensagem());

                if (!TextUtils.isEmpty(tm.getMensagemDesenvolvedor())) {
                    Log.e("[ERRO]", tm.getMensagemDesenvolvedor());
                }
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }
    }
}
