package com.melveren.npcommon.services;

import com.melveren.npcommon.util.DelayedCall;

/**
 * Command for SSP provisioning service
 */
public class SpConfigCommand extends CommandMessageBase<SpConfigServiceHandler> {

    private boolean getXmlResult;
    /**
     * Held as a DelayedCall so the query text is produced when getQuery runs, not when it is set.
     * Each getQuery call invokes it again.
     */
    private DelayedCall<String> callableQuery;
    private String answer;
    private final int commandCode;
    private long status;
    private Long reference;

    public SpConfigCommand(int commandCode) {
        this.commandCode = commandCode;
    }
    
    public boolean isGetXmlResult() {
        return getXmlResult;
    }
    
    public void setGetXmlResult(boolean getXmlResult) {
        this.getXmlResult = getXmlResult;
    }

    public String getQuery() {
        return callableQuery != null ? callableQuery.call() : null;
    }

    /**
     * Wraps a fixed string so both setters go through the same delayed path.
     */
    public void setQuery(final String query) {
        this.callableQuery = new DelayedCall<String>() {
            @Override
            public String call() {
                return query;
            }
        };
    }

    public void setQuery(DelayedCall<String> callableQuery) {
        this.callableQuery = callableQuery;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public int getCommandCode() {
        return commandCode;
    }
    
    public long getStatus() {
        return status;
    }
    
    public void setStatus(long status) {
        this.status = status;
    }

    @Override
    public SpConfigServiceHandler newServiceHandler() {
        return new SpConfigServiceHandler(this);
    }

    public Long getReference() {
        return reference;
    }

    public void setReference(Long reference) {
        this.reference = reference;
    }
}
