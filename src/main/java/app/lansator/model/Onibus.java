package app.lansator.model;

/**
 * A bus arriving at a stop. tempo is the seconds to arrival; id_rastreador -1 marks a scheduled
 * trip with no tracker, whose prefixo and tp hold the departure as "HH:mm".
 */
public class Onibus {
    public String alarme;
    public String nome_linha;
    public int tempo;
    public boolean atrasado;
    public boolean offline;
    public int id_rastreador;
    public String prefixo;
    public int id_linha;
    public String icone_lista;
    public boolean seletivo;
    public boolean cadeirante;
    public boolean arcondicionado;
    public String tp;
}
