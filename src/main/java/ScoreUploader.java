import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text message through the phone's messaging (WMA): kind 0 buys (type is the purchase
 * type), kind 1 uploads the score (type is the result screen page, number the QQ number). The text
 * is "<kind> <type> <number> <score>", sent to the number in the application property SMS-Number.
 */
public final class ScoreUploader {
	private String address;

	private ScoreUploader(String address) {
		this.address = address;
	}

	public static ScoreUploader forConnection(XConnection connection) {
		return new ScoreUploader(connection.getAppProperty("SMS-Number"));
	}

	/** Answers whether the message went. */
	public final boolean upload(byte kind, byte type, String number, int score) {
		MessageConnection connection = null;
		try {
			connection = (MessageConnection) Connector.open(String.valueOf(new StringBuffer("sms://").append(address)));
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(String.valueOf(new StringBuffer().append(kind).append(' ').append(type).append(' ').
					append(number).append(' ').append(score)));
			connection.send(message);
			return true;
		}
		catch (Exception e) {
			return false;
		}
		finally {
			if (connection != null) {
				try {
					connection.close();
				}
				catch (Exception e) {
				}
			}
		}
	}
}
