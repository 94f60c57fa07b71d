package ro.dorneza.nelucampean.fonoteca;

/**
 * One row of the file list: a file or a folder, with the text shown for it and its icon tag.
 */
public class Item implements Comparable<Item> {
    private final String name;
    private final String data;
    private final String date;
    private final String path;
    private final String image;

    public Item(String name, String data, String date, String path, String image) {
        this.name = name;
        this.data = data;
        this.date = date;
        this.path = path;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public String getDate() {
        return date;
    }

    public String getPath() {
        return path;
    }

    public String getImage() {
        return image;
    }

    @Override
    public int compareTo(Item other) {
        return name.toLowerCase().compareTo(other.getName().toLowerCase());
    }
}
