/*
 * Carries the two parsed outcomes of a subscription request, a conflict response and a
 * subscription result, which callers assign directly.
 */
package com.pelvaro.work.deliveryservices.storeservice.results;

import com.pelvaro.work.deliveryservices.storeservice.parser.SubscriptionConflictParser;
import com.pelvaro.work.deliveryservices.storeservice.parser.SubscriptionResultParser;

public class DSSubscriptionResult {   
    public SubscriptionConflictParser conflictResponse;
    public SubscriptionResultParser subscriptionResponse;
}
