/*
 * Shows one quick-purchase item with its color variants. It lets the user favorite the selected
 * color, add it to a cart, or ask about it by message or phone. Three AsyncTask subclasses hold
 * only a WeakReference to the activity, so each step first checks that the activity still exists.
 * Their onPostExecute runs on the UI thread and writes into the activity's private fields. The
 * load task must succeed before buying or favoriting can do anything, because both read
 * produtoSelecionado, which stays null until then. A successful favorite or purchase sets
 * resultOK, which back and up navigation turn into RESULT_OK for the caller.
 */
package br.com.norrivel.divalentini.activities

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.busevent.AtualizaCarrinho
import br.com.norrivel.divalentini.busevent.AtualizaFavorito
import br.com.norrivel.divalentini.componentes.PagerAdapterCompraRapidaImgs
import br.com.norrivel.divalentini.dao.CarrinhoDao
import br.com.norrivel.divalentini.dao.CompraRapidaDao
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.helper.TranslateMessage
import br.com.norrivel.divalentini.model.CompraRapidaItem
import br.com.norrivel.divalentini.model.Empresa
import br.com.norrivel.divalentini.model.Produto

import com.google.android.material.tabs.TabLayout

import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Locale

import org.greenrobot.eventbus.EventBus

/**
 * Implements OnClickImagemSlide so the image pager adapter can call back here when an image is
 * tapped.
 */
class ActivityCompraRapidaItem : AppCompatActivity(), PagerAdapterCompraRapidaImgs.OnClickImagemSlide {

    /**
     * Request code matched in onActivityResult to receive the company chosen on the selection
     * screen.
     */
    private val RESULT_SELECIONA_EMPRESAS = 0x106
    /**
     * Request code passed when opening the cart; onActivityResult has no branch for it, so that
     * result is ignored.
     */
    private val RESULT_CARRINHO = 0x00EA
    /**
     * Locale used both for currency formatting and for uppercasing titles.
     */
    private val ptBr = Locale("pt", "BR")

    /**
     * Set only by the load task's onPostExecute; null until the load finishes.
     */
    private var itemCompraRapida: CompraRapidaItem? = null
    /**
     * The color variant currently shown. It is set after loading and on each color-card tap, and
     * purchase and favorite act on its id.
     */
    private var produtoSelecionado: Produto? = null
    /**
     * Read from the "permite_compra" extra, defaulting to true; when false the buy button stays
     * hidden even after loading.
     */
    private var permiteCompra = true
    /**
     * Companies returned with the item; comprarItem chooses its purchase path from how many there
     * are.
     */
    private var empresas = java.util.ArrayList<Empresa>()
    /**
     * Cart to add into. An extra of -1 is stored as null, and a later load result replaces the
     * value, becoming null when that parameter is not a Long.
     */
    private var idCarrinho: Long? = null
    /**
     * Phone number and representative name from the load result, used only by ligaComprar.
     */
    private var telefone: String? = null
    private var nomeRep: String? = null

    /**
     * Menu-related views assigned in onCreateOptionsMenu. The load task's onPostExecute reads
     * btnFavorito, so the menu must be inflated first; an earlier access throws, and that method's
     * catch shows the error dialog.
     */
    private lateinit var textCartItemCount: TextView
    private lateinit var btnFavorito: MenuItem
    private lateinit var btnCarrinho: MenuItem
    private lateinit var btnCompartilhar: MenuItem

