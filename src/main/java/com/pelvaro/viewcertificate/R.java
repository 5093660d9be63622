package com.pelvaro.viewcertificate;

public final class R
{

    public static final class layout
    {
        public static final int ssl_certificate = 2130903139;
        public static final int ssl_certificate_without_fingerprint = 2130903140;
        public static final int ssl_success = 2130903141;
        public static final int ssl_warning = 2130903142;
    }

    public static final class string
    {
        public static final int ssl_certificate_is_valid = 2131492877;
        public static final int common_name = 2131492878;
        public static final int org_name = 2131492879;
        public static final int org_unit = 2131492880;
        public static final int validity_period = 2131492881;
        public static final int issued_on = 2131492882;
        public static final int expires_on = 2131492883;
        public static final int serial_number = 2131492884;
        public static final int fingerprints = 2131492885;
        public static final int sha256_fingerprint = 2131492886;
        public static final int sha1_fingerprint = 2131492887;
        public static final int errorimage = 2131492888;
        public static final int successimage = 2131492889;
        public static final int ssl_untrusted = 2131492890;
        public static final int ssl_mismatch = 2131492891;
        public static final int ssl_expired = 2131492892;
        public static final int ssl_not_yet_valid = 2131492893;
        public static final int ssl_date_invalid = 2131492894;
        public static final int ssl_invalid = 2131492895;
        public static final int ssl_unknown = 2131492896;
    }
    
    public static final class id
    {
        public static final int placeholder = 2131427617;
        public static final int body = 2131427616;
        public static final int title_separator = 2131427618;
        public static final int to_common_header = 2131427619;
        public static final int to_common = 2131427620;
        public static final int to_org_header = 2131427621;
        public static final int to_org = 2131427622;
        public static final int to_org_unit_header = 2131427623;
        public static final int to_org_unit = 2131427624;
        public static final int serial_number_header = 2131427625;
        public static final int serial_number = 2131427626;
        public static final int by_common_header = 2131427627;
        public static final int by_common = 2131427628;
        public static final int by_org_header = 2131427629;
        public static final int by_org = 2131427630;
        public static final int by_org_unit_header = 2131427631;
        public static final int by_org_unit = 2131427632;
        public static final int validity_header = 2131427633;
        public static final int issued_on_header = 2131427634;
        public static final int issued_on = 2131427635;
        public static final int expires_on_header = 2131427636;
        public static final int expires_on = 2131427637;
        public static final int fingerprints = 2131427638;
        public static final int sha256_fingerprint_header = 2131427639;
        public static final int sha256_fingerprint = 2131427640;
        public static final int sha1_fingerprint_header = 2131427641;
        public static final int sha1_fingerprint = 2131427642;
        public static final int success = 2131427643;
        public static final int warning = 2131427644;
    }
    
    public static final class drawable
    {
        public static final int ic_dialog_browser_security_bad = 2130837681;
        public static final int ic_dialog_browser_security_good = 2130837682;
        public static final int ic_dialog_browser_certificate_partially_secure = 2130837679;
        public static final int ic_dialog_browser_certificate_secure = 2130837680;
       
    }

}
