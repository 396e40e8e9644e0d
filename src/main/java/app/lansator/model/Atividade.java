/*
 * Wrapper whose list field holds Onibus entries; Maps2Activity parses its list extra into it with
 * Gson.
 */
package app.lansator.model;

import java.util.List;

public class Atividade {
    public List<Onibus> list;
}
