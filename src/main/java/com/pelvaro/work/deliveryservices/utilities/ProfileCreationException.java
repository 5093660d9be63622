/*
 * A DeliveryServicesException whose status comes from an AsyncTaskStatus and which also carries
 * PreAccountCreationData that can be read or replaced after construction.
 */
package com.pelvaro.work.deliveryservices.utilities;

import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.profile.management.PreAccountCreationData;

public class ProfileCreationException extends DeliveryServicesException {

    private static final long serialVersionUID = 12L;

    /**
     * Held as given, possibly null. setPreAccountCreationData replaces it without touching the
     * inherited status.
     */
    private PreAccountCreationData m_preAccountCreationData;

    public ProfileCreationException(AsyncTaskStatus err,
            PreAccountCreationData preAccountCreationData) {
        super(err);
        m_preAccountCreationData = preAccountCreationData;
    }

    /**
     * @return the preAccountCreationData
     */
    public PreAccountCreationData getPreAccountCreationData() {
        return m_preAccountCreationData;
    }

    /**
     * @param preAccountCreationData the preAccountCreationData to set
     */
    public void setPreAccountCreationData(PreAccountCreationData preAccountCreationData) {
        m_preAccountCreationData = preAccountCreationData;
    }
}
