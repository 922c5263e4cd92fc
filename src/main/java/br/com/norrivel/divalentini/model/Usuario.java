/*
 * Holds one user's account data as mutable fields. Each plain getter returns its field as stored,
 * and each setter assigns it without any check. nome and email start as "", perfil and status as a
 * blank char, and perfilUsuario as a new Perfil, so a fresh bean returns non-null values for
 * those. The other references start null. getDescricaoPerfil and toString build display text from
 * perfilUsuario and nome.
 */
package br.com.norrivel.divalentini.model;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.List;

/**
 * A Java bean, not a Kotlin class: Kotlin callers both assign a nullable name
 * (usuario.nome = responsavel) and call usuario.nome.contains(..) without a null check, which only
 * a platform type allows.
 */
public class Usuario {

    private int id;
    /**
     * Starts as "" so a fresh user has a name to read, but setNome may still store null, which
     * toString then turns into "".
     */
    private String nome = "";
    private String login;
    /**
     * Starts as "", unlike telefone and cpf, which stay null until set.
     */
    private String email = "";
    private String telefone;
    private String cpf;
    private String imagem;
    private String departamento;
    private String responsavelLoja;
    /**
     * Kept as the text it was given, while dataNascimento is held as a Calendar.
     */
    private String dataCadastro;
    private Calendar dataNascimento;
    /**
     * First letter of the server's perfil code.
     */
    private char perfil = ' ';
    /**
     * First letter of the server's status, e.g. 'A' (ativo) or 'I' (inativo).
     */
    private char status = ' ';
    /**
     * Null until setEmpresas is called, so readers of getEmpresas must handle null.
     */
    private List<Empresa> empresas;
    /**
     * Starts as a new Perfil so getDescricaoPerfil has a profile to read on a fresh bean.
     */
    private Perfil perfilUsuario = new Perfil();
    /**
     * Null until set; the bean keeps whatever JSON object it is given.
     */
    private JSONObject atributos;
    private boolean online;
    private int pontos;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    /**
     * No null check: passing null replaces the "" default.
     */
    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelefone() {
        return telefone;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public String getImagem() {
        return imagem;
    }

    public void setImagem(String imagem) {
        this.imagem = imagem;
    }

    public String getDepartamento() {
        return departamento;
    }

    public void setDepartamento(String departamento) {
        this.departamento = departamento;
    }

    public String getResponsavelLoja() {
        return responsavelLoja;
    }

    public void setResponsavelLoja(String responsavelLoja) {
        this.responsavelLoja = responsavelLoja;
    }

    public String getDataCadastro() {
        return dataCadastro;
    }

    public void setDataCadastro(String dataCadastro) {
        this.dataCadastro = dataCadastro;
    }

    public Calendar getDataNascimento() {
        return dataNascimento;
    }

    public void setDataNascimento(Calendar dataNascimento) {
        this.dataNascimento = dataNascimento;
    }

    public char getPerfil() {
        return perfil;
    }

    public void setPerfil(char perfil) {
        this.perfil = perfil;
    }

    public char getStatus() {
        return status;
    }

    public void setStatus(char status) {
        this.status = status;
    }

    public List<Empresa> getEmpresas() {
        return empresas;
    }

    public void setEmpresas(List<Empresa> empresas) {
        this.empresas = empresas;
    }

    public Perfil getPerfilUsuario() {
        return perfilUsuario;
    }

    public void setPerfilUsuario(Perfil perfilUsuario) {
        this.perfilUsuario = perfilUsuario;
    }

    public JSONObject getAtributos() {
        return atributos;
    }

    public void setAtributos(JSONObject atributos) {
        this.atributos = atributos;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public int getPontos() {
        return pontos;
    }

    public void setPontos(int pontos) {
        this.pontos = pontos;
    }

    /**
     * The description of the user's profile, taken from perfilUsuario; null without a profile.
     */
    public String getDescricaoPerfil() {
        // Checks for null instead of relying on the default, since setPerfilUsuario accepts null.
        return perfilUsuario != null ? perfilUsuario.getNome() : null;
    }

    /**
     * Lists and spinners (ArrayAdapter) show the user's name.
     */
    @Override
    public String toString() {
        // Falls back to "" because setNome accepts null, so callers of toString always get a
        // non-null string.
        return nome != null ? nome : "";
    }
}
