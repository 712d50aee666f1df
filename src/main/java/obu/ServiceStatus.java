/*
 * Holds a service result code and text, a device code and text, and a message; obuCode and obuInfo
 * have no accessors and are reached through their public fields.
 */
package obu;

public class ServiceStatus {

    public int serviceCode;
    public String serviceInfo;

    public int obuCode;
    public String obuInfo;

    public String message;

    public ServiceStatus() {
    }

    public String getMessage() {
        return message;
    }

    public int getServiceCode() {
        return serviceCode;
    }

    public String getServiceInfo() {
        return serviceInfo;
    }

    public void setMessage(String message) {
        this.message = message;
    }


    public void setServiceCode(int result) {
        // Any nonzero result collapses to -1, so only 0 and -1 are ever stored through this
        // setter.
        this.serviceCode = result == 0 ? 0 : -1;
    }

    public void setServiceInfo(String msg) {
        this.serviceInfo = msg;
    }

    @Override
    public String toString() {
        return "ServiceStatus{" +
                "serviceCode=" + serviceCode +
                ", serviceInfo='" + serviceInfo + '\'' +
                ", obuCode=" + obuCode +
                ", obuInfo='" + obuInfo + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