    /**
     * Set when a favorite or purchase succeeds; onBackPressed and the up button then report
     * RESULT_OK.
     */
    private var resultOK: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compra_rapida_item)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)
        // Only the visibility of the buy button depends on this flag; comprarItem itself does not
        // check it.
        permiteCompra = intent.getBooleanExtra("permite_compra", true)
        // The item id is required. getLongExtra yields -1 if the extra has another type, and that
        // id is still sent to the load task.
        if (intent.hasExtra("id_produto_compra_rapida")){
            val id = intent.getLongExtra("id_produto_compra_rapida", -1)
            CarregaItemCompraRapida(this).execute(id)
        }
        else
            Toast.makeText(applicationContext, R.string.identificador_solicitacao_nao_encontrado, Toast.LENGTH_SHORT).show()
        // A stored -1 means "no cart", so it is normalised to null; comprarItem treats both null
        // and non-positive values the same way.
        if (intent.hasExtra("id_carrinho")){
            idCarrinho = intent.getLongExtra("id_carrinho", -1)
            if (idCarrinho == -1L)
                idCarrinho = null
        }
        findViewById<Button>(R.id.btnComprar).setOnClickListener {
            comprarItem()
        }
        // Tapping the description header toggles the text. The arrow sits at 0 degrees while the
        // text is open and at 90 degrees while it is closed.
        findViewById<ConstraintLayout>(R.id.layoutContainerHeaderDescricao).setOnClickListener {
            if (findViewById<TextView>(R.id.textViewDescricaoItemCompraRapida).visibility == View.GONE) {
                findViewById<TextView>(R.id.textViewDescricaoItemCompraRapida).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.imageViewArrow).setRotation(0f)
            }
            else {
                findViewById<TextView>(R.id.textViewDescricaoItemCompraRapida).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.imageViewArrow).setRotation(90f)
            }
        }
        if (!permiteCompra)
            findViewById<Button>(R.id.btnComprar).visibility = View.GONE
        // The phone icon and the phone text both lead to the same contact flow.
        findViewById<AppCompatImageView>(R.id.imgViewPhone).setOnClickListener {
            ligaComprar()
        }
        findViewById<TextView>(R.id.textViewComprePorTelefone).setOnClickListener {
            ligaComprar()
        }
    }

    /**
     * Favorite and share start hidden; the load task shows favorite once a color is selected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_compra_rapida_item, menu)
        btnFavorito = menu.findItem(R.id.btn_favorito)
        btnCompartilhar = menu.findItem(R.id.btn_compartilhar)
        btnCarrinho = menu.findItem(R.id.btn_carrinho)
        btnFavorito.isVisible = false
        btnCompartilhar.isVisible = false
        val carrinho = btnCarrinho.actionView
        // The cart menu item must define an action view containing the badge, or the non-null
        // assertion throws.
        textCartItemCount = carrinho!!.findViewById(R.id.cart_badge)
        // Called only after textCartItemCount is assigned, because the badge update writes to it.
        carregaTotalCarrinho()
        // Opening the cart from the action view, since clicks on an action view do not reach
        // onOptionsItemSelected.
        carrinho.setOnClickListener {
            startActivityForResult(Intent(applicationContext, ActivityCarrinho::class.java), RESULT_CARRINHO)
        }
        // Reads the cart extra again only if the cart is still unset, e.g. if the load result left
        // idCarrinho null.
        if (idCarrinho == null && intent.hasExtra("id_carrinho")){
            idCarrinho = intent.getLongExtra("id_carrinho", -1)
            if (idCarrinho == -1L)
                idCarrinho = null
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.btn_favorito -> {
                favoritar()
            }
            R.id.btn_compartilhar -> {
                compartilhar()
            }
            // Up navigation ends the screen the same way as back, passing RESULT_OK only after a
            // successful change.
            android.R.id.home -> {
                if (resultOK)
                    setResult(Activity.RESULT_OK)
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Sends the current favorite state; FavoritoAsync inverts it to get the value it saves.
     */
    private fun favoritar(){
        if (produtoSelecionado == null){
            Toast.makeText(applicationContext, R.string.nenhum_produto_selecionado, Toast.LENGTH_SHORT).show()
            return
        }
        val id = produtoSelecionado!!.id.toLong()
        // A null or missing flag counts as "not favorite", so the first tap marks the product as
        // favorite.
        val statusAtual = produtoSelecionado?.isFavorito ?: false
        FavoritoAsync(this).execute(id, statusAtual)
    }

    private fun compartilhar(){

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            RESULT_SELECIONA_EMPRESAS -> {
                if (resultCode == Activity.RESULT_OK && data != null){
                    // The company id is read as an Int, matching the Int cast in
                    // CompraItemAsync.doInBackground.
                    val temEmpresa = data.hasExtra("id_empresa")
                    if (temEmpresa){
                        // Falls back to product id 0 if no color is selected.
                        val idProduto: Long = (produtoSelecionado?.id ?: 0).toLong()
                        val idEmpresa = data.getIntExtra("id_empresa", -1)
                        CompraItemAsync(this).execute(idProduto, idEmpresa)
                    }
                    else
                        Toast.makeText(applicationContext, R.string.nenhuma_empresa_selecionada, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Opens a prefilled WhatsApp chat and falls back to the dialer when no app can handle that
     * link.
     */
    private fun ligaComprar(){
        val defaultPhone = "550000000000"
        // Only digits are kept from the loaded phone; the built-in default is used only when no
        // phone was loaded.
        val numero: String = if (TextUtils.isEmpty(telefone)) defaultPhone else StringUtils.removeNaoNumericos(telefone)
        try {
            // A leading space is added only when the part is present. A title "123" with no name
            // gives "Olá, gostaria de mais informações sobre a referencia 123, você pode me
            // ajudar?".
            val nomeRepresentante = if (TextUtils.isEmpty(nomeRep)) "" else " $nomeRep"
            val numeroProduto = if (TextUtils.isEmpty(itemCompraRapida?.titulo)) "" else " ${itemCompraRapida?.titulo ?: ""}"
            val textoMensagem = "Olá$nomeRepresentante, gostaria de mais informações sobre a referencia$numeroProduto, você pode me ajudar?"
            // The message text is URL-encoded with Uri.encode so spaces and accents survive in the
            // query string.
            val uri = Uri.parse(String.format("https://api.whatsapp.com/send?phone=%s&text=%s", numero, Uri.encode(textoMensagem)))
            // startActivity throws ActivityNotFoundException when nothing handles the link, which
            // sends control to the catch below.
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
        catch (e: Exception){
            // WhatsApp could not be opened: fall back to the phone dialer
            val numeroDial = if (TextUtils.isEmpty(numero)) defaultPhone else numero
            try {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:$numeroDial")
                startActivity(intent)
            }
            catch (err2: Exception){
                // Reached only when neither the link nor the dialer could be opened; the error is
                // shown as a toast.
                err2.printStackTrace()
                Toast.makeText(applicationContext, err2.localizedMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Chooses how to add the selected color. A positive cart id adds it to that cart without a
     * company, several companies open the selection screen, exactly one company is used directly,
     * and none sends no company. For example, no cart and three companies open
     * ActivitySelecionaEmpresa.
     */
    private fun comprarItem(){
        if (produtoSelecionado == null){
            Toast.makeText(applicationContext, R.string.nenhum_produto_selecionado, Toast.LENGTH_SHORT).show()
            return
        }
        // A null cart counts as -1, so this branch needs a stored id of at least 1.
        if ((idCarrinho ?: -1L) > 0){
            val idProduto: Long = (produtoSelecionado?.id ?: 0).toLong()
            CompraItemAsync(this).execute(idProduto)
        }
        else if (empresas.size > 1) {
            val intent = Intent(applicationContext, ActivitySelecionaEmpresa::class.java)
            // Asks the selection screen for a single company; the chosen id comes back in
            // onActivityResult.
            intent.putExtra("multiplo", false)
            startActivityForResult(intent, RESULT_SELECIONA_EMPRESAS)
        }
        else if (empresas.size == 1){
            val idProduto: Long = (produtoSelecionado?.id ?: 0).toLong()
            // Passes the only company's id as the second parameter, which CompraItemAsync casts to
            // Int.
            CompraItemAsync(this).execute(idProduto, empresas[0].id)
        }
        else {
            val idProduto: Long = (produtoSelecionado?.id ?: 0).toLong()
            CompraItemAsync(this).execute(idProduto)
        }
    }

    /**
     * Same ending as the up button, so the caller sees RESULT_OK after any successful change.
     */
    override fun onBackPressed() {
        if (resultOK)
            setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onClickImagemSlide(imagens: ArrayList<String>?, posicao: Int) {
        try {
            val intent = Intent(applicationContext, ActivityFullscreenImageGallery::class.java)
            // A null list makes this cast throw; the catch turns that into a toast instead of a
            // crash.
            intent.putExtra("imagens", imagens as ArrayList<String>)
            intent.putExtra("posicao", posicao)
            intent.putExtra("compartilhar", true)
            val pagerImagens = findViewById<ViewPager>(R.id.pagerImagensCompraRapidaItem)
            // Shared-element transition from the pager using the transition name "profile".
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, pagerImagens, "profile")
            startActivity(intent, options.toBundle())
        }
        catch (e: Exception){
            Toast.makeText(applicationContext, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reads the cart total on a plain thread and updates the badge on the UI thread, because views
     * may only be touched there.
     */
    private fun carregaTotalCarrinho(){
        Thread {
            val total = CarrinhoDao.getTotalCarrinho(applicationContext, null)
            // A positive code signals an error, which is only logged, so the badge keeps its
            // previous state.
            if (total.codigo > 0)
                Log.e("[ERRO_TOTAL_CARRINHO]", total.mensagem)
            else {
                // A null object, or one that is not an Int, shows as 0, which hides the badge.
                val totalFinal: Int = total.obj as Int? ?: 0
                runOnUiThread {
                    atualizaQtdSacola(totalFinal)
                }
            }
        }.start()
    }

    private fun atualizaQtdSacola(qtd: Int){
        if (qtd > 0) {
            // The badge is capped at two digits: a total of 150 shows "99", and 0 or less hides
            // it.
            textCartItemCount.text = qtd.coerceAtMost(99).toString()
            textCartItemCount.visibility = View.VISIBLE
        }
        else
            textCartItemCount.visibility = View.GONE
    }

    /**
     * Loads the item from one Long parameter, the item id, and fills the whole screen.
     */
    private class CarregaItemCompraRapida constructor(context: ActivityCompraRapidaItem) : AsyncTask<Any, Any, TranslateMessage>() {

        private val ref: WeakReference<ActivityCompraRapidaItem> = WeakReference(context)

        /**
         * A null result only comes when the activity was gone during the background work, and
         * nothing is done then.
         */
        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)

            val activity: ActivityCompraRapidaItem? = ref.get()
            if (activity != null){

                if (result != null){
                    // An error code shows a non-cancelable dialog whose button closes the screen.
                    if (result.codigo > 0){
                        AlertDialog.Builder(activity)
                            .setTitle(R.string.atencao)
                            .setMessage(result.mensagem)
                            .setPositiveButton(R.string.entendido) { _, _ -> activity.finish() }
                            .setCancelable(false)
                            .create()
                            .show()
                        return
                    }
                    try {
                        // Result layout: 0 item, 1 companies, 2 phone, 3 cart id, 4 representative
                        // name. Items 0 and 1 use hard casts and throw into the catch when wrong,
                        // while the others become null.
                        activity.itemCompraRapida = result.getParam(0) as CompraRapidaItem
                        activity.empresas = result.getParam(1) as java.util.ArrayList<Empresa>
                        activity.telefone = result.getParam(2) as? String
                        activity.idCarrinho = result.getParam(3) as? Long
                        activity.nomeRep = result.getParam(4) as? String
                        // An item without colors cannot be shown or bought, so the screen closes
                        // after the dialog.
                        if (activity.itemCompraRapida?.produtos?.size == 0){
                            AlertDialog.Builder(activity)
                                .setTitle(R.string.atencao)
                                .setMessage(activity.getText(R.string.nenhuma_cor_produto_encontrada))
                                .setPositiveButton(R.string.entendido) { _, _ -> activity.finish() }
                                .setCancelable(false)
                                .create()
                                .show()
                            return
                        }
                        if (TextUtils.isEmpty(activity.itemCompraRapida?.descricao)) {
                            activity.findViewById<LinearLayout>(R.id.layoutContainerDescricao).visibility = View.GONE
                        }
                        else {
                            activity.findViewById<TextView>(R.id.textViewDescricaoItemCompraRapida).text = activity.itemCompraRapida?.descricao ?: ""
                            activity.findViewById<LinearLayout>(R.id.layoutContainerDescricao).visibility = View.VISIBLE
                        }
                        if (activity.permiteCompra)
                            activity.findViewById<Button>(R.id.btnComprar).visibility = View.VISIBLE
                        // A positive "preco" extra overrides the item price. An item price of 0
                        // with an extra of 59.9 shows 59.9 formatted in Brazilian currency, and if
                        // both are 0 the price is hidden.
                        var preco: BigDecimal = activity.itemCompraRapida?.preco ?: BigDecimal(0)
                        val precoIntent = activity.intent.getDoubleExtra("preco", 0.0)
                        if (precoIntent > 0)
                            preco = BigDecimal(precoIntent)
                        if (preco > BigDecimal(0)) {
                            val valorFormatado = StringUtils.formataDinheiro(preco, activity.ptBr)
                            activity.findViewById<TextView>(R.id.textViewPrecoItemCompraRapida).text = valorFormatado
                            activity.findViewById<TextView>(R.id.textViewPrecoItemCompraRapida).visibility = View.VISIBLE
                        }
                        else
                            activity.findViewById<TextView>(R.id.textViewPrecoItemCompraRapida).visibility = View.GONE
                        // The color to show first comes from the "id_produto_compra_rapida_cor"
                        // extra; 0 or an unknown id falls back to index 0.
                        val idProduto: Long = activity.intent.getLongExtra("id_produto_compra_rapida_cor", 0)
                        var posicaoProduto: Int = activity.itemCompraRapida?.produtos?.indexOfFirst { it.id.toLong() == idProduto } ?: 0
                        // Color not found: select the first one
                        if (posicaoProduto == -1)
                            posicaoProduto = 0
                        activity.produtoSelecionado = activity.itemCompraRapida?.produtos?.get(posicaoProduto)
                        if (TextUtils.isEmpty(activity.produtoSelecionado?.titulo)) {
                            activity.findViewById<TextView>(R.id.textViewTituloItemCompraRapida).text = activity.itemCompraRapida?.titulo?.toUpperCase(activity.ptBr)
                        }
                        else {
                            activity.findViewById<TextView>(R.id.textViewTituloItemCompraRapida).text = activity.produtoSelecionado?.titulo?.toUpperCase(activity.ptBr)
                        }
                        // Links the dot indicator to the pager so there is one dot per image page.
                        activity.findViewById<TabLayout>(R.id.tabDotsImagensCompraRapidaItem).setupWithViewPager(activity.findViewById(R.id.pagerImagensCompraRapidaItem), true)
                        // The adapter gets only the selected color's images; selecionaCor replaces
                        // it when the color changes.
                        val pagerAdapter = PagerAdapterCompraRapidaImgs(activity.applicationContext, activity.produtoSelecionado?.imagens)
                        pagerAdapter.onClickImagemSlide = activity
                        activity.findViewById<ViewPager>(R.id.pagerImagensCompraRapidaItem).adapter = pagerAdapter
                        val scrollView = activity.findViewById<HorizontalScrollView>(R.id.scrollViewContainerCores)
                        // A new row is built on each load; onPreExecute clears the scroll view
                        // first, so it holds only this row.
                        val linearLayoutCores = LinearLayout(activity.applicationContext)
                        linearLayoutCores.orientation = LinearLayout.HORIZONTAL
                        scrollView.addView(linearLayoutCores)

                        // One card per color in list order, so child index, tag and product index
                        // stay equal; selecionaCor relies on that.
                        for (i in 0..(activity.itemCompraRapida!!.produtos.size-1)) {
                            val produtoCor = activity.itemCompraRapida!!.produtos[i]
                            val layoutCorProduto = activity.layoutInflater.inflate(R.layout.fragment_camadas_imagem, linearLayoutCores, false) as CardView
                            // first() throws on an empty image list, which ends in the error
                            // dialog; a null list gives a null URL and shows the logo instead.
                            val urlImagem = produtoCor.imagens?.first()
                            if (!TextUtils.isEmpty(urlImagem)){
                                GlideApp.with(activity.applicationContext)
                                    .load(urlImagem)
                                    .placeholder(R.drawable.loading_spinner)
                                    .into(layoutCorProduto.findViewById<ImageView>(R.id.imgViewCamadaImagem))
                            }
                            else {
                                layoutCorProduto.findViewById<AppCompatImageView>(R.id.imgViewCamadaImagem)
                                    .setImageDrawable(AppCompatResources.getDrawable(activity.applicationContext, R.drawable.logo_di_valentini))
                            }
                            layoutCorProduto.setOnClickListener { selecionaCor(activity, linearLayoutCores, it) }
                            // The tag is the product index that selecionaCor reads to know which
                            // color was tapped.
                            layoutCorProduto.tag = i
                            // Only the selected color gets the accent border; the others get a
                            // white background.
                            if (activity.produtoSelecionado != null && produtoCor.id == activity.produtoSelecionado!!.id)
                                layoutCorProduto.findViewById<AppCompatImageView>(R.id.imgViewCamadaImagem).setBackgroundResource(R.drawable.shape_border_accent_2)
                            else
                                layoutCorProduto.findViewById<AppCompatImageView>(R.id.imgViewCamadaImagem).setBackgroundColor(ContextCompat.getColor(activity.applicationContext, R.color.colorBranco))
                            linearLayoutCores.addView(layoutCorProduto)
                            if (i == (activity.itemCompraRapida!!.produtos.size-1))
                                break
                        }

                        // The heart icon reflects the selected color's favorite state before the
                        // button is shown.
                        if (activity.produtoSelecionado?.isFavorito == true)
                            activity.btnFavorito.icon = AppCompatResources.getDrawable(activity.applicationContext, R.drawable.ic_heart_filled_menu)
                        else
                            activity.btnFavorito.icon = AppCompatResources.getDrawable(activity.applicationContext, R.drawable.ic_heart_frame_menu)
                        activity.btnFavorito.isVisible = true
                        // Loading ends here: the spinner is hidden and the phone contact options
                        // appear.
                        activity.findViewById<ProgressBar>(R.id.progressBarCompraRapidaItem).visibility = View.GONE
                        activity.findViewById<TextView>(R.id.textViewComprePorTelefone).visibility = View.VISIBLE
                        activity.findViewById<AppCompatImageView>(R.id.imgViewPhone).visibility = View.VISIBLE
                    }
                    catch (e: Exception){
                        e.printStackTrace()
                        AlertDialog.Builder(activity)
                            .setTitle(R.string.atencao)
                            .setMessage(e.localizedMessage)
                            .setPositiveButton(R.string.entendido) { _, _ -> activity.finish() }
                            .setCancelable(false)
                            .create()
                            .show()
                    }
                }
            }
        }

        /**
         * Runs off the UI thread. It returns code 2 for a missing parameter or any failure, and
         * null when the activity is gone.
         */
        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            val activity: ActivityCompraRapidaItem? = ref.get()
            if (activity != null){
                if (params.isEmpty())
                    return TranslateMessage(2, activity.getString(R.string.nenhum_parametro_informado))
                try{
                    // The parameter must be a Long, as onCreate passes it; another type throws and
                    // becomes code 2.
                    val idProduto = params[0] as Long
                    return CompraRapidaDao.getProdutoCores(activity.applicationContext, idProduto)
                }
                catch (e: Exception){
                    return TranslateMessage(2, e.localizedMessage)
                }
            }
            return null
        }

        /**
         * Clears every filled view so a reload starts from an empty screen with the spinner
         * showing.
         */
        override fun onPreExecute() {
            super.onPreExecute()

            val activity: ActivityCompraRapidaItem? = ref.get()
            if (activity != null){
                activity.findViewById<ProgressBar>(R.id.progressBarCompraRapidaItem).visibility = View.VISIBLE
                activity.findViewById<HorizontalScrollView>(R.id.scrollViewContainerCores).removeAllViews()
                activity.findViewById<TextView>(R.id.textViewTituloItemCompraRapida).text = ""
                activity.findViewById<TextView>(R.id.textViewPrecoItemCompraRapida).text = ""
                activity.findViewById<TextView>(R.id.textViewDescricaoItemCompraRapida).text = ""
                activity.findViewById<TabLayout>(R.id.tabDotsImagensCompraRapidaItem).removeAllTabs()
                activity.findViewById<ViewPager>(R.id.pagerImagensCompraRapidaItem).removeAllViews()
                activity.findViewById<LinearLayout>(R.id.layoutContainerDescricao).visibility = View.GONE
                activity.findViewById<TextView>(R.id.textViewComprePorTelefone).visibility = View.GONE
                activity.findViewById<AppCompatImageView>(R.id.imgViewPhone).visibility = View.GONE
            }
        }

        /**
         * Switches the selected color. If color 0 is selected and card 2 is tapped, card 0 turns
         * white, card 2 gets the border, produtoSelecionado becomes product 2, and the heart,
         * title and images follow it.
         */
        private fun selecionaCor(activity: ActivityCompraRapidaItem, linearLayoutCores: LinearLayout, viewPressed: View) {
            val total = activity.itemCompraRapida?.produtos?.size ?: 0
            // With one color or none there is nothing to switch to, so taps are ignored.
            if (total <= 1)
                return
            // The previous color's index is needed to remove its border, since cards and products
            // share indexes.
            val posicaoProduto = activity.itemCompraRapida?.produtos?.indexOfFirst { it.id == activity.produtoSelecionado?.id } ?: 0
            val pos: Int = (viewPressed.tag as? Int) ?: 0
            try {

                val cardViewCorAnterior = linearLayoutCores.getChildAt(posicaoProduto) as CardView
                // The old border is cleared before the new one is drawn. Tapping the selected card
                // clears it and then sets it again, leaving it unchanged.
                cardViewCorAnterior.findViewById<AppCompatImageView>(R.id.imgViewCamadaImagem).setBackgroundColor(ContextCompat.getColor(activity.applicationContext, R.color.colorBranco))

                val cardViewNovaCor = linearLayoutCores.getChildAt(pos) as CardView
                cardViewNovaCor.findViewById<AppCompatImageView>(R.id.imgViewCamadaImagem).setBackgroundResource(R.drawable.shape_border_accent_2)

                // The favorite and purchase actions now use this product.
                activity.produtoSelecionado = activity.itemCompraRapida?.produtos?.get(pos)
                if (activity.produtoSelecionado?.isFavorito == true)
                    activity.btnFavorito.icon = AppCompatResources.getDrawable(activity.applicationContext, R.drawable.ic_heart_filled_menu)
                else
                    activity.btnFavorito.icon = AppCompatResources.getDrawable(activity.applicationContext, R.drawable.ic_heart_frame_menu)
                if (TextUtils.isEmpty(activity.produtoSelecionado?.titulo)) {
                    activity.findViewById<TextView>(R.id.textViewTituloItemCompraRapida).text = activity.itemCompraRapida?.titulo?.toUpperCase(activity.ptBr)
                }
                else {
                    activity.findViewById<TextView>(R.id.textViewTituloItemCompraRapida).text = activity.produtoSelecionado?.titulo?.toUpperCase(activity.ptBr)
                }
                // A new adapter is needed because the images belong to the selected color.
                val pagerAdapter = PagerAdapterCompraRapidaImgs(activity.applicationContext, activity.produtoSelecionado?.imagens)
                pagerAdapter.onClickImagemSlide = activity
                activity.findViewById<ViewPager>(R.id.pagerImagensCompraRapidaItem).adapter = pagerAdapter
            }
            catch (e: Exception){
                e.printStackTrace()
                Toast.makeText(activity.applicationContext, e.localizedMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Adds a product to the cart with parameters [product id Long] or [product id Long, company id
     * Int].
     */
    private class CompraItemAsync constructor(context: ActivityCompraRapidaItem) : AsyncTask<Any, Any, TranslateMessage>() {

        private val ref: WeakReference<ActivityCompraRapidaItem> = WeakReference(context)
        private var progressDialog: ProgressDialog? = null

        /**
         * The progress dialog is dismissed even when the activity is gone.
         */
        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)

            val activity: ActivityCompraRapidaItem? = ref.get()
            if (activity == null){
                if (progressDialog != null){
                    progressDialog?.dismiss()
                    progressDialog = null
                }
                return
            }
            progressDialog?.dismiss()
            progressDialog = null

            // Only code 0 counts as success; any other code, or a null result, shows the message
            // as a toast.
            if (result != null && result.codigo == 0){
                val intent = Intent()
                activity.resultOK = true
                intent.putExtra("mensagem", activity.getString(R.string.produto_adicionado_sacola))
                // Posts a cart-update event so subscribers elsewhere can refresh, then returns the
                // success message to the caller.
                EventBus.getDefault().post(AtualizaCarrinho(null))
                activity.setResult(Activity.RESULT_OK, intent)
                activity.finish()
            }
            else
                Toast.makeText(activity.applicationContext, result?.mensagem, Toast.LENGTH_SHORT).show()
        }

        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            val activity: ActivityCompraRapidaItem? = ref.get()
            if (activity != null){
                // One or two parameters are accepted; any other count returns code 1 without
                // calling the DAO.
                if (params.size != 1 && params.size != 2)
                    return TranslateMessage(1, activity.getString(R.string.numero_incorreto_parametros))
                try{
                    val id: Long = params[0] as Long
                    var idEmpresa: Int? = null
                    if (params.size > 1)
                        idEmpresa = params[1] as Int
                    // The cart id is read from the activity at this moment, so a value set by the
                    // load or by the intent extra applies.
                    return CompraRapidaDao.compraItem(activity.applicationContext, id, activity.idCarrinho, idEmpresa)
                }
                catch (e: Exception){
                    e.printStackTrace()
                    return TranslateMessage(2, e.localizedMessage)
                }
            }
            return null
        }

        /**
         * A modal dialog that cannot be cancelled blocks further taps while the purchase is being
         * saved.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            val activity: ActivityCompraRapidaItem? = ref.get()
            if (activity != null){
                progressDialog = ProgressDialog(activity)
                progressDialog?.setTitle(R.string.aguarde)
                progressDialog?.setMessage(activity.getText(R.string.salvando_alteracoes))
                progressDialog?.isIndeterminate = true
                progressDialog?.setCancelable(false)
                progressDialog?.show()
            }
        }
    }

    /**
     * Flips the favorite state of one product with parameters [product id Long, current state
     * Boolean].
     */
    private class FavoritoAsync constructor(context: ActivityCompraRapidaItem) : AsyncTask<Any, Any, TranslateMessage>() {

        private val ref: WeakReference<ActivityCompraRapidaItem> = WeakReference(context)
        private var progressDialog: ProgressDialog? = null
        /**
         * The new state, written in doInBackground and read in onPostExecute; AsyncTask makes that
         * write visible to onPostExecute.
         */
        private var isFavorito: Boolean = false

        override fun onPostExecute(result: TranslateMessage?) {
            super.onPostExecute(result)

            val activity: ActivityCompraRapidaItem? = ref.get()
            if (activity == null){
                if (progressDialog != null){
                    progressDialog?.dismiss()
                    progressDialog = null
                }
                return
            }
            progressDialog?.dismiss()
            progressDialog = null

            // On success the local product, the event subscribers and the heart icon all get the
            // new state, so they agree without a reload.
            if (result != null && result.codigo == 0){
                activity.resultOK = true
                activity.produtoSelecionado?.isFavorito = isFavorito
                // The event carries the product id and its new favorite state for other screens.
                EventBus.getDefault().post(AtualizaFavorito(activity.produtoSelecionado?.id, isFavorito))
                if (isFavorito)
                    activity.btnFavorito.icon = AppCompatResources.getDrawable(activity.applicationContext, R.drawable.ic_heart_filled_menu)
                else
                    activity.btnFavorito.icon = AppCompatResources.getDrawable(activity.applicationContext, R.drawable.ic_heart_frame_menu)
            }
            else
                Toast.makeText(activity.applicationContext, result?.mensagem, Toast.LENGTH_SHORT).show()
        }

        /**
         * Exactly two parameters are required, or code 1 is returned without calling the DAO.
         */
        override fun doInBackground(vararg params: Any?): TranslateMessage? {
            val activity: ActivityCompraRapidaItem? = ref.get()
            if (activity != null){
                if (params.size != 2)
                    return TranslateMessage(1, activity.getString(R.string.numero_incorreto_parametros))
                try{
                    val id: Long = params[0] as Long
                    val isFav = params[1] as Boolean
                    // The state sent is the inverse of the one given: a current false saves true
                    // and later shows the filled heart.
                    isFavorito = !isFav
                    return CompraRapidaDao.setFavorito(activity.applicationContext, id, isFavorito)
                }
                catch (e: Exception){
                    e.printStackTrace()
                    return TranslateMessage(2, e.localizedMessage)
                }
            }
            return null
        }

        /**
         * The same blocking dialog as the purchase task, kept until the favorite result arrives.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            val activity: ActivityCompraRapidaItem? = ref.get()
            if (activity != null){
                progressDialog = ProgressDialog(activity)
                progressDialog?.setTitle(R.string.aguarde)
                progressDialog?.setMessage(activity.getText(R.string.salvando_alteracoes))
                progressDialog?.isIndeterminate = true
                progressDialog?.setCancelable(false)
                progressDialog?.show()
            }
        }
    }
}
