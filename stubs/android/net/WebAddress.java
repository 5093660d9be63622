// Stand-in for android.net.WebAddress, a hidden class gone from SDK 35: parses a web address
// typed by a user (the scheme defaults to http) and prints it back whole.
package android.net;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebAddress {
    private static final Pattern ADDRESS = Pattern.compile(
            "(?:([a-zA-Z][a-zA-Z0-9+.-]*)://)?(?:[^@/?#]*@)?([^:/?#]*)(?::(\\d*))?([/?#].*)?");

    private String mScheme;
    private String mHost;
    private int mPort;
    private String mPath;

    public WebAddress(String address) throws ParseException {
        if (address == null) throw new NullPointerException();
        Matcher m = ADDRESS.matcher(address);
        if (!m.matches()) throw new ParseException("Bad address");
        mScheme = m.group(1) == null ? "http" : m.group(1).toLowerCase(Locale.ROOT);
        mHost = m.group(2).toLowerCase(Locale.ROOT);
        mPort = -1;
        if (m.group(3) != null && m.group(3).length() > 0) {
            try {
                mPort = Integer.parseInt(m.group(3));
            } catch (NumberFormatException e) {
                throw new ParseException("Bad port");
            }
        }
        if (mPort == -1) mPort = "https".equals(mScheme) ? 443 : 80;
        mPath = m.group(4) == null ? "/" : (m.group(4).startsWith("/") ? m.group(4) : "/" + m.group(4));
    }

    public String getHost() { return mHost; }
    public String getScheme() { return mScheme; }
    public int getPort() { return mPort; }
    public String getPath() { return mPath; }

    @Override
    public String toString() {
        boolean defaultPort = (mPort == 443 && "https".equals(mScheme)) || (mPort == 80 && "http".equals(mScheme));
        return mScheme + "://" + mHost + (defaultPort ? "" : ":" + mPort) + mPath;
    }
}
