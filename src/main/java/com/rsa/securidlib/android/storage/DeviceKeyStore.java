/*
 * Keeps one secret seed in the first row of the SQLite table "datas" as up to three encrypted
 * copies, in columns ordered IMEI, MAC and AltIMEI. Each copy is made by CryptoProvider from the
 * seed and a device identifier returned by getDeviceIds; the AltIMEI copy also uses the IMEI
 * identifier. loadKeys and saveKeys move that row as a three-element Vector in the same order.
 * initializeKeys fills an empty row, reconcileKeys rebuilds a missing MAC copy from the IMEI copy,
 * and recoverSeed handles every stored combination, rewrites lost copies and returns the seed.
 * initializeKeys and reconcileKeys work on a database the caller passes in, while recoverSeed
 * opens its own and closes the helper when it finishes.
 */
package com.rsa.securidlib.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.rsa.securidlib.crypto.KeyWiper;
import com.rsa.securidlib.crypto.provider.CryptoProvider;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.Vector;

public class DeviceKeyStore {
    /**
     * Shared helper from DatabaseHelper.getInstance; each database method checks it for null and
     * throws DatabaseException rather than dereferencing it.
     */
    private DatabaseHelper dbHelper;
    /**
     * Receives a per-key-type flag through setStatus whenever a lost copy is re-created or a new
     * copy is stored by initializeKeys.
     */
    private KeyStatusStore keyStatus = null;

    /**
     * constructor
     * 
     * @param context
     * @throws InvalidParameterException 
     */
    public DeviceKeyStore(Context context) throws InvalidParameterException {
        // A null context is rejected before either singleton is looked up.
        if (context == null) {
            throw new InvalidParameterException();
        }
        dbHelper = DatabaseHelper.getInstance(context);
        keyStatus = KeyStatusStore.getInstance(context);
    }

    /**
     * Save encrypted IMEI, MAC and AltIMEI keys
     * 
     * @param db
     * @param datas
     * @throws InvalidParameterException
     * @throws DatabaseException
     */
    private void saveKeys(SQLiteDatabase db, Vector datas)
            throws InvalidParameterException, DatabaseException {
        // datas must hold at least three entries, since indexes 0 to 2 are read below.
        if (datas == null || db == null) {
            throw new InvalidParameterException();
        }
        try {
            if (dbHelper == null) {
                throw new DatabaseException();
            }
            ContentValues values = new ContentValues();

            // Position in the Vector decides the column: 0 is IMEI, 1 is MAC, 2 is AltIMEI, and a
            // null entry is stored as a null value.
            values.put("KEYVALUEIMEI", (byte[]) datas.get(0));
            values.put("KEYVALUEMAC", (byte[]) datas.get(1));
            values.put("KEYVALUEALTIMEI", (byte[]) datas.get(2));
            // The row count only chooses between update and insert, so the table holds one row of
            // keys rather than gaining a new row on each save.
            Cursor cursor = db.query("datas", null, null, null, null, null, null);
            int rowsNum = cursor.getCount();
            cursor.close();
            if (rowsNum > 0) {
                // An existing row is overwritten by matching rowid 1, so the stored keys are
                // expected to live in the first inserted row.
                if (-1 == db.update("datas", values, "rowid=1", null)) {
                    throw new DatabaseException();
                }
            } else {
                if (-1 == db.insert("datas", null, values)) {
                    throw new DatabaseException();
                }
            }
        } catch (SQLException ex) {
            // Any SQLite failure reaches the callers as DatabaseException, which they either
            // swallow or turn into DecryptFailException.
            throw new DatabaseException();
        }
    }

