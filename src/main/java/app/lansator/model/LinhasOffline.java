/*
 * Wrapper that lets Gson read a bare timetable array once the array is placed under previsoes, as
 * HorariosListLinhasMaeActivity does.
 */
package app.lansator.model;

import java.util.List;

public class LinhasOffline {
    public List<PrevisaoOffline> previsoes;
}
