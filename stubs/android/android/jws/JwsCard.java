// Stand-in for the board firmware's card read (a device): the reader's provider, the card id and
// the raw bytes received.
package android.jws;

public class JwsCard {
  private final String mProvider;
  private final String mCardId;
  private final byte[] mReceiveBuffer;

  public JwsCard(String provider, String cardId, byte[] receiveBuffer) {
    mProvider = provider;
    mCardId = cardId;
    mReceiveBuffer = receiveBuffer;
  }

  public String GetProvider() {
    return mProvider;
  }

  public String GetCardID() {
    return mCardId;
  }

  public byte[] GetReceiveBuffer() {
    return mReceiveBuffer;
  }
}
