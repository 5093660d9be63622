package com.pelvaro.work.deliveryservices.staticketservice.asynctasks.results;

import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

/**
 * Outcome of a STA ticket fetch. m_token stays null when the fetch threw.
 */
public class DSSTATicketResult extends DeliveryServicesResult {

    public String m_token = null;

    /**
     * Initializes a new instance of the <c>DSSTATicketResult</c> class.
     */
    public DSSTATicketResult() {
    }

}
