// Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: only what
// SmsPayment calls.
package javax.wireless.messaging;

public interface Message {
	void setAddress(String address);
}
