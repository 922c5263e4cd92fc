/*
 * Runs the app's main screen: a toolbar with cart, points, search and account actions over a
 * five-tab ViewPager of home, services, categories, wishlist and profile fragments. Shared
 * preferences under "properties_keys" supply the user id, admin flags and feature list that decide
 * which toolbar actions show on which tab. A Handler re-runs a background task every 10 seconds
 * whose result is split between the home and services tabs and the points badge, while EventBus
 * messages keep the wishlist and cart badges current. Menu items stay null until the options menu
 * is inflated, so every later visibility change goes through safe calls, and a one-time version
 * check on creation can show an update alert.
 */
package br.com.norrivel.divalentini.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.busevent.AtualizaCarrinho
import br.com.norrivel.divalentini.busevent.AtualizaFavorito
import br.com.norrivel.divalentini.dao.AtualizacoesDAO
import br.com.norrivel.divalentini.dao.CarrinhoDao
import br.com.norrivel.divalentini.dao.UsuarioDAO
import br.com.norrivel.divalentini.extensions.NumberExtensions.toPx
import br.com.norrivel.divalentini.fragments.FragmentCategorias
import br.com.norrivel.divalentini.fragments.FragmentDesejos
import br.com.norrivel.divalentini.fragments.FragmentHome
import br.com.norrivel.divalentini.fragments.FragmentPerfil
import br.com.norrivel.divalentini.fragments.FragmentServicos
import br.com.norrivel.divalentini.helper.Dispositivo
import br.com.norrivel.divalentini.helper.Keys
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.Atualizacoes

import com.google.android.material.tabs.TabLayout

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.activity_tab_main.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray

/**
 * Fragments are reached by tab position (0 home, 1 services, 2 categories, 3 wishlist, 4 profile),
 * so the order of the adicionar calls in onCreate must match every cast made through
 * abasAdapter.getItem.
 */
class ActivityTabMain : AppCompatActivity() {
    /**
     * Set by verificaFuncionalidades when the feature list contains CONSULTA_PRODUTO; it drives
     * the visibility of btnPesquisar on every tab except the profile tab.
     */
    private var consultarPontos: Boolean = false
    /**
     * Set by verificaFuncionalidades when the feature list contains REGISTRO_PONTOS; it drives the
     * visibility of btnPontos on every tab except the profile tab.
     */
    private var registrarPontos: Boolean = false
    /**
     * First character of the stored "perfil" preference, or 'V' when that preference is absent.
     */
    private var perfil: Char = 'V'
    /**
     * Stored user id, or -1 when none is saved; the update task reads it from a background thread.
     */
    private var idUsuario: Int = 0
    /**
     * Non-null only while the activity is alive; onDestroy sets it to null, which is the signal
     * the repeating runnable checks before rescheduling itself.
     */
    private var timerAtualizacoes: Handler? = null
    /**
     * Last points total received from the update task; it is shown in the toolbar badge and in the
     * points popup.
     */
    private var qtdPontos: Int = 0
    /**
     * Null until onCreateOptionsMenu runs, and the update task can finish before that, so writes
     * to it use safe calls.
     */
    private var textPontosItemCount: TextView? = null
    private var textViewPontosPopupWindow: TextView?=null
    /**
     * Assigned in onCreateOptionsMenu; atualizaQtdSacola reads it directly, so it must not run
     * before the menu exists or it throws UninitializedPropertyAccessException.
     */
    private lateinit var textCartItemCount: TextView

    private lateinit var abasAdapter: AbasAdapter
    /**
     * All menu item references are null until onCreateOptionsMenu inflates the menu, so tab
     * listeners and tasks that run earlier leave visibility unchanged.
     */
    var btnPesquisar: MenuItem? = null
    var btnPontos: MenuItem? = null
    var btnCarrinho: MenuItem? = null
    var btnSalvar: MenuItem? = null
    var btnAlterarSenha: MenuItem? = null
    var btnDesativarConta: MenuItem? = null

    var btnTrocarUsuario: MenuItem? = null

