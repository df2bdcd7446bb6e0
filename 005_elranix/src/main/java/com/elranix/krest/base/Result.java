package com.elranix.krest.base;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Envelope returned by every resource: the payload in result, the HTTP-like status in resultCode
 * and resultMessage (see {@link StatusCode}) and the service code (SFC_...) in serviceResultCode.
 */
@XmlRootElement
public class Result<T> {

    /**
     * 0 until set; a StatusCode supplies both this number and the phrase for resultMessage.
     */
    private int resultCode;
    private String resultMessage;
    private String serviceResultCode;
    private T result;

    public Result() {
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    public String getServiceResultCode() {
        return serviceResultCode;
    }

    public void setServiceResultCode(String serviceResultCode) {
        this.serviceResultCode = serviceResultCode;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    @Override
    public String toString() {
        // The payload is left out: with OK and no service code this gives "Result[200 OK null]".
        return "Result[" + resultCode + " " + resultMessage + " " + serviceResultCode + "]";
    }
}
