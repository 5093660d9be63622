/*
 * Builds AgentCommands XML documents as strings: configure, set policies, wipe, get policies, get
 * logs and set user configuration. Caller-supplied values go through escapeXml before they are
 * placed in single-quoted attributes or the ClientCert element. The commands without parameters
 * are constant text. The only shared state is lastCorrelationID, which each getConfigXML call
 * overwrites.
 */
package com.tellelin.avenger.configuration;

import android.content.Context;
import android.provider.Settings;

import com.tellelin.avenger.Util;

import java.util.Calendar;

public class MDMUtils {
    /**
     * Correlation id of the most recent configure command. It is null until getConfigXML first
     * runs.
     */
    public static String  lastCorrelationID = null;

    public static String getConfigXML(Context ctx, String UID,String Passwd,String Email,String Server,String Domaine, boolean bautostart, String certPassword, String certificat){
        // The id is the millisecond clock as a decimal string, so a clock of 123456 gives
        // "123456".
        lastCorrelationID =  ""+Calendar.getInstance().getTimeInMillis();
        // A null argument becomes the text "null", because escapeXml passes null through and both
        // %s and concatenation print it. The device id comes from Util.getActiveSyncId, devicetype
        // is fixed, and autostart is "1" or "0".
        return String.format("<?xml version='1.0' encoding='utf-8'?><AgentCommands><Command type='configure'><Configure correlationid='%s' userid='%s' email='%s' password='%s' domain='%s' server='%s' deviceid='%s' devicetype='%s'  certpassword='%s' allowanyservercert='0' autostart='%s'><ClientCert>"+escapeXml(certificat)+"</ClientCert><Policies></Policies><SetUserConfiguration></SetUserConfiguration></Configure></Command></AgentCommands>",lastCorrelationID,escapeXml(UID),escapeXml(Email),escapeXml(Passwd),escapeXml(Domaine),escapeXml(Server),Util.getActiveSyncId(ctx),"TouchDown",escapeXml(certPassword),bautostart?"1":"0");
    }

    private static String getAndroidID(Context ctx) {
        String android_id = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (android_id!=null)
            android_id = ""+Calendar.getInstance().getTimeInMillis();
        return android_id;
    }

    public static String getPoliciesXML(){
        // A fixed policy set with no parameters. The text holds no format specifiers, so
        // String.format returns it unchanged.
        return String.format("<?xml version='1.0' encoding='utf-8'?><AgentCommands><Command type='setpolicies'><SetPolicies><Policies><Policy name='HideEmailInfoOnNotificationBar' value='1'/><Policy name='HideEmailInfoOnNotificationBar' value='1'/><Policy name='DisableCopyPaste' value='1'/><Policy name='HideWidgetDataWhenLocked' value='1'/><Policy name='DevicePasswordEnabled' value='1'/><Policy name='MaxInactivityTimeDeviceLock' value='1200'/><Policy name='MinDevicePasswordLength' value='5'/><Policy name='DevicePasswordExpirationDays' value='5'/><Policy name='DevicePasswordHistoryCount' value='3'/><Policy name='MaxAttachmentSize' value='2048'/><Policy name='PhoneBookCopyFields' value='wphone,hfax,email2,otheraddress'/><Policy name='SetSignature' value='Sent from my MDM-Managed device'/><Policy name='MaxEmailAgeFilter' value='3'/><Policy name='EmailHistory' value='2'/><Policy name='MaxCalendarAgeFilter' value='5'/><Policy name='MaxDevicePasswordFailedAttempts' value='10'/><Policy name='DisableDatabaseBackup' value='1'/><Policy name='DisableSettingsBackup' value='1'/><Policy name='DisableSpeechNotification' value='1'/><Policy name='DisableCopyToPhoneBook' value='1'/><Policy name='MaxEmailBodyTruncationSize' value='8'/><Policy name='AllowHTMLEmail' value='1'/><Policy name='SuppressApplicationPIN' value='1'/></Policies></SetPolicies></Command></AgentCommands>");

    }

    public static String getWipeXML(){
        // The wipeSD attribute is always 0 in this command.
        return String.format("<?xml version='1.0' encoding='utf-8'?><AgentCommands><Command type='wipe'><Wipe wipeSD='0'></Wipe></Command></AgentCommands>");
    }
    public static String getGetPoliciesXML() {
        return String.format("<?xml version='1.0' encoding='utf-8'?><AgentCommands><Command type='getpolicies'><GetPolicies></GetPolicies></Command></AgentCommands>");
    }
    public static String getGetLogXML() {
        return String.format("<?xml version='1.0' encoding='utf-8'?><AgentCommands><Command type='getlogs'></Command></AgentCommands>");
    }

    /**
     * Uses the same escaping as getConfigXML. The certificate goes between ClientCert tags rather
     * than into an attribute.
     */
    public static String getUserConfigXML(String userId, String password, String certPassword,String cert) {
        return String.format("<?xml version='1.0' encoding='utf-8'?><AgentCommands><Command type='setuserconfiguration'><SetUserConfiguration userid='%s' password='%s' certpassword='%s'><ClientCert>"+escapeXml(cert)+"</ClientCert></SetUserConfiguration></Command></AgentCommands>",escapeXml(userId),escapeXml(password),escapeXml(certPassword));
    }

    // Escapes user supplied values so they cannot alter the XML structure; null stays null
    private static String escapeXml(String value) {
        if (value == null)
            return null;
        // "&" must be replaced first. Otherwise the "&" inside entities added earlier would be
        // escaped again, so "<" would end up as "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }
}
