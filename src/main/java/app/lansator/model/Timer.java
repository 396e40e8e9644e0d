/*
 * Pairs a display text with a minutes count, both given to the constructor.
 */
package app.lansator.model;

public class Timer {
    public String Display;
    public int minutes;

    public Timer(String Display, int minutes) {
        this.Display = Display;
        this.minutes = minutes;
    }
}
