/*
 * Lists chat contacts under a header row that counts them. Position 0 is always the header and
 * each later position i shows the contact at i-1, so getItemCount adds one to the list size and
 * getItemViewType, onBindViewHolder and the count must keep that offset in step. Each contact row
 * shows avatar, name, department, online status and phone or email, with fallbacks for empty
 * values. A tap hands the row's Usuario to the listener set through setOnItemClickListener.
 */
package br.com.norrivel.divalentini.componentes;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.factory.GlideApp;
import br.com.norrivel.divalentini.helper.StringUtils;
import br.com.norrivel.divalentini.model.Usuario;

import java.util.List;

public class RecyclerViewAdapterContatosChat extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_ITEM = 2;

    private final Context context;
    /**
     * Kept as passed; a null list is accepted and shows only the header.
     */
    private List<Usuario> contatos;
    /**
     * Null until setOnItemClickListener is called; taps are ignored while it is null.
     */
    private OnItemClickListener itemClickListener = null;

    public RecyclerViewAdapterContatosChat(List<Usuario> lista, Context context) {

        this.contatos = lista;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // Depends only on position, not on the data, so the header stays first even when the list
        // is empty or null.
        return (position == 0) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.fragment_contatos_chat_header, viewGroup, false);
            return new ViewHolderHeader(rl);

        } else {
            RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.fragment_contatos_chat_item, viewGroup, false);
            return new ViewHolderItem(rl);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        int viewType = getItemViewType(i);

        if (viewType == VIEW_TYPE_HEADER) {
            final ViewHolderHeader viewHolderHeader = (ViewHolderHeader) viewHolder;

            int total = (contatos != null) ? contatos.size() : 0;
            // Title worked from the count: 0 or a null list gives an empty title, 1 gives the
            // singular text, and 5 gives "5 USUÁRIOS DISPONÍVEIS".
            String titulo = (total > 0) ? ((total == 1) ? "1 USUÁRIO DISPONÍVEL" : total + " USUÁRIOS DISPONÍVEIS") : "";
            viewHolderHeader.textViewTitulo.setText(titulo);

        } else {
            ViewHolderItem viewHolderItem = (ViewHolderItem) viewHolder;

            // Minus one skips the header, so position 1 shows the first contact.
            final Usuario contato = contatos.get(i-1);

            // Avatar.
            if (TextUtils.isEmpty(contato.getImagem())) {
                // Clearing Glide's request first stops a load started for this view's previous
                // contact from replacing the default avatar later.
                GlideApp.with(context).clear(viewHolderItem.imageViewAvatar);
                viewHolderItem.imageViewAvatar.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.nobody));
            } else {
                GlideApp.with(context)
                        .load(contato.getImagem())
                        .placeholder(R.drawable.nobody)
                        .error(R.drawable.nobody)
                        .into(viewHolderItem.imageViewAvatar);
            }

            // Nome.
            viewHolderItem.textViewTitulo.setText(TextUtils.isEmpty(contato.getNome()) ? context.getText(R.string.nao_informado) : StringUtils.INSTANCE.capitalizaPalavras(contato.getNome()));

            // Departamento.
            viewHolderItem.textViewDepartamento.setText(TextUtils.isEmpty(contato.getDepartamento()) ? context.getText(R.string.assuntos_gerais) : StringUtils.INSTANCE.capitalizaPalavras(contato.getDepartamento()));

            // Status.
            viewHolderItem.imageViewStatus.setImageDrawable(AppCompatResources.getDrawable(context, ((contato.isOnline()) ? R.drawable.ic_round_online_24dp : R.drawable.ic_round_offline_24dp)));

            // Informações de contato.
            String infoContato = "";
            // Phone and email are joined with a line break when both exist; with only one it
            // stands alone, and with neither the view is set to GONE so it takes no space.
            if (!TextUtils.isEmpty(contato.getTelefone())) {
                infoContato = contato.getTelefone();
            }
            if (!TextUtils.isEmpty(contato.getEmail())) {
                infoContato += ((TextUtils.isEmpty(infoContato)) ? contato.getEmail() : "\n" + contato.getEmail());
            }
            viewHolderItem.textViewInfoContato.setText(infoContato);
            viewHolderItem.textViewInfoContato.setVisibility(TextUtils.isEmpty(infoContato) ? View.GONE : View.VISIBLE);

            // Evento de click.
            viewHolderItem.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        // The contact is captured at bind time, so the tap reports the Usuario
                        // this row was last bound with.
                        itemClickListener.onItemClick(contato);
                    }
                }
            });
        }
    }

    /**
     * Header holder; only the count title is set on it.
     */
    class ViewHolderHeader extends RecyclerView.ViewHolder {
        private final RelativeLayout container;
        private final TextView textViewTitulo;

        ViewHolderHeader(RelativeLayout rl) {
            super(rl);
            container = rl;

            textViewTitulo = rl.findViewById(R.id.textViewTitulo);

        }
    }

    /**
     * Holder for contact rows; container is the root that takes taps.
     */
    class ViewHolderItem extends RecyclerView.ViewHolder {
        private final RelativeLayout container;
        private final ImageView imageViewAvatar;
        private final ImageView imageViewStatus;
        private final TextView textViewTitulo;
        private final TextView textViewDepartamento;
        private final TextView textViewInfoContato;

        ViewHolderItem(RelativeLayout rl) {
            super(rl);
            container = rl;

            imageViewAvatar = rl.findViewById(R.id.imageViewAvatar);
            imageViewStatus = rl.findViewById(R.id.imageViewStatus);
            textViewTitulo = rl.findViewById(R.id.textViewTitulo);
            textViewDepartamento = rl.findViewById(R.id.textViewDepartamento);
            textViewInfoContato = rl.findViewById(R.id.textViewInfoContato);

        }
    }

    @Override
    public int getItemCount() {
        // One more than the list size for the header; just 1 when the list is null.
        return contatos != null ? contatos.size() + 1 : 1;
    }

    public interface OnItemClickListener {
        void onItemClick(Usuario usuario);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.itemClickListener = mItemClickListener;
    }
}
