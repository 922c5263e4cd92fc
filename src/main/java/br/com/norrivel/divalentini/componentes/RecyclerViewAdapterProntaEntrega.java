/*
 * Lists ready-stock products with their first image, price and a title, and opens the product
 * detail screen when one is tapped. onCreateViewHolder inflates the item layout and
 * onBindViewHolder fills it from the product at that position. The click passes the reference, id
 * and price to ActivityProntaEntregaDetalhes as extras. When the context is ActivityProntaEntrega,
 * the detail screen is started for a result, so that activity receives a result callback when the
 * screen closes.
 */
package br.com.norrivel.divalentini.componentes;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.activities.ActivityProntaEntrega;
import br.com.norrivel.divalentini.activities.ActivityProntaEntregaDetalhes;
import br.com.norrivel.divalentini.factory.GlideApp;
import br.com.norrivel.divalentini.model.Produto;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class RecyclerViewAdapterProntaEntrega extends RecyclerView.Adapter<RecyclerViewAdapterProntaEntrega.ViewHolder> {

    private List<Produto> produtos;
    /**
     * Brazilian Portuguese locale, used for the currency price.
     */
    private Locale ptBR = new Locale("pt", "BR");
    private Context context;

    public RecyclerViewAdapterProntaEntrega(final Context context, final List<Produto> produtos){
        this.context = context;
        this.produtos = produtos;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        ConstraintLayout contraintLayout = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.fragment_pronta_entrega_item, viewGroup, false);

        return new ViewHolder(contraintLayout);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // Only the first image is shown, so each product needs at least one image for get(0) to
        // succeed.
        GlideApp.with(this.context).load(produtos.get(position).getImagens().get(0))
                .placeholder(R.drawable.loading)
                .error(R.drawable.no_photo)
                .into(viewHolder.imageViewProduto);

        // The price is converted to double for NumberFormat and shown as pt-BR currency.
        viewHolder.textViewValor.setText(NumberFormat.getCurrencyInstance(ptBR).format(produtos.get(position).getValor().doubleValue()));

        // The reference is preferred as the title; the product title is the fallback when the
        // reference is null or empty.
        if (TextUtils.isEmpty(produtos.get(position).getReferencia()))
            viewHolder.textViewTitulo.setText(produtos.get(position).getTitulo());
        else
            viewHolder.textViewTitulo.setText(produtos.get(position).getReferencia());

        // The click reads the product at the position captured when this row was bound.
        viewHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0 lets ActivityProntaEntrega receive the detail screen's result in
                // onActivityResult. Any other context just starts the screen without expecting a
                // result.
                if (context instanceof ActivityProntaEntrega) {
                    Intent intent = new Intent(context, ActivityProntaEntregaDetalhes.class);
                    intent.putExtra("referencia", produtos.get(position).getReferencia());
                    intent.putExtra("idProduto", produtos.get(position).getId());
                    // toPlainString sends the price as plain decimal text with no exponent,
                    // keeping the exact value rather than a double.
                    intent.putExtra("preco", produtos.get(position).getValor().toPlainString());
                    ((ActivityProntaEntrega)context).startActivityForResult(intent, 0);
                } else {
                    Intent intent = new Intent(context, ActivityProntaEntregaDetalhes.class);
                    intent.putExtra("referencia", produtos.get(position).getReferencia());
                    intent.putExtra("idProduto", produtos.get(position).getId());
                    intent.putExtra("preco", produtos.get(position).getValor().toPlainString());
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The list must be non-null, since its size is read directly.
        return produtos.size();
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder{

        private ConstraintLayout contraintLayout;
        protected ImageView imageViewProduto;
        protected TextView textViewTitulo;
        protected TextView textViewValor;

        public ViewHolder(final ConstraintLayout contraintLayout){
            super(contraintLayout);
            this.contraintLayout = contraintLayout;

            imageViewProduto = (ImageView) contraintLayout.findViewById(R.id.imageViewProduto);
            textViewTitulo = (TextView) contraintLayout.findViewById(R.id.textViewTituloProntaEntrega);
            textViewValor = (TextView) contraintLayout.findViewById(R.id.textViewValor);
        }

        /**
         * The whole row root is the click target.
         */
        public void setOnClickListener(final View.OnClickListener clickListener) {
            contraintLayout.setOnClickListener(clickListener);
        }
    }

}
