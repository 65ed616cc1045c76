package chat.espana.model;

/**
 * Immutable label and count pair, both set once in the constructor.
 */
public class NamedCount {

    public NamedCount(String label, int count) {
        this.label = label;
        this.count = count;
    }

    private final String label;
    private final int count;

    public String getLabel() {
        return label;
    }

    public int getCount() {
        return count;
    }
}
