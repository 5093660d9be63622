// Stand-in for the Samsung enterprise SDK (device firmware): KioskSetting.
// Plain stand-in: it keeps what is set and answers from it.
package android.app.enterprise.kioskmode;

public class KioskSetting {

}
