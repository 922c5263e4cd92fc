/*
 * Shows a list of rewards, each with its image, name, point cost and available quantity. Each cost
 * is compared with the points of the user given at construction. onCreateViewHolder inflates the
 * item layout, and onBindViewHolder fills it and shows how many points the user still lacks. Taps
 * go to the listener set through setOnItemClickListener.
 */
package br.com.norrivel.divalentini.componentes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.factory.GlideApp;
import br.com.norrivel.divalentini.model.Premio;
import br.com.norrivel.divalentini.model.Usuario;

import java.util.List;

public class RecyclerViewAdapterPremios extends RecyclerView.Adapter<RecyclerViewAdapterPremios.ViewHolder> {

    private OnItemClickListener itemClickListener;

    /**
     * Callback receiving the reward whose row was tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(Premio premio);
    }

    private List<Premio> premios;
    private Context context;
    /**
     * Must be non-null. Only its point balance is read, on every bind, so the missing-points line
     * follows whatever balance this object holds at that moment.
     */
    private Usuario usuario;

    public RecyclerViewAdapterPremios(final Context context, final List<Premio> premios, Usuario usuario){
        this.context = context;
        this.premios = premios;
        this.usuario = usuario;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        RelativeLayout contraintLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.fragment_recompensas_item, viewGroup, false);

        return new ViewHolder(contraintLayout);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {

        final Premio premio = premios.get(position);

        // Glide shows the loading drawable while fetching and the no-photo drawable if the load
        // fails.
        GlideApp.with(this.context).load(premio.getImagem())
                .placeholder(R.drawable.loading)
                .error(R.drawable.no_photo)
                .into(viewHolder.imageViewRecompensa);

        viewHolder.textViewMeusPedidosQtd.setText(premio.getPontos() + " " + this.context.getString(R.string.pts));
        // The plural label is used only above one, so 0 and 1 both take the singular string.
        viewHolder.textViewQtdDisponivel.setText(premio.getQuantidade() + " " + (premio.getQuantidade() > 1 ? this.context.getString(R.string.un_disponiveis) : this.context.getString(R.string.un_disponivel)));
        viewHolder.textViewTituloMeusPedidosItem.setText(premio.getNome());

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null)
                    itemClickListener.onItemClick(premio);
            }
        });

        // For example, a balance of 120 against a cost of 200 puts 80 in place of "%d" in the
        // string, through a plain text replace. An equal or higher balance hides the line.
        if (this.usuario.getPontos() < premio.getPontos()) {
            viewHolder.textViewFaltam.setText(this.context.getString(R.string.faltam_d_pontos).replace("%d", Integer.toString(premio.getPontos() - this.usuario.getPontos())));
            viewHolder.textViewFaltam.setVisibility(View.VISIBLE);
        } else {
            viewHolder.textViewFaltam.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // The list must be non-null, since its size is read directly.
        return premios.size();
    }

    public void setOnItemClickListener(final OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Views looked up once for each created row.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageViewRecompensa;
        TextView textViewTituloMeusPedidosItem;
        TextView textViewMeusPedidosQtd;
        TextView textViewQtdDisponivel;
        TextView textViewFaltam;

        ViewHolder(final RelativeLayout viewItem) {
            super(viewItem);

            imageViewRecompensa = (ImageView) viewItem.findViewById(R.id.imageViewRecompensa);
            textViewTituloMeusPedidosItem = (TextView) viewItem.findViewById(R.id.textViewTituloMeusPedidosItem);
            textViewMeusPedidosQtd = (TextView) viewItem.findViewById(R.id.textViewMeusPedidosQtd);
            textViewQtdDisponivel = (TextView) viewItem.findViewById(R.id.textViewQtdDisponivel);
            textViewFaltam = (TextView) viewItem.findViewById(R.id.textViewFaltam);
        }
    }

}
