package app.lansator.sqlite;

import com.google.gson.JsonObject;

/**
 * A city as the server sends it: url is the city's own server, extras its settings
 * (such as "avaliacao_linhas").
 */
public class City {
    public int id;
    public String name;
    public String url;
    public JsonObject extras;
    public int status;

    public void setStatus(int status) {
        this.status = status;
    }
}
