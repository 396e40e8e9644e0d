package app.lansator.sqlite;

/**
 * A stored line; timetable is the JSON array of PrevisaoOffline
 * (index 0 weekdays, 1 Saturday, 2 Sunday).
 */
public class Line {
    public int id;
    public String name;
    public int city;
    public int motherLine;
    public String timetable;
}
