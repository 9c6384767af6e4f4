package calendar;

/**
 * One calendar of the device's calendar provider: its id, display name and colour.
 */
public class CalendarEntry {

    private long id;
    private String name;
    private int color;

    public CalendarEntry(long id, String name, int color) {
        this.id = id;
        this.name = name;
        this.color = color;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }
}
