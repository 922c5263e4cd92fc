/*
 * Shows the user's conversations, one row per Mensagem, under a header row with a button that
 * opens the contacts list. Position 0 is the header and position i maps to conversation i-1,
 * matching the extra row counted in getItemCount. The constructor reads the logged-in user's id
 * from shared preferences once, and each row uses it to pick the other participant, whose avatar,
 * name and department it shows with the last message, its send time and an unread badge. Both row
 * kinds report taps through one listener that receives the view type and, for conversation rows,
 * the Mensagem.
 */
package br.com.norrivel.divalentini.componentes;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.factory.GlideApp;
import br.com.norrivel.divalentini.helper.Keys;
import br.com.norrivel.divalentini.helper.StringUtils;
import br.com.norrivel.divalentini.model.Mensagem;
import br.com.norrivel.divalentini.model.Usuario;

import java.util.List;

public class RecyclerViewAdapterConversas extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_ITEM = 1;
    /**
     * Public so a listener can tell a header tap, which carries a null Mensagem, from a
     * conversation tap.
     */
    public static final int VIEW_TYPE_HEADER = 2;

    private final Context context;
    private List<Mensagem> conversas;
    private OnItemClickListener itemClickListener = null;
    /**
     * Logged-in user's id, set once in the constructor; -1 if nothing is stored under the key.
     */
    private int idUsuario = -1;

    public RecyclerViewAdapterConversas(List<Mensagem> conversas, Context context) {

        this.conversas = conversas;
        this.context = context;

        // Recupera o ID do usuário logado. Usaremos para verificar se é o destinatário ou não.
        SharedPreferences prefs = context.getSharedPreferences("properties_keys", Context.MODE_PRIVATE);
        // No later call reads the preferences again, so a change of user after the adapter is
        // built is not seen by it.
        idUsuario = prefs.getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1);
    }

    @Override
    public int getItemViewType(int position) {
        // Depends only on position, so the header is first even when there are no conversations.
        return (position == 0) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.fragment_conversas_header, viewGroup, false);
            return new ViewHolderHeader(rl);

        } else {
            RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.fragment_conversas_item, viewGroup, false);
            return new ViewHolderItem(rl);
        }
    }

    @Override
    public void onBindViewHolder( @NonNull RecyclerView.ViewHolder viewHolder, int i) {
        int viewType = getItemViewType(i);

        if (viewType == VIEW_TYPE_HEADER) {
            final ViewHolderHeader viewHolderHeader = (ViewHolderHeader) viewHolder;

            // Nada a setar aqui.

            // Evento de click.
            viewHolderHeader.btnAbrirContatosChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(VIEW_TYPE_HEADER, null);
                    }
                }
            });

        } else {
            ViewHolderItem viewHolderItem = (ViewHolderItem) viewHolder;

            // Minus one skips the header row. The other participant is the sender when the
            // logged-in user is the recipient, otherwise the recipient: with user id 7, a message
            // from 3 to 7 and one from 7 to 3 both show user 3.
            final Mensagem conversa = conversas.get(i - 1);

            // Recupera as informações do usuário.
            Usuario oUsuario = (conversa.getDestinatario().getId() == idUsuario) ? conversa.getRemetente() : conversa.getDestinatario();

            // Avatar.
            if (TextUtils.isEmpty(oUsuario.getImagem())) {
                // Clearing Glide's pending request keeps an earlier load for this recycled view
                // from overwriting the default avatar.
                GlideApp.with(context).clear(viewHolderItem.imageViewAvatar);
                viewHolderItem.imageViewAvatar.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.nobody));
            } else {
                GlideApp.with(context)
                        .load(oUsuario.getImagem())
                        .placeholder(R.drawable.nobody)
                        .error(R.drawable.nobody)
                        .into(viewHolderItem.imageViewAvatar);
            }

            // Nome.
            viewHolderItem.textViewTitulo.setText(TextUtils.isEmpty(oUsuario.getNome()) ? context.getText(R.string.nao_informado) : StringUtils.INSTANCE.capitalizaPalavras(oUsuario.getNome()));

            // Departamento.
            viewHolderItem.textViewDepartamento.setText(TextUtils.isEmpty(oUsuario.getDepartamento()) ? context.getText(R.string.assuntos_gerais) : StringUtils.INSTANCE.capitalizaPalavras(oUsuario.getDepartamento()));

            // Última mensagem content.
            viewHolderItem.textViewData.setText(conversa.getEnvio());
            viewHolderItem.textViewUltimaMsg.setText(conversa.getMensagem());

            // If the qtdMensagens extra is null or not an Integer, the unboxing or cast throws and
            // the catch hides the badge. INVISIBLE rather than GONE keeps the badge's space, so
            // the rest of the row stays in place.
            try {
                // Quantidade de mensagens não lidas.
                int qtdMensagens = (Integer) conversa.getExtra("qtdMensagens");
                // A count of zero or less hides the badge; 3 shows "3".
                if (qtdMensagens > 0) {
                    viewHolderItem.textViewQtdMsg.setText(String.valueOf(qtdMensagens));
                    viewHolderItem.textViewQtdMsg.setVisibility(View.VISIBLE);
                } else {
                    viewHolderItem.textViewQtdMsg.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                viewHolderItem.textViewQtdMsg.setVisibility(View.INVISIBLE);
            }

            // Evento de click.
            viewHolderItem.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        // The conversation is captured at bind time, so the tap reports the
                        // Mensagem this row was last bound with.
                        itemClickListener.onItemClick(VIEW_TYPE_ITEM, conversa);
                    }
                }
            });
        }
    }

    /**
     * Header holder; only its button is wired.
     */
    class ViewHolderHeader extends RecyclerView.ViewHolder {
        private Button btnAbrirContatosChat;

        ViewHolderHeader(RelativeLayout rl) {
            super(rl);

            btnAbrirContatosChat = rl.findViewById(R.id.btnAbrirContatosChat);
        }
    }

    class ViewHolderItem extends RecyclerView.ViewHolder {
        private final RelativeLayout container;
        private final ImageView imageViewAvatar;
        private final TextView textViewTitulo;
        private final TextView textViewDepartamento;
        private final TextView textViewUltimaMsg;
        private final TextView textViewData;
        private final TextView textViewQtdMsg;

        ViewHolderItem(RelativeLayout rl) {
            super(rl);
            container = rl;

            imageViewAvatar = rl.findViewById(R.id.imageViewAvatar);
            textViewTitulo = rl.findViewById(R.id.textViewTitulo);
            textViewDepartamento = rl.findViewById(R.id.textViewDepartamento);
            textViewUltimaMsg = rl.findViewById(R.id.textViewUltimaMsg);
            textViewData = rl.findViewById(R.id.textViewData);
            textViewQtdMsg = rl.findViewById(R.id.textViewQtdMsg);
        }
    }

    @Override
    public int getItemCount() {
        // One row per conversation plus the header; just the header when the list is null.
        return conversas != null ? conversas.size() + 1 : 1;
    }

    public interface OnItemClickListener {
        /**
         * viewType is VIEW_TYPE_HEADER with a null Mensagem for the header button, or
         * VIEW_TYPE_ITEM with the tapped conversation.
         */
        void onItemClick(int viewType, Mensagem oMensagem);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.itemClickListener = mItemClickListener;
    }

}
