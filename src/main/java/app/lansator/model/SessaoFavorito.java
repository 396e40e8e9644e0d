package app.lansator.model;

import java.util.List;

/**
 * A favourite: a stop of a line ("lineStop"), or offline timetables of lines
 * ("offlineTimeTable") or of mother lines ("offlineTimeTableMotherLine").
 */
public class SessaoFavorito {
    public String alias;
    public int idLine;
    public int idStop;
    public String type;
    public List<Integer> idLines;
    public List<Integer> idMotherLines;

    public SessaoFavorito(String alias, int idLine, int idStop, String type) {
        this.alias = alias;
        this.idLine = idLine;
        this.idStop = idStop;
        this.type = type;
    }
}
