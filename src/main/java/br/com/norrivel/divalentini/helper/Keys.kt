/*
 * Declares fixed string keys, directory names and small integer codes, grouped into nested objects
 * for user, login and default profile identifiers. Every member is a value and nothing runs here.
 * Only ID_PADRAO holds mutable fields, so all the rest read the same value wherever they are used.
 */
package br.com.norrivel.divalentini.helper

object Keys {

    const val PROP_KEY = "properties_keys"
    const val DIRETORIO_ARQUIVOS_DV_POST = "dvposts"
    const val DIRETORIO_ARQUIVOS_BOLETOS = "Boletos"

    const val PUSH_TOKEN = "pushToken"
    const val PUSH_TOKEN_SALVO = "pushTokenSalvo"

    const val TITULO_MENSAGEM_RECEBIDA_PUSH = "titulo_mensagem_recebida_push"
    const val MENSAGEM_RECEBIDA_PUSH = "mensagem_recebida_push"

    const val NOTIFICACAO_CANAL_PADRAO = "notificacoes_canal_padrao"

    /**
     * The integer codes run without gaps from 0 to 16 and no two share a value, so a new code must
     * take a number not yet used here.
     */
    const val TENHO_INTERESSE = 0
    const val EDITAR_USUARIO = 1
    const val BARCODE_INPUT = 2
    const val CUPOM_INPUT = 3
    const val BUSCA_PRODUTO = 4
    const val REGISTRO_NOVO_CLIENTE = 5
    const val REGISTRO_CLIENTE = 6
    const val REGISTRO_VENDEDOR = 7
    const val REGISTRO_REPRESENTANTE = 8
    const val RESGATE_PREMIO = 9
    const val NOTIFICACAO_FIXA_MAIN = 10
    const val SOLICITA_PERMISSOES = 11
    const val FAVORITAR = 12
    const val LISTA_FAVORITOS = 13
    const val PRONTA_ENTREGA_DETALHES = 14
    const val ADD_PROSPECTOS = 15
    const val ATUALIZA_CADASTRO = 16

    /**
     * This cannot be const because arrays are not compile-time constants, and it is a val, so the
     * reference is fixed but Kotlin arrays stay mutable and any element can still be reassigned.
     */
    val BOTOES_MENU_PERMITIDOS = arrayOf(
            "AGENDA",
            "TITULOS_A_PAGAR",
            "MEUS_PEDIDOS",
            "FALE_CONOSCO",
            "CONTATOS",
            "GERENCIAR_USUARIOS",
            "METAS_ESTATISTICAS",
            "CLIENTES",
            "RANK_VENDAS_EMISSAO",
            "RANK_VENDAS_PREV_FATURAMENTO",
            "POSTE_MAIS",
            "SOLICITACOES",
            "COMPRA_RAPIDA",
            "COMPRA_RAPIDA_REP",
            "PRONTA_ENTREGA",
            "GALERIA",
            "MINHAS_VENDAS",
            "SEM_VENDA",
            "VENDA_ANUAL",
            "VENDA_DIARIA",
            "VENDA_MENSAL",
            "TITULOS_ATRASADOS",
            "DASHBOARD_REP",
            "COMPARATIVO_ANUAL",
            "POSICAO_PEDIDOS",
            "LINHAS_REFERENCIAS_VENDIDAS",
            "VENDAS_SUBREGIOES",
            "TREINAMENTOS"
    )

    /**
     * USUARIO and LOGIN use plain val rather than const val, so each use reads the object's field
     * instead of an inlined compile-time constant.
     */
    object USUARIO {
        val ID_USUARIO = "id_usuario"
        val ID_USUARIO_ADM = "id_usuario_adm"
        val ID_PERFIL_APLICATIVO = "id_perfil_aplicativo"
        val ID_PERFIL_APLICATIVO_ORIGINAL = "id_perfil_aplicativo_original"
        val TIPO_PERFIL = "tipo_perfil"
        val TIPO_PERFIL_ORIGINAL = "tipo_perfil_original"
        val ADMIN_APP = "admin_app"
        val ADMIN_REP = "admin_rep"
    }

    object LOGIN {
        val CHAVE_OBRIGATORIA = "chave_obrigatoria"
        /**
         * This holds the stored value that goes with the key named by CHAVE_OBRIGATORIA.
         */
        val CHAVE_OBRIGATORIA_VALOR = "Y2hhdmVfb2JyaWdhdG9yaWFfdmVyc2FvXzFfMTBfMQ=="
        val SWITCH_LEMBRAR = "switch_lembrar_usuario_senha"
        val USUARIO = "login_usuario"
        val SENHA = "login_senha"
        val USUARIO_LOGADO = "usuario_logado"
        val USUARIO_PREENCHIDO = "usuario_preenchido"
    }

    /**
     * Unlike the other groups these are var, so any code can reassign them at runtime and later
     * reads see the new value. Each starts as the prefix ID_PERFIL_PADRAO_ followed by its own
     * name.
     */
    object ID_PADRAO {
        var FINANCEIRO = "ID_PERFIL_PADRAO_FINANCEIRO"
        var MARKETING = "ID_PERFIL_PADRAO_MARKETING"
        var COMPRADOR = "ID_PERFIL_PADRAO_COMPRADOR"
        var VITRINISTA = "ID_PERFIL_PADRAO_VITRINISTA"
        var LOJISTA = "ID_PERFIL_PADRAO_LOJISTA"
        var VENDEDOR = "ID_PERFIL_PADRAO_VENDEDOR"
        var REPRESENTANTE = "ID_PERFIL_PADRAO_REPRESENTANTE"
        var GERENTE = "ID_PERFIL_PADRAO_GERENTE"
    }
}
