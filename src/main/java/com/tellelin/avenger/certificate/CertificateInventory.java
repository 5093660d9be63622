/*
 * Keeps a record of installed certificates in a private SharedPreferences file, one key per
 * certificate built as service name + SEP + certificate name, with the signature string as the
 * value. add, remove and read build that same key from an entry, clear deletes by service prefix,
 * and readAll rebuilds entries by splitting each key at its first separator. readAll with a
 * service filters that rebuilt list, and checkCertRemove uses it to drop one record by certificate
 * name. Every method is static synchronized on the class, so calls from different threads of the
 * process run one at a time, and writes commit synchronously.
 */
package com.tellelin.avenger.certificate;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.pelvaro.work.log.Logger;
import com.tellelin.avenger.communication.KernelService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Persistent storage for wifi and other certificates we installed
 */
public class CertificateInventory {

    /**
     * Preferences file name used by every method; entries stored under another name would not be
     * seen here.
     */
    private static final String PREFS = "CertInventory";

    private static Logger logger = Logger.getLogger("CertificateInventory");

    /**
     * clear entry with the same servicePrefix, reduce the number of entries for this particular service
     * 
     * @param ctx
     *            activity context
     * @param service
     *            : service prefix, null=all
     */
    public synchronized static void clear(Context ctx, String service) {
        SharedPreferences preferencesPrivate = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Editor monEditeurPrivate;
        {
            monEditeurPrivate = preferencesPrivate.edit();
            // A null service wipes the whole file, every service included.
            if (service == null) {
                monEditeurPrivate.clear();
            } else {

                // Appending SEP makes the match exact on the service part: for "wifi" the prefix
                // is "wifi/", so "wifi/a" is removed but "wifiX/a" is kept.
                String servicePrefix = service + CertificateInventoryEntry.SEP;
                // Removals are only staged in the editor and applied at commit, so the key set
                // being iterated does not change during the loop.
                Set<String> keys = preferencesPrivate.getAll().keySet();
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    if (key.startsWith(servicePrefix))
                        monEditeurPrivate.remove(key);
                }

            }
        }
        // Nothing is written to storage until this synchronous commit.
        monEditeurPrivate.commit();
    }

    /**
     * add a InventoryEntry to persistent storage
     */
    public synchronized static void add(Context ctx, CertificateInventoryEntry cie) {
        SharedPreferences preferencesPrivate = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Editor monEditeur;
        {
            monEditeur = preferencesPrivate.edit();
            // Reusing a key replaces the signature stored for the same service and certificate
            // name.
            monEditeur.putString(cie.serviceName + CertificateInventoryEntry.SEP + cie.certName, cie.certSignature);
        }
        monEditeur.commit();
    }

    public synchronized static void remove(Context ctx, CertificateInventoryEntry cie) {
        SharedPreferences preferencesPrivate = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Editor monEditeur;
        {
            monEditeur = preferencesPrivate.edit();
            monEditeur.remove(cie.serviceName + CertificateInventoryEntry.SEP + cie.certName);
        }
        monEditeur.commit();
    }

    public synchronized static boolean read(Context ctx, CertificateInventoryEntry inout) {
        SharedPreferences privatePrefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        // Overwrites the entry's signature, setting it to null when no record exists, which is
        // what the boolean result reports.
        inout.certSignature = privatePrefs.getString(inout.serviceName + CertificateInventoryEntry.SEP + inout.certName, null);

        return null != inout.certSignature;
    }

    public synchronized static ArrayList<CertificateInventoryEntry> readAll(Context ctx) {
        SharedPreferences privatePrefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        ArrayList<CertificateInventoryEntry> list = new ArrayList<CertificateInventoryEntry>();
        Map<String, ?> keys = privatePrefs.getAll();
        Set<String> set = keys.keySet();
        Iterator<String> it = set.iterator();
        while (it.hasNext()) {
            String key = it.next();
            // Splits at the first separator, so service names cannot contain "/" while certificate
            // names may; "wifiCertifConfig/ab/c" gives service "wifiCertifConfig" and name "ab/c".
            int pos = key.indexOf(CertificateInventoryEntry.SEP);
            // Keys with no separator (-1) or an empty service part (0) are skipped.
            if (pos >= 1) {
                // The cast relies on values being strings, which is all add writes.
                list.add(new CertificateInventoryEntry(key.substring(0, pos), key.substring(pos + 1), (String) keys.get(key)));
            }
        }

        return list;
    }

    /**
     * Reads all entries of the given service from the certificate inventory, all entries if service is null
     */
    public synchronized static ArrayList<CertificateInventoryEntry> readAll(Context ctx, String service) {
        ArrayList<CertificateInventoryEntry> listIn = readAll(ctx);

        ArrayList<CertificateInventoryEntry> listOut;
        // With no service, the unfiltered list from readAll is returned as is.
        if (null == service) {
            listOut = listIn;
        } else {
            listOut = new ArrayList<CertificateInventoryEntry>();
            Iterator<CertificateInventoryEntry> ite = listIn.iterator();
            while (ite.hasNext()) {
                CertificateInventoryEntry next = ite.next();
                if (service.equals(next.serviceName)) {
                    listOut.add(next);
                }
            }
        }
        return listOut;
    }

    public synchronized static boolean checkCertRemove(Context ctx, String certifId) {
        // Reads and removes through the kernel context; returns false when it is null or no record
        // matches.
        Context kernelContext = KernelService.getContext();
        if (kernelContext != null) {
            ArrayList<CertificateInventoryEntry> listCheck = readAll(kernelContext);
            Iterator<CertificateInventoryEntry> iteCheck = listCheck.iterator();
            while (iteCheck.hasNext()) {
                CertificateInventoryEntry entry = iteCheck.next();
                // Only the first record with this certificate name is removed, whatever its
                // service.
                if (entry.getCertName().equals(certifId)) {
                    remove(KernelService.getContext(), entry);
                    return true;
                }
            }

        }
        return false;
    }

}
