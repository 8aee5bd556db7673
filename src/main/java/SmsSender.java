import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender {

	public static int sendCount = 0;
	static DeviceProfile callback = null;
	static int retryCount = 0;
	public static String lastNumber = "";
	public static int lastStatus = 0;

	public static boolean sendText(String message, String number)
	{
		String destinationAddress = "sms://" + number;

		MessageConnection messageConnection = null;
		boolean success = false;
		try {
			messageConnection = (MessageConnection)Connector.open(destinationAddress);
			TextMessage textMessage = (TextMessage)messageConnection.newMessage("text");

			textMessage.setPayloadText(message);
			int temp = messageConnection.numberOfSegments(textMessage);
			// A message the connection reports as having zero segments is never sent.
			if (temp <= 0) {
				return false;
			}
			messageConnection.send(textMessage);
			success = true;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if (messageConnection != null) {
				try {
					((Connection)messageConnection).close();
				}catch(Exception e){
				}
			}
			messageConnection = null;
		}
		return success;
	}
}
