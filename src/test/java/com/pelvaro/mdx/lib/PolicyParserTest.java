package com.pelvaro.mdx.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The managed-app policies that MDXProvider reads from an app's policy XML. */
@RunWith(RobolectricTestRunner.class)
public class PolicyParserTest {

    private static final String XML = "<PolicyMetadata><Policies>"
            + "<NetworkAccess>NetworkAccessTunneled</NetworkAccess>"
            + "<CertificateLabel>mail-cert</CertificateLabel>"
            + "<MaxOfflinePeriod>24</MaxOfflinePeriod>"
            + "<DisableCamera>false</DisableCamera>"
            + "</Policies><NotAPolicy>x</NotAPolicy></PolicyMetadata>";

    @Test
    public void xmlPoliciesOverrideTheDefaults() {
        PolicyParser parser = new PolicyParser(XML);
        assertEquals(PolicyParser.VALUE_NETWORK_ACCESS_TUNNELED, parser.getString("NetworkAccess"));
        assertEquals("mail-cert", parser.getString("CertificateLabel"));
        assertEquals(24, parser.getInt("MaxOfflinePeriod"));
        assertFalse(parser.getBoolean("DisableCamera"));
        // untouched policies keep their defaults; elements outside Policies are no policies
        assertTrue(parser.getBoolean("DisableSms"));
        assertEquals(PolicyParser.VALUE_OFFLINE_ACCESS_ONLY, parser.getString("Authentication"));
        assertFalse(parser.getHashMap().containsKey("NotAPolicy"));
        assertArrayEquals(new String[] {"^Alarms/", "^DCIM"},
                java.util.Arrays.copyOf(parser.getList("PublicFileEncryptionExcludeList", ", "), 2));
    }

    @Test
    public void wrappedPoliciesKeepOnlyWholePairs() {
        PolicyParser parser = new PolicyParser("");
        parser.addWrappedPolicies("CutAndCopy=Unrestricted;B;C=x=y;MaxLogFiles=");
        assertEquals("Unrestricted", parser.getString("CutAndCopy"));
        assertFalse(parser.getHashMap().containsKey("B"));
        assertFalse(parser.getHashMap().containsKey("C"));
        assertEquals("4", parser.getString("MaxLogFiles"));
    }

    @Test
    public void storedPreferencesApplyAndReceiveTheNewXml() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("policies", Context.MODE_PRIVATE);
        prefs.edit().putString("CutAndCopy", "Blocked").putString("NetworkAccess", "NetworkAccessBlocked").commit();
        PolicyParser parser = new PolicyParser(prefs, XML);
        assertEquals("Blocked", parser.getString("CutAndCopy"));
        assertEquals(PolicyParser.VALUE_NETWORK_ACCESS_TUNNELED, parser.getString("NetworkAccess"));
        assertEquals(PolicyParser.VALUE_NETWORK_ACCESS_TUNNELED, prefs.getString("NetworkAccess", null));
    }
}