    /**
     * Retrieve encrypted IMEI, MAC and AltIMEI keys into a Vector
     * 
     * @param db
     * @return Vector containing the Keys
     * @throws InvalidParameterException
     * @throws DatabaseException
     */
    private Vector loadKeys(SQLiteDatabase db)
            throws InvalidParameterException, DatabaseException {
        // The result always has exactly three entries, null where a column is empty, so callers
        // can index 0 to 2 without size checks.
        Vector datas = new Vector(3);
        try {
            if (dbHelper == null) {
                throw new DatabaseException();
            }

            if (db == null) {
                throw new DatabaseException();
            }

            // With no projection all columns come back in table order, and the reads below take
            // columns 0, 1 and 2 by position, so that order must stay IMEI, MAC, AltIMEI.
            Cursor cursor = db.query("datas", null, null, null, null, null,
                    null);

            int rowsNum = cursor.getCount();
            // Only the first row is read, matching the single row saveKeys maintains.
            if (rowsNum > 0) {
                if (!cursor.isFirst()) {
                    cursor.moveToFirst();
                }
                if (!cursor.isNull(0)) {
                    datas.add(cursor.getBlob(0)); // KEYVALUEIMEI
                } else {
                    datas.add(null); // KEYVALUEIMEI
                }
                if (!cursor.isNull(1)) {
                    datas.add(cursor.getBlob(1)); // KEYVALUEMAC
                } else {
                    datas.add(null); // KEYVALUEMAC
                }
                if (!cursor.isNull(2)) {
                    datas.add(cursor.getBlob(2)); // KEYVALUEALTIMEI
                } else {
                    datas.add(null); // KEYVALUEALTIMEI
                }

                if (!cursor.isClosed()) {
                    cursor.close();
                }
            } else {
                // An empty table yields three nulls, the same shape as a stored row whose columns
                // are all null.
                cursor.close();
                datas.add(null); // KEYVALUEIMEI
                datas.add(null); // KEYVALUEMAC
                datas.add(null); // KEYVALUEALTIMEI
            }
            return datas;
        } catch (SQLException ex) {
            throw new DatabaseException();
        }
    }

    /**
     * If the MAC key is missing while the IMEI key is stored, recover the
     * seed from the IMEI key and re-create the MAC key from it.
     * 
     * @param db
     * @throws DeviceIDInaccessibleException
     */
    void reconcileKeys(SQLiteDatabase db) throws DeviceIDInaccessibleException {
        Vector dataVector = null;

        byte[] ltrsEntropyImei = null;
        byte[] ltrsEntropyMac = null;
        byte[] ltrsEntropyAltImei = null;
        byte[] ltrsImei = null;
        byte[] ltrsMac = null;
        byte[] fuzzySeed = null;

        try {
            dataVector = loadKeys(db);
            ltrsImei = (byte[]) dataVector.get(0);
            ltrsMac = (byte[]) dataVector.get(1);
            ltrsEntropyAltImei = (byte[]) dataVector.get(2);

            // Acts only when the MAC copy is missing and the IMEI copy exists; every other
            // combination leaves the database untouched.
            if ((ltrsMac == null) && (ltrsImei != null)) {
                Vector devIds = CryptoProvider.getInstance().getDeviceIds();
                ltrsEntropyImei = (byte[]) devIds.get(0);
                ltrsEntropyMac = (byte[]) devIds.get(1);

                // Both identifiers are needed, one to open the IMEI copy and one to build the MAC
                // copy.
                if ((ltrsEntropyImei == null) || (ltrsEntropyMac == null)) {
                    throw new DeviceIDInaccessibleException();
                }

                try {
                    // Example: a row with only an IMEI copy is decrypted with the IMEI identifier
                    // to recover the seed, and the seed is re-encrypted with the MAC identifier to
                    // form the new MAC copy.
                    fuzzySeed = CryptoProvider.getInstance().decrypt(ltrsImei,
                            ltrsEntropyImei);
                    ltrsMac = CryptoProvider.getInstance().encrypt(fuzzySeed,
                            ltrsEntropyMac);
                } catch (DecryptFailException decryptEx) {
                    // A failed decrypt means the IMEI copy cannot be opened with this device's
                    // IMEI identifier, and it is reported as an inaccessible device ID.
                    throw new DeviceIDInaccessibleException();
                }

                // save IMEI
                dataVector.set(0, ltrsImei);
                // save recovered MAC
                dataVector.set(1, ltrsMac);
                // re-save AltImei, it hasn't changed
                dataVector.set(2, ltrsEntropyAltImei);
                // write all to db
                saveKeys(db, dataVector);

                // The status flag is set only after saveKeys returns, since a save failure throws
                // past this line.
                keyStatus.setStatus(KeyType.MAC, true);
            }

        } catch (InvalidParameterException ipEx) {
        } catch (DatabaseException ipEx) {
        } catch (EncryptFailException efEx) {
        } finally {
            // Runs on every exit and passes the seed and key arrays to KeyWiper, ignoring its
            // errors. InvalidParameter, Database and EncryptFail exceptions were already swallowed
            // above, so only DeviceIDInaccessibleException reaches the caller.
            try {
                if (fuzzySeed != null) {
                    KeyWiper.wipe(fuzzySeed);
                }
                if (ltrsImei != null) {
                    KeyWiper.wipe(ltrsImei);
                }
                if (ltrsMac != null) {
                    KeyWiper.wipe(ltrsMac);
                }
                if (ltrsEntropyAltImei != null) {
                    KeyWiper.wipe(ltrsEntropyAltImei);
                }
            } catch (EncryptFailException ipEx) {
            } catch (InvalidParameterException e) {
            }
        }

    }

