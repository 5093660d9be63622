/*
 * Plain holder for an enrollment check outcome: whether the device is enrolled, whether enrollment
 * is required, and an integer MDM error code, each exposed through a getter and setter pair.
 */
package com.pelvaro.work.deliveryservices.mdmservice.results;

public class EnrollmentCheckResult {
    private boolean m_bDeviceEnrolled;
    private boolean m_bDeviceEnrollmentRequired;
    private int m_mdmErrorCode;


    public EnrollmentCheckResult() {
    }

    /**
     * Sets only the two flags; the error code stays at the int default of 0 until setMDMErrorCode
     * is called.
     */
    public EnrollmentCheckResult(boolean bDeviceEnrolled, boolean bDeviceEnrollmentRequired) {
        setDeviceEnrolled(bDeviceEnrolled);
        setDeviceEnrollmentRequired(bDeviceEnrollmentRequired);
    }

    public boolean isDeviceEnrolled() {
        return m_bDeviceEnrolled;
    }

    public void setDeviceEnrolled(boolean bDeviceEnrolled) {
        m_bDeviceEnrolled = bDeviceEnrolled;
    }

    public boolean isDeviceEnrollmentRequired() {
        return m_bDeviceEnrollmentRequired;
    }

    public void setDeviceEnrollmentRequired(boolean bDeviceEnrollmentRequired) {
        m_bDeviceEnrollmentRequired = bDeviceEnrollmentRequired;
    }

    public int getMDMErrorCode() {
        return m_mdmErrorCode;
    }

    public void setMDMErrorCode(int mdmErrorCode) {
        this.m_mdmErrorCode = mdmErrorCode;
    }
}
