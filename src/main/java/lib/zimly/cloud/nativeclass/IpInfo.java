/*
 * Holds an IP address, a port and a result code in three public mutable fields.
 */
package lib.zimly.cloud.nativeclass;

public class IpInfo {
    public String ip;
    public int port;
    public int resultCode;
    public IpInfo(String ip, int port, int resultCode){
        this.ip = ip;
        this.port = port;
        this.resultCode = resultCode;
    }
}