    /**
     * When no keys are stored yet, creates the IMEI and MAC keys by
     * encrypting a new random seed with the device IDs.
     * 
     * @param db
     * @throws DeviceIDInaccessibleException
     */
    void initializeKeys(SQLiteDatabase db)
            throws DeviceIDInaccessibleException {
        byte[] ltrsEntropyImei = null;
        byte[] ltrsEntropyMac = null;
        byte[] ltrsEntropyAltImei = null;
        byte[] ltrsImei = null;
        byte[] ltrsMac = null;
        // Sixteen-byte buffer that generateSeed fills when new keys are created.
        byte[] fuzzySeed = new byte[16];
        Vector dataVector = null;

        try {
            dataVector = loadKeys(db);
            ltrsImei = (byte[]) dataVector.get(0);
            ltrsMac = (byte[]) dataVector.get(1);
            ltrsEntropyAltImei = (byte[]) dataVector.get(2);

            // Keys are created only when all three columns are null, so an existing partial row is
            // never overwritten here.
            if ((ltrsImei == null) && (ltrsMac == null)
                    && (ltrsEntropyAltImei == null)) {

                Vector devIds;
                devIds = CryptoProvider.getInstance().getDeviceIds();
                // At least two identifiers are required, because index 0 is read as the IMEI
                // identifier and index 1 as the MAC identifier.
                if ((devIds == null) || (devIds.size() < 2)) {
                    throw new DeviceIDInaccessibleException();
                }
                ltrsEntropyImei = (byte[]) devIds.get(0);
                ltrsEntropyMac = (byte[]) devIds.get(1);

                // One readable identifier is enough. For example, with no IMEI identifier but a
                // MAC identifier, only the MAC copy is made and the IMEI column is saved as null.
                if ((ltrsEntropyImei == null) && (ltrsEntropyMac == null)) {
                    throw new DeviceIDInaccessibleException();
                }

                CryptoProvider.getInstance().generateSeed(fuzzySeed);

                if (ltrsEntropyImei != null) {
                    ltrsImei = CryptoProvider.getInstance().encrypt(fuzzySeed,
                            ltrsEntropyImei);
                }

                if (ltrsEntropyMac != null) {
                    ltrsMac = CryptoProvider.getInstance().encrypt(fuzzySeed,
                            ltrsEntropyMac);
                }

                // save new IMEI key
                dataVector.set(0, ltrsImei);
                // save new MAC key
                dataVector.set(1, ltrsMac);
                // re-save AltImei, it hasn't changed
                dataVector.set(2, ltrsEntropyAltImei);
                // write all to db
                saveKeys(db, dataVector);

                // Status flags are set only for copies that were actually produced.
                if (ltrsImei != null) {
                    keyStatus.setStatus(KeyType.IMEI, true);
                }
                if (ltrsMac != null) {
                    keyStatus.setStatus(KeyType.MAC, true);
                }
            }

        } catch (InvalidParameterException ex) {
        } catch (DatabaseException ex) {
        } catch (EncryptFailException ex) {
        } finally {
            // Unlike reconcileKeys, this cleanup does not stop any exception;
            // DeviceIDInaccessibleException from the identifier checks still propagates.
            try {
                if (ltrsImei != null) {
                    KeyWiper.wipe(ltrsImei);
                }
                if (ltrsMac != null) {
                    KeyWiper.wipe(ltrsMac);
                }
                if (ltrsEntropyAltImei != null) {
                    KeyWiper.wipe(ltrsEntropyAltImei);
                }
            } catch (EncryptFailException e) {
            } catch (InvalidParameterException e) {
            }
        }
    }

