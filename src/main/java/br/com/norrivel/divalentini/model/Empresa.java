/*
 * Moves one company through a Parcel. writeToParcel writes every field as plain values in one
 * fixed sequence, including each field of the nested Contato and Cidade, and CREATOR rebuilds the
 * object through the parcel constructor. The copy gets its own Contato and Cidade instances,
 * filled from those values. A null contato or cidade is written as empty defaults, so a copy
 * always has non-null ones. The last visit can be set as a Calendar or parsed from text, and it
 * travels as millis plus a time-zone id.
 */
package br.com.norrivel.divalentini.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A Java bean, not a Kotlin class: Kotlin callers use both the property form (empresa.razaoSocial)
 * and the setter form (emp.setRazaoSocial(..)), and read the preposto flag both as preposto and
 * as isPreposto.
 *
 * The parcel constructor must read the fields in exactly the order writeToParcel writes them.
 */
public class Empresa implements Parcelable {

    private int id;
    private String razaoSocial;
    private String cnpj;
    private String nomeFantasia;
    private String logo;
    private String descricaoCidade;
    private String descricao;
    private String endereco;
    /**
     * Address text handed to the geocoder; empty, never null, until set.
     */
    private String geoEndereco = "";
    private String numero;
    private String bairro;
    private String complemento;
    private String cep;
    private boolean preposto;
    private int qtdPontos;
    private Calendar ultimaVisita;
    /**
     * 0.0 for both coordinates means "no stored position".
     */
    private double latitude;
    private double longitude;
    private int qtdVendas3Meses;
    private int qtdVendas6Meses;
    private int qtdVendas12Meses;
    private int diasSemComprar;
    private int titulosPendentes;
    /**
     * -1 means the store belongs to no group (rede de lojas).
     */
    private int idRedeLoja = -1;
    /**
     * Created up front so the parcel constructor can fill this instance through its setters
     * instead of building one.
     */
    private Contato contato = new Contato();
    private Cidade cidade = new Cidade();

    public Empresa() {
    }

    /**
     * CREATOR calls this. contato and cidade are already the instances made by the field
     * initializers, so reading only sets their values and never leaves them null.
     */
    protected Empresa(Parcel in) {
        id = in.readInt();
        razaoSocial = in.readString();
        cnpj = in.readString();
        nomeFantasia = in.readString();
        logo = in.readString();
        descricaoCidade = in.readString();
        descricao = in.readString();
        endereco = in.readString();
        // A null string written to the parcel reads back as null, so this maps it to "" to keep
        // geoEndereco non-null as the setter does.
        String geo = in.readString();
        geoEndereco = geo != null ? geo : "";
        numero = in.readString();
        bairro = in.readString();
        complemento = in.readString();
        cep = in.readString();
        // The flag travels as an int, 1 for true and 0 for false, matching writeToParcel.
        preposto = in.readInt() == 1;
        qtdPontos = in.readInt();
        // Millis of 0 or less mean no date; the zone id is always written, so it is always read.
        long ultimaVisitaMillis = in.readLong();
        String timeZoneID = in.readString();
        if (ultimaVisitaMillis > 0) {
            // Millis above 0 mean the writer also sent the zone id of that Calendar. Rebuilding in
            // that zone keeps the same instant and the same day and hour fields the original
            // showed.
            Calendar temp = Calendar.getInstance(java.util.TimeZone.getTimeZone(timeZoneID));
            temp.setTimeInMillis(ultimaVisitaMillis);
            ultimaVisita = temp;
        }
        latitude = in.readDouble();
        longitude = in.readDouble();
        qtdVendas3Meses = in.readInt();
        qtdVendas6Meses = in.readInt();
        qtdVendas12Meses = in.readInt();
        diasSemComprar = in.readInt();
        titulosPendentes = in.readInt();
        idRedeLoja = in.readInt();
        // Contato and Cidade values follow the Empresa fields in the same order writeToParcel
        // uses: id first, then the strings.
        contato.setId(in.readInt());
        contato.setNome(in.readString());
        contato.setEndereco(in.readString());
        contato.setEmail(in.readString());
        contato.setTelefone(in.readString());
        contato.setInstagram(in.readString());
        cidade.setId(in.readInt());
        cidade.setNome(in.readString());
        cidade.setUf(in.readString());
    }

