/*
 * Downloads a managed app package from the store service, unpacks it into app storage, checks its
 * signing certificates and records install state and signatures in the database. performDownload
 * drives the work: it fetches the content stream, then either copies a plain APK with
 * unpackAPKFile or extracts an MDX archive with unpackMDXFile, falling back to
 * downloadPublicStoreAPKFile when the archive holds no APK. For MDX packages it then fetches
 * encryption keys, hashes the APK's certificates with getCertificatesFromAPK and compares them
 * with the PublicKeyHash in the extracted manifest.xml through parseManifestXml. Progress goes to
 * the callback as 0–60 while bytes are written and 60–100 while certificate entries are scanned.
 */
package com.pelvaro.work.appmanagement;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.work.MAM.encryption.EncryptionKeyManager;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.helpers.MamAppInstallHelper;
import com.pelvaro.work.database.helpers.MobileAppSignaturesTableHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.storeservice.StoreServiceClient;
import com.pelvaro.work.deliveryservices.storeservice.parser.IManifestParserCallback;
import com.pelvaro.work.deliveryservices.storeservice.parser.ManifestContentHandler;
import com.pelvaro.work.deliveryservices.storeservice.parser.ManifestMAM;
import com.pelvaro.work.deliveryservices.storeservice.results.MamZipFileDownloadResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.util.ContentHandlersUtils;
import com.pelvaro.work.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class DSDownloadMAMFileHelper
{
    private static final Logger m_logger = Logger.getLogger(DSDownloadMAMFileHelper.class);
    /**
     * Receives download start, completion and progress values; performDownload calls it without a
     * null check, while publishProgress tolerates null.
     */
    private IAppInstallProgressCallback m_appInstallProgress;
    /**
     * Hex form of the four bytes a Zip stream is expected to begin with;
     * downloadPublicStoreAPKFile turns it into bytes and compares them with the first bytes it
     * reads.
     */
    private static final String ZipMagicHexString = "504b0304";
    private ProfileData m_profileData;
    /**
     * Fallback total in bytes (20 × 1024 × 1024) used as the progress denominator when the server
     * reports no positive content length.
     */
    private static final long DEFAULT_APP_SIZE = 20971520L;
    /**
     * Share of the 0–100 progress range given to scanning APK entries for certificates; it is
     * added on top of PROGRESS_BEFORE_GETTING_CERTS, so the two together reach 100.
     */
    private static final int PROGRESS_OF_GETTING_CERTS = 40;
    /**
     * Upper bound of the progress reported while bytes are written; certificate scanning continues
     * from this value.
     */
    private static final int PROGRESS_BEFORE_GETTING_CERTS = 60;

    public DSDownloadMAMFileHelper(ProfileData profileData, IAppInstallProgressCallback appInstallProgress)
    {
        m_profileData = profileData;
        m_appInstallProgress = appInstallProgress;
    }

    /**
     * Reports whether the APK at filePath has an entry whose name contains
     * res/layout/ctxmam_pleasewait, scanning Zip entries in order and stopping at the first match.
     * Any IOException, including a missing file, is printed and yields false.
     */
    public boolean isWrappedApk(String filePath)
    {
        boolean bIsWrapped = false;
        File file = new File(filePath);
        FileInputStream inStream = null;
        ZipInputStream zis = null;
        try
        {
            inStream = new FileInputStream(file);
            zis = new ZipInputStream(inStream);

            ZipEntry entry = null;
            while ( (entry = zis.getNextEntry()) != null )
            {
                if(entry.getName().contains("res/layout/ctxmam_pleasewait"))
                {
                    bIsWrapped = true;
                    break;
                }
            }

            // Streams are closed here on success; the finally block closes them again so they are
            // also released when getNextEntry throws.
            zis.close();
            inStream.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (zis != null)
                    zis.close();
                if (inStream != null)
                    inStream.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return bIsWrapped;
    }

    /**
     * Returns the local APK path. The URL must be non-empty and the subscription status not
     * "pending"; these checks throw before the try block, so only onDownloadStarting has been sent
     * in that case. Once inside the try block, onDownloadCompleted is reported from finally, with
     * false unless every step of the chosen branch returned.
     */
    public String performDownload(DSClientExecutionContext dsContext, Context context, Application application) throws DeliveryServicesException
    {
        File                    tempDir;
        String 					apkFilePath = null;
        String 					mampkgid = application.m_mampkgId;
        String 					pkgName = application.m_mamPackage;
        boolean 				bSuccessfullyDownloaded = false;

        m_appInstallProgress.onDownloadStarting(application);

        if(TextUtils.isEmpty(application.m_MAMAppDownloadUrl))
        {
            m_logger.d("Invalid Download URL");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusInvalidAddress);
        }

        if("pending".equals(application.m_dSSubscriptionStatus))
        {
            m_logger.d("Subscription status pending");
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorResourceSubscriptionStatusInvalid);
        }

        // Cancellation is checked between costly steps so a cancelled task stops before the next
        // network or disk operation.
        dsContext.throwIfCancelled();

        // app is subscribed and we need to download the file from the delivery service
        m_logger.d("App is subscribed, now getting Zip File");

        StoreServiceClient storeServiceClient = m_profileData.getStoreServiceClient(dsContext);

        // Progress is reset to zero before any bytes arrive.
        publishProgress(0);

        MamZipFileDownloadResult downloadResult = null;

        try 
        {
            // Keep-alive is forced for the whole download and restored with
            // useDefaultConnectionStrategy in finally, so every exit from the try block resets the
            // profile's connection strategy.
            m_profileData.setConnectionReuseStrategy(dsContext, new ConnectionReuseStrategy() 
            {       
                @Override
                public boolean keepAlive(HttpResponse response, HttpContext context) 
                {
                    return true;
                }
            });

            downloadResult = storeServiceClient.downloadMAMZipFile(dsContext, application.m_MAMAppDownloadUrl);

            AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);

            // Per-package working directory under the app's files dir, named by the package id;
            // MDX extraction writes files such as manifest.xml here.
            String strDir = context.getFilesDir().getPath() + File.separatorChar + mampkgid; 
            tempDir = new File(strDir);
            byte[] buffer = new byte[16384];

            // State 1 records the working directory before any content is written; the MDX branch
            // later moves to state 2 with the APK path once extraction and key setup succeed.
            MamAppInstallHelper.updateMAMInstallerAppState(helper, pkgName, tempDir.getPath(), 1, null);

            // A plain APK is chosen either by the application record or by the download result's
            // file type; anything else is treated as an MDX archive.
            if (application.isMobileApkApp() || downloadResult.isAPKFileType())
            {
                dsContext.throwIfCancelled();
                apkFilePath = unpackAPKFile(dsContext, context, downloadResult.getContent(), tempDir, mampkgid, pkgName, buffer, downloadResult.getContentLength());
                if(apkFilePath != null)
                {
                    //Store signatures for wrapped apk with ctxmam in res/layout
                    if(isWrappedApk(apkFilePath))
                    {
                        // Only wrapped APKs get signature rows here, one per distinct certificate
                        // hash with an empty second value. getCertificatesFromAPK throws when no
                        // certificate is found, so such an APK aborts the download.
                        HashMap<Integer, String> hashCodes = getCertificatesFromAPK(dsContext, new byte[1024], apkFilePath, this);
                        for(Integer hashCode : hashCodes.keySet())
                        {
                            MobileAppSignaturesTableHelper.insertPackageSignature(helper, pkgName, hashCode, "");
                        }
                    }
                }
                else 
                {
                    m_logger.d("Could not download APK file");
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidAPK);
                }
            }
            else
            {
                // A null result means the archive had no entry whose path contains ".apk".
                apkFilePath = unpackMDXFile(dsContext, context,downloadResult.getContent(),tempDir, mampkgid, buffer, downloadResult.getContentLength());

                if(apkFilePath==null)//failed extracting apk file
                {
                    // Without a public store fallback, a missing APK entry is reported as an
                    // invalid package.
                    if (!application.isPublicStoreApp()) {
                        // If for some reason the Public store redirection URL is not found
                        // we cannot do much, except try downloading it again!
                        m_logger.d("Public store URL is also empty");
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidAPK);

                    }
                    else
                    {
                        // download the APK from the public store
                        dsContext.throwIfCancelled();
                        // The public store APK takes the place of the missing archive entry;
                        // manifest.xml from the archive is still used below for the signature
                        // check.
                        apkFilePath = downloadPublicStoreAPKFile(dsContext, storeServiceClient, application,context);
                    }
                }

                m_logger.d("Download succeeded ");

                dsContext.throwIfCancelled();

                // Check if application has any policies for encryption
                getEncryptionKeysIfNeeded(dsContext, context, application);

                dsContext.throwIfCancelled();

                // update database with APK file
                MamAppInstallHelper.updateMAMInstallerAppState(helper, pkgName, null, 2, apkFilePath);

                // Certificate hashes of the final APK, whichever source it came from, are what
                // parseManifestXml compares with the manifest's PublicKeyHash.
                HashMap<Integer, String> certificates = getCertificatesFromAPK(dsContext, buffer, apkFilePath, this);

                // manifest.xml must have been extracted into the working directory; if it is
                // absent, the FileNotFoundException is wrapped below.
                File manifestFile = new File(tempDir, "manifest.xml");
                FileInputStream manifestStream = new FileInputStream(manifestFile);
                try
                {
                    parseManifestXml(dsContext, helper, manifestStream, context, certificates);
                }
                finally
                {
                    try
                    {
                        manifestStream.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            // Set only after every step of the chosen branch returned without throwing, so the
            // finally block knows whether to delete the APK.
            bSuccessfullyDownloaded = true;
        }
        catch (FileNotFoundException fex)
        {
            // Opening manifest.xml is the checked FileNotFoundException raised here; it is wrapped
            // so callers see a single exception type.
            throw new DeliveryServicesException(fex);
        }
        finally
        {
            // The remaining HTTP content is released however the try block ended.
            if(downloadResult!=null)
                downloadResult.consumeContent();
            m_appInstallProgress.onDownloadCompleted(bSuccessfullyDownloaded);
            
            if (!bSuccessfullyDownloaded)
            {
                // On failure the APK at apkFilePath, whether partly written or failing
                // verification, is removed.
                FileUtils.deleteFiles(null, apkFilePath);
            }
            
            m_profileData.useDefaultConnectionStrategy(dsContext);
        }

        return apkFilePath;
    }

    /**
     * Fetches the APK from the application's public store URL into the world-readable mamapk_
     * directory for the package as <MAM package name>.apk. A response that does not start with the
     * Zip header, or a socket timeout, is reported as StatusInstallAppFromPublicStore; other
     * IOExceptions are wrapped as they are.
     */
    private String downloadPublicStoreAPKFile(DSClientExecutionContext execContext, StoreServiceClient storeServiceClient, Application application, Context context) throws DeliveryServicesException
    {
        String                             filePath = null;
        File                               apkFileDir;
        FileOutputStream                   fos = null;
        InputStream                        is = null;
        MamZipFileDownloadResult           data = null;

        try
        {
            execContext.throwIfCancelled();
            data = storeServiceClient.downloadPublicStoreAPKFile(execContext, application.m_publicStoreUrl);
            execContext.throwIfCancelled();

            // The directory path ends with a separator so that appending apkGUID later forms the
            // full file path.
            filePath = context.getDir("mamapk_" + application.m_mamPackage, Context.MODE_WORLD_READABLE).getPath() + File.separator;

            apkFileDir = new File(filePath);
            apkFileDir.mkdirs();

            long totalsize = data.getContentLength();
            // A zero or negative content length falls back to DEFAULT_APP_SIZE so progress can
            // still be computed.
            if (totalsize <= 0)
                totalsize = DEFAULT_APP_SIZE;
            String apkGUID = application.getMAMPkgName() + ".apk";
            byte[] bytes = new byte[1024];
            long total = 0;
            File apkFile = new File(apkFileDir, apkGUID);
            fos = new FileOutputStream(apkFile);
            apkFile.setReadable(true, false);
            is = data.getContent();

            // To find magic number of Zip file in first 4 bytes
            int magicZipHeaderSize = 4;
            byte[] magicChars = new byte[magicZipHeaderSize];
            int magicRead = 0;
            // read may return fewer bytes than asked, so the loop keeps reading until four bytes
            // are in or the stream ends; on an early end the unfilled slots stay zero and take
            // part in the comparison.
            while (magicRead < magicZipHeaderSize)
            {
                int n = is.read(magicChars, magicRead, magicZipHeaderSize - magicRead);
                if (n == -1)
                    break;
                magicRead += n;
            }
            // BigInteger.toByteArray gives the big-endian two's-complement bytes of the hex value;
            // Arrays.equals needs both the length and every byte to match the bytes read.
            byte[] zipMagic = new BigInteger(ZipMagicHexString, 16).toByteArray();
            if (!Arrays.equals(magicChars, zipMagic))
            {
                m_logger.d("DSDownloadMAMFileHelper.getPublicStoreAPKFile" +
                        "Did not find Magic " + magicZipHeaderSize + " bytes of Zip, thus launching web page: " + application.m_publicStoreUrl);
                throw new DeliveryServicesException(AsyncTaskStatus.StatusInstallAppFromPublicStore);
            }

            // To tell the thick client that we got the magic bytes and 
            // downloading of good data has started.
            publishProgress(0);
            // The header bytes were already taken from the stream for the check, so they are
            // written first to keep the file complete, and counted in total so progress includes
            // them.
            fos.write(magicChars, 0, magicZipHeaderSize);
            total += magicZipHeaderSize;
            int count;
            // Progress is bytes written over totalsize; with an unknown size, 5 MiB written gives
            // 60 × 5 / 20 = 15.
            while ((count = is.read(bytes)) != -1)
            {
                total += count;
                publishProgressDownload(total, totalsize);
                fos.write(bytes, 0, count);
                execContext.throwIfCancelled();
            }

            String apkLocation = filePath + apkGUID;
            m_logger.d("DSDownloadMAMFileHelper.getPublicStoreAPKFile" +
                    "Download Location - " + apkLocation);

            return apkLocation;
        }
        catch (SocketTimeoutException sto)
        {
            sto.printStackTrace();
            throw new DeliveryServicesException(AsyncTaskStatus.StatusInstallAppFromPublicStore);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            throw new DeliveryServicesException(ioe);
        }
        finally
        {
            if (data != null)
                data.consumeContent();

            // Both streams are closed after the response is consumed; a failure while closing
            // becomes a DeliveryServicesException.
            try
            {
                if (is != null) {
                    is.close();
                }
                if (fos != null)
                {
                    fos.flush();
                    fos.close();
                }
            } 
            catch (IOException e)
            {
                throw new DeliveryServicesException(e);
            }
        }
    }

    /**
     * unpackAPKFile
     *
     * @param inStream input stream to be unpackaed
     * @param tempDir temporary directory for regular files
     * @param mampkgid mampkgid associated with download
     * @param pkgName package name associated with download
     * @param buffer buffer for download
     * @param totalsize total size of download
     * @return full file path of APK file on success, {@code null} otherwise
     * @throws DeliveryServicesException
     */
    private String unpackAPKFile(DSClientExecutionContext execContext,
            Context context,
            final InputStream inStream,
            final File tempDir,
            final String mampkgid,
            final String pkgName,
            final byte[] buffer,
            final long totalsize)
                    throws DeliveryServicesException
    {
        FileOutputStream fos = null;
        String apkFilePath = null;

        // The APK goes to the world-readable mamapk_ directory for pkgName as <pkgName>.apk;
        // FileOutputStream truncates any earlier copy.
        File apkFileDir = context.getDir("mamapk_" + pkgName, Context.MODE_WORLD_READABLE);

        BufferedInputStream input = new BufferedInputStream(inStream);
        long total = 0;

        // mkdir creates only one level, so the parent of tempDir must already exist.
        if (!tempDir.exists())
            tempDir.mkdir();

        File apkFile = null;

        try
        {
            if(apkFileDir != null)
            {
                apkFile = new File(apkFileDir, pkgName + ".apk");
                apkFilePath = apkFile.getPath();

                fos = new FileOutputStream(apkFile);
                // Passing false for ownerOnly grants read access to everyone, not just this app;
                // the result is only logged.
                boolean result = apkFile.setReadable(true,false);
                m_logger.d("ResourcesClient:unpackMDXFilePermissions Set for apk file :"+ result);
            }

            // If getDir returned null, fos stays null, nothing is read and null is returned, which
            // performDownload treats as an invalid APK.
            if(fos != null)
            {
                int size = 0;
                // The whole stream is copied in buffer-sized chunks; a read returning 0 or -1 ends
                // the copy.
                while ((size = input.read(buffer, 0, buffer.length)) > 0)
                {
                    total += size;
                    publishProgressDownload(total, totalsize);
                    fos.write(buffer, 0, size);
                }
                fos.flush();
                fos.close();
                // Clearing fos stops the finally block from flushing and closing it a second time.
                fos = null;

                execContext.throwIfCancelled();
            }
        }
        
        catch (FileNotFoundException e)
        {
            throw new DeliveryServicesException(e);
        }
        catch (IOException e)
        {   
            throw new DeliveryServicesException(e);
        }
        finally
        {
            try 
            {
                if (fos != null)
                {
                    fos.flush();
                    fos.close();
                }

                // Closing the buffered wrapper also closes the download stream it wraps.
                input.close();
            } catch (IOException e)
            {
                throw new DeliveryServicesException(e);
            }
        }
        
        execContext.throwIfCancelled();

        return apkFilePath;

    }

    /**
     * unpackMDXFile
     *
     * @param inStream input stream to be unpackaed
     * @param tempDir temporary directory for regular files
     * @param pkgId mampkgid associated with download
     * @param buffer buffer for download
     * @param totalsize total size of download
     * @return full file path of APK file on success, {@code null} otherwise
     * @throws DeliveryServicesException
     */
    private String unpackMDXFile(DSClientExecutionContext execContext, 
                                       Context context, 
                                       InputStream inStream, 
                                       File tempDir, 
                                       String pkgId, 
                                       byte[] buffer, 
                                       long totalsize) throws DeliveryServicesException
    {
        BufferedInputStream input = null;
        ZipInputStream zis = null;
        FileOutputStream fos = null;
        ZipEntry entry = null;
        String filename = null;
        String filepath = null;

        String apkFilePath = null;
        boolean bSuccessfullyUnpacked = false;

        // The APK entry goes into the mamapk_ directory for pkgId, while every other extracted
        // entry goes into tempDir.
        File apkFileDir = context.getDir("mamapk_" + pkgId, Context.MODE_WORLD_READABLE);

        if (!tempDir.exists())
            tempDir.mkdir();

        execContext.throwIfCancelled();

        input = new BufferedInputStream(inStream);
        zis   = new ZipInputStream(input);

        long total = 0;
        bSuccessfullyUnpacked = false;   
        try
        {
            // Each entry is routed by its path: the first containing ".apk" goes to the APK
            // directory under the entry's own name, a second one aborts, ".png" entries are
            // skipped, and all others are written under tempDir with their entry name.
            while( (entry = zis.getNextEntry()) != null )
            {
                filename = entry.getName();
                fos = null;
                filepath = tempDir.getPath() + File.separatorChar + filename;

                // The test is a substring match on the joined path, so an entry such as
                // lib/x.apk.txt also counts as the APK.
                if (filepath.contains(".apk"))
                {
                    if(TextUtils.isEmpty(apkFilePath))
                    {
                        String apkfilename = entry.getName();

                        File apkFile = null;
                        if(apkFileDir != null)
                        {
                            apkFile = new File(apkFileDir,apkfilename);
                            // The canonical-path check rejects entry names that resolve outside
                            // the APK directory, such as "../x.apk", before any file is opened.
                            if (!isInsideDirectory(apkFileDir, apkFile))
                            {
                                m_logger.e("ResourcesClient:unpackMDXFileInvalid entry name in MDX file: " + apkfilename);
                                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidAPK);
                            }
                            apkFilePath = apkFile.getPath();
                            fos = new FileOutputStream(apkFile);
                            boolean result = apkFile.setReadable(true,false);
                            m_logger.d("ResourcesClient:unpackMDXFilePermissions Set for apk file :"+ result);
                        }
                    }
                    else // more than one apk file in archive ?!?!
                    {
                        m_logger.e("ResourcesClient:unpackMDXFileSecond APK file found in MDX file");
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidAPK);
                    }
                }
                else if(!filepath.contains(".png"))
                {
                    File outFile = new File(filepath);
                    // Same containment check for ordinary entries, against tempDir.
                    if (!isInsideDirectory(tempDir, outFile))
                    {
                        m_logger.e("ResourcesClient:unpackMDXFileInvalid entry name in MDX file: " + filename);
                        throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidAPK);
                    }
                    fos = new FileOutputStream(outFile);
                }

                if(fos != null)
                {
                    int size = 0;
                    execContext.throwIfCancelled();
                    // Progress counts uncompressed bytes while totalsize is the download length,
                    // so total can pass totalsize; publishProgressDownload clamps the value at 60.
                    while ((size = zis.read(buffer, 0, buffer.length)) > 0)
                    {
                        total += size;
                        publishProgressDownload(total, totalsize);
                        fos.write(buffer, 0, size);
                        execContext.throwIfCancelled();
                    }
                    fos.flush();
                    fos.close();
                    fos = null;
                    execContext.throwIfCancelled();
                }
            }// End of While
            if (zis != null)
            {
                execContext.throwIfCancelled();
                zis.closeEntry();
                execContext.throwIfCancelled();
                zis.close();
            }
            execContext.throwIfCancelled();
            input.close();
            execContext.throwIfCancelled();
            // Marked successful even when no APK entry was found; the null return then lets the
            // caller try the public store.
            bSuccessfullyUnpacked = true;
            if(apkFilePath == null)
            {
                m_logger.e("ResourcesClient:unpackMDXFileFailed to find the APK file within the MDX file");
            }
        }
        catch (FileNotFoundException e)
        {
            throw new DeliveryServicesException(e);

        }
        catch (IOException e)
        {
            throw new DeliveryServicesException(e);
        }
        finally
        {
            try
            {
                if (fos != null)
                {
                    fos.flush();
                    fos.close();
                }

                // After an exception the partly written APK is deleted; files already written to
                // tempDir are left in place.
                if (!bSuccessfullyUnpacked)
                {
                    if (!TextUtils.isEmpty(apkFilePath))
                    {
                        File f = new File(apkFilePath);
                        f.delete();
                    }
                }
            } catch (IOException e)
            {
                throw new DeliveryServicesException(e);
            }
        }

        return apkFilePath;
    }

    // Get encryption keys for app if needed and store it securely.
    public static void getEncryptionKeysIfNeeded(DSClientExecutionContext execContext, Context appContext, Application application) throws DeliveryServicesException
    {
        boolean bEncryptionInitializationSuccessful;

        String policyString = application.m_mampolicies;

        // An empty policy string ends the method without any key request; only the debug message
        // is logged.
        if(!TextUtils.isEmpty(policyString))
        {
            execContext.throwIfCancelled();

            PolicyParser parser         = new PolicyParser(policyString);

            // Keys are requested only when the parsed policies enable encryption; the key for the
            // package itself is required, and a null result throws StatusErrorEncryption.
            if(EncryptionKeyManager.isEncryptionEnabled(parser))
            {
                execContext.throwIfCancelled();

                EncryptionKeyManager keymanager = new EncryptionKeyManager(appContext, application.m_profileId);

                byte[] result = keymanager.getEncryptionKey(execContext, parser, application.m_mamPackage, application.m_mamPackage, 1);
                bEncryptionInitializationSuccessful = result != null ? true : false;

                if(!bEncryptionInitializationSuccessful)
                {
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorEncryption);
                }

                // A security group vault key is also fetched when the policies name one; its
                // result is not checked.
                String securityGroupName = EncryptionKeyManager.getSecurityGroupVaultName(parser);
                if( securityGroupName != null)
                {
                    keymanager.getEncryptionKey(execContext, parser, application.m_mamPackage, securityGroupName, 1);
                }
            }
        }
        else
        {
            m_logger.d("Failure getting either profileId or policy string");
        }
    }

    // This method extracts the certificates which are used for signing the application.
    @SuppressLint("UseSparseArrays")
    public static HashMap<Integer, String> getCertificatesFromAPK(DSClientExecutionContext execContext, byte buffer[], String apkFilePath, DSDownloadMAMFileHelper filehelper) throws DeliveryServicesException
    {
        // Maps a hash of each certificate's encoded bytes to its text form; certificates with
        // equal hashes collapse into one entry.
        HashMap<Integer, String> certificates = new HashMap<Integer,String>();
        JarFile jfile = null;

        try 
        {
            execContext.throwIfCancelled();

            jfile = new JarFile(apkFilePath);

            // The first pass only counts entries, so the second pass can report progress as a
            // fraction of the total.
            int numEntries = 0;
            for (@SuppressWarnings("unused") Enumeration<JarEntry> e = jfile.entries(); e.hasMoreElements(); e.nextElement())
            numEntries++;

            int numCerts = 0;
            int iEntry = 0;

            for (Enumeration<JarEntry> e2 = jfile.entries(); e2.hasMoreElements(); )
            {
                iEntry++;
                execContext.throwIfCancelled();
                JarEntry jentry = e2.nextElement();

                String name = jentry.getName();

                // Only signature block files under META-INF ending in .DSA or .RSA are read; other
                // entries just advance progress.
                if(name.matches("META-INF/.*"))
                {
                    if(name.endsWith(".DSA") || name.endsWith(".RSA")) 
                    {  
                        try 
                        {
                            InputStream inStream = new BufferedInputStream(jfile.getInputStream(jentry));

                            // generateCertificate reads the first certificate in the block; a
                            // CertificateException is printed and skipped, but the entry still
                            // counts in numCerts.
                            CertificateFactory cf =  CertificateFactory.getInstance("X509");
                            Certificate cer = cf.generateCertificate(inStream);

                            int pubKeyValue = 0;
                            byte[] arr = cer.getEncoded();

                            // The hash is the sum of each signed byte times its index, wrapping on
                            // int overflow; bytes 0x30, 0x82, 0x01 give 0×48 + 1×(−126) + 2×1 =
                            // −124. parseManifestXml compares this value with the manifest's
                            // PublicKeyHash.
                            for( int i=0; i<arr.length;i++ )
                                pubKeyValue += arr[i]*i;

                            certificates.put(pubKeyValue, cer.toString());
                            inStream.close();
                        } catch (CertificateException e)
                        {
                            e.printStackTrace();
                        }
                        numCerts++;
                    }	
                }
                // Certificate progress runs from 60 to 100; entry 5 of 10 gives 40 × 5 / 10 + 60 =
                // 80.
                if(filehelper != null)
                    filehelper.publishProgressCerts(iEntry, numEntries);
            }

            jfile.close();

            // No signature files and no readable certificates both reject the APK with
            // StatusErrorInvalidAPKCertificates.
            if(numCerts == 0)
            {
                m_logger.e("ResourcesClient:getCertificatesInvalid number of certificates = " + numCerts);
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidAPKCertificates);
            }
            else if(certificates.size() == 0)
            {
                m_logger.e("ResourcesClient:getCertificatesInconsistent number of certificates (" + certificates.size() + " vs " + numCerts);
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidAPKCertificates);
            }

            m_logger.d("ResourcesClient:getCertificatesCertificates saved");

        } catch (ZipException ze)
        {
            ze.printStackTrace();
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidAPK);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidAPK);
        }
        catch(SecurityException se)
        {
            m_logger.e("SecurityException : " + se.getMessage());
            throw new DeliveryServicesException(se);
        }
        finally
        {
            if (jfile != null)
            {
                try
                {
                    jfile.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return certificates;
    }

    /**
     * Parses manifest.xml with SAX; for each manifest the handler reports, the package's stored
     * signatures are replaced by the manifest's PublicKeyHash when that value is among the APK's
     * certificate hashes. A mismatch is flagged during parsing and thrown only after parse
     * returns, since the callback cannot throw the checked exception.
     */
    private static void parseManifestXml(DSClientExecutionContext dsContext, final AndroidDatabaseHelper db, FileInputStream fileInputStream, Context context, final HashMap<Integer, String> certificates) throws DeliveryServicesException
    {
        XMLReader oXmlReader;
        try
        {
            SAXParserFactory oSaxParserFactory = ContentHandlersUtils.getSaxParserFactoryInstance();
            SAXParser oSaxParser = oSaxParserFactory.newSAXParser();
            oXmlReader = oSaxParser.getXMLReader();
            // A one-element array lets the anonymous callback set a flag that the enclosing method
            // reads after parsing, because captured locals must be effectively final.
            final boolean[] signatureMismatch = new boolean[1];
            oXmlReader.setContentHandler(new ManifestContentHandler(new IManifestParserCallback()
            {
                @Override
                public void onManifestParsed(ManifestMAM man)
                {
                    String pkgName = man.getPkgName();
                    try
                    {
                        // Removal and insert run in one transaction, so the existing rows survive
                        // unless the whole update succeeds.
                        db.getDatabase().beginTransaction();

                        MobileAppSignaturesTableHelper.removePackageSignatures(db, pkgName);
                        
                        int pubkeyhash = 0;
                        try
                        {
                            // A missing or non-numeric value leaves the hash at 0, which then
                            // matches only a certificate whose computed hash is also 0.
                            pubkeyhash = Integer.valueOf(man.m_map.get("PublicKeyHash"));
                        }
                        catch (NumberFormatException e)
                        {
                            m_logger.e("Corrupt MDX file, missing PublicKeyHash for " + pkgName);
                        }

                        boolean bValidAPK = false;

                        // Check that the package signatures match MDX values
                        for (Map.Entry<Integer, String> each : certificates.entrySet())
                        {
                            // The Integer key is unboxed, so this is a numeric comparison.
                            if (each.getKey() == pubkeyhash)
                            {
                                bValidAPK = true;
                                break;
                            }
                            // Only certificates seen before a match are logged as unknown.
                            m_logger.w("Package " + pkgName + " has unknown signature = " + each.getKey());
                        }

                        if (!bValidAPK)
                        {
                            m_logger.e("Package signatures for " + pkgName + " do not match MDX value");
                            signatureMismatch[0] = true;
                            // Returning before setTransactionSuccessful makes endTransaction roll
                            // back, so the removed signatures are restored.
                            return;
                        }

                        MobileAppSignaturesTableHelper.insertPackageSignature(db, pkgName, pubkeyhash, "");

                        db.getDatabase().setTransactionSuccessful();

                    } finally
                    {
                        db.getDatabase().endTransaction();
                    }
                }
            }));

            oXmlReader.parse(new InputSource(fileInputStream));

            if (signatureMismatch[0])
            {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidAPKCertificates);
            }

        } catch (ParserConfigurationException ex)
        {
            throw new DeliveryServicesException(ex);
        } catch (SAXException sax)
        {
            throw new DeliveryServicesException(sax);
        } catch (IOException iox)
        {
            throw new DeliveryServicesException(iox);
        }
    }

    /**
     * Compares canonical paths, which resolve ".", ".." and symbolic links. The separator appended
     * to base stops a sibling with a longer name from passing: with base /d/app, /d/app2/x fails
     * because it does not start with /d/app/. The directory itself also fails.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException
    {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Maps bytes done to 0–60. currentValue is capped at endvalue, so the value never passes 60,
     * and a non-positive end falls back to DEFAULT_APP_SIZE. For example, 3 MiB of 12 MiB gives 60
     * × 3 / 12 = 15; multiplying before dividing in long arithmetic keeps the fraction from
     * truncating to zero.
     */
    private void publishProgressDownload(long currentValue, long endvalue)
    {
        if (endvalue <= 0)
            endvalue = DEFAULT_APP_SIZE;
        currentValue = Math.min(currentValue, endvalue);
        int value = (int) (PROGRESS_BEFORE_GETTING_CERTS * currentValue / endvalue);
        publishProgress(value);
    }

    /**
     * Maps the entry index to 60–100; endvalue is the entry count, which is at least 1 whenever
     * the scan loop calls this.
     */
    private void publishProgressCerts(int currentValue, int endvalue)
    {
        currentValue = Math.min(currentValue, endvalue);
        int value = PROGRESS_OF_GETTING_CERTS * currentValue / endvalue + PROGRESS_BEFORE_GETTING_CERTS;
        publishProgress(value);
    }

    /**
     * Progress is dropped without notice when no callback was supplied.
     */
    private void publishProgress(int value)
    {
        if(m_appInstallProgress!=null)
            m_appInstallProgress.onUpdateDataProgressValue(value);
    }
}
