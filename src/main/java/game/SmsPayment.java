/*
 * Sends billing text messages over the wireless messaging API and reports each outcome as a result
 * byte. The constructor reads a bundled resource once, and the values from it become recordData
 * and recordId. Every message then carries recordData. The two public send methods differ only in
 * the destination number and pass a short numeric code that goes at the end of the payload.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsPayment {
    private final String prefix;
    public static final byte CODE_15=(byte)15;
    public static final byte CODE_13=(byte)13;
    public static final byte CODE_14=(byte)14;
    public static final byte CODE_10=(byte)10;
    public static final byte CODE_12=(byte)12;
    public static final byte CODE_16=(byte)16;
    public static final byte CODE_11=(byte)11;
    private final String shortCode = String.valueOf(66550);
    private final String longCode = String.valueOf(6655328);
    public static final byte RESULT_FAIL=(byte)2;
    public static final byte CODE_MINUS_1=(byte)-1;
    public static final byte RESULT_OK=(byte)0;
    public static final byte RESULT_CANCEL=(byte)1;
    private String recordId;
    private String recordData;
    /**
     * guideText below includes label twice.
     */
    private static String label = "\u6297\u65e5\u6218\u4e89";
    static final String message = "\u53d1\u9001\u5931\u8d25\uff0c\u539f\u56e0\u53ef\u80fd\u5982\u4e0b:\u7528\u6237\u53d6\u6d88\u64cd\u4f5c\u3001\u5e76\u975e\u4e2d\u56fd\u79fb\u52a8\u7528\u6237\u3001\u7535\u8bdd\u5361\u5df2\u7ecf\u8fc7\u671f\u3001\u4f59\u989d\u4e0d\u8db3\u7b49";
    static final String guideText = "\u5982\u679c\u6309\u652f\u4ed8\u540e,\u76f4\u63a5\u8f6c\u5230\u7528\u6237\u53d6\u6d88\u9875\u9762,\u8bf7\u6309\u4e0b\u9762\u6b65\u9aa4\u8bbe\u7f6e:^\u5b8c\u5168\u9000\u51fa\u6e38\u620f,\u7136\u540e\u8f6c\u5230\u529f\u80fd\u8868->\u5de5\u5177->\u7a0b\u5e8f\u7ba1\u7406->" + label + "->\u5de6\u8f6f\u952e\u9009\u9879->\u8bbe\u7f6e->\u4fe1\u606f->\u5de6\u8f6f\u952e\u9009\u9879\u66f4\u6539->\u9009\u62e9'\u6bcf\u6b21\u8be2\u95ee'.\u518d\u91cd\u65b0\u6253\u5f00'" + label + "'\u5c31\u53ef\u4ee5\u4ed8\u8d39,\u5e76\u8fdb\u884c\u6e38\u620f.^\u672c\u6e38\u620f\u6536\u8d39\u6682\u65f6\u4e0d\u652f\u6301\u7d22\u7231K700C,K300C,\u8bfa\u57fa\u4e9a\u7684QD\u548c7650";
    private final String recordName;
    /**
     * initRecord must run last, because it overwrites the nulls set just above.
     */
    public SmsPayment(){
        this.prefix="YX";
        this.recordName="payRecode";
        recordId=null;
        recordData=null;
        initRecord();
    }
    public String getRecordId(){
        return recordId;
    }
    // reads the billing identifiers bundled in the "/w.w" resource
    private String readRecordFile(){
        String tempRecordData=null;
        // A missing resource gives null here; the is != null check then skips the reads, and
        // initRecord falls back to "NOFILE".
        InputStream is=this.getClass().getResourceAsStream("/w.w");
        DataInputStream dis=new DataInputStream(is);
        if(is!=null){
            try {
                // readInt reads four bytes as a big-endian int. If a later read fails, recordId
                // keeps this value, tempRecordData stays null, and initRecord then replaces
                // recordId with "NOFILE".
                recordId=String.valueOf(dis.readInt());
                // For example, ints 5, 7 and 9 give "G5W7PS9".
                tempRecordData="G" + recordId + "W" + dis.readInt()+"PS"+dis.readInt();
            } catch (IOException ex) {
                ex.printStackTrace();
            }finally{
                try {
                    dis.close();
                    dis=null;
                    is=null;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return tempRecordData;
    }
    public byte sendToLongCode(byte code){
        // The literal "YX" is passed here, not the prefix field; the byte code becomes its decimal
        // text, so CODE_13 sends "13".
        return sendSms(longCode,"YX",String.valueOf(code));
    }
    public byte sendToShortCode(byte code){
        return sendSms(shortCode,"YX",String.valueOf(code));
    }
    // cancellation reports RESULT_CANCEL; an IOException and other errors report RESULT_FAIL
    private byte sendSms(String targetCode,String targetPrefix,String targetCodeId){
        // Starts as RESULT_FAIL, so an IOException, whose branch does not assign result, still
        // reports failure.
        byte result=RESULT_FAIL;
        String address="";
        MessageConnection connection=null;
        try {
            address="sms://"+targetCode;
            connection = (MessageConnection)Connector.open(address);
            TextMessage mess=(TextMessage)connection.newMessage("text");
            mess.setAddress(address);
            // With recordData "G5W7PS9" and code "13", the payload is "YXG5W7PS9PM13"; without the
            // resource it is "YXNOFILEPM13".
            mess.setPayloadText(targetPrefix+recordData+"PM"+targetCodeId);
            connection.send(mess);
            result=RESULT_OK;
        } catch(SecurityException x){
            result=RESULT_CANCEL;
            System.out.println("SEND_USERCANCLE");
        } catch (IOException e) {
            System.out.println("SEND_FAIL");
        } catch(Exception x1){
            System.out.println("SEND_NOREC");
            result=RESULT_FAIL;
        } finally{
            // The connection is closed whether or not sending succeeded; a failure while closing
            // is only printed and does not change result.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }
    private void initRecord(){
        String rd=this.readRecordFile();
        if(rd!=null){
            this.recordData=rd;
        }else{
            // Both fields get the same placeholder, so messages still go out with "NOFILE" in the
            // payload.
            this.recordId="NOFILE";
            this.recordData="NOFILE";
        }
    }
}
