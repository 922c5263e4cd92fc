/*
 * Shows a message thread, one row per Mensagem, each drawn as received or sent. getItemViewType
 * compares the message's recipient id with the idUsuario given to the constructor, and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder then fills the message text
 * and send time, which both row kinds show the same way. There is no header, so positions map
 * straight onto the list.
 */
package br.com.norrivel.divalentini.componentes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.model.Mensagem;

import java.util.List;

public class RecyclerViewAdapterFaleConosco extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static int TYPE_RECEBIDO = 1;
    private final static int TYPE_ENVIADO = 2;

    /**
     * Id of the user the thread is shown for; messages addressed to this id count as received.
     */
    private int idUsuario;
    /**
     * Kept as passed; binds and the count read it directly, so the caller must notify the adapter
     * after changing it.
     */
    private List<Mensagem> filaDeMensagens;
    private Context context;

    public RecyclerViewAdapterFaleConosco(List<Mensagem> filaDeMensagens, int idUsuario, Context context) {
        this.filaDeMensagens = filaDeMensagens;
        this.idUsuario = idUsuario;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        Mensagem mensagem = filaDeMensagens.get(position);

        // With idUsuario 7, a message addressed to 7 is TYPE_RECEBIDO and a message to any other
        // id is TYPE_ENVIADO.
        return (mensagem.getDestinatario().getId() == idUsuario) ? TYPE_RECEBIDO : TYPE_ENVIADO;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Anything that is not TYPE_RECEBIDO takes the sent layout; both layout roots must be
        // RelativeLayouts for the cast.
        if (i == TYPE_RECEBIDO) {
            RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.fragment_fale_conosco_mensagem_recebida, viewGroup, false);
            return new ViewHolderRecebido(rl);
        } else {
            RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.fragment_fale_conosco_mensagem_enviada, viewGroup, false);
            return new ViewHolderEnviado(rl);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        final Mensagem mensagem = filaDeMensagens.get(i);

        // Uses the holder's own view type, which matches the layout it was created with, so the
        // cast holds.
        if (holder.getItemViewType() == TYPE_RECEBIDO) {

            ViewHolderRecebido holderRecebido = (ViewHolderRecebido) holder;

            holderRecebido.textViewMensagem.setText(mensagem.getMensagem());
            holderRecebido.textViewDataHora.setText(mensagem.getEnvio());

        } else {

            ViewHolderEnviado holderEnviado = (ViewHolderEnviado) holder;

            holderEnviado.textViewMensagem.setText(mensagem.getMensagem());
            holderEnviado.textViewDataHora.setText(mensagem.getEnvio());

        }
    }

    /**
     * Both holders look up the same two view ids; only the inflated layouts differ.
     */
    protected static class ViewHolderRecebido extends RecyclerView.ViewHolder {
        private final RelativeLayout rl;
        private final TextView textViewMensagem;
        private final TextView textViewDataHora;

        ViewHolderRecebido(RelativeLayout relativeLayout) {
            super(relativeLayout);
            rl = relativeLayout;
            // Encontra os componentes no template inflado.
            textViewMensagem = rl.findViewById(R.id.textViewMensagem);
            textViewDataHora = rl.findViewById(R.id.textViewDataHora);
        }
    }

    protected static class ViewHolderEnviado extends RecyclerView.ViewHolder {
        private final RelativeLayout rl;
        private final TextView textViewMensagem;
        private final TextView textViewDataHora;

        ViewHolderEnviado(RelativeLayout relativeLayout) {
            super(relativeLayout);
            rl = relativeLayout;
            // Encontra os componentes no template inflado.
            textViewMensagem = rl.findViewById(R.id.textViewMensagem);
            textViewDataHora = rl.findViewById(R.id.textViewDataHora);
        }
    }

    @Override
    public int getItemCount() { return filaDeMensagens.size(); }

}
