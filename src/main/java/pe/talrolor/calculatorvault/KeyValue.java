/*
 * Mutable holder pairing a string label with a string value; both stay null until their setters
 * are called.
 */
package pe.talrolor.calculatorvault;

public class KeyValue {
    private String label;
    private String value;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
