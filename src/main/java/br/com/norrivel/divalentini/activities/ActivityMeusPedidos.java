/*
 * Android screen that lists the logged-in client's orders in a paged list, with a filter dialog by
 * store, status and period. onCreate builds the list and starts the profile load, and a successful
 * profile load then starts the order-list and order-total loads. Scrolling to the bottom fetches
 * the next page, and the search menu item opens a dialog that loads the client's stores.
 * Confirming that dialog rewrites the shared filter fields lojas, status and periodo and reloads
 * both list and totals. Each background task reads these activity fields plus perfil, so the
 * profile must load before any order request.
 */
package br.com.norrivel.divalentini.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.componentes.RecyclerViewAdapterMeusPedidos;
import br.com.norrivel.divalentini.dao.EmpresaDAO;
import br.com.norrivel.divalentini.dao.PedidoDAO;
import br.com.norrivel.divalentini.dao.UsuarioDAO;
import br.com.norrivel.divalentini.helper.Keys;
import br.com.norrivel.divalentini.helper.TranslateMessage;
import br.com.norrivel.divalentini.model.Empresa;
import br.com.norrivel.divalentini.model.Pedido;
import br.com.norrivel.divalentini.model.Perfil;
import br.com.norrivel.divalentini.model.TotalPedidos;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ActivityMeusPedidos extends AppCompatActivity {
// ------------------------->ATRIBUTOS<----------------------------------------

    //Componentes
    private RecyclerView recycleViewMeusPedidos;
    private TextView textViewMensagemMeusPedidos;
    private FrameLayout containerMeusPedidos;
    private ProgressBar progressBarMeusPedidos;
    //Adapter
    private RecyclerViewAdapterMeusPedidos adapter;
    //Filtros
    private List<Empresa> lojas = new ArrayList<>();
    /**
     * Keyed by each checkbox's position inside linearLayoutStatus, not by a status code. It stays
     * null until a filter is first confirmed, and while null every request sends an empty status
     * array.
     */
    private SparseBooleanArray status;
    /**
     * Last page shown: reset to 1 by each full reload and advanced only after a next-page request
     * succeeds.
     */
    private int pagina = 1;
    /**
     * Period index 0 to 3, mapped both ways to the four radio buttons in the filter dialog; 0 is
     * the default.
     */
    private int periodo = 0;
    private List<Pedido> pedidos;
    //Utils
    private boolean carregandoAddScrolll = false;
    /**
     * Profile name sent with every order request, set to "" when the profile has no name.
     */
    private String perfil;

// -------------------------->Lifecycle<--------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meus_pedidos);

        // Configurando a ToolBar
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Recupera os componetes da tela
        textViewMensagemMeusPedidos = (TextView) findViewById(R.id.textViewMensagemMeusPedidos);
        progressBarMeusPedidos = (ProgressBar) findViewById(R.id.progressBarMeusPedidos);
        containerMeusPedidos = (FrameLayout) findViewById(R.id.containerMeusPedidos);

        // Monta e configura o recyleview da tela meus pedidos
        recycleViewMeusPedidos = (RecyclerView) findViewById(R.id.recycleViewMeusPedidos);
        recycleViewMeusPedidos.setHasFixedSize(true);
        // Final because the scroll listener below reads item counts and positions from it.
        final LinearLayoutManager linearLayoutManagerMeusPedidos = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);
        recycleViewMeusPedidos.setLayoutManager(linearLayoutManagerMeusPedidos);

        // Monta o adapter do recycleview da tela meusPedidos e instancia o click
        adapter = new RecyclerViewAdapterMeusPedidos(pedidos, ActivityMeusPedidos.this, true);
        adapter.setItemClickListener(new RecyclerViewAdapterMeusPedidos.OnItemClickListener() {
            @Override
            public void onItemClick(Pedido pedido) {

                Intent intent = new Intent(ActivityMeusPedidos.this, ActivityPedidoDetalhes.class);
                // Only the order's identifier is passed; the details screen reads it under the
                // "idPedido" key.
                intent.putExtra("idPedido", pedido.getPedido());
                startActivity(intent);

            }
        });
        recycleViewMeusPedidos.setAdapter(adapter);

        //Chama carregar pedidos quando for realizar o scroll até a posição final
        recycleViewMeusPedidos.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Kept as listener fields and overwritten on every scroll callback.
            int pastVisiblesItems, visibleItemCount, totalItemCount;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Checa se foi feito um scroll para baixo
                if (dy > 0) {
                    visibleItemCount = recyclerView.getChildCount();
                    totalItemCount = linearLayoutManagerMeusPedidos.getItemCount();
                    pastVisiblesItems = linearLayoutManagerMeusPedidos.findFirstVisibleItemPosition();

                    if (carregandoAddScrolll) {
                        // Fires when the last visible row reaches the end of the adapter, e.g. 8
                        // visible rows starting at position 22 of 30 items gives 30 >= 30. Because
                        // the task clears carregandoAddScrolll before running, later scroll events
                        // do nothing until the page arrives.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            CarregaMaisPedidosAsync carregaMaisPedidos = new CarregaMaisPedidosAsync();
                            carregaMaisPedidos.execute("");
                        }
                    }
                }
            }
        });

        //Adiciona divisoria no recyleview
        DividerItemDecoration dividerItemDecoration;
        dividerItemDecoration = new DividerItemDecoration(recycleViewMeusPedidos.getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.shape_divider));
        recycleViewMeusPedidos.addItemDecoration(dividerItemDecoration);

        //Inicia o processo async de carregar o perfil e, em seguida, os pedidos
        CarregaPerfilAsync carregaPerfilAsync = new CarregaPerfilAsync();
        // The profile loads first because its result, perfil, is sent with every order request
        // started afterwards.
        carregaPerfilAsync.execute("");

    }

    //Cria o menu de option
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Infla o menu; isso adiciona itens na action bar se estiver presente.
        this.getMenuInflater().inflate(R.menu.menu_meus_pedidos, menu);
        return super.onCreateOptionsMenu(menu);
    }

    //Esconde o teclado ao desfocar desta tela
    @Override
    protected void onPause() {
        escondeTeclado();
        super.onPause();
    }

    //Seta as acões do botão do menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The search button opens the filter dialog and loads stores, and home closes the screen.
        // Other items return true without reaching the superclass.
        switch (id){
            case R.id.btn_pesquisar:
                CarregaLojasAsync carregaLojasAsync = new CarregaLojasAsync();
                carregaLojasAsync.execute("");
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // ----------------------->CLASSES ASYNC <-----------------------------------

    private class CarregaPerfilAsync extends AsyncTask<String, Void, String>{
        private TranslateMessage translate;

        @Override
        protected String doInBackground(String... strings) {
            //Recupera o perfil do usuário
            translate = UsuarioDAO.getPerfil(getApplicationContext());

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the list and disables paging while the profile loads, leaving only the
            // progress bar visible.
            carregandoAddScrolll = false;
            recycleViewMeusPedidos.setVisibility(View.GONE);
            textViewMensagemMeusPedidos.setVisibility(View.GONE);
            progressBarMeusPedidos.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String s) {
            // A null result means no usable reply and shows a generic error. A positive codigo
            // means a failure whose user message is shown and whose developer message is logged.
            if(translate != null){
                if(translate.getCodigo() > 0){
                    textViewMensagemMeusPedidos.setText(translate.getMensagem());
                    textViewMensagemMeusPedidos.setVisibility(View.VISIBLE);
                    progressBarMeusPedidos.setVisibility(View.GONE);

                    if (!TextUtils.isEmpty(translate.getMensagemDesenvolvedor()))
                        Log.e("[ERRO]", translate.getMensagemDesenvolvedor());
                } else {

                    // On success the name is stored, then the list and totals loads start in
                    // parallel. Both read the same, not yet filtered, lojas and status fields.
                    Perfil perfil = (Perfil) translate.getObj();

                    ActivityMeusPedidos.this.perfil = perfil.getNome();

                    if (ActivityMeusPedidos.this.perfil == null)
                        ActivityMeusPedidos.this.perfil = "";

                    CarregaMeusPedidosAsync carregaMeusPedidos = new CarregaMeusPedidosAsync();
                    carregaMeusPedidos.execute("");

                    CarregaTotalPedidosAsync carregaTotalPedidos = new CarregaTotalPedidosAsync();
                    carregaTotalPedidos.execute("");
                }
            } else {
                textViewMensagemMeusPedidos.setText(getString(R.string.erro_processar_dados_servidor));
                textViewMensagemMeusPedidos.setVisibility(View.VISIBLE);
                progressBarMeusPedidos.setVisibility(View.GONE);
            }
            super.onPostExecute(s);
        }
    }

    //Carrega a modal com as lojas do cliente e habilita os filtros
    private class CarregaLojasAsync extends AsyncTask<String, Void, String> {
        /**
         * The dialog is built and shown in onPreExecute, before the stores arrive. onPostExecute
         * then fills in the store checkboxes and reveals the filter section in place of the
         * modal's progress bar.
         */
        private AlertDialog.Builder dialog;
        private ScrollView modalContent;
        private RadioGroup radioGroupPeriodo;
        private ProgressBar progressBarModalMeusPedidos;
        private RelativeLayout relativeLayoutFiltros;
        /**
         * Null until the stores load successfully, which is why the confirm handler checks for
         * null first.
         */
        private List<CheckBox> cbs;
        private CheckBox ckSelecionarLojas;
        private CompoundButton.OnCheckedChangeListener ckSelecionarLojasChangeListener;
        private TranslateMessage translate;

        @Override
        protected String doInBackground(String... strings) {
            SharedPreferences sharedPreferences = getSharedPreferences("properties_keys", Context.MODE_PRIVATE);
            // Falls back to -1 when no user id has been stored.
            int idCliente = sharedPreferences.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1);

            translate = EmpresaDAO.Companion.getLojas(getApplicationContext(), idCliente);

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //Instancia a modal dos filtros Lojas / Status / Período
            dialog = new AlertDialog.Builder(ActivityMeusPedidos.this);
            dialog.setTitle(R.string.filtrar_meus_pedidos);

            // Recuepar a view
            LayoutInflater li = getLayoutInflater();
            modalContent = (ScrollView) li.inflate(R.layout.fragment_modal_filtro_meus_pedidos, null);

            relativeLayoutFiltros = modalContent.findViewById(R.id.relativeLayoutFiltros);
            radioGroupPeriodo = modalContent.findViewById(R.id.radioGroupPeriodo);
            progressBarModalMeusPedidos = modalContent.findViewById(R.id.progressBarModalMeusPedidos);
            ckSelecionarLojas = modalContent.findViewById(R.id.ckSelecionarTodas);

            // Setting each store box here also fires that box's own listener, but those listeners
            // only react to unchecking.
            ckSelecionarLojasChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    for (CheckBox ck: cbs) {
                        ck.setChecked(checked);
                    }
                }
            };

            ckSelecionarLojas.setOnCheckedChangeListener(ckSelecionarLojasChangeListener);


            // Pre-selects the radio button matching the period from the last confirmed filter.
            switch (periodo){
                case 0:
                    ((RadioButton) radioGroupPeriodo.findViewById(R.id.radioButton6Meses)).setChecked(true);
                    break;
                case 1:
                    ((RadioButton) radioGroupPeriodo.findViewById(R.id.radioButtonAno)).setChecked(true);
                    break;
                case 2:
                    ((RadioButton) radioGroupPeriodo.findViewById(R.id.radioButton2Anos)).setChecked(true);
                    break;
                case 3:
                    ((RadioButton) radioGroupPeriodo.findViewById(R.id.radioButton5Anos)).setChecked(true);
                    break;
            }

            //Define a view da modal como scrollview
            dialog.setView(modalContent);

            //Configura o layout da modal
            dialog.setPositiveButton(R.string.filtrar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    boolean validaFiltro = false;

                    // The store checkboxes exist only after the stores have loaded.
                    if (cbs != null) {
                        for (CheckBox ck : cbs) {
                            if (ck.isChecked())
                                validaFiltro = true;
                        }
                    }

                    // At least one store is required. Otherwise the saved filters stay as they were.
                    if (!validaFiltro) {
                        alert(getString(R.string.nenhuma_loja_selecionada));
                        return;
                    }

                    // Cleared before rebuilding.
                    lojas.clear();

                    for (CheckBox ck : cbs) {
                        if (ck.isChecked()) {
                            lojas.add((Empresa) ck.getTag(R.id.obj));
                            validaFiltro = true;
                        }
                    }

                    // If no button is checked, getCheckedRadioButtonId returns -1, no case matches
                    // and periodo keeps its earlier value.
                    int radioId = radioGroupPeriodo.getCheckedRadioButtonId();
                    switch (radioId){
                        case R.id.radioButton6Meses:
                            periodo = 0;
                            break;
                        case R.id.radioButtonAno:
                            periodo = 1;
                            break;
                        case R.id.radioButton2Anos:
                            periodo = 2;
                            break;
                        case R.id.radioButton5Anos:
                            periodo = 3;
                            break;
                    }

                    // Rebuilt from scratch so a dialog with fewer status boxes leaves no stale
                    // keys behind.
                    if (status == null)
                        status = new SparseBooleanArray();
                    else
                        status.clear();

                    LinearLayout linearLayoutStatus = (LinearLayout) modalContent.findViewById(R.id.linearLayoutStatus);
                    // Each child of linearLayoutStatus is cast to CheckBox, so that layout must
                    // hold only checkboxes, in the order that defines their keys.
                    for (int i = 0; i < linearLayoutStatus.getChildCount(); i++) {
                        CheckBox checkBox = (CheckBox) linearLayoutStatus.getChildAt(i);
                        status.put(i, checkBox.isChecked());
                    }

                    // At least one store is required to reload.
                    if (validaFiltro) {
                        CarregaMeusPedidosAsync carregaMeusPedidos = new CarregaMeusPedidosAsync();
                        carregaMeusPedidos.execute("");

                        CarregaTotalPedidosAsync carregaTotalPedidos = new CarregaTotalPedidosAsync();
                        carregaTotalPedidos.execute("");
                    }else{
                        alert(getString(R.string.nenhuma_loja_selecionada));
                    }
                }
            });

            // Define o botão para cancelar na modal
            dialog.setNegativeButton(R.string.cancelar, null);

            //Cria a modal
            dialog.create();

            //Mostra na tela a modal
            dialog.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // On failure the modal content is hidden and the message is shown as a toast. The
            // dialog itself stays open with only its buttons.
            if(translate.getCodigo() > 0){
                modalContent.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), translate.getMensagem(), Toast.LENGTH_SHORT).show();

                if(!TextUtils.isEmpty(translate.getMensagemDesenvolvedor()))
                    Log.e("[ERRO]", translate.getMensagemDesenvolvedor());

            }else{

                // This local list shadows the activity's lojas field; the saved filter is reached
                // through ActivityMeusPedidos.this.lojas.
                List<Empresa> lojas = (ArrayList<Empresa>) translate.getObj();
                cbs = new ArrayList<>();
                LinearLayout linearLayoutLojas = modalContent.findViewById(R.id.linearLayoutLojas);

                //CheckBoxes das lojas
                for (Empresa loja : lojas) {
                    CheckBox ck = new CheckBox(getApplicationContext());
                    ck.setText(loja.getRazaoSocial() + "\n" + loja.getCnpj());
                    ck.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                    ck.setTag(R.id.obj, loja);
                    ck.setPadding(0, 5, 0, 5);

                    //Altera a cor do checkbox
                    int[][] states = new int[][]{
                            new int[]{android.R.attr.state_checked}, // marcado
                            new int[]{}, // demais estados
                    };

                    int[] colors = new int[]{
                            ContextCompat.getColor(getApplicationContext(),R.color.colorAccent),
                            ContextCompat.getColor(getApplicationContext(),R.color.colorAccent)
                    };

                    ColorStateList myList = new ColorStateList(states, colors);

                    CompoundButtonCompat.setButtonTintList(ck, myList);

                    // With a single store, that store is always pre-checked.
                    if (lojas.size() == 1)
                        ck.setChecked(true);

                    // After a confirmed filter, only stores whose id appears in it start checked.
                    // Before any filter, every store starts checked.
                    if (ActivityMeusPedidos.this.lojas.size() > 0) {

                        for (Empresa filtro : ActivityMeusPedidos.this.lojas) {
                            if (filtro.getId() == loja.getId())
                                ck.setChecked(true);
                        }

                    } else {
                        ck.setChecked(true);
                    }

                    ck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

                            // Unchecking any store clears select-all. Its listener is detached
                            // around setChecked(false) so the change does not cascade and uncheck
                            // every other store.
                            if (!checked) {
                                if (ckSelecionarLojas.isChecked()) {
                                    ckSelecionarLojas.setOnCheckedChangeListener(null);
                                    ckSelecionarLojas.setChecked(false);
                                    ckSelecionarLojas.setOnCheckedChangeListener(ckSelecionarLojasChangeListener);
                                }
                            }

                        }
                    });

                    cbs.add(ck);
                    linearLayoutLojas.addView(ck);
                }

                // Counts the checked stores; if all of them are checked, e.g. 3 of 3, select-all
                // is ticked, which re-checks boxes that are already checked.
                int loj = 0;

                for (CheckBox ck : cbs)
                    if (ck.isChecked())
                        loj++;

                if (cbs.size() == loj) {
                    ckSelecionarLojas.setChecked(true);
                }

                // Restores the saved status boxes by position, skipping positions beyond the saved
                // size. With no saved status, every status box starts checked.
                if (status != null && status.size() > 0) {

                    LinearLayout linearLayoutStatus = (LinearLayout) modalContent.findViewById(R.id.linearLayoutStatus);
                    for (int i = 0; i < linearLayoutStatus.getChildCount(); i++) {
                        CheckBox checkBox = (CheckBox) linearLayoutStatus.getChildAt(i);
                        if (status.size() > i)
                            checkBox.setChecked(status.get(i));
                    }
                } else {
                    LinearLayout linearLayoutStatus = (LinearLayout) modalContent.findViewById(R.id.linearLayoutStatus);
                    for (int i = 0; i < linearLayoutStatus.getChildCount(); i++) {
                        CheckBox checkBox = (CheckBox) linearLayoutStatus.getChildAt(i);
                        checkBox.setChecked(true);
                    }
                }

                //Mostra os componentes
                relativeLayoutFiltros.setVisibility(View.VISIBLE);
                progressBarModalMeusPedidos.setVisibility(View.GONE);
            }

        }
    }

    //Carrega os pedidos dos cliente
    private class CarregaMeusPedidosAsync extends AsyncTask<String, Void, String> {
        private TranslateMessage translate;

        @Override
        protected String doInBackground(String... strings) {

            //Recupera o id do cliente
            SharedPreferences sharedPreferences = getSharedPreferences("properties_keys", Context.MODE_PRIVATE);
            int idCliente = sharedPreferences.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1);

            // It is empty until a filter is confirmed.
            int[] idsLojas = new int[lojas.size()];

            for (int i = 0; i < lojas.size(); i++)
                idsLojas[i] = lojas.get(i).getId();

            // Each checked position i becomes code i + 1 and each unchecked one stays 0, e.g.
            // saved {0:true, 1:false, 2:true} sends [1, 0, 3].
            int[] statusFiltro = new int[0];

            if (status != null) {
                statusFiltro = new int[status.size()];

                for (int i = 0; i < status.size(); i++)
                    if (status.get(i))
                        statusFiltro[i] = i + 1;
            }

            // A full reload always starts again from page 1, so later scroll loads continue from
            // page 2.
            pagina = 1;

            //Recupera os pedidos
            translate = PedidoDAO.Companion.getPedidosClientes(getApplicationContext(), idCliente, pagina, periodo, idsLojas, statusFiltro, perfil);

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            carregandoAddScrolll = false;
            recycleViewMeusPedidos.setVisibility(View.GONE);
            textViewMensagemMeusPedidos.setVisibility(View.GONE);
            progressBarMeusPedidos.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String s) {

            if (translate.getCodigo() > 0) {
                textViewMensagemMeusPedidos.setText(translate.getMensagem());
                textViewMensagemMeusPedidos.setVisibility(View.VISIBLE);
                progressBarMeusPedidos.setVisibility(View.GONE);

                if (!TextUtils.isEmpty(translate.getMensagemDesenvolvedor()))
                    Log.e("[ERRO]", translate.getMensagemDesenvolvedor());

            } else {
                // This list becomes the adapter's own list, so appends made by the next-page task
                // through adapter.pedidos also grow pedidos.
                pedidos = (List<Pedido>) translate.getObj();

                // The new list replaces the adapter's data in one step, the view jumps back to the
                // top, and only now is paging re-enabled.
                if (pedidos.size() > 0) {
                    adapter.pedidos = pedidos;
                    adapter.notifyDataSetChanged();
                    recycleViewMeusPedidos.scrollToPosition(0);
                    carregandoAddScrolll = true;

                    progressBarMeusPedidos.setVisibility(View.GONE);
                    recycleViewMeusPedidos.setVisibility(View.VISIBLE);
                } else {
                    // With no orders, carregandoAddScrolll stays false, so scrolling cannot
                    // request further pages.
                    textViewMensagemMeusPedidos.setText(getText(R.string.nenhum_pedido_encontrado));
                    textViewMensagemMeusPedidos.setVisibility(View.VISIBLE);
                    progressBarMeusPedidos.setVisibility(View.GONE);
                }
            }

            super.onPostExecute(s);
        }
    }

    //Carregar mais pedidos na lista
    private class CarregaMaisPedidosAsync extends AsyncTask<String, Void, String> {
        private TranslateMessage translate;

        @Override
        protected String doInBackground(String... strings) {

            //Recupera o id do cliente
            SharedPreferences sharedPreferences = getSharedPreferences("properties_keys", Context.MODE_PRIVATE);
            int idCliente = sharedPreferences.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1);

            int[] idsLojas = new int[lojas.size()];

            for (int i = 0; i < lojas.size(); i++)
                idsLojas[i] = lojas.get(i).getId();

            int[] statusFiltro = new int[0];

            if (status != null) {
                statusFiltro = new int[status.size()];

                for (int i = 0; i < status.size(); i++)
                    if (status.get(i))
                        statusFiltro[i] = i + 1;
            }

            //Recupera a próxima página de pedidos
            translate = PedidoDAO.Companion.getPedidosClientes(getApplicationContext(), idCliente, (pagina + 1), periodo, idsLojas, statusFiltro, perfil);

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            carregandoAddScrolll = false;
            progressBarMeusPedidos.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String s) {

            if (translate.getCodigo() > 0) {
                // On failure paging stays disabled, since carregandoAddScrolll is not set back to
                // true, until a full reload re-enables it.
                progressBarMeusPedidos.setVisibility(View.GONE);

                if (!TextUtils.isEmpty(translate.getMensagemDesenvolvedor()))
                    Log.e("[ERRO]", translate.getMensagemDesenvolvedor());
            } else {
                List<Pedido> novosPedidos = (List<Pedido>) translate.getObj();

                // Read before addAll. Because pedidos is the adapter's list and the header takes
                // row 0, this is where the new rows begin; for example, 20 existing orders plus 10
                // new ones inserts at rows 21 through 30.
                int start = pedidos.size() + 1;

                // Advanced only here, after a successful reply, so the next scroll asks for the
                // following page.
                pagina = pagina + 1;

                adapter.pedidos.addAll(novosPedidos);
                adapter.notifyItemRangeInserted(start, novosPedidos.size());
                // Row 0 is refreshed as well as the inserted range, because the header is drawn
                // from adapter data.
                adapter.notifyItemChanged(0);

                progressBarMeusPedidos.setVisibility(View.GONE);
                carregandoAddScrolll = true;
            }

            super.onPostExecute(s);
        }
    }

    //Carregar o totalPedidos dos cliente
    private class CarregaTotalPedidosAsync extends AsyncTask<String, Void, String> {
        private TranslateMessage translate;

        @Override
        protected String doInBackground(String... strings) {

            //Recupera o id do cliente
            SharedPreferences sharedPreferences = getSharedPreferences("properties_keys", Context.MODE_PRIVATE);
            int idCliente = sharedPreferences.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1);

            int[] idsLojas = new int[lojas.size()];

            for (int i = 0; i < lojas.size(); i++)
                idsLojas[i] = lojas.get(i).getId();

            int[] statusFiltro = new int[0];

            if (status != null) {
                statusFiltro = new int[status.size()];

                for (int i = 0; i < status.size(); i++)
                    if (status.get(i))
                        statusFiltro[i] = i + 1;
            }

            //Recupera o total de pedidos
            translate = PedidoDAO.Companion.getTotalPedidosClientes(getApplicationContext(), idCliente, periodo, idsLojas, statusFiltro, perfil);

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Totals are reset to zero count and zero amount before the request. No notify is sent
            // here, so the header shows this only when row 0 is next rebound.
            adapter.totalPedidos = new TotalPedidos(0,new BigDecimal(0));
        }

        @Override
        protected void onPostExecute(String s) {

            if (translate.getCodigo() > 0) {
                // On failure the previous total is kept in the adapter and the error is only
                // logged, with nothing shown to the user.
                if (!TextUtils.isEmpty(translate.getMensagemDesenvolvedor()))
                    Log.e("[ERRO]", translate.getMensagemDesenvolvedor());
            } else {
                adapter.totalPedidos = (TotalPedidos) translate.getObj();
                // Only the header row is redrawn, because the totals feed row 0 alone.
                adapter.notifyItemChanged(0);
            }

            super.onPostExecute(s);
        }
    }

// -------------------------->Metodos<----------------------------------------

    private void escondeTeclado() {
        // Called from onPause, so a keyboard opened on this screen does not stay visible after
        // leaving it; nothing happens when no view has focus.
        View focusedView = this.getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            try {
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //Alerta
    private void alert(String mgs) {
        // Shared by the filter dialog to report a missing store selection; the single button just
        // closes the alert.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this); // Cria a instancia do alert
        dialog.setTitle(R.string.atencao);
        dialog.setMessage(mgs);

        dialog.setPositiveButton(R.string.entendido, null);
        dialog.create().show(); // Cria e mostra o alert
    }
}