    private var popupWindowPontos: PopupWindow? = null
    private var btnResgatar: Button? = null
    /**
     * Request code for the cart screen; onActivityResult switches to the categories tab when the
     * cart returns RESULT_OK.
     */
    private val RESULT_CARRINHO = 234

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tab_main)

        val prefs = getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

        // Only the first character of the stored profile string is kept.
        perfil = prefs.getString("perfil", "V")?.get(0) ?: 'V'

        idUsuario = prefs.getInt(Keys.USUARIO.ID_USUARIO, -1)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Registers the two onBusMessage subscribers; onDestroy unregisters them so the bus stops
        // holding this activity.
        EventBus.getDefault().register(this)

        // Tab positions follow insertion order here, and the icon, color and cast code below all
        // assume this exact order.
        abasAdapter = AbasAdapter(supportFragmentManager)
        abasAdapter.adicionar(FragmentHome.newInstance(), getString(R.string.para_voce))
        abasAdapter.adicionar(FragmentServicos.newInstance(), getString(R.string.servicos))
        abasAdapter.adicionar(FragmentCategorias.newInstance(), getString(R.string.pedido))
        abasAdapter.adicionar(FragmentDesejos.newInstance(), getString(R.string.desejos))
        abasAdapter.adicionar(FragmentPerfil.newInstance(idUsuario), getString(R.string.perfil))

        // Setting the limit to the tab count keeps all five fragments attached, so the reload and
        // update calls made on them through getItem reach live fragments.
        viewPagerContainerHome.offscreenPageLimit = abasAdapter.count
        viewPagerContainerHome.adapter = abasAdapter
        tabContainerHome.setupWithViewPager(viewPagerContainerHome)

        tabContainerHome.getTabAt(0)?.setIcon(R.drawable.ic_para_voce)
        tabContainerHome.getTabAt(1)?.setIcon(R.drawable.ic_servicos_menu)
        tabContainerHome.getTabAt(2)?.setIcon(R.drawable.ic_telha)
        tabContainerHome.getTabAt(3)?.setIcon(R.drawable.ic_favorite_border_menu_24dp)
        tabContainerHome.getTabAt(4)?.setIcon(R.drawable.ic_perfil_menu)

        val tabIconColor = ContextCompat.getColor(applicationContext, R.color.colorAccent)
        val tabIconColorAtenuado =
            ContextCompat.getColor(applicationContext, R.color.colorAccentAtenuado)
        // The first tab starts in full accent color and the others attenuated, matching tab 0
        // being selected when the screen opens.
        tabContainerHome.getTabAt(0)?.icon?.setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN)
        tabContainerHome.getTabAt(1)?.icon?.setColorFilter(tabIconColorAtenuado, PorterDuff.Mode.SRC_IN)
        tabContainerHome.getTabAt(2)?.icon?.setColorFilter(tabIconColorAtenuado, PorterDuff.Mode.SRC_IN)
        tabContainerHome.getTabAt(3)?.icon?.setColorFilter(tabIconColorAtenuado, PorterDuff.Mode.SRC_IN)
        tabContainerHome.getTabAt(4)?.icon?.setColorFilter(tabIconColorAtenuado, PorterDuff.Mode.SRC_IN)

        tabContainerHome.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                tab.icon?.setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN)

                // The profile tab swaps shopping actions for account actions; btnTrocarUsuario is
                // shown only for app or rep admins, and any other tab hides it again.
                if (tab.position == 4) {
                    btnCarrinho?.setVisible(false)
                    btnPontos?.setVisible(false)
                    btnPesquisar?.setVisible(false)

                    btnAlterarSenha?.setVisible(true)
                    btnDesativarConta?.setVisible(true)

                    btnSalvar?.setVisible(true)

                    if (prefs.getBoolean(Keys.USUARIO.ADMIN_APP, false) || prefs.getBoolean(
                            Keys.USUARIO.ADMIN_REP,
                            false
                        )
                    ) {
                        btnTrocarUsuario?.setVisible(true)
                    }
                } else {
                    // Outside the profile tab, the cart is always shown, while points and search
                    // follow the feature flags from verificaFuncionalidades.
                    btnCarrinho?.setVisible(true)
                    btnPontos?.setVisible(registrarPontos)
                    btnPesquisar?.setVisible(consultarPontos)

                    btnAlterarSenha?.setVisible(false)
                    btnDesativarConta?.setVisible(false)

                    btnSalvar?.setVisible(false)

                    btnTrocarUsuario?.setVisible(false)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                tab.icon?.setColorFilter(tabIconColorAtenuado, PorterDuff.Mode.SRC_IN)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                tab.icon?.setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN)
            }
        })

        // Fetches updates once immediately; the runnable below repeats the fetch every 10000 ms.
        CarregaAtualizacoesAsync(this).execute()

        timerAtualizacoes = Handler()
        // The runnable reposts itself after each run, so it stops only when onDestroy nulls
        // timerAtualizacoes or removes its pending callbacks.
        val runnable = object : Runnable {
            override fun run() {
                if (timerAtualizacoes != null) {
                    CarregaAtualizacoesAsync(this@ActivityTabMain).execute()
                    timerAtualizacoes?.postDelayed(this, 10000)
                }
            }
        }
        timerAtualizacoes?.postDelayed(runnable, 10000)

        // The version check runs once for each creation of the activity, not on the 10-second
        // timer.
        VersaoAppAsync(this).execute()
    }

    override fun onResume() {
        super.onResume()
        escondeTeclado()
    }

    override fun onDestroy() {
        // Passing null removes every pending callback and message, and nulling the handler also
        // stops a runnable that is already executing from posting again.
        timerAtualizacoes?.removeCallbacksAndMessages(null)
        timerAtualizacoes = null
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Captures the menu items used elsewhere and wires the custom action views for the cart and
     * points badges.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        menu?.let { om ->
            btnCarrinho = om.findItem(R.id.btn_carrinho)
            btnPontos = om.findItem(R.id.btn_pontos)

            btnAlterarSenha = om.findItem(R.id.btn_alterar_senha)
            btnDesativarConta = om.findItem(R.id.btn_desativar_conta)

            btnPesquisar = om.findItem(R.id.btn_pesquisar)

            btnSalvar = om.findItem(R.id.btn_salvar)

            btnTrocarUsuario = om.findItem(R.id.btn_change_user)

            // The cart and points items must have action layouts, because the non-null assertions
            // throw if actionView is missing.
            val actionViewCarrinho = btnCarrinho?.actionView!!
            textCartItemCount = actionViewCarrinho.findViewById(R.id.cart_badge)
            // Called only after textCartItemCount is assigned, because its UI callback writes to
            // that view.
            carregaTotalCarrinho()
            actionViewCarrinho.setOnClickListener {
                val sacolaIntent = Intent(applicationContext, ActivityCarrinho::class.java)
                startActivityForResult(sacolaIntent, RESULT_CARRINHO)
            }

            val actionViewPontos = btnPontos?.actionView!!
            textPontosItemCount = actionViewPontos.findViewById<TextView>(R.id.pontos_badge)!!
            // The update task may already have stored a points total before the menu existed, so
            // the badge is filled from qtdPontos here.
            textPontosItemCount?.text = qtdPontos.toString()
            textPontosItemCount?.visibility = if (qtdPontos > 0) View.VISIBLE else View.GONE
            actionViewPontos.setOnClickListener {
                escondeTeclado()
                showPontosPopover()
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Returns to the first tab, rereads the stored user id, asks each of the five fragments to
     * reload and starts a fresh update fetch; any exception, such as a failed cast, is only
     * printed.
     */
    fun recarregaInicio() {
        try {
            tabContainerHome.getTabAt(0)?.select()

            var prefs = getSharedPreferences("properties_keys", Context.MODE_PRIVATE)

            this.idUsuario = prefs.getInt(Keys.USUARIO.ID_USUARIO, -1)

            // getItem returns the instance recorded by AbasAdapter.instantiateItem, so these calls
            // reach the fragment actually shown.
            val fragmentHome = abasAdapter.getItem(0) as FragmentHome
            fragmentHome.recarregaHome()
            val fragmentServicos = abasAdapter.getItem(1) as FragmentServicos
            fragmentServicos.recarregaBotoes()
            val fragmentCategorias = abasAdapter.getItem(2) as FragmentCategorias
            fragmentCategorias.recarregaCategorias()
            val fragmentDesejos = abasAdapter.getItem(3) as FragmentDesejos
            fragmentDesejos.recarregaDesejos()
            val fragmentPerfil = abasAdapter.getItem(4) as FragmentPerfil
            fragmentPerfil.recarregaDados(prefs.getInt(Keys.USUARIO.ID_USUARIO, -1))

            CarregaAtualizacoesAsync(this).execute()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Exceptions from the fragment calls are printed and swallowed, and the method always returns
     * the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        try {
            when (item.itemId) {
                // The toolbar home button asks whether to log out rather than navigating up.
                android.R.id.home -> sair()
                R.id.btn_desativar_conta -> desativarConta()
                R.id.btn_alterar_senha -> {
                    val fragmentPerfil = abasAdapter.getItem(4) as FragmentPerfil
                    fragmentPerfil.trocarSenha()
                }
                R.id.btn_pesquisar -> {
                    val pesquisaIntent = Intent(applicationContext, ActivityPesquisa::class.java)
                    startActivity(pesquisaIntent)
                }
                R.id.btn_salvar -> {
                    val fragmentPerfil = abasAdapter.getItem(4) as FragmentPerfil
                    fragmentPerfil.salvaEdicaoUsuario()
                }
                R.id.btn_change_user -> {
                    var prefs = getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                    // Admin rights are checked again here, not only when the item is shown.
                    if (prefs.getBoolean(Keys.USUARIO.ADMIN_APP, false) || prefs.getBoolean(
                            Keys.USUARIO.ADMIN_REP,
                            false
                        )
                    ) {
                        val fragmentPerfil = abasAdapter.getItem(4) as FragmentPerfil
                        fragmentPerfil.alterarPerfil()
                    }
                }

            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the cart request code is handled; other results, including the rewards screen, are
        // ignored.
        if (requestCode == RESULT_CARRINHO && resultCode == Activity.RESULT_OK) {
            tabContainerHome.getTabAt(2)?.select()
        }
    }

    @Suppress("UNUSED")
    @Subscribe
    fun onBusMessage(event: AtualizaFavorito) {
        val fragmentDesejos = abasAdapter.getItem(3) as FragmentDesejos

        val id = event.id
        if (id != null && !event.favoritado) {
            fragmentDesejos.removeDesejo(id)
        } else {
            fragmentDesejos.recarregaDesejos()
        }

        atualizaQtdDesejos(fragmentDesejos.desejos.count())
    }

    @Suppress("UNUSED")
    @Subscribe
    fun onBusMessage(event: AtualizaCarrinho) {
        // A count in the event is shown directly; a null count triggers a fresh total from
        // CarrinhoDao.
        if (event.qtd != null) {
            atualizaQtdSacola(event.qtd!!)
        } else {
            carregaTotalCarrinho()
        }
    }

    /**
     * Shows the count as a badge on the wishlist tab; a count of zero or less removes the badge
     * entirely.
     */
    fun atualizaQtdDesejos(qtd: Int) {
        if (qtd > 0) {
            val badge = tabContainerHome.getTabAt(3)?.orCreateBadge
            badge?.number = qtd
            badge?.isVisible = true
        } else {
            tabContainerHome.getTabAt(3)?.removeBadge()
        }
    }

    /**
     * The badge is capped at two digits: a count of 150 shows "99", and zero or a negative count
     * hides it.
     */
    fun atualizaQtdSacola(qtd: Int) {
        if (qtd > 0) {
            textCartItemCount.text = qtd.coerceAtMost(99).toString()
            textCartItemCount.visibility = View.VISIBLE
        } else {
            textCartItemCount.visibility = View.GONE
        }
    }

    /**
     * The DAO call runs on a plain thread and only the view update goes back to the UI thread; a
     * codigo above 0 marks an error that is only logged, and a null total shows as 0.
     */
    private fun carregaTotalCarrinho() {
        Thread {
            val totalCarrinhoTm = CarrinhoDao.getTotalCarrinho(applicationContext, null)

            if (totalCarrinhoTm.codigo > 0) {
                Log.e("[ERRO_TOTAL_CARRINHO]", totalCarrinhoTm.mensagem)
            } else {
                runOnUiThread {
                    val qtdCarrinho = totalCarrinhoTm.obj as Int?
                    atualizaQtdSacola(qtdCarrinho ?: 0)
                }
            }
        }.start()
    }

    /**
     * Does nothing when no view has focus, since there is then no window token to hide the
     * keyboard from.
     */
    private fun escondeTeclado() {
        val view = this.currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            try {
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * On confirmation, clears the logged-in flag and opens the login screen with NEW_TASK and
     * CLEAR_TASK, so the back stack is emptied and Back cannot return here.
     */
    private fun sair() {
        val alerta = AlertDialog.Builder(this)
        alerta.setTitle(R.string.atencao)
        alerta.setMessage(R.string.voce_deseja_sair)
        alerta.setPositiveButton(R.string.sair) { _, _ ->
            val prefs = getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
            val prefsEdit = prefs.edit()
            prefsEdit.putBoolean(Keys.LOGIN.USUARIO_LOGADO, false)
            prefsEdit.apply()

            val loginIntent = Intent(applicationContext, ActivityLogin::class.java)
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(loginIntent)
        }
        alerta.setNegativeButton(R.string.cancelar, null)
        alerta.create()
        alerta.show()
    }

    /**
     * The popup is built on the first call and reused afterwards; its text is refreshed on every
     * show so it reflects the latest qtdPontos.
     */
    private fun showPontosPopover() {
        if (popupWindowPontos != null) {
            textViewPontosPopupWindow?.text =
                getString(R.string.voce_possui_d_pontos).replace("%d", qtdPontos.toString())
            popupWindowPontos?.showAsDropDown(btnPontos?.actionView)
        } else {
            popupWindowPontos = PopupWindow(applicationContext)

            val inflater = layoutInflater
            val custom =
                inflater.inflate(R.layout.fragment_popover_menu_pontos, null) as RelativeLayout

            popupWindowPontos?.contentView = custom
            // The 220 dp width is converted to pixels, giving 440 px on a screen with density 2.0.
            popupWindowPontos?.width =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220f, resources.displayMetrics).toInt()
            popupWindowPontos?.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // Focusable plus outside-touchable lets taps outside close the popup, and the touch
            // interceptor below also dismisses it on ACTION_OUTSIDE.
            popupWindowPontos?.isFocusable = true
            popupWindowPontos?.isTouchable = true
            popupWindowPontos?.isOutsideTouchable = true
            popupWindowPontos?.setBackgroundDrawable(
                ContextCompat.getDrawable(applicationContext, R.drawable.bg_popup_window_corner_right)
            )
            popupWindowPontos?.elevation = 10f

            textViewPontosPopupWindow = custom.findViewById<View>(R.id.textViewMensagemPontos) as TextView
            textViewPontosPopupWindow?.text =
                getString(R.string.voce_possui_d_pontos).replace("%d", qtdPontos.toString())

            btnResgatar = custom.findViewById<View>(R.id.btnResgatar) as Button
            btnResgatar?.setOnClickListener {
                popupWindowPontos?.dismiss()

                val recompensaIntent = Intent(applicationContext, ActivityRecompensas::class.java)
                // Opens the rewards screen for a result under Keys.RESGATE_PREMIO, which
                // onActivityResult does not act on.
                startActivityForResult(recompensaIntent, Keys.RESGATE_PREMIO)
            }

            popupWindowPontos?.setTouchInterceptor { _, event ->
                if (event.action == MotionEvent.ACTION_OUTSIDE) {
                    popupWindowPontos?.dismiss()
                    true
                } else false
            }

            popupWindowPontos?.showAsDropDown(btnPontos?.actionView)
        }
    }

    /**
     * Reads the "funcionalidades" JSON array (default "[]"), resets both flags and sets each one
     * when an entry's id_objeto matches ignoring case; for example
     * [{"id_objeto":"registro_pontos"}] turns on registrarPontos only. An entry without id_objeto
     * throws, which is caught, leaving flags set only from earlier entries and the button
     * visibility unchanged.
     */
    fun verificaFuncionalidades() {
        try {
            var prefs = applicationContext.getSharedPreferences(
                "properties_keys",
                Context.MODE_PRIVATE
            )

            val funcStr = prefs.getString("funcionalidades", "[]")

            val funcArray = JSONArray(funcStr)

            registrarPontos = false
            consultarPontos = false

            for (i in 0 until funcArray.length()) {
                val funcJson = funcArray.getJSONObject(i)

                if ("REGISTRO_PONTOS".equals(funcJson.getString("id_objeto"), ignoreCase = true))
                    registrarPontos = true
                else if ("CONSULTA_PRODUTO".equals(
                        funcJson.getString("id_objeto"),
                        ignoreCase = true
                    )
                )
                    consultarPontos = true
            }

            // The profile tab keeps these actions hidden even when the feature is enabled.
            btnPontos?.setVisible(registrarPontos && tabContainerHome.selectedTabPosition != 4)
            btnPesquisar?.setVisible(consultarPontos && tabContainerHome.selectedTabPosition != 4)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows a dismiss-only dialog with the given message; it is also used by the version check.
     */
    private fun alert(mensagem: String) {
        val alerta = AlertDialog.Builder(this)
        alerta.setTitle(R.string.atencao)
        alerta.setMessage(mensagem)
        alerta.setPositiveButton(R.string.entendido) { d, _ ->
            d?.dismiss()
        }
        val alert = alerta.create()
        alert.show()
    }

    /**
     * Asks for the password in a masked field with 24 dp side margins, sends it to the
     * account-deletion service on a background thread, then either shows the service message
     * (codigo above 0) or logs out the same way sair does.
     */
    private fun desativarConta() {
        val alerta = AlertDialog.Builder(this)
        val texto = EditText(this)
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        params.setMargins(24.toPx(this), 0, 24.toPx(this), 0)
        texto.layoutParams = params
        texto.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        val container = FrameLayout(this)
        container.addView(texto)

        alerta.setTitle(R.string.desativar_conta)
        alerta.setMessage(R.string.informe_sua_senha_para_confirmar_solicitacao_desativacao_conta)
        alerta.setView(container)
        alerta.setPositiveButton(R.string.prosseguir) { _, _ ->
            Thread {
                val tm = UsuarioDAO.wsExclusaoUsuario(this, texto.text.toString())

                runOnUiThread {
                    if (tm.codigo > 0) alert(tm.mensagem)
                    else {
                        val prefs = getSharedPreferences("properties_keys", Context.MODE_PRIVATE)
                        val prefsEdit = prefs.edit()
                        prefsEdit.putBoolean(Keys.LOGIN.USUARIO_LOGADO, false)
                        prefsEdit.apply()

                        val loginIntent = Intent(applicationContext, ActivityLogin::class.java)
                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(loginIntent)
                    }
                }
            }.start()
        }
        alerta.setNegativeButton(R.string.cancelar, null)
        alerta.show()
    }

    /**
     * Keeps fragments and their titles in two parallel lists, so adicionar must always add both
     * together for positions to line up.
     */
    private class AbasAdapter(fragmentManager: FragmentManager) :
        FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val mFrags: MutableList<Fragment> = ArrayList()
        private val mTitulos: MutableList<String> = ArrayList()

        fun adicionar(fragment: Fragment, titulo: String) {
            mFrags.add(fragment)
            mTitulos.add(titulo)
        }

        override fun getItem(posicao: Int): Fragment {
            return mFrags[posicao]
        }

        /**
         * The FragmentManager may return an existing or restored fragment instead of the one
         * added, so the list entry is replaced with the instance actually used.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position) as Fragment
            mFrags[position] = fragment
            return fragment
        }

        override fun getCount(): Int {
            return mFrags.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mTitulos[position]
        }
    }

    /**
     * Holds the activity through a WeakReference so a pending fetch does not keep a destroyed
     * activity in memory; the result travels through the tm field because doInBackground always
     * returns null.
     */
    private class CarregaAtualizacoesAsync internal constructor(activityMain: ActivityTabMain) :
        AsyncTask<String, Void, String>() {
        private val ref: WeakReference<ActivityTabMain> = WeakReference(activityMain)
        private var tm: TranslateMessage? = null

        override fun doInBackground(vararg params: String): String? {
            val activity = ref.get()

            if (activity != null) {
                tm = AtualizacoesDAO.getAtualizacoesMain(
                    activity.applicationContext, activity.idUsuario
                )
            }

            return null
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            val activity = ref.get()

            // Nothing happens if the activity is gone or no fetch ran.
            if (activity != null && tm != null) {
                if (tm!!.codigo > 0) {
                    // The developer message is logged when present, otherwise the user message.
                    val msg = if (!TextUtils.isEmpty(tm!!.mensagemDesenvolvedor))
                        tm!!.mensagemDesenvolvedor
                    else
                        tm!!.mensagem
                    Log.e("[ERRO]", msg)
                } else {
                    @Suppress("UNCHECKED_CAST")
                    val atualizacoes = tm!!.obj as ArrayList<Atualizacoes>
                    // Updates are split by tipo, ignoring case: CATEGORIA_STATUS entries go to the
                    // home tab, the PONTOS entry feeds the points badge, and every other type goes
                    // to the services tab.
                    val fragmentServicos = activity.abasAdapter.getItem(1) as FragmentServicos
                    val fragmentHome = activity.abasAdapter.getItem(0) as FragmentHome

                    //atualiza fragmentServicos
                    fragmentServicos.atualizaServicos(atualizacoes.filter { x -> !x.tipo.equals("CATEGORIA_STATUS", true) && !x.tipo.equals("PONTOS", true) })

                    //atualiza fragmentHome
                    fragmentHome.atualizaHome(atualizacoes.filter { x -> x.tipo.equals("CATEGORIA_STATUS", true) })

                    //atualiza pontos
                    val pontos = atualizacoes.first { x -> x.tipo.equals("PONTOS", true) }
                    // The points total and badge are refreshed, and the button visibilities are
                    // recomputed against the feature flags and current tab, as in
                    // verificaFuncionalidades.
                    activity.qtdPontos = pontos.qtd
                    activity.textPontosItemCount?.text = pontos.qtd.toString()
                    activity.textPontosItemCount?.visibility = if (activity.qtdPontos > 0) View.VISIBLE else View.GONE
                    activity.btnPontos?.setVisible(activity.registrarPontos && activity.tabContainerHome.selectedTabPosition != 4)
                    activity.btnPesquisar?.setVisible(activity.consultarPontos && activity.tabContainerHome.selectedTabPosition != 4)
                }
            }
        }
    }

    /**
     * Compares the store version with the installed one, using a WeakReference like the updates
     * task so a finished screen is skipped.
     */
    private class VersaoAppAsync internal constructor(activityMain: ActivityTabMain) :
        AsyncTask<String, Void, String>() {
        private val ref: WeakReference<ActivityTabMain> = WeakReference(activityMain)
        private var tm: TranslateMessage? = null

        override fun doInBackground(vararg params: String): String? {
            val activity = ref.get()

            if (activity != null) {
                tm = UsuarioDAO.getVersaoApp(
                    activity.applicationContext
                )
            }

            return null
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            val activity = ref.get()

            if (activity != null && tm != null) {

                try {
                    if (tm!!.codigo > 0) {
                        val msg = tm!!.mensagem
                        Log.e("[ERRO]", msg)
                    } else {
                        // The service returns the available version as a dotted string.
                        val versaoDisponivel = tm!!.obj as String

                        val aVersaoDisponivel = versaoDisponivel.split(".")

                        val versaoAtual = Dispositivo.getVersaoApp(activity.applicationContext)

                        val aVersaoAtual = versaoAtual.split(".")

                        // Only versions with exactly three dot-separated parts are compared; any
                        // part that is not a number becomes -1, which blocks the comparison at
                        // that level.
                        if (aVersaoDisponivel.count() == 3 && aVersaoAtual.count() == 3) {
                            val iDVD = aVersaoDisponivel[0].toIntOrNull()?: -1
                            val iDVA = aVersaoAtual[0].toIntOrNull()?: -1

                            val iDMD = aVersaoDisponivel[1].toIntOrNull()?: -1
                            val iDMA = aVersaoAtual[1].toIntOrNull()?: -1

                            val iDPD = aVersaoDisponivel[2].toIntOrNull()?: -1
                            val iDPA = aVersaoAtual[2].toIntOrNull()?: -1

                            // Major, minor and patch are compared in order, and a lower level is
                            // checked only when the higher ones are equal; for example 2.3.1
                            // available against 2.2.9 installed matches on major, then 3 > 2 on
                            // minor shows the alert.
                            if (!arrayOf(iDVD, iDVA).contains(-1) && iDVD > iDVA)
                            {
                                activity.alert(activity.applicationContext.getString(
                                        R.string.versao_x_disponivel_nova_loja,versaoDisponivel))
                            }
                            else if (iDVD == iDVA && !arrayOf(iDMD, iDMA).contains(-1) && iDMD > iDMA)
                            {
                                activity.alert(activity.applicationContext.getString(
                                    R.string.versao_x_disponivel_nova_loja,versaoDisponivel))
                            }
                            else if (iDVD == iDVA && iDMD == iDMA && !arrayOf(iDPD, iDPA).contains(-1)
                                && iDPD > iDPA)
                            {
                                activity.alert(activity.applicationContext.getString(
                                    R.string.versao_x_disponivel_nova_loja,versaoDisponivel))
                            }
                            else
                            {
                                // Reached when the installed version is equal or newer, or when an
                                // unparsable part blocked the comparison.
                                Log.e("[OK]", "Atualizado")
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
