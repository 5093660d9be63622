// Stand-in for the Samsung enterprise SDK (device firmware): DateTimePolicy.
// Plain stand-in: it keeps what is set and answers from it.
package android.app.enterprise;

public class DateTimePolicy extends PolicyState {
    public DateTimePolicy() { super("device"); }
    public boolean setDateTimeChangeEnabled(boolean enable) { return set("setDateTimeChangeEnabled", enable); }
}
