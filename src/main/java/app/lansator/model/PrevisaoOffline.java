package app.lansator.model;

import java.util.List;

/**
 * One schedule type of a line's timetable: departures as "HH:mm".
 */
public class PrevisaoOffline {
    public String tipo_horarios;
    public List<String> hora;
}
