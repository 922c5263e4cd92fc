/*
 * Feeds a RecyclerView with a sales ranking: position 0 is a header showing the winner, and each
 * later position shows one seller from the filtered list. The current user's row has its own
 * layout and also shows a message. atualizaLista is the entry point for data: it stores the full
 * list for rank lookup, the search-filtered list for display and the winner, then redraws
 * everything. getItemViewType and onBindViewHolder map adapter position p to seller index p - 1.
 * Each seller row gets a colour tier and a progress-bar width from its goal percentage. Avatars
 * load through Glide, either asynchronously or, when syncImage is set and binding runs off the
 * main thread, by blocking until the bitmap is ready.
 */
package br.com.norrivel.divalentini.componentes

import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.helper.StringUtils
import br.com.norrivel.divalentini.model.Pessoa
import com.bumptech.glide.request.target.Target
import java.math.BigDecimal
import java.util.Locale
import java.util.concurrent.CountDownLatch

/**
 * The context is kept for inflating layouts, reading resources and starting Glide loads. Holders
 * are chosen by the three view-type constants below.
 */
class RecyclerViewAdapterRankingVendas(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Goal tiers from calcClassificacao: under 50 is BAIXO, 50 up to but not including 100 is
     * MEDIO, and 100 or more is ALTO. Each tier picks the frame colour, the bar width and, for the
     * current user, the message.
     */
    private enum class CLASSIFICACAO {
        BAIXO,
        MEDIO,
        ALTO
    }

    /**
     * Sellers actually displayed after the search filter; index i appears at adapter position i +
     * 1. atualizaLista fills it together with mTodosVendedores.
     */
    var mVendedores: ArrayList<Pessoa> = ArrayList()
    /**
     * Unfiltered list from the last atualizaLista, used only to find a seller's real rank, so a
     * search does not renumber the rows.
     */
    private val mTodosVendedores: ArrayList<Pessoa> = ArrayList()
    /**
     * Receives row taps; when null, taps do nothing.
     */
    var onClickItemListener: itemClickListener? = null
    /**
     * When true and binding runs off the main thread, avatars load by blocking until the bitmap is
     * ready. On the main thread the asynchronous path is taken regardless of this flag.
     */
    var syncImage = false

    /**
     * Shown in the header; a null winner, or a blank name or avatar, falls back to default text or
     * a default image.
     */
    var mVencedor: Pessoa? = null
    private val mLayoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Used to format the percentage text.
     */
    private val mLocale = Locale("pt", "BR")
    /**
     * Position 0 uses the header type, a seller whose atual flag is set uses the ATUAL type, and
     * every other seller uses the plain type.
     */
    private val VIEW_TYPE_VENDEDOR = 1
    private val VIEW_TYPE_VENDEDOR_ATUAL = 2
    private val VIEW_TYPE_CABECALHO = 3
    private val mContext: Context = context

    interface itemClickListener {
        fun clickVendedorRankingVendas(vendedor: Pessoa)
    }

    class ViewHolderVendedor(layout: ConstraintLayout) : RecyclerView.ViewHolder(layout) {

        val mLayout = layout
        val imgViewFrameUsuario: ImageView = layout.findViewById(R.id.imgViewFrameUsuario)
        val imgViewAvatar: RoundedImageView = layout.findViewById(R.id.imgViewAvatarUsuario)
        val viewBarraProgresso : View = layout.findViewById(R.id.viewBarraProgresso)
        val textViewNomeUsuario: TextView = layout.findViewById(R.id.textViewNomeUsuario)
        val textViewPorcentagem: TextView = layout.findViewById(R.id.textViewPorcentagem)
        val imageViewMedalha: ImageView = layout.findViewById(R.id.imageViewMedalha)
        val textViewPosicao: TextView = layout.findViewById(R.id.textViewPosicao)

    }

    /**
     * The progress bar's width constraint lives in containerUsuariosAtual, so that inner layout is
     * the one changed, while clicks go to the outer LinearLayout.
     */
    class ViewHolderVendedorAtual(layout: LinearLayout) : RecyclerView.ViewHolder(layout) {

        val mLayout = layout
        val containerUsuariosAtual: ConstraintLayout = layout.findViewById(R.id.containerUsuariosAtual)
        val imgViewFrameUsuario: ImageView = layout.findViewById(R.id.imgViewFrameUsuarioAtual)
        val imgViewAvatar: RoundedImageView = layout.findViewById(R.id.imgViewAvatarUsuarioAtual)
        val viewBarraProgresso : View = layout.findViewById(R.id.viewBarraProgressoAtual)
        val textViewNomeUsuario: TextView = layout.findViewById(R.id.textViewNomeUsuarioAtual)
        val textViewPorcentagem: TextView = layout.findViewById(R.id.textViewPorcentagemAtual)
        val textViewMensagemUsuario: TextView = layout.findViewById(R.id.textViewMensagemUsuarioAtual)
        val imageViewMedalha: ImageView = layout.findViewById(R.id.imageViewMedalhaAtual)
        val textViewPosicaoAtual: TextView = layout.findViewById(R.id.textViewPosicaoAtual)

    }

    class ViewHolderCabecalho(layout: ConstraintLayout) : RecyclerView.ViewHolder(layout) {

        val imgViewAvatarVencedor: RoundedImageView = layout.findViewById(R.id.imgViewAvatarVencedor)
        val imageViewTaca: ImageView = layout.findViewById(R.id.imageViewTaca)
        val imgViewFrameVencedor: ImageView = layout.findViewById(R.id.imgViewFrameVencedor)
        val textViewNumberOne: TextView = layout.findViewById(R.id.textViewNumberOne)
        val textViewVencedor: TextView = layout.findViewById(R.id.textViewVencedor)

    }

    /**
     * Position 0, or anything below it, is the header. Any other position p reads mVendedores[p -
     * 1], so p must be below getItemCount.
     */
    override fun getItemViewType(posicao: Int): Int {
        return if(posicao <= 0)
            VIEW_TYPE_CABECALHO
        else {
            val vendedor = mVendedores[posicao - 1]
            if(vendedor.atual) VIEW_TYPE_VENDEDOR_ATUAL else VIEW_TYPE_VENDEDOR
        }
    }

    /**
     * Any view type other than the two seller types inflates the header. The casts expect each
     * layout's root view to be the class named here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return if(viewType == VIEW_TYPE_VENDEDOR) {
            val layout = mLayoutInflater.inflate(R.layout.fragment_ranking_usuario, parent, false) as ConstraintLayout
            ViewHolderVendedor(layout)
        }
        else if(viewType == VIEW_TYPE_VENDEDOR_ATUAL){
            val layout = mLayoutInflater.inflate(R.layout.fragment_ranking_usuario_atual, parent, false) as LinearLayout
            ViewHolderVendedorAtual(layout)
        }
        else{
            val layout = mLayoutInflater.inflate(R.layout.fragment_ranking_usuario_cabecalho, parent, false) as ConstraintLayout
            ViewHolderCabecalho(layout)
        }

    }

    /**
     * An empty list gives zero items, so the header is hidden too when nothing matches the search.
     */
    override fun getItemCount(): Int {

        if(mVendedores.size <= 0)
            return 0

        // A posição 0 é ocupada pelo cabeçalho
        return mVendedores.size + 1
    }

    /**
     * Binds by view type. Both seller branches repeat the same steps (avatar, first name, rank,
     * percentage, tier styling, medal, click), and the current-user branch also sets a tier
     * message.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, posicao: Int) {

        if(getItemViewType(posicao) == VIEW_TYPE_VENDEDOR) {

            val vendedor: Pessoa = mVendedores[posicao - 1]

            val vendedorViewHolder = viewHolder as ViewHolderVendedor

            // Atualiza a imagem (Avatar)
            var avatarURL = vendedor.avatar ?: ""

            // A null or empty avatar falls back to the default image URL, so Glide always gets a
            // URL to load.
            if(avatarURL.isEmpty())
                avatarURL = "http://ranking-server.example:8080/WSLojistas/imagens/nobody.jpg"

            try {
                // When syncImage is set and this runs off the main thread, get() waits for the whole
                // bitmap to load at its original size before it is handed to the view. Any failure
                // in that path is thrown here and goes to the catch below.
                if(!syncImage || Looper.myLooper() == Looper.getMainLooper())
                    // On the asynchronous path, Glide shows the nobody drawable in the view until
                    // the URL finishes loading.
                    GlideApp.with(mContext).load(avatarURL).placeholder(R.drawable.nobody).into(vendedorViewHolder.imgViewAvatar)
                else
                    GlideApp.with(mContext).asBitmap().load(avatarURL).placeholder(R.drawable.nobody).into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get().into(vendedorViewHolder.imgViewAvatar)
            }
            catch (e: Exception){
                // Only exceptions raised while starting the load, or by the blocking get(), reach
                // this catch. The row still gets its name, rank and percentage.
                Log.e("[INFO]", "Erro ao carregar imagem ${e.message}")
            }

            // Atualiza o Nome
            val nomeUsuario = StringUtils.getPrimeiraPalavra(vendedor.nome)
            // Only the first word of the name is shown.
            vendedorViewHolder.textViewNomeUsuario.setText(nomeUsuario)

            // Atualiza a Posição
            val posicaoRanking = calcPosicaoRanking(vendedor, posicao)
            // The rank comes from the unfiltered list. For example, with A, B and C ranked and a
            // search that shows only C at position 1, C still shows 3.
            vendedorViewHolder.textViewPosicao.setText(posicaoRanking.toString())

            // Atualiza a Porcentagem da Meta
            vendedorViewHolder.textViewPorcentagem.setText(String.format(mLocale, "%.0f%%", vendedor.porcentagem))

            // Atualiza a largura da Barra de Progresso
            val cl = ConstraintSet()
            // clone copies the row's current constraints so that only the bar width is changed.
            // Nothing takes effect until applyTo.
            cl.clone(vendedorViewHolder.mLayout)

            val classificacao = calcClassificacao(vendedor)

            // Estabelece uma classificação baseado (percentual da meta)
            when(classificacao){
                CLASSIFICACAO.BAIXO ->{
                    vendedorViewHolder.imgViewFrameUsuario.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.frame_vermelho))
                    vendedorViewHolder.viewBarraProgresso.background = AppCompatResources.getDrawable(mContext, R.drawable.frame_vermelho_rounded)
                    // BAIXO uses a fixed 60% width, whatever the value below 50.
                    cl.constrainPercentWidth(R.id.viewBarraProgresso, 0.6f)
                }
                CLASSIFICACAO.MEDIO ->{
                    vendedorViewHolder.imgViewFrameUsuario.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.frame_laranja))
                    vendedorViewHolder.viewBarraProgresso.background = AppCompatResources.getDrawable(mContext, R.drawable.frame_laranja_rounded)
                    // The width grows with the value: 60 gives 0.66 of the parent and 80 gives
                    // 0.88. From about 91 upward the product passes 1.0, and minOf caps it.
                    cl.constrainPercentWidth(R.id.viewBarraProgresso, minOf(vendedor.porcentagem.toFloat() * 0.011f, 1.0f))
                }
                CLASSIFICACAO.ALTO ->{
                    vendedorViewHolder.imgViewFrameUsuario.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.frame_verde))
                    vendedorViewHolder.viewBarraProgresso.background = AppCompatResources.getDrawable(mContext, R.drawable.frame_verde_rounded)
                    // ALTO always fills the full width.
                    cl.constrainPercentWidth(R.id.viewBarraProgresso, 1.0f)
                }
            }

            // Verifica se o vendedor foi o primeiro no Ranking
            if(posicaoRanking == 1) {
                // The medal shows only for rank 1. Other rows clear and hide it, because a
                // recycled holder may still carry it.
                vendedorViewHolder.imageViewMedalha.visibility = View.VISIBLE
                vendedorViewHolder.imageViewMedalha.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.medalha_primeiro))
            }
            else{
                vendedorViewHolder.imageViewMedalha.setImageDrawable(null) // Sem Medalha
                vendedorViewHolder.imageViewMedalha.visibility = View.GONE // Remove o espaço ocupado pela imagem
            }

            // Aplica as configurações ao ConstraintLayout
            cl.applyTo(vendedorViewHolder.mLayout)

            // The lambda captures the seller from this bind, and rebinding replaces the lambda, so
            // a recycled row reports the seller it now shows.
            vendedorViewHolder.mLayout.setOnClickListener {
                onClickItemListener?.let { l->
                    l.clickVendedorRankingVendas(vendedor)
                }
            }
        }
        else if(getItemViewType(posicao) == VIEW_TYPE_VENDEDOR_ATUAL){
            // Same steps as the plain seller row, applied to the ATUAL views and the inner
            // container.
            val vendedor: Pessoa = mVendedores[posicao - 1]

            val vendedorViewHolder = viewHolder as ViewHolderVendedorAtual

            // Atualiza a imagem (Avatar)
            var avatarURL = vendedor.avatar ?: ""

            if(avatarURL.isEmpty())
                avatarURL = "http://ranking-server.example:8080/WSLojistas/imagens/nobody.jpg"

            try {
                if(!syncImage || Looper.myLooper() == Looper.getMainLooper())
                    GlideApp.with(mContext).load(avatarURL).placeholder(R.drawable.nobody).into(vendedorViewHolder.imgViewAvatar)
                else
                    GlideApp.with(mContext).asBitmap().load(avatarURL).placeholder(R.drawable.nobody).into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get().into(vendedorViewHolder.imgViewAvatar)
            }
            catch (e: Exception){
                Log.e("[INFO]", "Erro ao carregar imagem ${e.message}")
            }

            // Atualiza o Nome
            val nomeUsuario = StringUtils.getPrimeiraPalavra(vendedor.nome)
            vendedorViewHolder.textViewNomeUsuario.setText(nomeUsuario)

            // Atualiza a Posição
            val posicaoRanking = calcPosicaoRanking(vendedor, posicao)
            vendedorViewHolder.textViewPosicaoAtual.setText(posicaoRanking.toString())

            // Atualiza a Porcentagem da Meta
            vendedorViewHolder.textViewPorcentagem.setText(String.format(mLocale, "%.0f%%", vendedor.porcentagem))

            // Atualiza a largura da Barra de Progresso
            val cl = ConstraintSet()
            // Constraints are cloned from the inner container because the bar's width constraint
            // belongs to it, not to the outer LinearLayout.
            cl.clone(vendedorViewHolder.containerUsuariosAtual)

            val classificacao = calcClassificacao(vendedor)

            // Estabelece uma classificação baseado (percentual da meta)
            when(classificacao){
                CLASSIFICACAO.BAIXO ->{
                    vendedorViewHolder.imgViewFrameUsuario.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.frame_vermelho))
                    vendedorViewHolder.viewBarraProgresso.background = AppCompatResources.getDrawable(mContext, R.drawable.frame_vermelho_rounded)
                    cl.constrainPercentWidth(R.id.viewBarraProgressoAtual, 0.6f)

                    // Exibe uma mensagem de acordo com a classificação do vendedor
                    vendedorViewHolder.textViewMensagemUsuario.setText(mContext.getText(R.string.voce_esta_nao_desista))

                }
                CLASSIFICACAO.MEDIO ->{
                    vendedorViewHolder.imgViewFrameUsuario.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.frame_laranja))
                    vendedorViewHolder.viewBarraProgresso.background = AppCompatResources.getDrawable(mContext, R.drawable.frame_laranja_rounded)
                    cl.constrainPercentWidth(R.id.viewBarraProgressoAtual, minOf(vendedor.porcentagem.toFloat() * 0.011f, 1.0f))

                    // Exibe uma mensagem de acordo com a classificação do vendedor
                    vendedorViewHolder.textViewMensagemUsuario.setText(mContext.getText(R.string.voce_esta_aqui_continue_assim))

                }
                CLASSIFICACAO.ALTO ->{
                    vendedorViewHolder.imgViewFrameUsuario.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.frame_verde))
                    vendedorViewHolder.viewBarraProgresso.background = AppCompatResources.getDrawable(mContext, R.drawable.frame_verde_rounded)
                    cl.constrainPercentWidth(R.id.viewBarraProgressoAtual, 1.0f)

                    // Exibe uma mensagem de acordo com a classificação do vendedor
                    vendedorViewHolder.textViewMensagemUsuario.setText(mContext.getText(R.string.voce_esta_aqui_parabens))
                }
            }

            // Aplica as configurações ao ConstraintLayout
            cl.applyTo(vendedorViewHolder.containerUsuariosAtual)

            // Verifica se o vendedor foi o primeiro no Ranking
            if(posicaoRanking == 1) {
                vendedorViewHolder.imageViewMedalha.visibility = View.VISIBLE
                vendedorViewHolder.imageViewMedalha.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.medalha_primeiro))
            }
            else{
                vendedorViewHolder.imageViewMedalha.setImageDrawable(null) // Sem Medalha
                vendedorViewHolder.imageViewMedalha.visibility = View.GONE // Remove o espaço ocupado pela imagem
            }

            vendedorViewHolder.mLayout.setOnClickListener {
                onClickItemListener?.let { l->
                    l.clickVendedorRankingVendas(vendedor)
                }
            }
        }
        else {
            val cabecalhoViewHolder = viewHolder as ViewHolderCabecalho

            // Header fields fall back separately: a missing avatar gives the default image URL,
            // and a missing or empty name gives the nenhum_vencedor_ainda text.
            var imgAvatarWinner = mVencedor?.avatar ?: ""

            if(imgAvatarWinner.isEmpty())
                imgAvatarWinner = "http://ranking-server.example:8080/WSLojistas/imagens/nobody.jpg"

            var nomeVencedor = mVencedor?.nome ?: ""

            if(nomeVencedor.isEmpty())
                nomeVencedor = mContext.getString(R.string.nenhum_vencedor_ainda)

            // Preenche o cabeçalho com os dados FIXOS do prêmio e insígnia
            cabecalhoViewHolder.imageViewTaca.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.taca_premio))
            cabecalhoViewHolder.imgViewFrameVencedor.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.frame_branco))
            cabecalhoViewHolder.textViewNumberOne.setText("#1")

            // Preenche os campos com os dados do vencedor
            cabecalhoViewHolder.textViewVencedor.setText(nomeVencedor)

            try {
                // Uses the same load rules as the seller rows: blocking only when syncImage is set
                // and binding runs off the main thread.
                if(!syncImage || Looper.myLooper() == Looper.getMainLooper())
                    GlideApp.with(mContext).load(imgAvatarWinner).placeholder(R.drawable.nobody).into(cabecalhoViewHolder.imgViewAvatarVencedor)
                else
                    GlideApp.with(mContext).asBitmap().load(imgAvatarWinner).placeholder(R.drawable.nobody).into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get().into(cabecalhoViewHolder.imgViewAvatarVencedor)
            }
            catch (e: Exception){
                Log.e("[INFO]", "Erro ao carregar imagem ${e.message}")
            }
        }

    }

    private fun calcClassificacao(vendedor: Pessoa): CLASSIFICACAO{

        // BigDecimal comparison uses compareTo, which ignores scale, so 50.00 counts the same as
        // 50 and lands in MEDIO.
        if(vendedor.porcentagem < BigDecimal(50)) {
            return CLASSIFICACAO.BAIXO
        }

        if(vendedor.porcentagem < BigDecimal(100)) {
            return CLASSIFICACAO.MEDIO
        }

        return CLASSIFICACAO.ALTO

    }

    /**
     * Finds the seller with indexOf on the full list, so the match depends on Pessoa's equality.
     * If the seller is not found, the adapter position is used, which is already one-based because
     * of the header.
     */
    private fun calcPosicaoRanking(vendedor: Pessoa, posicao: Int): Int {
        val indice = mTodosVendedores.indexOf(vendedor)
        return if(indice >= 0) indice + 1 else posicao
    }

    /**
     * Replaces all the data and redraws the whole list. The search text only narrows what is shown
     * and never changes the base used for ranks.
     */
    fun atualizaLista(newList: ArrayList<Pessoa>, busca: String?, vencedor: Pessoa?){

        var filteredList: List<Pessoa>

        // A null, empty or blank search shows every seller.
        if(busca?.trim().isNullOrEmpty())
            filteredList = newList
        else
            filteredList = newList.filter{ p -> p.nome?.contains(busca?.trim()?.trim()?: "", ignoreCase = true) == true }

        // The full list is stored even when a filter applies, so calcPosicaoRanking can still give
        // true ranks.
        mTodosVendedores.clear()
        mTodosVendedores.addAll(newList)
        mVendedores.clear()
        mVendedores.addAll(filteredList)
        mVencedor = vencedor

        // Every row, including the header, is rebound.
        notifyDataSetChanged()
    }

    // Define o bitmap na ImageView em outra thread e aguarda a conclusão
    private fun Bitmap.into(target: ImageView) {
        // Blocks the calling thread until the attempt to set the bitmap has ended, whether it
        // succeeded or threw.
        var latch = CountDownLatch(1)
        Thread {
            try{
                target.setImageBitmap(this)
            }catch (e : Exception){
                e.printStackTrace()
            }finally {
                // Counting down in finally makes sure await returns even if setImageBitmap throws.
                latch.countDown()
            }
        }.start()
        try {
            // An interruption while waiting is printed, and the method then returns.
            latch.await()
        }catch (e : Exception){
            e.printStackTrace()
        }
    }
}