    /**
     * Recovers the seed from the stored keys, re-creating missing keys
     * along the way.
     * 
     * @return fuzzy seed
     * @throws InvalidParameterException
     * @throws DecryptFailException
     * @throws DeviceIDInaccessibleException
     */
    protected byte[] recoverSeed() throws InvalidParameterException,
            DecryptFailException, DeviceIDInaccessibleException {
        byte[] ltrsEntropyImei = null;
        byte[] ltrsEntropyMac = null;
        byte[] ltrsEntropyAltImei = null;
        byte[] ltrsImei = null;
        byte[] ltrsMac = null;
        // Seed buffer that is filled only when nothing is stored; every other branch replaces it
        // with the output of decrypt.
        byte[] fuzzySeed = new byte[16];

        try {
            if (dbHelper == null) {
                throw new DatabaseException();
            }

            // Opened here and released by dbHelper.close in the finally block, so callers must not
            // rely on the database staying open afterwards.
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            Vector dataVector = loadKeys(db);

            ltrsImei = (byte[]) dataVector.get(0);
            ltrsMac = (byte[]) dataVector.get(1);
            ltrsEntropyAltImei = (byte[]) dataVector.get(2);

            Vector devIds = CryptoProvider.getInstance().getDeviceIds();

            // Identifiers are checked before any branch because every path needs at least one of
            // them.
            if ((devIds == null) || (devIds.size() < 2)) {
                throw new DeviceIDInaccessibleException();
            }

            ltrsEntropyImei = (byte[]) devIds.get(0);
            ltrsEntropyMac = (byte[]) devIds.get(1);

            // No IMEI or MAC copy is stored, so a new seed is made and saved as in initializeKeys,
            // but here the seed is also returned; no status flag is set on this path.
            if ((ltrsImei == null) && (ltrsMac == null)) {

                if ((ltrsEntropyImei == null) && (ltrsEntropyMac == null)) {
                    throw new DeviceIDInaccessibleException();
                }

                CryptoProvider.getInstance().generateSeed(fuzzySeed);

                if (ltrsEntropyImei != null) {
                    ltrsImei = CryptoProvider.getInstance().encrypt(fuzzySeed,
                            ltrsEntropyImei);
                }
                if (ltrsEntropyMac != null) {
                    ltrsMac = CryptoProvider.getInstance().encrypt(fuzzySeed,
                            ltrsEntropyMac);
                }

                // save new IMEI key
                dataVector.set(0, ltrsImei);
                // save new MAC key
                dataVector.set(1, ltrsMac);
                // re-save AltImei, it hasn't changed
                dataVector.set(2, ltrsEntropyAltImei);
                // write all to db
                saveKeys(db, dataVector);

            } else if ((ltrsImei != null) && (ltrsMac == null)) {

                // Only the IMEI copy exists, so the IMEI identifier is required to read it.
                if (ltrsEntropyImei == null) {
                    throw new DeviceIDInaccessibleException();
                }

                try {
                    // If the IMEI copy fails to decrypt, the AltIMEI copy is tried with the same
                    // IMEI identifier; a second failure propagates as DecryptFailException.
                    fuzzySeed = CryptoProvider.getInstance().decrypt(ltrsImei,
                            ltrsEntropyImei);
                } catch (DecryptFailException exDecr) {
                    if (ltrsEntropyAltImei != null) {
                        fuzzySeed = CryptoProvider.getInstance().decrypt(
                                ltrsEntropyAltImei, ltrsEntropyImei);
                    } else {
                        throw new DeviceIDInaccessibleException();
                    }
                }

                // Without a MAC identifier the seed is still returned, but no MAC copy is rebuilt
                // or saved.
                if (ltrsEntropyMac != null) {
                    ltrsMac = CryptoProvider.getInstance().encrypt(fuzzySeed,
                            ltrsEntropyMac);

                    keyStatus.setStatus(KeyType.MAC, true);

                    // save recovered MAC
                    dataVector.set(1, ltrsMac);
                    // write all to db
                    saveKeys(db, dataVector);
                }

            } else if ((ltrsImei == null) && (ltrsMac != null)) {

                // Only the MAC copy exists, so a missing MAC identifier means the seed cannot be
                // recovered.
                if (ltrsEntropyMac == null) {
                    throw new DecryptFailException();
                }

                fuzzySeed = CryptoProvider.getInstance().decrypt(ltrsMac,
                        ltrsEntropyMac);

                // The IMEI copy is rebuilt only when the IMEI identifier is readable.
                if (ltrsEntropyImei != null) {

                    ltrsImei = CryptoProvider.getInstance().encrypt(fuzzySeed,
                            ltrsEntropyImei);

                    keyStatus.setStatus(KeyType.IMEI, true);

                    // save recovered IMEI
                    dataVector.set(0, ltrsImei);
                    // write all to db
                    saveKeys(db, dataVector);
                }

            } else {

                // Both copies exist, and the IMEI copy is preferred whenever the IMEI identifier
                // is readable.
                if (ltrsEntropyImei != null) {

                    try {
                        fuzzySeed = CryptoProvider.getInstance().decrypt(ltrsImei,
                                ltrsEntropyImei);
                    } catch (DecryptFailException eDecr) {
                        if (ltrsEntropyAltImei != null) {
                            fuzzySeed = CryptoProvider.getInstance().decrypt(
                                    ltrsEntropyAltImei, ltrsEntropyImei);
                        } else {

                            // With no AltIMEI copy to fall back on, the seed comes from the MAC
                            // copy, and a new AltIMEI copy is made with the IMEI identifier. A
                            // later failure of the IMEI copy can then use the fallback above.
                            fuzzySeed = CryptoProvider.getInstance().decrypt(ltrsMac,
                                    ltrsEntropyMac);

                            ltrsEntropyAltImei = CryptoProvider.getInstance().encrypt(
                                    fuzzySeed, ltrsEntropyImei);

                            keyStatus.setStatus(KeyType.AltIMEI, true);

                            // re-save AltIMEI
                            dataVector.set(2, ltrsEntropyAltImei);
                            // write all to db
                            saveKeys(db, dataVector);
                        }
                    }
                } else {
                    // With no IMEI identifier, the MAC copy is the only route to the seed.
                    if (ltrsEntropyMac == null) {
                        throw new DecryptFailException();
                    }

                    fuzzySeed = CryptoProvider.getInstance().decrypt(ltrsMac,
                            ltrsEntropyMac);
                }
            }
            // The returned seed is not passed to KeyWiper; only the encrypted copies are.
            return fuzzySeed;

        } catch (DeviceIDInaccessibleException ex) {
            // Every failure in these three groups reaches the caller as DecryptFailException,
            // while InvalidParameterException passes through unchanged.
            throw new DecryptFailException();
        } catch (DatabaseException ex) {
            throw new DecryptFailException();
        } catch (EncryptFailException ex) {
            throw new DecryptFailException();
        } finally {
            // The arrays wiped here are the same objects held in dataVector, which is why every
            // saveKeys call has to happen before this block.
            try {
                if (ltrsImei != null) {
                    KeyWiper.wipe(ltrsImei);
                }
                if (ltrsMac != null) {
                    KeyWiper.wipe(ltrsMac);
                }
                if (ltrsEntropyAltImei != null) {
                    KeyWiper.wipe(ltrsEntropyAltImei);
                }
            } catch (EncryptFailException ex) {
                throw new DecryptFailException();
            }
            // The helper is closed after every outcome, including a successful return.
            if (dbHelper != null)
                dbHelper.close();
        }
    }

}
