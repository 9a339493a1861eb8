// Stand-in of the host platform's message box result.
package kd.bos.form;

public enum MessageBoxResult {
    None, OK, Cancel, Yes, No;

    public int getValue() {
        return ordinal();
    }
}
