/*
 * Plain holder for one line_mothers row, filled and read field by field by DatabaseHelper through
 * these accessors. status and cityId are ints exactly as stored.
 */
package app.lansator.sqlite;

public class LineMother {
    private int id;
    private String name;
    private String lastUpdate;
    private int cityId;
    private int status;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getLastUpdate() { return lastUpdate; }
    public void setLastUpdate(String lastUpdate) { this.lastUpdate = lastUpdate; }
    public int getCityId() { return cityId; }
    public void setCityId(int cityId) { this.cityId = cityId; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
}
