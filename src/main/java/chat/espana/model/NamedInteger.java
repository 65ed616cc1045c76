package chat.espana.model;

public class NamedInteger {

    public NamedInteger(String label, Integer value) {
        this.label = label;
        this.value = value;
    }

    private final String label;
    private final Integer value;

    /**
     * Unboxes value, so a null passed to the constructor throws NullPointerException here.
     */
    public int getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
