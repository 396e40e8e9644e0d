package app.lansator.model;

import java.util.List;

/**
 * A line as the server sends it (GetLinhas, GetLinhasMae) and as the timetable list shows it.
 */
public class Linhas {
    public int id;
    public String nome;
    public String atualizado;
    public int id_linha_mae;
    public List<PrevisaoOffline> previsoes;
    private transient boolean checked;

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
