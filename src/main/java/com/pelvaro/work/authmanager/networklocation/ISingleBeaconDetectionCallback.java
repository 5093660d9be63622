package com.pelvaro.work.authmanager.networklocation;

/*************************************************************************************************
 * Single Beacon Detection Result callback                                                       *
 ************************************************************************************************/
interface ISingleBeaconDetectionCallback
{
    /*************************************************************************************************
    * Called when the lookup of a single beacon has failed.                                          *
    ************************************************************************************************/
	void onSingleBeaconDetectionFailed(Beacon beacon, SingleBeaconResult result);

    /*************************************************************************************************
     * Called when the lookup of a single beacon has succeeded.                                      *
     ************************************************************************************************/
    void onSingleBeaconDetectionSucceeded(Beacon beacon, SingleBeaconResult result);
}
