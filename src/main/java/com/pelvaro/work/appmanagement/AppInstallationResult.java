/*
 * Extends DeliveryServicesResult with a profile id, -1 until set, and the Application involved.
 */
package com.pelvaro.work.appmanagement;

import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

public class AppInstallationResult extends DeliveryServicesResult
{
    public int m_profileId = -1;
    public Application m_application;
}
