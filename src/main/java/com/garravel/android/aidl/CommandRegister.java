/*
 * Sends a registration request to the MDM agent service through a binder and reports the outcome
 * as a boolean. A zero response code is success. A null response or a non-zero code returns false
 * and leaves KernelService.messagePool alone. Only a thrown exception clears pending TouchDown
 * steps from that pool, with the same per-step handling as the base class.
 */
package com.garravel.android.aidl;

import android.os.IBinder;

import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.avenger.communication.KernelService;
import com.tellelin.avenger.communication.Response;
import com.tellelin.avenger.configuration.TouchDownActivate;

/**
 * Sends a RegisterRequest through doRegister instead of command XML, so the base XML is null.
 */
public class CommandRegister extends CommandBase {
    RegisterRequest mRequest = null;
    static Logger logger = Logger.getLogger("CommandRegister");
    public CommandRegister(RegisterRequest request){
        // No command XML is needed because runCommand sends mRequest through doRegister instead.
        super(null);
        mRequest = request;
    }

    /**
     * Locks both this instance and the binder. The base class locks only the binder.
     */
    @Override
    public synchronized boolean runCommand(IBinder inBinder)
    {
        // Locking on the binder also serializes this call with base-class commands sent through
        // the same agent connection.
        synchronized(inBinder){
            try
            {
                IMDMAgentService service = IMDMAgentService.Stub.asInterface(inBinder);
                ServiceResponse response = service.doRegister(mRequest);
                if (response == null)
                {
                    logger.d("MDM Agent Config response : null");
                    return false;
                }
                logger.d("MDM Agent Config response : "+response.getResponseCode()+":"+response.getResponseMessage());

                // A non-zero code returns false without touching messagePool, unlike the base
                // command.
                if (response.getResponseCode() != 0)
                {
                    return false;
                }

                logger.d("Success");
                return true;
            }catch(Exception ex){
                // Walking from the last index down keeps each removal from shifting elements not
                // yet checked, so every matching step is handled. For example, with [CONFIGURE,
                // CORP_WIPE], index 1 is removed first, then index 0.
                for(int i=KernelService.messagePool.size()-1;i>=0;i--){
                    if (KernelService.messagePool.get(i) == TouchDownActivate.CONFIGURE || KernelService.messagePool.get(i) == TouchDownActivate.POLICIES || KernelService.messagePool.get(i) == TouchDownActivate.SETTINGS ){
                        // Code 1 on XML_CONFIG answers the waiting configuration step as failed.
                        new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 1, TouchDownActivate.reference, true);
                        logger.d("messagePool remove");
                        KernelService.messagePool.remove(i);
                    }else if (KernelService.messagePool.get(i) == TouchDownActivate.CORP_WIPE){
                        logger.w("Failed to remove Touchdown data");
                        KernelService.touchdownWipedone = true;
                        logger.d("messagePool remove");
                        KernelService.messagePool.remove(i);
                    }else if (KernelService.messagePool.get(i) == TouchDownActivate.GET_SETTINGS){
                        TouchDownActivate.getSettings = "";
                        logger.d("messagePool remove");
                        KernelService.messagePool.remove(i);
                    }
                }
            }
            // Reached only after an exception.
            return false;
        }
    }
}
