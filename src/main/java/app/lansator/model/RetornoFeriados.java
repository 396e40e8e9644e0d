/*
 * Result holder with a success flag and the list of strings in feriados.
 */
package app.lansator.model;

import java.util.List;

public class RetornoFeriados {
    public boolean sucesso;
    public List<String> feriados;
}