    /**
     * Any change to this order needs the same change in the parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(razaoSocial);
        dest.writeString(cnpj);
        dest.writeString(nomeFantasia);
        dest.writeString(logo);
        dest.writeString(descricaoCidade);
        dest.writeString(descricao);
        dest.writeString(endereco);
        dest.writeString(geoEndereco);
        dest.writeString(numero);
        dest.writeString(bairro);
        dest.writeString(complemento);
        dest.writeString(cep);
        dest.writeInt(preposto ? 1 : 0);
        dest.writeInt(qtdPontos);
        // A null visit still takes two slots, millis 0 and a null zone id, so every value after it
        // stays at the position the reader expects.
        dest.writeLong(ultimaVisita != null ? ultimaVisita.getTimeInMillis() : 0);
        dest.writeString(ultimaVisita != null ? ultimaVisita.getTimeZone().getID() : null);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(qtdVendas3Meses);
        dest.writeInt(qtdVendas6Meses);
        dest.writeInt(qtdVendas12Meses);
        dest.writeInt(diasSemComprar);
        dest.writeInt(titulosPendentes);
        dest.writeInt(idRedeLoja);
        // With a null contato, an empty Contato's defaults are written (id 0, null strings). The
        // reader then finds the same six values and builds a non-null, empty contato.
        Contato c = contato != null ? contato : new Contato();
        dest.writeInt(c.getId());
        dest.writeString(c.getNome());
        dest.writeString(c.getEndereco());
        dest.writeString(c.getEmail());
        dest.writeString(c.getTelefone());
        dest.writeString(c.getInstagram());
        // Same rule as contato: a null cidade becomes id 0 and two null strings, so the three
        // slots are always present.
        Cidade ci = cidade != null ? cidade : new Cidade();
        dest.writeInt(ci.getId());
        dest.writeString(ci.getNome());
        dest.writeString(ci.getUf());
    }

    @Override
    public int describeContents() {
        // 0 tells Android the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Parcelable requires this static field named CREATOR. createFromParcel rebuilds one Empresa,
     * and newArray gives typed arrays for parcelled lists.
     */
    public static final Creator<Empresa> CREATOR = new Creator<Empresa>() {
        @Override
        public Empresa createFromParcel(Parcel in) {
            return new Empresa(in);
        }

        @Override
        public Empresa[] newArray(int size) {
            return new Empresa[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRazaoSocial() {
        return razaoSocial;
    }

    public void setRazaoSocial(String razaoSocial) {
        this.razaoSocial = razaoSocial;
    }

    public String getCnpj() {
        return cnpj;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public String getNomeFantasia() {
        return nomeFantasia;
    }

    public void setNomeFantasia(String nomeFantasia) {
        this.nomeFantasia = nomeFantasia;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getDescricaoCidade() {
        return descricaoCidade;
    }

    public void setDescricaoCidade(String descricaoCidade) {
        this.descricaoCidade = descricaoCidade;
    }

    public String getEndereco() {
        return endereco;
    }

    public void setEndereco(String endereco) {
        this.endereco = endereco;
    }

    public String getGeoEndereco() {
        return geoEndereco;
    }

    /**
     * A null address is kept as the empty string.
     */
    public void setGeoEndereco(String geoEndereco) {
        this.geoEndereco = geoEndereco != null ? geoEndereco : "";
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getBairro() {
        return bairro;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    public String getComplemento() {
        return complemento;
    }

    public void setComplemento(String complemento) {
        this.complemento = complemento;
    }

    public String getCep() {
        return cep;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    /**
     * Read as empresa.preposto from Kotlin.
     */
    public boolean getPreposto() {
        return preposto;
    }

    /**
     * Read as empresa.isPreposto from Kotlin and isPreposto() from Java.
     */
    public boolean isPreposto() {
        return preposto;
    }

    public void setPreposto(boolean preposto) {
        this.preposto = preposto;
    }

    public int getQtdPontos() {
        return qtdPontos;
    }

    public void setQtdPontos(int qtdPontos) {
        this.qtdPontos = qtdPontos;
    }

    /**
     * Returns the stored Calendar itself, so changing it changes this Empresa's visit.
     */
    public Calendar getUltimaVisita() {
        return ultimaVisita;
    }

    /**
     * Keeps the caller's Calendar reference without copying it. null means no visit, and
     * writeToParcel handles it.
     */
    public void setUltimaVisita(Calendar ultimaVisita) {
        this.ultimaVisita = ultimaVisita;
    }

    /**
     * Parses data with the pattern formato (for example "dd/MM/yyyy"). An empty or unparseable
     * value leaves no date (null), so readers skip it.
     */
    public void setUltimaVisita(String data, String formato) {
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(formato)) {
            this.ultimaVisita = null;
            return;
        }
        // An invalid pattern makes the SimpleDateFormat constructor throw
        // IllegalArgumentException, and text that doesn't match throws ParseException. Both leave
        // ultimaVisita null.
        try {
            // The Brazilian Portuguese locale makes month and day names in the pattern ("MMM",
            // "EEE") read as Portuguese words. The parser keeps its default leniency, so an
            // out-of-range day rolls over instead of failing.
            SimpleDateFormat sdf = new SimpleDateFormat(formato, new Locale("pt", "BR"));
            Calendar calendar = Calendar.getInstance();
            // The parsed instant is placed in a Calendar in the device's default zone. That zone
            // is what later travels through the parcel.
            calendar.setTime(sdf.parse(data));
            this.ultimaVisita = calendar;
        } catch (ParseException | IllegalArgumentException e) {
            this.ultimaVisita = null;
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getQtdVendas3Meses() {
        return qtdVendas3Meses;
    }

    public void setQtdVendas3Meses(int qtdVendas3Meses) {
        this.qtdVendas3Meses = qtdVendas3Meses;
    }

    public int getQtdVendas6Meses() {
        return qtdVendas6Meses;
    }

    public void setQtdVendas6Meses(int qtdVendas6Meses) {
        this.qtdVendas6Meses = qtdVendas6Meses;
    }

    public int getQtdVendas12Meses() {
        return qtdVendas12Meses;
    }

    public void setQtdVendas12Meses(int qtdVendas12Meses) {
        this.qtdVendas12Meses = qtdVendas12Meses;
    }

    public int getDiasSemComprar() {
        return diasSemComprar;
    }

    public void setDiasSemComprar(int diasSemComprar) {
        this.diasSemComprar = diasSemComprar;
    }

    public int getTitulosPendentes() {
        return titulosPendentes;
    }

    public void setTitulosPendentes(int titulosPendentes) {
        this.titulosPendentes = titulosPendentes;
    }

    public int getIdRedeLoja() {
        return idRedeLoja;
    }

    public void setIdRedeLoja(int idRedeLoja) {
        this.idRedeLoja = idRedeLoja;
    }

    public Contato getContato() {
        return contato;
    }

    /**
     * Accepts null. writeToParcel then writes an empty contact, so a parcel copy of this Empresa
     * has an empty Contato rather than null.
     */
    public void setContato(Contato contato) {
        this.contato = contato;
    }

    public Cidade getCidade() {
        return cidade;
    }

    /**
     * Accepts null. As with contato, a parcel copy then has an empty Cidade rather than null.
     */
    public void setCidade(Cidade cidade) {
        this.cidade = cidade;
    }
}
