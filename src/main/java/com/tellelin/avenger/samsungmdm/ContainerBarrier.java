/*
 * Uses the Knox 2.0 RCP policy to set which apps of the agent's container may change a given
 * data-sync property, and throws on older Knox versions.
 */
package com.tellelin.avenger.samsungmdm;

import android.content.Context;

import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.enterprise.knox.container.RCPPolicy;

import java.util.ArrayList;
import java.util.List;

public class ContainerBarrier {

    /**
     * Makes apps the exact allowed set for property. Every currently allowed app that is not in
     * apps is switched to false, then apps are switched to true and that call's result is
     * returned. For example, allowed {a, b} with apps {b, c} disables a, then enables b and c.
     */
    public static boolean appsBarrier(Context ctx, ArrayList<String> apps, String property) throws Exception {
        if ( Version.getKnoxVersionInt(ctx) < Version.KNOX_ENTERPRISE_SDK_VERSION_2_0 )
            throw new Exception("Knox API < 2.0");

        EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
        KnoxContainerManager containerMgr = ekm.getKnoxContainerManager(ctx, Container.getId(ctx));

        RCPPolicy rcpPolicy = containerMgr.getRCPPolicy();

        // The apps currently allowed for this property, found by querying the policy with the
        // value true.
        List<String> appsBarrierList = rcpPolicy.getListFromAllowChangeDataSyncPolicy(property, true);
        ArrayList<String> appsBarrierFalseList = new ArrayList<String>();

        for(String appBarrier:appsBarrierList) {
            boolean find =false;
            for (String app:apps ) {
                if( appBarrier.equals(app) )
                    find = true;
            }
            if ( ! find)
                appsBarrierFalseList.add(appBarrier);
        }
        // The disabling call is skipped when nothing needs removing.
        if ( ! appsBarrierFalseList.isEmpty() )
            rcpPolicy.setAllowChangeDataSyncPolicy(appsBarrierFalseList, property, false);
        return( rcpPolicy.setAllowChangeDataSyncPolicy(apps, property, true) ) ;
    }

}
