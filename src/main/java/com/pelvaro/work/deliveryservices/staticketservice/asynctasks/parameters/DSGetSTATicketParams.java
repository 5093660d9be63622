package com.pelvaro.work.deliveryservices.staticketservice.asynctasks.parameters;

/**
 * Parameters for getting a STA ticket from a DS Server.
 */
public class DSGetSTATicketParams
{
	/**
	 * Sent as the X-Citrix-AppID header of the ticket request.
	 */
	public String m_appId;

    /**
     * Initializes a new instance of the <c>DSGetSTATicketParams</c> class.
     *
     * @param appId       The application ID.
     */
    public DSGetSTATicketParams(String appId) {
        // setup params
		m_appId = appId;
    }
}
