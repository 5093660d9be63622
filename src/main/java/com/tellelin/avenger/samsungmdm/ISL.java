/*
 * Turns on Knox integrity watching for a list of packages and reports the outcome.
 * addApplicationAndWatching stores the packages and the request reference in static fields, binds
 * the last ISA reported by the ISL policy, and builds an IntegrityResultSubscriber.
 * islActivationThread then waits for the ISA to be ready, baselines each package, starts runtime
 * watch and registers the subscriber. Outcomes are reported through XML_CONFIG Responses carrying
 * refIsl, with 0 for success and 1 for failure; later violations go out as SECURITY Responses
 * using the three violation codes. The thread body takes no parameters, so the static fields must
 * be set before it runs.
 */
package com.tellelin.avenger.samsungmdm;

import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.IntegrityResultSubscriber;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.Response;

import java.util.ArrayList;
import java.util.List;

public class ISL {
    static final Logger logger = Logger.getLogger("ISL");

    /**
     * The packages to baseline and the request reference are written by addApplicationAndWatching
     * and read by the activation thread. A later call overwrites both.
     */
    private static ArrayList<String> appsIsl = null;
    private static Long refIsl = null;
    /**
     * Shared with the activation thread, which queries its ISL policy on every poll and every
     * baseline call.
     */
    private static EnterpriseKnoxManager ekm;
    /**
     * Built when binding succeeds, and handed to the ISL policy only after runtime watch starts.
     */
    private static IntegrityResultSubscriber irs = null;
    /**
     * These codes go into SECURITY Responses so the three violation callbacks can be told apart.
     */
    private final static int VIOLATION = 1;
    private final static int TIMA_VIOLATION = 2;
    private final static int RUNTIME_VIOLATION = 3;

    // ISL activation
    public static void addApplicationAndWatching(ArrayList<String> apps, Context context, Long ref, boolean isContainer) throws Exception {

        // the container must already exist
        if (! isContainer) {
            throw new Exception("Container not create");
        }

        // check the version of the API
        if (Version.getKnoxVersionInt(context) < Version.KNOX_ENTERPRISE_SDK_VERSION_2_0)
            throw new Exception("Knox API < 2.0");

        appsIsl = apps;
        refIsl = ref;

        ekm = EnterpriseKnoxManager.getInstance();
        // A null list is reported as failure below. An empty but non-null list leaves appIsa null,
        // and null is still passed to requestBindISA.
        List<String> isaList = ekm.getEnterpriseISLPolicy().getISAList();
        String appIsa = null;

        // pick an ISA from the list
        if (isaList != null) {
            for (String isa : isaList) {
                // the last listed ISA is used
                logger.d("isa " + isa);
                appIsa = isa;
            }

            // bind the selected ISA
            if (ekm.getEnterpriseISLPolicy().requestBindISA(appIsa)){

                irs = new IntegrityResultSubscriber() {
                    @Override
                    public void onSuccess(int i) {
                        logger.d("onSuccess " + i);
                    }

                    @Override
                    public void onError(int i, int i1, String s, int i2) {
                        logger.d("onError " + s);
                    }

                    @Override
                    public void onProgress(int i, int i1) {
                        logger.d("onProgress ");
                    }

                    @Override
                    public void onReady() {
                        logger.d("onReady ");
                    }

                    @Override
                    public void onViolation(int i, int i1, String s, byte[] bytes, byte[] bytes1, int i2) {
                        logger.d("on violation " + s);
                        // Each violation callback logs and builds a SECURITY Response with its own
                        // code and the callback text. onRuntimeViolation joins its two strings
                        // with a space.
                        new Response(KernelService.shtp, ServicesEnumeration.SECURITY, VIOLATION,
                                20, true, s);
                    }

                    @Override
                    public void onTimaViolation(String s) {
                        logger.d("onTimaViolation " + s);
                        new Response(KernelService.shtp, ServicesEnumeration.SECURITY, TIMA_VIOLATION,
                                20, true, s);
                    }

                    @Override
                    public void onRuntimeViolation(String s, String s1) {
                        logger.d("onRuntimeViolation " + s + " " + s1);
                        new Response(KernelService.shtp, ServicesEnumeration.SECURITY, RUNTIME_VIOLATION,
                                20, true, s+" "+s1);
                    }
                };

                // run synchronously when other threads are active, otherwise start the thread
                if (Thread.activeCount() != 0){
                    logger.d("thread count " + Thread.activeCount());
                    // Calling run() directly executes the wait-and-baseline body on the caller's
                    // thread, so this call blocks for up to about twenty seconds of polling plus
                    // the final one-second pause.
                    islActivationThread.run();
                } else {
                    logger.d("thread start");
                    // start() runs the same body on islActivationThread and returns at once.
                    islActivationThread.start();
                }
            }else {
                logger.d("REQUEST BIND ISA FAIL");
                // A bind failure is reported immediately with code 1 and the stored reference, and
                // the activation body never runs.
                new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 1, refIsl, true);
            }
        } else {
            logger.d("getISAList void");
            new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 1, refIsl, true);
        }
    }

    // ISL activation thread
    private final static Thread islActivationThread = new Thread() {
        public void run() {
            try {
                boolean islStatus = false;
                logger.d("pocessusIslActivation start");
                int attempts = 0;
                // wait until the ISA is ready, at most 10 tries
                do {
                    // The sleep comes before the first readiness check, so even a ready ISA costs
                    // two seconds. Example: ready at the third check means about six seconds.
                    Thread.sleep(2000);
                    attempts++;

                    // The loop ends when the ISA reports ready or after the tenth attempt,
                    // whichever comes first. Readiness is then queried again to tell the two cases
                    // apart.
                    logger.d("pocessusIslActivation timer " + attempts);
                } while ((! ekm.getEnterpriseISLPolicy().isISAReady()) && (attempts != 10));

                // Test  ISA ready or not
                if (ekm.getEnterpriseISLPolicy().isISAReady()) {
                    logger.d("isa ready ");
                    // for all package baseline
                    islStatus = ! appsIsl.isEmpty();
                    // putPackageToBaseline is evaluated before the && islStatus, so every package
                    // is still submitted after one fails, while a single false keeps the final
                    // status false.
                    for(String mApp : appsIsl) {
                        // Any failing package makes islStatus false. An empty appsIsl leaves it
                        // false, which is reported as a failure.
                        islStatus = ekm.getEnterpriseISLPolicy().putPackageToBaseline(mApp) && islStatus;
                    }
                    // test result package to baseline
                    if (islStatus) {
                        logger.d("package to baseline done");
                        // start ISA watch
                        if (ekm.getEnterpriseISLPolicy().startRuntimeWatch()) {
                            // The subscriber is registered only after startRuntimeWatch succeeds,
                            // so no callbacks are set when watching fails.
                            logger.d("ISA WATCHING START");
                            // set subscriber
                            ekm.getEnterpriseISLPolicy().setIntegrityResultSubscriber(irs);
                            // send result to serveur
                            new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 0, refIsl, true);
                        } else {
                            logger.d("ISA CAN'T WATCHING");
                            // send result to serveur
                            new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 1, refIsl, true);
                        }
                    } else {
                            logger.d("package to baseline fail");
                            // send result to serveur
                            new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 1, refIsl, true);
                    }
                } else {
                    logger.d("isa not Ready ");
                    // send result to serveur
                    new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 1, refIsl, true);
                }

                //End thread
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt is only logged, and no XML_CONFIG Response is built for the request
                // in that case.
                logger.d("pocessusIslActivation interrupted");
            }
        }
    };
}
