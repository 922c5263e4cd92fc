package br.com.norrivel.divalentini.helper;

/**
 * Result of a web-service call: codigo (0 is success), mensagem for the user, mensagemDesenvolvedor
 * for the log, and the returned data.
 * The data is kept in one array: obj is params[0], so getObj() and getParam(0) always give the
 * same value, whether the caller used setObj, setParams or the constructor.
 */
public class TranslateMessage {

    private int codigo;
    private String mensagem;
    private String mensagemDesenvolvedor;
    private Object[] params = new Object[0];

    public TranslateMessage() {
    }

    public TranslateMessage(int codigo, String mensagem) {
        this.codigo = codigo;
        this.mensagem = mensagem;
    }

    public TranslateMessage(int codigo, String mensagem, String mensagemDesenvolvedor) {
        this.codigo = codigo;
        this.mensagem = mensagem;
        this.mensagemDesenvolvedor = mensagemDesenvolvedor;
    }

    /**
     * Callers write (codigo, mensagem, null, dado) or (codigo, mensagem, null, new Object[]{a, b}):
     * the values after obj become the params, and the first of them is the obj. Only when no
     * value follows, as in (codigo, mensagem, (Object) null), obj itself is the data.
     */
    public TranslateMessage(int codigo, String mensagem, Object obj, Object... params) {
        this.codigo = codigo;
        this.mensagem = mensagem;
        if (params != null && params.length > 0) {
            this.params = params;
        } else {
            setObj(obj);
        }
    }

    public int getCodigo() {
        return codigo;
    }

    public void setCodigo(int codigo) {
        this.codigo = codigo;
    }

    public String getMensagem() {
        return mensagem;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    public String getMensagemDesenvolvedor() {
        return mensagemDesenvolvedor;
    }

    public void setMensagemDesenvolvedor(String mensagemDesenvolvedor) {
        this.mensagemDesenvolvedor = mensagemDesenvolvedor;
    }

    public Object getObj() {
        return getParam(0);
    }

    /**
     * Replaces params[0] and keeps the other params. A null obj on an empty message leaves the
     * params empty.
     */
    public void setObj(Object obj) {
        if (params.length > 0) {
            params[0] = obj;
        } else if (obj != null) {
            params = new Object[]{obj};
        }
    }

    /**
     * Never null; an empty array when nothing was returned.
     */
    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params != null ? params : new Object[0];
    }

    /**
     * Null when the index is past the end, so an optional param can be read without a size check.
     */
    public Object getParam(int index) {
        if (index >= 0 && index < params.length) {
            return params[index];
        }
        return null;
    }
}
