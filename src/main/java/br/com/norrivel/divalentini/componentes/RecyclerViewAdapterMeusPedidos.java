/*
 * Binds a list of orders into a RecyclerView, optionally preceded by one summary header row.
 * getItemViewType decides for each position whether it is the header, an order still awaiting
 * delivery or a delivered order. onCreateViewHolder inflates the header or item layout to match,
 * and onBindViewHolder fills it, shifting list indexes by one whenever the header is shown.
 * Pending orders also get a timeline of their steps built from inflated views; delivered ones hide
 * it. Taps on an order row go to the listener registered through setItemClickListener.
 */
package br.com.norrivel.divalentini.componentes;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.helper.StringUtils;
import br.com.norrivel.divalentini.model.EtapaPedido;
import br.com.norrivel.divalentini.model.Pedido;
import br.com.norrivel.divalentini.model.TotalPedidos;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class RecyclerViewAdapterMeusPedidos extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types returned by getItemViewType. onCreateViewHolder treats any value other than
     * TYPE_HEADER as an order row, so both order types share one layout and differ only in how
     * they are bound.
     */
    private static final int TYPE_AGUARDANDO = 1;
    private static final int TYPE_ENTREGUE = 2;
    private static final int TYPE_HEADER = 3;

    private Context context;
    private LayoutInflater layoutInflater = null;
    private OnItemClickListener itemClickListener;
    /**
     * Brazilian Portuguese locale, used for the header and order currency values and for the
     * day/month/year dates.
     */
    private Locale locale = new Locale("pt", "BR");
    private SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy", locale);
    /**
     * When true, position 0 is the header and every order sits one position after its index in
     * pedidos.
     */
    private boolean mostraHeader;

    /**
     * Public and kept as the caller's own list, which is read on every count and bind.
     */
    public List<Pedido> pedidos;
    /**
     * Starts as an empty instance so the header can bind before totals are supplied; callers
     * replace or fill it through this public field.
     */
    public TotalPedidos totalPedidos = new TotalPedidos();

    public RecyclerViewAdapterMeusPedidos(final List<Pedido> pedidos, Context context, boolean mostraHeader) {
        this.pedidos = pedidos;
        this.context = context;
        this.mostraHeader = mostraHeader;
        // Kept for both onCreateViewHolder and the timeline steps inflated during bind.
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Callback receiving the order whose row was tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(Pedido item);
    }

    @Override
    public int getItemViewType(int position) {
        // Both branches overwrite it.
        int returnType = TYPE_ENTREGUE;

        // With the header, position 0 is TYPE_HEADER and position n maps to pedidos.get(n - 1);
        // for example, position 3 reads index 2.
        if (mostraHeader) {
            if (position > 0)
                returnType = pedidos.get(position - 1).isAguardando() ? TYPE_AGUARDANDO :  TYPE_ENTREGUE;
            else
                returnType = TYPE_HEADER;
        } else {
           // Without the header, positions map straight onto list indexes.
           returnType = pedidos.get(position).isAguardando() ? TYPE_AGUARDANDO :  TYPE_ENTREGUE;
        }
        return returnType;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        ConstraintLayout layout  = null;

        // Only the header has its own layout and holder. Both order types inflate the same item
        // layout, and its root must be a ConstraintLayout for the cast to succeed.
        if (viewType == TYPE_HEADER) {
            layout = (ConstraintLayout)layoutInflater.inflate(R.layout.fragment_meus_pedidos_header, viewGroup, false);
            viewHolder = new ViewHolderHeader(layout);
        } else {
            layout = (ConstraintLayout)layoutInflater.inflate(R.layout.fragment_meus_pedidos_item, viewGroup, false);
            viewHolder = new ViewHolder(layout);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder uncastedViewHolder, final int position) {

        // Header rows show totals; every other position binds an order.
        if(getItemViewType(position) == TYPE_HEADER) {
            final ViewHolderHeader viewholder = (ViewHolderHeader)uncastedViewHolder;

            // A null total is shown as zero formatted as currency rather than left blank.
            if (totalPedidos.getValorTotal() != null)
                viewholder.textViewValorTotal.setText(NumberFormat.getCurrencyInstance(locale).format(totalPedidos.getValorTotal()));
            else
                viewholder.textViewValorTotal.setText(NumberFormat.getCurrencyInstance(locale).format(0));
            viewholder.textViewQtdTotal.setText(Integer.toString(totalPedidos.getQuantidade()));
        } else {
            // Same index shift as getItemViewType: with the header, position 1 binds the first
            // order.
            final Pedido pedido = mostraHeader ? pedidos.get(position - 1) : pedidos.get(position);

            final ViewHolder viewHolder = (ViewHolder)uncastedViewHolder;

            // Each optional field is set VISIBLE before it is filled, because a recycled holder
            // may still carry GONE from an earlier order. The representative shows its trade name,
            // falls back to its corporate name, and is hidden when both are empty or the
            // representative is null.
            if (pedido.getRepresentante() != null) {
                viewHolder.textViewMeusPedidosRep.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(pedido.getRepresentante().getNomeFantasia()))
                    viewHolder.textViewMeusPedidosRep.setText(pedido.getRepresentante().getNomeFantasia());
                else if (!TextUtils.isEmpty(pedido.getRepresentante().getRazaoSocial()))
                    viewHolder.textViewMeusPedidosRep.setText(pedido.getRepresentante().getRazaoSocial());
                else
                    viewHolder.textViewMeusPedidosRep.setVisibility(View.GONE);
            } else {
                viewHolder.textViewMeusPedidosRep.setVisibility(View.GONE);
            }

            if (pedido.getRepresentada() != null) {
                viewHolder.textViewMeusPedidosMarca.setVisibility(View.VISIBLE);
                // An empty brand name hides the row rather than showing a bare title.
                if (!TextUtils.isEmpty(pedido.getRepresentada().getNome()))
                    viewHolder.textViewMeusPedidosMarca.setText(montaSpanString(context.getString(R.string.marca), pedido.getRepresentada().getNome(), R.color.colorAccentAtenuado), TextView.BufferType.SPANNABLE);
                else
                    viewHolder.textViewMeusPedidosMarca.setVisibility(View.GONE);
            } else {
                viewHolder.textViewMeusPedidosMarca.setVisibility(View.GONE);
            }

            // Dates come out as day/month/year in the pt-BR locale; a null date hides its row.
            if (pedido.getDataEmissao() != null) {
                viewHolder.textViewMeusPedidosEmissao.setVisibility(View.VISIBLE);
                viewHolder.textViewMeusPedidosEmissao.setText(montaSpanString(context.getString(R.string.emissao), sd.format(pedido.getDataEmissao().getTime()), R.color.colorAccentAtenuado), TextView.BufferType.SPANNABLE);
            } else {
                viewHolder.textViewMeusPedidosEmissao.setVisibility(View.GONE);
            }

            if (pedido.getDataPrevisao() != null) {
                viewHolder.textViewMeusPedidosPrevisao.setVisibility(View.VISIBLE);
                viewHolder.textViewMeusPedidosPrevisao.setText(montaSpanString(context.getString(R.string.previsao), sd.format(pedido.getDataPrevisao().getTime()), R.color.colorAccentAtenuado), TextView.BufferType.SPANNABLE);
            } else {
                viewHolder.textViewMeusPedidosPrevisao.setVisibility(View.GONE);
            }

            // The value uses the shared StringUtils money formatter with the same locale; a null
            // value hides the row.
            if (pedido.getValorPares() != null) {
                viewHolder.textViewMeusPedidosValor.setVisibility(View.VISIBLE);
                viewHolder.textViewMeusPedidosValor.setText(montaSpanString(context.getString(R.string.valor), StringUtils.INSTANCE.formataDinheiro(pedido.getValorPares(), locale), R.color.colorValor), TextView.BufferType.SPANNABLE);
            } else {
                viewHolder.textViewMeusPedidosValor.setVisibility(View.GONE);
            }

            // The title shows the company's corporate name and is hidden when the company or its
            // name is missing.
            if (pedido.getEmpresa() != null) {
                viewHolder.textViewTituloMeusPedidosItem.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(pedido.getEmpresa().getRazaoSocial()))
                    viewHolder.textViewTituloMeusPedidosItem.setText(pedido.getEmpresa().getRazaoSocial());
                else
                    viewHolder.textViewTituloMeusPedidosItem.setVisibility(View.GONE);
            } else {
                viewHolder.textViewTituloMeusPedidosItem.setVisibility(View.GONE);
            }

            // Quantity has no null check or visibility toggle, so it is always shown.
            viewHolder.textViewMeusPedidosQuantidade.setText(montaSpanString(context.getString(R.string.quant_de_pares), Integer.toString(pedido.getQtdPares()), R.color.colorAccentAtenuado), TextView.BufferType.SPANNABLE);

            // Uses the holder's own view type, which was fixed when the holder was created for
            // this type.
            if (viewHolder.getItemViewType() == TYPE_AGUARDANDO) {
                // Recycled holders keep the steps of the order they showed before, so those steps
                // are removed first. Without this, steps from several orders would pile up in one
                // row.
                if (viewHolder.linearLayoutTimeline.getChildCount() > 0) {
                    viewHolder.linearLayoutTimeline.removeAllViews();
                    System.gc();
                }

                // One params object is shared by every step: full width, 30dp tall converted to
                // pixels for the screen density, and weight 1 so the steps split the layout's
                // space equally.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, context.getResources().getDisplayMetrics()),
                        1);

                // getEtapaPedidos must be non-null for pending orders. An empty list leaves the
                // timeline visible but with no steps.
                int listCount = pedido.getEtapaPedidos().size();

                for (int z = 0; z < listCount; z++) {
                    EtapaPedido etapaPedido = pedido.getEtapaPedidos().get(z);

                    // The first step uses a start layout with no separator. Completed steps get
                    // colorAccent; the others get colorAccentAtenuado.
                    if (z == 0) {
                        RelativeLayout eTItemLayout = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_meus_pedidos_item_timeline_item_start, viewHolder.linearLayoutTimeline, false);
                        TextView textViewStep = (TextView) eTItemLayout.findViewById(R.id.textViewStep);

                        eTItemLayout.setBackgroundColor(etapaPedido.isConcluida() ? ContextCompat.getColor(context, R.color.colorAccent) : ContextCompat.getColor(context, R.color.colorAccentAtenuado));
                        textViewStep.setText(etapaPedido.getTitulo());

                        eTItemLayout.setLayoutParams(layoutParams);
                        viewHolder.linearLayoutTimeline.addView(eTItemLayout);
                    } else {

                        // Later steps include a separator whose left side takes the previous
                        // step's color and whose right side takes this step's color. The join
                        // between a completed step and a pending one therefore shows both colors.
                        EtapaPedido etapaPedidoAnt = pedido.getEtapaPedidos().get(z - 1);

                        RelativeLayout eTItemLayout = (RelativeLayout) layoutInflater.inflate(R.layout.fragment_meus_pedidos_item_timeline_item, viewHolder.linearLayoutTimeline, false);
                        TextView textViewStep = (TextView) eTItemLayout.findViewById(R.id.textViewStep);
                        BloquinhoSeparadorView bloquinhoSeparadorView = (BloquinhoSeparadorView) eTItemLayout.findViewById(R.id.bloquinho);

                        eTItemLayout.setBackgroundColor(etapaPedido.isConcluida() ? ContextCompat.getColor(context, R.color.colorAccent) : ContextCompat.getColor(context, R.color.colorAccentAtenuado));
                        textViewStep.setText(etapaPedido.getTitulo());
                        bloquinhoSeparadorView.setCorDireita(etapaPedido.isConcluida() ? ContextCompat.getColor(context, R.color.colorAccent) : ContextCompat.getColor(context, R.color.colorAccentAtenuado));
                        bloquinhoSeparadorView.setCorEsquerda(etapaPedidoAnt.isConcluida() ? ContextCompat.getColor(context, R.color.colorAccent) : ContextCompat.getColor(context, R.color.colorAccentAtenuado));

                        eTItemLayout.setLayoutParams(layoutParams);
                        viewHolder.linearLayoutTimeline.addView(eTItemLayout);
                    }
                }
                viewHolder.linearLayoutTimeline.setVisibility(View.VISIBLE);
            } else {
                // Delivered orders hide the timeline and get 20 pixels of top and bottom padding
                // in its place.
                viewHolder.linearLayoutTimeline.setVisibility(View.GONE);
                viewHolder.layoutRoot.setPadding(0, 20, 0, 20);
            }

            // The listener captures this order, so a tap reports the order bound here. Nothing
            // happens until setItemClickListener has supplied a listener.
            viewHolder.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null)
                        itemClickListener.onItemClick(pedido);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Counts one extra row for the header, and shows the header alone when the list is null.
        if (mostraHeader)
            return pedidos != null ? 1 + pedidos.size() : 1;
        else
            return pedidos != null ? pedidos.size() : 0;
    }

    public void setItemClickListener(final OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Holds the order row's views, looked up once at creation so binds don't search the view tree
     * again.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout layoutRoot;
        // Components
        private TextView textViewTituloMeusPedidosItem;
        private TextView textViewMeusPedidosValor;
        private TextView textViewMeusPedidosEmissao;
        private TextView textViewMeusPedidosPrevisao;
        private TextView textViewMeusPedidosQuantidade;
        private LinearLayout linearLayoutTimeline;
        private TextView textViewMeusPedidosRep;
        private TextView textViewMeusPedidosMarca;

        ViewHolder(final ConstraintLayout contraintLayout) {
            super(contraintLayout);
            layoutRoot = contraintLayout;

            textViewTituloMeusPedidosItem = (TextView) layoutRoot.findViewById(R.id.textViewTituloMeusPedidosItem);
            textViewMeusPedidosValor = (TextView) layoutRoot.findViewById(R.id.textViewValor);
            textViewMeusPedidosRep = (TextView) layoutRoot.findViewById(R.id.textViewRep);
            textViewMeusPedidosEmissao = (TextView) layoutRoot.findViewById(R.id.textViewEmissao);
            textViewMeusPedidosMarca = (TextView) layoutRoot.findViewById(R.id.textViewMarca);
            textViewMeusPedidosPrevisao = (TextView) layoutRoot.findViewById(R.id.textViewPrevisao);
            textViewMeusPedidosQuantidade = (TextView) layoutRoot.findViewById(R.id.textViewQuantidade);
            linearLayoutTimeline = (LinearLayout) layoutRoot.findViewById(R.id.linearLayoutTimeline);
        }

        /**
         * The whole row root is the click target.
         */
        void setClickListener(final View.OnClickListener clickListener) {
            layoutRoot.setOnClickListener(clickListener);
        }

    }

    /**
     * Holds the two total fields of the header row.
     */
    protected static class ViewHolderHeader extends RecyclerView.ViewHolder {

        private TextView textViewQtdTotal;
        private TextView textViewValorTotal;

        ViewHolderHeader(final ConstraintLayout contraintLayout) {
            super(contraintLayout);
            textViewQtdTotal = (TextView) contraintLayout.findViewById(R.id.textViewQtdTotal);
            textViewValorTotal = (TextView) contraintLayout.findViewById(R.id.textViewValorTotal);
        }
    }

    // Title in bold followed by the content in the given color
    private SpannableString montaSpanString(String titulo, String conteudo, int colorResId) {

        // An empty title gets no colon-and-space separator, which leaves a zero-length bold span
        // at the start. Null or empty content adds no text.
        String tituloFormatado = !TextUtils.isEmpty(titulo) ? titulo + ": " : "";
        String tituloEConteudo = tituloFormatado + (TextUtils.isEmpty(conteudo) ? "" : conteudo);

        SpannableString spannableString = new SpannableString(tituloEConteudo);

        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        ForegroundColorSpan gCS = new ForegroundColorSpan(ContextCompat.getColor(context, colorResId));

        // For example, title "Marca" and content "X" give "Marca: X", with bold over 0 to 7
        // covering "Marca: " and color over 7 to 8 covering "X". EXCLUSIVE_EXCLUSIVE keeps text
        // inserted at either edge out of each span.
        spannableString.setSpan(boldSpan, 0, tituloFormatado.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(gCS, tituloFormatado.length(), tituloEConteudo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }
}
