// Stand-in for the Samsung enterprise SDK (device firmware): RemoteInjection.
// Plain stand-in: it keeps what is set and answers from it.
package android.app.enterprise.remotecontrol;

public class RemoteInjection {

}
